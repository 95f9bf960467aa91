package pl.pridatro.terminal;

import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * One incoming call number (TerminalSettings.addMessage), stamped with the time it arrived.
 */
public class ClockEntry
{
	// the caller's number
	String prefix;
	Calendar calendar;
	// the arrival time as shown next to the number
	CharSequence time;

	public ClockEntry(String number)
	{
		prefix = number;
		calendar = Calendar.getInstance();
		time = DateFormat.format("HH:mm:ss", calendar);
	}
}
