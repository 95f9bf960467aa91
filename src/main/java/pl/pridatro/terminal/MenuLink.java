package pl.pridatro.terminal;

/**
 * Entry of lista_stacji: a named entry of one city, looked up by id.
 */
public class MenuLink
{
	int id;
	int cityId;
	String name;

	public MenuLink( int m_id, int m_cityId, String m_name )
	{
		id = m_id;
		cityId = m_cityId;
		name = m_name;
	}
}
