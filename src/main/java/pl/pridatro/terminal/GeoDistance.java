package pl.pridatro.terminal;

/**
 * Distance between two points given in degrees, latitude before longitude in each pair.
 */
public class GeoDistance
{
	public GeoDistance()
	{
	}

	/**
	 * Great circle distance in units of 1 cm, e.g. 1.5 km gives 150000.
	 */
	public int distance(double lat1, double lon1, double lat2, double lon2)
	{
		return TerminalUtils.greatCircleDistanceScaled(lon1, lat1, lon2, lat2);
	}
}
