package pl.pridatro.terminal;

/**
 * Entry of lista_przystankow: a place on an entry of lista_stacji (stationId). address is the
 * searchable name of the place and number its house number, which search() matches against the
 * name and number phrases.
 */
public class ActionEntry
{
	int id;
	int stationId;
	String number;
	String address;

	public ActionEntry( int m_id, int m_stationId, String m_number, String m_address )
	{
		id = m_id;
		stationId = m_stationId;
		number = m_number;
		address = m_address;
	}
}
