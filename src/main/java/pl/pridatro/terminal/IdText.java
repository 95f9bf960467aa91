/*
 * Holds an integer id paired with a text, set by the constructor.
 */
package pl.pridatro.terminal;

public class IdText
{
	int id;
	String text;

	public IdText( int m_id, String m_text )
	{
		id = m_id;
		text = m_text;
	}

}
