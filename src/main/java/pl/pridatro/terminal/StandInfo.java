package pl.pridatro.terminal;

/**
 * A stand entry of TerminalSettings (stands). Nothing reads its contents yet.
 */
public class StandInfo
{
	public StandInfo()
	{
	}
}
