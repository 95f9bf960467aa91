/*
 * Pairs an integer code with its text label for an option.
 */
package pl.pridatro.terminal;

public class OptionCode
{
	int code;
	String label;
	
	public OptionCode(int code, String label)
	{
		this.code = code;
		this.label = label;
	}
	
}
