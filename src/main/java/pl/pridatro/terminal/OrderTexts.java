/*
 * Groups five display strings, each starting empty so that none is null.
 */
package pl.pridatro.terminal;

public class OrderTexts
{
	String icon = "";
	String tag = "";
	String title = "";
	String subtitle = "";
	String hint = "";
}
