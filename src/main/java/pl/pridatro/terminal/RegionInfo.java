package pl.pridatro.terminal;

/**
 * A region entry of TerminalSettings (currentRegion, regions). Nothing reads its contents yet.
 */
public class RegionInfo
{
	public RegionInfo()
	{
	}
}
