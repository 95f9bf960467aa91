package pl.pridatro.terminal;

import android.os.SystemClock;

/**
 * One log text for the call helper (TerminalSettings.addLog), stamped with elapsedRealtime when
 * it was added, so takeLogText can drop stale ones.
 */
public class TimedLabel
{
	String label;
	long timestamp;

	public TimedLabel(String label)
	{
		this.label = label;
		this.timestamp = SystemClock.elapsedRealtime();
	}
}
