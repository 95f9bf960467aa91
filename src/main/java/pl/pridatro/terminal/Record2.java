/*
 * Holds a coded item with several texts, a kind, picture and note lists and a selection flag, each
 * starting from a default value.
 */
package pl.pridatro.terminal;

public class Record2
{
    public static int defaultValue;
    public static int typeOne   = 1;
    public static int typeTwo   = 2;
    public static int typeThree = 3;

    int code            = -1;    
    String nameValue    = "";
    String shortName    = "";
    String description  = "";
    String unit         = ""; 
    String extra        = "";
    /**
     * Reads the static defaultValue when each record is built, so later changes to it leave
     * existing records unchanged.
     */
    int kind            = Record2.defaultValue;
    public java.util.ArrayList<String> pictures = new java.util.ArrayList<String>();
    public java.util.ArrayList<String> notes     = new java.util.ArrayList<String>();

    boolean selected = false;

    public Record2()
    {
    }

}
