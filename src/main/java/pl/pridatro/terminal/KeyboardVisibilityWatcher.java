/*
 * Detects the soft keyboard opening and closing by comparing the root view's height with the
 * visible window frame on each global layout pass. Listeners are told only when the state changes.
 * The constructor registers the watcher with the view's tree observer, so a listener added later
 * hears only the changes after it is added.
 */
package pl.pridatro.terminal;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden();
    }

    private final List<KeyboardListener> listeners = new LinkedList<>();
    private final View view;
    private boolean keyboardOpen;
    private int keyboardHeight;

    public KeyboardVisibilityWatcher(View view) {
        this(view, false);
    }

    public KeyboardVisibilityWatcher(View view, boolean keyboardOpen) {
        this.view = view;
        this.keyboardOpen = keyboardOpen;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void notifyKeyboardHidden() {
        for (KeyboardListener l : listeners) {
            if (l != null) l.onKeyboardHidden();
        }
    }

    private void notifyKeyboardShown(int keyboardSize) {
        this.keyboardHeight = keyboardSize;
        for (KeyboardListener l : listeners) {
            if (l != null) l.onKeyboardShown(keyboardSize);
        }
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        // The height hidden below the visible frame is taken as the keyboard height.
        int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);

        // A difference above 100 px counts as open and below 100 as closed; exactly 100 changes
        // nothing, and repeated layouts in the same state send no further calls.
        if (!keyboardOpen && heightDiff > 100) {
            keyboardOpen = true;
            notifyKeyboardShown(heightDiff);
        } else if (keyboardOpen && heightDiff < 100) {
            keyboardOpen = false;
            notifyKeyboardHidden();
        }
    }
}
