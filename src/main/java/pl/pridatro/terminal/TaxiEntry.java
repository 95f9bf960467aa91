package pl.pridatro.terminal;

/**
 * One taxi of a map reply (CDialogMapa.parseTaxiData), kept in PendingOrderState.items. Plain
 * holder of the XML attribute texts; an attribute the reply lacks stays null.
 */
public class TaxiEntry
{
	String label;
	String status;
	String district;
	String districtTo;
	String stand;
	String standTo;
	String x;
	String y;
	String extra1;
	String extra2;

	public TaxiEntry()
	{
	}
}
