/*
 * Keeps app-wide static lookup lists filled from two Base64 texts stored in default
 * SharedPreferences, one per boolean flag. The constructor loads both texts, and saveData parses a
 * new text before storing it encoded; parsing clears one group of lists and hands the text to
 * DataFile.parseMenuXml while holding semafor_danych. The other methods scan the lists linearly to
 * answer name, id and text queries; most take the same lock, and the few that take none are called
 * from search while it holds it. Every instance shares the same lists.
 */
package pl.pridatro.terminal;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TerminalData {

	// ************************************************************************************************************
	// dane raz pobierane ze stacji, raczej nie maja wplywu na cene czy ustawienie zlecenia (wyjatek: lista tras)

	public static StringBuffer bufor_do_tekstow = new StringBuffer();
	public static StringBuffer bufor_do_nazw = new StringBuffer();

	public static List<RouteInfo> listaTras = new ArrayList<RouteInfo>();

	public static List<Language> listaJezykow = new ArrayList<Language>();
	public static List<Kind> lista_poziomow = new ArrayList<Kind>();
	public static List<LoadCapacityItem> lista_ladownosci = new ArrayList<LoadCapacityItem>();
	public static List<Dimension> lista_wymiarow = new ArrayList<Dimension>();

	public static List<ItemGroup> lista_grup = new ArrayList<ItemGroup>();
	public static List<StringPair> lista_slownik = new ArrayList<StringPair>();

	// ************************************************************************************************************
	// dane czasowe, zmieniajace sie podczas pracy terminala

	// lista statycznych wybieralnych miast i stacji
	public static List<OptionCode> lista_miast = new ArrayList<OptionCode>();
	/**
	 * Station entries; their cityId matches a code in lista_miast, and their id is what stops
	 * refer to through stationId.
	 */
	public static List<MenuLink> lista_stacji = new ArrayList<MenuLink>();
	/**
	 * Stop entries, searched by address, each with an optional number and the stationId of its
	 * station.
	 */
	public static List<ActionEntry> lista_przystankow = new ArrayList<ActionEntry>();
	// lista punktow - obiektow liczacych sie przy ustalaniu geograficznego polozenia utworu lub zlecenia
	public static List<Point> lista_punktow = new ArrayList<Point>();
	// lista nazw punktow, dla wyszukiwarki ?
	public static List<IdText> lista_nazw_punktow = new ArrayList<IdText>();

	/**
	 * Held while lists are cleared and reparsed and by most readers, so a locked reader never sees
	 * a list between clearing and parsing.
	 */
	public static final Object semafor_danych = new Object();

	// ************************************************************************************************************

	public static boolean nizainicjalizowana;

	public TerminalData()
	{
	
		nizainicjalizowana = false;

		// Admin text loads before map text, and each pass clears and refills only its own group of
		// lists.
		loadData(false);
		loadData(true);
	}
  
	private void loadData(boolean st)
	{		
  
		// Needs TerminalSettings.appContext to be set before an instance is built.
		SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);

		if (settings2 != null)
		{
		    String s1;
			// true reads keyMapData and false reads keyAdminData; an absent key gives an empty
			// string, which decodes to empty text.
			s1 = settings2.getString(st ? TerminalSettings.keyMapData : TerminalSettings.keyAdminData, "");

			StringBuilder sb = new StringBuilder(decodeBase64(s1));
			
			parseData( st, sb );
		}
	}
	
	private String decodeBase64( String codedS )
	{
		// Flag 0 is Base64.DEFAULT; text that is not valid Base64 makes decode throw
		// IllegalArgumentException, which is not caught here.
		byte [] b64 = Base64.decode(codedS, 0);

		String decS = "";

		try {
			// Every Java platform supports UTF-8, so this catch exists only for the checked
			// exception.
			decS = new String(b64, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return decS;
	}

	
	private String encodeBase64( String naturalS )
	{
		String codedS = "";
		
		try {
			byte [] naturalB = naturalS.getBytes("UTF-8");
			// Base64.DEFAULT wraps output lines and ends with a newline; decodeBase64 uses the
			// same flag and accepts that form.
			codedS = Base64.encodeToString( naturalB, 0 );

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return codedS;
	}

	
	private void parseData( boolean st, StringBuilder sb)
	{
		Log.e("TERMINAL", "rozpisz_dane 0 : "+st);

		synchronized(semafor_danych)
		{
			// The group not chosen by st keeps its entries across this parse.
			if (st==false) clearPrimaryLists(); else clearSecondaryLists();

			Log.e("TERMINAL", "rozpisz_dane 7 : "+st);
			
			// przetwarzanie menu
			DataFile z = new DataFile();
			// Parsing runs inside the lock, right after the clearing.
			z.parseMenuXml(sb);
		}
		Log.e("TERMINAL", "rozpisz_dane 9 : "+st);
	}
  
	public void saveData(boolean st, StringBuilder sb)
	{
		Log.e("TERMINAL", "zapisz_dane 0 : "+st);

		// Parsing comes before storing, so the in-memory lists change even when no preferences
		// object is available, and an exception while parsing leaves the stored text as it was.
		parseData( st, sb );
  
		Log.e("TERMINAL", "zapisz_dane 1 : "+st);

		String savedS = encodeBase64(sb.toString());

		SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);

		if (settings2 != null)
		{
			SharedPreferences.Editor editor2 = settings2.edit();
			editor2.putString(st ? TerminalSettings.keyMapData : TerminalSettings.keyAdminData, savedS);
			// commit writes synchronously on the calling thread.
			editor2.commit();
		}
		
		Log.e("TERMINAL", "zapisz_dane 9 : "+st);
	}

  
	// **************************************************************************************************************************************
	//
	// metoda czyscia to co sie czysci tylko po przeczytaniu dokumentu inicjalizacyjnego
	// 
	public void clearPrimaryLists()
	{
		// lista_nazw_punktow is cleared with this group, while lista_punktow belongs to the
		// secondary group.
		listaTras.clear();
		lista_poziomow.clear();
		lista_ladownosci.clear();
		lista_wymiarow.clear();
		lista_grup.clear();
		listaJezykow.clear();
		lista_slownik.clear();
		lista_nazw_punktow.clear();
	}

  
	// **************************************************************************************************************************************
	//
	// metoda czyszcza to co moze sie zmienic podczas dzialania programu, a nie czysci listy pierwotne poza miastami i stacjami
	// 
	public void clearSecondaryLists()
	{
		lista_miast.clear();
		lista_stacji.clear();
		lista_przystankow.clear();
		lista_punktow.clear();
	}
	    

	// **************************************************************************************************************************************
	//
	// czy podana fraza pasuje do nazw stacji czy ulic ?
	// 
	public boolean containsText( String s )
	{
		// Case-insensitive substring test on station names and stop addresses in the default
		// locale; an empty s matches any entry, so it returns true whenever either list has one.
		String s_min = s.toLowerCase(Locale.getDefault());

		synchronized(semafor_danych)
		{
			for (int i=0; i<lista_stacji.size(); i++)
			{
				if (lista_stacji.get(i).name.toLowerCase(Locale.getDefault()).contains(s_min)) return true;
			}

			for (int i=0; i<lista_przystankow.size(); i++)
			{
				if (lista_przystankow.get(i).address.toLowerCase(Locale.getDefault()).contains(s_min)) return true;
			}
		}

		return false;
	}


  // **************************************************************************************************************************************
  //
  // szukanie kodu ID miasta
  // 
	public int getLanguageId(String place)
	{
		// Matches lista_miast labels ignoring case and returns the code of the first match; 0
		// means not found, which search treats as an unknown exact city.
		for (int i=0; i<lista_miast.size(); i++)
		{
			if (lista_miast.get(i).label.equalsIgnoreCase(place)) return lista_miast.get(i).code;
		}

		return 0;
	}


  // **************************************************************************************************************************************
  //
  // szukanie ID miasta stacji podajac jej identyfikator
  // 
	public int getStationKind(int id)
	{
		// Returns the cityId of the first station with this id, or 0 when no station has it.
		for (int i=0; i<lista_stacji.size(); i++)
		{
	        if (lista_stacji.get(i).id==id) return lista_stacji.get(i).cityId;
	    }

	    return 0;
	}

	
  // **************************************************************************************************************************************
  //
  // szukanie jednego lub wiecej id miasta o danym czesciowym tekscie w nazwie
  // 
	public List<Integer> findLanguageIds(String t1)
	{
	    // Collects every city code whose label contains t1 ignoring case; an empty t1 returns all
	    // codes, so a non-exact search with an empty city keeps only stations of listed cities.
	    List<Integer> ll = new ArrayList<Integer>();

	    t1 = t1.toLowerCase(Locale.getDefault());

	    for (int i=0; i<lista_miast.size(); i++)
	    {
	    	if (lista_miast.get(i).label.toLowerCase(Locale.getDefault()).contains(t1)) ll.add( lista_miast.get(i).code );
	    }

	    return ll;
	}

	
  // **************************************************************************************************************************************
  //
  // pobieranie listy jezykow (czesc danych zapisywanych przez bazowy program do jednej tablicy)
  // 
	public List<Language> getLanguages()
	{
		// Builds a new list under the lock so the caller can iterate it freely; the Language
		// objects in it are the stored ones.
		List<Language> ll = new ArrayList<Language>();

		synchronized(semafor_danych)
		{
		    for (int i=0; i<listaJezykow.size(); i++) ll.add(listaJezykow.get(i));
		}

		return ll;
	}

	
  // **************************************************************************************************************************************
  //
  // pobieranie listy ladownosci (czesc danych zapisywanych przez bazowy program do jednej tablicy)
  // 
	public List<LoadCapacityItem> getCapacities(int kind)
	{
		// Only entries whose kind equals the argument are returned; none matching gives an empty
		// list.
		List<LoadCapacityItem> ll = new ArrayList<LoadCapacityItem>();

		synchronized(semafor_danych)
		{
			// pobranie tylko tych elementow, ktore pasuja do rodzaju (np. typu samochodu)
			for (int i=0; i<lista_ladownosci.size(); i++)
			{
				if (lista_ladownosci.get(i).kind==kind) ll.add(lista_ladownosci.get(i));
			}
		}

		return ll;
	}


  // **************************************************************************************************************************************
  //
  // wszystkie nazwy dostepnych grup
  // 
	public List<String> getTranslationKeys()
	{
		// Group labels in stored order, duplicates kept.
		List<String> ll = new ArrayList<String>();

		synchronized(semafor_danych)
		{
			for (int i=0; i<lista_grup.size(); i++)
			{
				ll.add(lista_grup.get(i).label);
			}
		}

		return ll;
	}

	public List<String> getCategoryNames(String groupName)
	{
		// Stays empty when no group label matches or the matching group has no items.
		List<String> ll = new ArrayList<String>();

		synchronized(semafor_danych)
		{
			for (int i=0; i<lista_grup.size(); i++)
			{
				if (lista_grup.get(i).label.equalsIgnoreCase(groupName))
				{
			        for (int j=0; j<lista_grup.get(i).items.size(); j++)
			        {
			        	ll.add(lista_grup.get(i).items.get(j).label);
			        }
			
			        return ll;	// brane sa elementy tylko pierwszej pasujacej grupy
				}
			}
		}

		return ll;
	}


	// **************************************************************************************************************************************
	//
	// przeszukiwanie listy nazw punktow
	// 
	public List<LocationItem> findPoints(String s, boolean exact, int search_radius, int center_lat, int center_lon)
	{
	    // Returns points whose name contains s, or equals it when exact is set, optionally limited
	    // to a circle around the given center.
	    List<LocationItem> ll = new ArrayList<LocationItem>();
	    
	    String s_min = "";

	    GeoDistance geo_lib = new GeoDistance();

	    double av_radius = (double)search_radius;
	    double av_lat = 0.0;
	    double av_lon = 0.0;

	    synchronized(semafor_danych)
	    {
			s_min = s.toLowerCase(Locale.getDefault());
	
			// The radius is multiplied in int arithmetic before the cast, e.g. 5 becomes 500000;
			// search_radius must stay at or below 21474 for the product to fit.
			av_radius = (double)(search_radius * 1000 * 100);
	
			av_lat = (double)center_lat;
			// Center and point coordinates arrive as ints and are divided by 1E07 before
			// GeoDistance.distance gets them.
			av_lat = av_lat / 1E07;
	
			av_lon = (double)center_lon;
			av_lon = av_lon / 1E07;
			
			for (int i=0; i<lista_punktow.size(); i++)
			{
			    Point p = lista_punktow.get(i);
	
			    String t2 = p.name.toLowerCase(Locale.getDefault());
	
			    // Both sides are already lowercase; an empty s matches every point unless exact is
			    // set.
			    if ( (!exact && (t2.contains(s_min))) || (exact && (t2.equalsIgnoreCase(s_min))) )
			    {
			        // sprawdzenie czy nazwa siena sie miesci w promieniu (jesli zadany)
	
			        if (av_radius!=0)
			        {
			            if (av_radius>0)
			            {
			                double point_lat = lista_punktow.get(i).lat;
			                point_lat = point_lat / 1E07;
			                
			                double point_lon = lista_punktow.get(i).lon;
			                point_lon = point_lon / 1E07;
			                
			                // The distance from the center to the point is compared with av_radius
			                // and farther points are skipped; a radius of 0 skips this test
			                // entirely.
			                double odleglosc = geo_lib.distance(av_lat, av_lon, point_lat, point_lon);
			                
			                if (odleglosc > av_radius) continue;
			            }
			            else continue;	// ujemny promien nie przepuszcza zadnego punktu
			        }
			        
			        // cityName gets the point name, coordY its lat and coordX its lon.
			        LocationItem loc_i = new LocationItem();
			        loc_i.cityName = p.name;
			        loc_i.coordY = p.lat;
			        loc_i.coordX = p.lon;
	
			        ll.add(loc_i);
			    }
			}
	    }

	    return ll;
	}


	// **************************************************************************************************************************************
	//
	// przeszukiwanie list miast i przystankow pod katem wyboru trasy
	// rezultat zwracany to tablica pozycji uszeregowana wedlug nazwy stacji (lub ulicy) i nazwy miasta
	// 
	public List<LocationItem> search(String city, String station, String nr, String stop, boolean seek_stops, boolean exact)
	{
	    // Picks city codes first, then matches stations when stop is empty and, if seek_stops is
	    // set, matches stops. In exact mode the first exact hit is returned alone and unsorted;
	    // otherwise all hits are sorted.
	    List<LocationItem> ll = new ArrayList<LocationItem>();

	    synchronized(semafor_danych)
	    {
			// stworzenie tablicy wskaznikow na identyfikatory miast (jedno lub wiele)
		    List<Integer> language_ids = new ArrayList<Integer>();
	    
		    // In exact mode an empty city means no city filter, and an unknown city returns an
		    // empty list.
		    if (exact)
		    {
		        if (city.length()>0)
		        {
		            int id = getLanguageId(city);
		
		            if (id==0) return ll;
		
		            language_ids.add(id);
		        }
		    }
		    else
		    {
		        // In non-exact mode city is a substring; when no label contains it the result is
		        // empty.
		        language_ids = findLanguageIds(city);
	
		        if (language_ids.size()==0) return ll;
		    }
	
	    String station_low = station.toLowerCase(Locale.getDefault());
	    String nr_low = nr.toLowerCase(Locale.getDefault());
	
	    String stop_low = stop.toLowerCase(Locale.getDefault());

		// A non-empty stop skips the station phase, so with seek_stops false the result is then
		// empty.
		int lt = stop_low.length();
	
		boolean gotAnything = false;

		boolean gotExactMatch = false;
		
		// stworzenie listy stacji wedlug podanych wprost lub podstawionych nazw
		if (lt==0)
		{
		    for (int i=0; i<lista_stacji.size(); i++)
		    {
		        String s = lista_stacji.get(i).name.toLowerCase(Locale.getDefault());

		        boolean queried = false;

		        // With city codes present, a station counts only if its cityId is one of them; an
		        // empty station text then matches every station in those cities.
		        if (language_ids.size()>0)
		        {
		            int net_index_on_ids = language_ids.indexOf(lista_stacji.get(i).cityId);

		            if (net_index_on_ids>=0) 
		            {
		                queried = s.contains(station_low);

		                if (exact)
		                {
		                    if (s.equals(station_low)) 
		                    {
		                        queried = true;
		                    	gotExactMatch = true;
		                    }
		                }
		            }
		        }
		        else
		        {
	                queried = s.contains(station_low);

	                if (exact)
	                {
	                    if (s.equals(station_low))
	                    {
	                        queried = true;
	                    	gotExactMatch = true;
	                    }
	                }
		        }

		        if (queried)
		        {
		            // An exact hit drops earlier partial hits, so the list returned right after
		            // holds only that item.
		            if (gotExactMatch)
		            {
		                if (gotAnything)	// dokladne dopasowanie zastepuje wczesniejsze wyniki
		                {
			            	ll = new ArrayList<LocationItem>();
		                }
		            }
		
		            LocationItem rt = new LocationItem();
		
		            // index records the position at insertion; the final sort can reorder items so
		            // it no longer matches their place.
		            rt.index = ll.size();
		            rt.type = 1;   // typ
		
		            rt.objectName = "";	// ulica
		
		            rt.cityName = getPlaceName(lista_stacji.get(i).cityId);
		            rt.streetName = lista_stacji.get(i).name;
		            
		            ll.add(rt);

		            gotAnything = true;

		            if (gotExactMatch) return ll;  // dla trybu dokladnego poszukiwania nie zostalo juz nic do zrobienia po znalezsieniu dopasowanego elementu
		        }
		    }
		}

	    if (seek_stops)
	    {
	    	// With no stop text, the station text is matched against stop addresses and the
	    	// station filter below is switched off; e.g. station "abc" lists stations containing
	    	// it, then stops whose address contains it.
	    	if (lt==0)
	    	{
	    		stop_low = station_low;
	    		station_low = "";
	     	}
	
	        for (int i=0; i<lista_przystankow.size(); i++)
            {
                // The city filter for a stop goes through its station, from stationId to that
                // station's cityId.
                if (!(language_ids.size()>0)  || (language_ids.indexOf( getStationKind( lista_przystankow.get(i).stationId ))>=0) )
                {
			        String adres = lista_przystankow.get(i).address.toLowerCase(Locale.getDefault());

	            boolean queried = false;

	            if (exact)
	            {
	                if (adres.equals(stop_low))
	                {
	                    queried = true;
	                	gotExactMatch = true;
	                }
	            }

	            // A substring hit counts in either mode, so exact mode keeps partial address hits
	            // too, just without setting gotExactMatch.
	            if (adres.contains(stop_low)) queried = true;

		            if (queried)
		            {
		                // The station name and number checks act only in exact mode, and a stop
		                // with an empty number passes the number check.
		                if (station_low.length()>0)
		                {
		                    if (exact) if (!station_low.equalsIgnoreCase(getStationName(lista_przystankow.get(i).stationId))) queried = false;
		
		                    if (queried)
		                    {
		                        if (nr_low.length()>0)
		                        {
		                            if (lista_przystankow.get(i).number.length()>0)
		                            {
		                                if (exact) if (!nr_low.equalsIgnoreCase(lista_przystankow.get(i).number)) queried = false;
		                            }
		                        }
		                    }
		                }
		            }
		
		            // Clears a flag set by an equal address whose station or number check then
		            // failed, so that stop neither replaces earlier hits nor ends the search.
		            if (!queried) gotExactMatch = false;

		            if (queried)
		            {
		            	if (gotExactMatch)
		            	{
			                if (gotAnything)	// dokladne dopasowanie zastepuje wczesniejsze wyniki
			                {
				            	ll = new ArrayList<LocationItem>();
			                }
		            	}
		            	
				        LocationItem rt = new LocationItem();
				
				        rt.index = ll.size(); // indeks
				        rt.type = 2;   // typ

				        rt.objectName = lista_przystankow.get(i).address;  // ulica
				
				        // Stops without a positive stationId keep the LocationItem defaults for
				        // cityName and streetName.
				        if (lista_przystankow.get(i).stationId>0)
				        {
				        	rt.cityName = getPlaceName(getStationKind(lista_przystankow.get(i).stationId));
				        	rt.streetName = getStationName(lista_przystankow.get(i).stationId);
				        }

				        if (lista_przystankow.get(i).number.length()>0) rt.address = lista_przystankow.get(i).number;
				
				        ll.add(rt);

				        gotAnything = true;

				        if (gotExactMatch) return ll; // jesli znaleziono dokladny adres, nie szuka juz nic po jego znalezieniu
		            }
		        }
	        }
	    }
	    }

	    // The sort key is streetName for stations and objectName for stops, then cityName, both
	    // ignoring case; it runs outside the lock on the local list.
	    Collections.sort(ll,
		    new Comparator<LocationItem>()
		    {
		    	@Override
		    	public int compare(LocationItem o1, LocationItem o2) 
		    	{
		    		String s1 = (o1.type==1) ? o1.streetName : o1.objectName;
		    		String s2 = (o2.type==1) ? o2.streetName : o2.objectName;
		    		
		    		int porownanie = s1.compareToIgnoreCase(s2);
		    		
		    		if (porownanie != 0) return porownanie;

		    		return o1.cityName.compareToIgnoreCase(o2.cityName);
		    	}
		    }
	    );

	    return ll;
	}

	
  // **************************************************************************************************************************************
  //
  // pobieranie listy rodzajow (czesc danych zapisywanych przez bazowy program do jednej tablicy)
  // 
	public List<Kind> getKinds()
	{
		// Copy of lista_poziomow taken under the lock; its entries are the stored objects.
		List<Kind> ll = new ArrayList<Kind>();

		synchronized(semafor_danych)
		{
		    for (int i=0; i<lista_poziomow.size(); i++) ll.add(lista_poziomow.get(i));
		}

		return ll;
	}

	
  // **************************************************************************************************************************************
  //
  // szukanie opisu ladownosci (czesc danych zapisywanych przez bazowy program do jednej tablicy)
  // 
	public String getCapacityDescription(int id)
	{
	    // Gives an empty string when no entry has this id, unlike getCapacityName, which gives a
	    // placeholder.
	    synchronized(semafor_danych)
	    {
			for (int i=0; i<lista_ladownosci.size(); i++)
			{
				if (lista_ladownosci.get(i).id==id) return lista_ladownosci.get(i).description;
			}
	    }

		return "";
	}

  // **************************************************************************************************************************************
  //
  // szukanie nazwy miasta (czesc danych zapisywanych przez bazowy program do jednej tablicy)
  // 
	public String getPlaceName(int id)
	{
		// Label of the first city with this code, or empty; takes no lock of its own.
		for (int i=0; i<lista_miast.size(); i++)
		{
			if (lista_miast.get(i).code==id) return lista_miast.get(i).label;
		}

		return "";
	}


  // **************************************************************************************************************************************
  //
  // nazwa rodzaju
  // 
	public String getKindName(int id)
	{
		// Unlike getKindLabel, id 0 is searched like any other, and a miss gives an empty string
		// instead of a placeholder.
		synchronized(semafor_danych)
		{
	    	for (int i=0; i<lista_poziomow.size(); i++)
	    	{
	    		if (lista_poziomow.get(i).code==id) return lista_poziomow.get(i).name;
	    	}
		}

		return "";
	}

	
  // **************************************************************************************************************************************
  //
  // nazwa stacji po jej identyfikatorze
  // 
	public String getStationName(int id)
	{
		// Name of the first station with this id, or empty; search uses it to compare and fill
		// station names.
		for (int i=0; i<lista_stacji.size(); i++)
		{
	        if (lista_stacji.get(i).id==id) return lista_stacji.get(i).name;
	    }

	    return "";
	}

	
  // **************************************************************************************************************************************
  //
  // nazwa punktu interpretowanego przed transmisja jako geograficzne polozenie utworu / zlecenia (czesc danych zapisywanych przez bazowy program do jednej tablicy)
  // 
	public String getPointName(int id)
	{
		// Returns null, not an empty string, when no point name has this id.
		synchronized(semafor_danych)
		{
		    for (int i=0; i<lista_nazw_punktow.size(); i++) if (lista_nazw_punktow.get(i).id==id) return lista_nazw_punktow.get(i).text;
		}

		return null;
	}


	// **************************************************************************************************************************************
	//
	// jaki jest jezyk o danym id i jest ?
	// 
	public String getLanguageName(int id)
	{
	    // Id 0 gets a fixed marker text without searching, and an id missing from listaJezykow
	    // gets a different fixed text.
	    if (id==0) return "[jezyk id 0]";

	    synchronized(semafor_danych)
	    {
			for (int i=0; i<listaJezykow.size(); i++)
			{
			    if (listaJezykow.get(i).id==id) return listaJezykow.get(i).name;
			}
	    }

	    return "(jezyk - brak danych)";
	}


  // **************************************************************************************************************************************
  //
  // opis ladownosci
  // 
	public String getCapacityName(int id)
	{
		// Id 0 gives an empty string without searching, and a missing id gives a placeholder text.
		if (id==0) return "";

	    synchronized(semafor_danych)
	    {
			for (int i=0; i<lista_ladownosci.size(); i++)
			{
				if (lista_ladownosci.get(i).id==id) return lista_ladownosci.get(i).description;
			}
	    }

	    return "(ladownosc - brak danych)";
	}


  // **************************************************************************************************************************************
  //
  // nazwa rodzaju
  // 
	public String getKindLabel(int id)
	{
		// Id 0 gives an empty string, and a missing code gives a placeholder, unlike getKindName.
		if (id==0) return "";

		synchronized(semafor_danych)
		{
	    	for (int i=0; i<lista_poziomow.size(); i++)
	    	{
	    		if (lista_poziomow.get(i).code==id) return lista_poziomow.get(i).name;
	    	}
		}

		return "(rodzaj - brak danych)";
	}


  // **************************************************************************************************************************************
  //
  // nazwa wymiarow
  // 
	public String getDimensionName(int id)
	{
		// Same pattern for lista_wymiarow: empty for id 0, placeholder for a missing id.
		if (id==0) return "";

	    synchronized(semafor_danych)
	    {
			for (int i=0; i<lista_wymiarow.size(); i++)
			{
				if (lista_wymiarow.get(i).id==id) return lista_wymiarow.get(i).description;
			}
	    }

	    return "(wymiary - brak danych)";
	}
	
  // **************************************************************************************************************************************
  //
  // przyporzadkowuje etykiecie przycisku odpowiadajacy jej napis, np. klucz|zaloguj
  // 
	public String lookupTranslation(String keyword)
	{
		// Null and empty keywords each get their own marker text instead of a search.
		if (keyword==null) return "[slownik - key null]";
		if (keyword.length()==0) return "[slownik - key empty]";

		synchronized(semafor_danych)
		{
	    	for (int i=0; i<lista_slownik.size(); i++)
	    	{
	    		// Keys compare case-sensitively and the first match wins; a stored empty
	    		// translation looks the same as a missing key.
	    		if (lista_slownik.get(i).first.equals(keyword))
	    	    {
	    	        return lista_slownik.get(i).second;
	    	    }
	    	}
		}

	    return "";
	}

}
