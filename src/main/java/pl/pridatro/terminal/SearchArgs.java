package pl.pridatro.terminal;

/**
 * The limits passed to TerminalData.findPoints when looking up a city: primary is the search
 * radius in km, secondary and tertiary the latitude and longitude of its centre in 1E-7 degrees. A
 * radius of 0 searches without a distance limit.
 */
public class SearchArgs
{
	public static int primary = 0;
	public static int secondary = 0;
	public static int tertiary = 0;
}
