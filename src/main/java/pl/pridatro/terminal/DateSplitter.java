/*
 * Turns digit strings of at least 14 characters into a short dashed date and an hh:mm time, stored
 * as start or stop values; input that fails the check leaves the fields unchanged.
 */
package pl.pridatro.terminal;

public class DateSplitter
{
    int    id   = 0;
    String source = "";
    String data = "";
    String czas = "";
    String text = "";
    String note = "";

    String stop = "";

    String stop_czas = "";

    public DateSplitter()
    {
    }

    // z ciagu cyfr (co najmniej 14) wyciaga date "yy-mm-dd" i czas "hh:mm"
    public String[] rozbij_date(String dt)
    {
        // Only length and digits are checked, and characters from index 12 on are never read; e.g.
        // "12345678901234" gives "34-56-78" and "90:12".
        if (dt.length()>=14)
        {
            boolean prawidlowe = true;

            for (int i=0; i<dt.length(); i++)
            {
                if (!Character.isDigit(dt.charAt(i))) prawidlowe = false;
            }

            if (prawidlowe==true)
            {
                String[] wynik = new String[2];

                StringBuffer sb = new StringBuffer( dt.substring(2, 8) );
                // Inserting at 4 before 2 keeps index 4 valid: "345678" becomes "3456-78", then
                // "34-56-78".
                sb.insert(4, '-');
                sb.insert(2, '-');

                wynik[0] = sb.toString();

                sb = new StringBuffer( dt.substring(8, 12) );
                sb.insert(2, ':');

                wynik[1] = sb.toString();

                return wynik;
            }
        }

        return null;
    }

    public void ustaw_date_start(String dt)
    {
        String[] wynik = rozbij_date(dt);

        if (wynik!=null)
        {
            data = wynik[0];
            czas = wynik[1];
        }
    }

    public void ustaw_date_stop(String dt)
    {
        String[] wynik = rozbij_date(dt);

        if (wynik!=null)
        {
            stop = wynik[0];
            stop_czas = wynik[1];
        }
    }
}
