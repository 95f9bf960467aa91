/*
 * Pairs a numeric id with a name, both set by the constructor.
 */
package pl.pridatro.terminal;

public class Language
{
    int id;
    String name;

    public Language( int m_id, String m_name )
    {
        id = m_id;
        name = m_name;
    }
}
