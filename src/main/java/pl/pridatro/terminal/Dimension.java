package pl.pridatro.terminal;

/**
 * Entry of lista_wymiarow: vehicle dimensions, belonging to one load capacity.
 */
public class Dimension
{
	int id;
	int capacityId;
	String description;

	public Dimension( int m_id, int m_capacityId, String m_description )
	{
		id = m_id;
		capacityId = m_capacityId;
		description = m_description;
	}
}
