/*
 * Holds a timestamp starting at 0 and an initially empty list of selected ids.
 */
package pl.pridatro.terminal;

import java.util.ArrayList;

public class OptionSelection
{
	long timestamp;
	ArrayList<Integer> selectedIds;
	
	public OptionSelection()
	{
		timestamp = 0;
		selectedIds = new ArrayList<Integer>();
	}
}
