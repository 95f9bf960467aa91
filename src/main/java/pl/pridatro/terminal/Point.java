package pl.pridatro.terminal;

/**
 * Entry of lista_punktow: a named point, longitude and latitude in 1E-7 degrees.
 */
public class Point
{
	String name;
	int lon;
	int lat;

	public Point( String m_name, int m_lon, int m_lat )
	{
		name = m_name;
		lon = m_lon;
		lat = m_lat;
	}
}
