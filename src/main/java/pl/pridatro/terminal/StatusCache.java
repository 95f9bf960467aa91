/*
 * Keeps a shared list of recent order statuses parsed from server XML, plus a compact text form of
 * that list. mergeEntries parses rows outside the lock, merges them into a list kept in descending
 * order id, trims it to 20 and rebuilds the payload. takePayload hands the payload out once per
 * change, and snapshot copies the entries for display. The list, payload and flag are static and
 * guarded by one lock, while lastUpdate belongs to each instance.
 */
package pl.pridatro.terminal;

import android.os.SystemClock;
import android.util.Xml;

import app.data.Constants;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatusCache
{
	private static List<StatusEntry> entries = new ArrayList<StatusEntry>();
	private static String cachedPayload = "";
	private long lastUpdate = 0;
	/**
	 * Set by rebuildPayload and cleared by every takePayload call, forced or not.
	 */
	private static boolean dirty;
	private static final Object lock = new Object();
	
	private final int maxEntries = 20;
	
	public class StatusEntry
	{
		int orderId;
		int status;
		String date;
		String time;
		String location;
		String statusLabel;
	}
	
	/**
	 * Non-numeric text, including null, gives 0.
	 */
	private int parseIntSafe(String text)
	{
		int result;
		
		result = 0;
		
		try
		{
			result = Integer.parseInt(text);
		}
		catch (NumberFormatException ignored)
		{
		}
		return result;
	}
	
	// returns "1" when nothing changed since the last call, unless forced
	public static String takePayload(boolean force)
	{
		String result;
		synchronized (lock)
		{
			// After a rebuild, the first call returns the payload and a second unforced call
			// returns '1' until the next rebuild.
			result = force || dirty ? cachedPayload : "1";
			dirty = false;
		}
		return result;
	}
	
	/**
	 * Builds new Record2 objects under the lock, so the caller gets a list that later merges do
	 * not change.
	 */
	public static List<Record2> snapshot()
	{
		List<Record2> result = new ArrayList<Record2>();
		synchronized (lock)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				StatusEntry entry = entries.get(i);
				Record2 item = new Record2();
				item.nameValue = entry.date;
				item.shortName = entry.time;
				item.description = entry.location;
				item.unit = entry.statusLabel + "";
				item.extra = entry.orderId + "";
				result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * Codes without a label, including 0, give an empty string.
	 */
	private String statusLabel(int code)
	{
		if (code == 1)
		{
			return "ODWOŁANE";
		}
		else if (code == 2)
		{
			return "PRZEKAZANE";
		}
		else if (code == 3)
		{
			return "MINA";
		}
		else if (code == 7)
		{
			return "WYCOFANE";
		}
		else if (code == 10)
		{
			return "WYCOFANE-PRZED PRZYJĘCIEM";
		}
		else if (code == 11)
		{
			return "NIE PRZYJĘTE";
		}
		else if (code == 12)
		{
			return "ZWRÓCONE-AWARIA";
		}
		else if (code == 13)
		{
			return "ZWRÓCONE";
		}
		return "";
	}
	
	private ArrayList<StatusEntry> parseEntries(String xmlText)
	{
		ArrayList<StatusEntry> list = new ArrayList<>();
		XmlPullParser parser;
		try
		{
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(xmlText));
		}
		catch (XmlPullParserException ex)
		{
			ex.printStackTrace();
			return list;
		}
		
		// a parse error ends reading and keeps the rows read so far
		try
		{
			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();
					
					if (tag != null && tag.equals(Constants.rowFive))
					{
						StatusEntry entry = new StatusEntry();
						int attrs = parser.getAttributeCount();
						for (int i = 0; i < attrs; i++)
						{
							String attr = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if (attr != null)
							{
								if (attr.equals(Constants.keyI5))
									entry.orderId = parseIntSafe(value);
								else if (attr.equals(Constants.keyS4))
									entry.status = parseIntSafe(value);
								else if (attr.equals(Constants.keyD4))
									entry.date = value;
								else if (attr.equals(Constants.keyT6))
									entry.time = value;
								else if (attr.equals(Constants.keyO6)) entry.location = value;
							}
						}
						// Rows with fewer than two attributes are dropped. The count includes
						// unrecognised attributes, and fields that are not given stay 0 or null.
						if (attrs >= 2)
						{
							list.add(entry);
						}
					}
				}
				eventType = parser.next();
			}
		}
		catch (Exception ignored)
		{
		}
		return list;
	}
	
	public static void rebuildPayload()
	{
		synchronized (lock)
		{
			StringBuilder sb = new StringBuilder();
			// For example, entries 42 with status 2 and 40 with status 7 give '1|42|2|40|7|', and
			// no entries give '1|'.
			sb.append("1|");
			
			for (int i = 0; i < entries.size(); i++)
			{
				StatusEntry entry = entries.get(i);
				sb.append("");
				sb.append(entry.orderId);
				sb.append("|");
				sb.append("");
				sb.append(entry.status);
				sb.append("|");
			}
			
			cachedPayload = sb.toString();
			dirty = true;
		}
	}
	
	/**
	 * Only mergeEntries on this same instance moves lastUpdate, so an instance that has never
	 * merged counts from device boot.
	 */
	public boolean isStale()
	{
		long delta = (SystemClock.elapsedRealtime() - lastUpdate) / 1000;
		return delta > 15;
	}
	
	// keeps entries sorted by descending order id; known ids get their status updated
	public void mergeEntries(String xmlText)
	{
		ArrayList<StatusEntry> randomizedList = parseEntries(xmlText);
		
		synchronized (lock)
		{
			// Rows are taken from last to first, and each goes before the first stored entry with
			// a smaller id: stored 50, 40 and parsed 45, 55 give 55, 50, 45, 40. When one id
			// appears twice in the XML, the earlier row is applied last and its status wins.
			for (int i = randomizedList.size() - 1; i >= 0; i--)
			{
				StatusEntry candidate = randomizedList.get(i);
				candidate.statusLabel = statusLabel(candidate.status);
				
				boolean replaced = false;
				for (int j = 0; j < entries.size(); j++)
				{
					StatusEntry existing = entries.get(j);
					if (candidate.orderId > existing.orderId)
					{
						entries.add(j, candidate);
						replaced = true;
						break;
					}
					else if (candidate.orderId == existing.orderId)
					{
						// Only the status and its label change; date, time and location keep their
						// stored values.
						existing.status = candidate.status;
						existing.statusLabel = candidate.statusLabel;
						entries.set(j, existing);
						replaced = true;
						break;
					}
				}
				
				if (!replaced)
					entries.add(candidate);
			}
			
			while (entries.size() > maxEntries)
			{
				// Removes entries from index 20 on, dropping the lowest ids.
				entries.remove(maxEntries);
			}
			
			lastUpdate = SystemClock.elapsedRealtime();
			// The lock is reentrant, so rebuildPayload can take it again while this block holds
			// it.
			rebuildPayload();
		}
	}
	
	public StatusCache()
	{
		// Marks the payload as changed, so the next takePayload returns it even when not forced.
		rebuildPayload();
	}
}
