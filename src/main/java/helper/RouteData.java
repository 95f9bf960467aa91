package helper;

/**
 * The route holder of TerminalSettings (routeData). Nothing reads its contents yet.
 */
public class RouteData
{
	public RouteData()
	{
	}
}
