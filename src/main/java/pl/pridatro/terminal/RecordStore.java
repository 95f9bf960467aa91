package pl.pridatro.terminal;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The stand/zone board ("Stan w rejonach") drawn by CViewSNP: the regions of the last field 89 and
 * the screen areas of the cells drawn from them, so a tap can be mapped back to a taxi or region.
 *
 * Field 89 holds a version line, then one line per region:
 * <pre>
 * version
 * region:taxi,type,seconds;taxi,type,seconds;...
 * </pre>
 * for example "17\n5:12,0,95;31,1,120\n7:\n". type is the taxi's state: 0 free, 1 driving to the
 * stand while free, 2 driving to the stand while busy, 3 at the pole, 4 on a break, 5 leader.
 * seconds is how long the taxi has been in that state, or for types 1 and 2 how long until it
 * arrives; an empty seconds part means no time is shown. The version is sent back in field 82.
 */
public class RecordStore
{
	public static final Object lock = new Object();
	public static List<Record> records = new ArrayList<Record>();
	// the colour of the region numbers
	public static int defaultColor = 0xFF000000;
	public static int headerValue = 0;

	private static List<Rate> overlays = new ArrayList<Rate>();

	/**
	 * Replaces the board with the regions of one field 89 text. Lines that are not "number:" plus
	 * entries are skipped, as are entries without a taxi number. Regions are kept in ascending
	 * number order, which CViewSNP relies on.
	 */
	public static void parse(String text)
	{
		List<Record> parsed = new ArrayList<Record>();
		int version = headerValue;
		long now = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);

		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0) continue;
			int colon = line.indexOf(':');
			if (colon < 0)
			{
				if (i == 0) version = TerminalUtils.parseIntSafe(line);
				continue;
			}
			String title = line.substring(0, colon).trim();
			try
			{
				Integer.parseInt(title);
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			Record record = new Record();
			record.title = title;
			String[] entries = line.substring(colon + 1).split(";");
			for (int j = 0; j < entries.length; j++)
			{
				String[] parts = entries[j].split(",", -1);
				String taxi = parts[0].trim();
				if (taxi.length() == 0) continue;
				int type = parts.length > 1 ? TerminalUtils.parseIntSafe(parts[1].trim()) : 0;
				Date date = null;
				if (parts.length > 2 && parts[2].trim().length() > 0)
				{
					long ms = 1000L * TerminalUtils.parseIntSafe(parts[2].trim());
					date = new Date((type == 1 || type == 2) ? now + ms : now - ms);
				}
				record.texts.add(taxi);
				record.types.add(type);
				record.dates.add(date);
				record.values.add(colorOf(type, prefs));
			}
			parsed.add(record);
		}

		Collections.sort(parsed, new Comparator<Record>()
		{
			@Override
			public int compare(Record r1, Record r2)
			{
				return Integer.compare(Integer.parseInt(r1.title), Integer.parseInt(r2.title));
			}
		});

		synchronized (lock)
		{
			records = parsed;
			headerValue = version;
			overlays.clear();
		}
	}

	private static int colorOf(int type, SharedPreferences prefs)
	{
		if (type == 1) return prefs.getInt(TerminalSettings.keySnpColorDriveFree, TerminalSettings.snpDriveFree);
		if (type == 2) return prefs.getInt(TerminalSettings.keySnpColorDriveBusy, TerminalSettings.snpDriveBusy);
		if (type == 3) return prefs.getInt(TerminalSettings.keySnpColorPole, TerminalSettings.snpPole);
		if (type == 4) return prefs.getInt(TerminalSettings.keySnpColorBreak, TerminalSettings.snpBreak);
		// break and leader share one colour setting
		if (type == 5) return prefs.getInt(TerminalSettings.keySnpColorBreak, TerminalSettings.snpLeader);
		return TerminalSettings.snpFree;
	}

	/**
	 * Takes the board colours from the settings, so a changed colour shows on the next drawing,
	 * and starts a new drawing pass: the cell areas of the previous pass are dropped.
	 */
	public static void loadColors()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);
		synchronized (lock)
		{
			defaultColor = prefs.getInt(TerminalSettings.keySnpColorRegion, TerminalSettings.snpRegionNumber);
			for (int i = 0; i < records.size(); i++)
			{
				Record record = records.get(i);
				for (int j = 0; j < record.types.size(); j++)
				{
					record.values.set(j, colorOf(record.types.get(j), prefs));
				}
			}
			overlays.clear();
		}
	}

	/**
	 * Registers the screen area of one drawn cell: x, y, width and height are the Rate's id,
	 * orderId, vehicleId and waitTime.
	 */
	public static void addOverlay(Rate rate)
	{
		synchronized (lock)
		{
			overlays.add(rate);
		}
	}

	/**
	 * The cell drawn at (x, y), or null when the point is in no cell.
	 */
	public static Rate overlayAt(int x, int y)
	{
		synchronized (lock)
		{
			for (int i = overlays.size() - 1; i >= 0; i--)
			{
				Rate r = overlays.get(i);
				if (x >= r.id && x < r.id + r.vehicleId && y >= r.orderId && y < r.orderId + r.waitTime) return r;
			}
		}
		return null;
	}

	/**
	 * The first region number above n; after the last region it wraps round to the first. With no
	 * regions n is returned.
	 */
	public static int findNextAfter(int n)
	{
		synchronized (lock)
		{
			if (records.size() == 0) return n;
			for (int i = 0; i < records.size(); i++)
			{
				int number = Integer.parseInt(records.get(i).title);
				if (number > n) return number;
			}
			return Integer.parseInt(records.get(0).title);
		}
	}

	/**
	 * The last region number below n; before the first region it wraps round to the last. With no
	 * regions n is returned.
	 */
	public static int previousTime(int n)
	{
		synchronized (lock)
		{
			if (records.size() == 0) return n;
			for (int i = records.size() - 1; i >= 0; i--)
			{
				int number = Integer.parseInt(records.get(i).title);
				if (number < n) return number;
			}
			return Integer.parseInt(records.get(records.size() - 1).title);
		}
	}
}
