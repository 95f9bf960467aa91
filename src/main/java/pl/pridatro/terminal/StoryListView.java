package pl.pridatro.terminal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that can skip laying out its children while rows are being prepended, so the list is
 * laid out once, after the whole batch is in place and the selection restored.
 */
public class StoryListView extends ListView {
	private boolean blockLayoutChildren = false;

	public StoryListView(Context context) {
		super(context);
	}

	public StoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBlockLayoutChildren(boolean block) {
		blockLayoutChildren = block;
	}

	@Override
	protected void layoutChildren() {
		if (!blockLayoutChildren) {
			super.layoutChildren();
		}
	}
}
