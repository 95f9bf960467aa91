/*
 * Pairs an integer code with its display label.
 */
package pl.pridatro.terminal;

public class ItemCode
{
	int code;
	String label;
	
	public ItemCode(int code, String label)
	{
		this.code = code;
		this.label = label;
	}
}
