/*
 * Holds a count and four text fields that are empty by default; the two-argument constructor sets
 * only the count and the description.
 */
package pl.pridatro.terminal;

public class RouteInfo
{
	int count = 0;
	String label = "";
	String code = "";
	String description = "";
	String note = "";

	public RouteInfo()
	{
	}

	public RouteInfo(int count, String description)
	{
		this.count = count;
		this.description = description;
	}
}
