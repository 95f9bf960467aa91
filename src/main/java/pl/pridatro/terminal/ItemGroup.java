/*
 * Holds a coded, labelled group with a list of item codes that starts empty.
 */
package pl.pridatro.terminal;

import java.util.ArrayList;

public class ItemGroup
{
	int code;
	String label;
	ArrayList<ItemCode> items;
	
	public ItemGroup(int code, String label)
	{
		items = new ArrayList<ItemCode>();
		this.code = code;
		this.label = label;
	}
	
}
