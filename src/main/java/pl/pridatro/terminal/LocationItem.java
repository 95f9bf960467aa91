package pl.pridatro.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * One result of the local city/street/place search (TerminalData.search, TerminalData.findPoints).
 * Plain holder; fields start as 0, "" or an empty list so none is null.
 */
public class LocationItem
{
	int index = 0;
	// 1 = street (lista_stacji), 2 = place on a street (lista_przystankow)
	int type = 0;

	String cityName = "";
	// the street name: the street itself for type 1, the street of the place for type 2
	String streetName = "";
	// the place (object) name, type 2 only
	String objectName = "";
	// the house number of the place, type 2 only
	String address = "";

	// longitude and latitude in 1E-7 degrees
	int coordX = 0;
	int coordY = 0;

	int regionId = 0;
	List<Integer> regions = new ArrayList<Integer>();

	public LocationItem()
	{
	}
}
