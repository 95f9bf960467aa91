package pl.pridatro.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of ids kept by TerminalSettings (idList), emptied when the terminal state is reset.
 */
public class IdList
{
	private final List<Integer> ids = new ArrayList<Integer>();

	public IdList()
	{
	}

	public void clear()
	{
		ids.clear();
	}
}
