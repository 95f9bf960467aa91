package pl.pridatro.terminal;

/**
 * Entry of lista_ladownosci: a load capacity, valid for one vehicle kind.
 */
public class LoadCapacityItem
{
	int id;
	int kind;
	String description;

	public LoadCapacityItem( int m_id, int m_kind, String m_description )
	{
		id = m_id;
		kind = m_kind;
		description = m_description;
	}
}
