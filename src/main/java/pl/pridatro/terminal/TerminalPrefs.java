package pl.pridatro.terminal;

/**
 * The preference holder of TerminalSettings (prefs). Nothing reads its contents yet.
 */
public class TerminalPrefs
{
	public TerminalPrefs()
	{
	}
}
