package pl.pridatro.terminal;

/**
 * Entry of lista_slownik: a key and its text.
 */
public class StringPair
{
	String first;
	String second;

	public StringPair( String m_first, String m_second )
	{
		first = m_first;
		second = m_second;
	}
}
