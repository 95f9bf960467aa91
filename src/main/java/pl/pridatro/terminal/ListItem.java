package pl.pridatro.terminal;

/**
 * One driver suspension (DataFile.parseUnitXml, kept by ListStore). Plain holder; fields start as 0
 * or "" so none is null.
 */
public class ListItem
{
	public int id = 0;
	public String taxi = "";
	public String dateFrom = "";
	public String dateTo = "";
	public String comment = "";
	public String imposedBy = "";
	public String imposedAt = "";

	public ListItem()
	{
	}
}
