package pl.pridatro.terminal;

/**
 * One dispatcher message or SMS (DataFile.parseSmsJson, the "dm_sms" array). Plain holder; fields
 * start as 0 or "" so none is null.
 */
public class MessageItem
{
	int id = 0;
	// kind of message: "SMSB", "APPB", "B" (from base), "T" (from terminal)
	String source = "";
	String date = "";
	String sender = "";
	String recipient = "";
	String body = "";
	// status text shown in the row, and its code for the colour marker
	String status = "";
	int statusCode = 0;
	String readBy = "";
	String readDate = "";
	String address = "";

	public MessageItem()
	{
	}
}
