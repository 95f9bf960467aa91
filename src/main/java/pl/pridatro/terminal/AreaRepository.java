/*
 * Keeps map areas and a time-based remapping of their zone codes in static state guarded by lock.
 * clearAll turns the raw stopRecords and stopData strings into AreaShape polygons. reloadConfig
 * parses scheduleXml and routesXml into a sorted list of day-and-minute schedule entries plus
 * fixed default codes. Zones should be built before the config is reloaded, because default codes
 * are only set on areas that already exist. updateZoneCodes picks the entry in force for the
 * current day and minute and rewrites each area's code from it. updateGpsStatus tests the latest
 * GPS fix against the polygons and records the matching areas for resolveZoneNumber and
 * checkAutoStand; it may also start an activity announcing a change of the specialZone-derived
 * value.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import app.data.Constants;
import app.data.OrderRecord;

/**
 * Manages zone (area) definitions and the schedule/timetable system.
 *
 * Zones are polygons on a map. The schedule system remaps the zone codes
 * of the areas depending on the day of week and time of day.
 */
public class AreaRepository {

    /**
     * MD5 hex of the raw area data, set by computeStopsHash before clearAll discards that data;
     * holds "NoSuchAlgorithmException" when MD5 is unavailable.
     */
    static String stopsHash = "";
    /**
     * MD5 hex of scheduleXml plus routesXml, set on each reloadConfig.
     */
    static String configHash = "";
    /**
     * Guards zones, specialZone, schedules, currentSchedule and lastResult; Java monitors are
     * reentrant, so locked methods such as reloadConfig can call others that lock again.
     */
    private static final Object lock = new Object();
    private static ArrayList<AreaShape> zones = new ArrayList<>();
    /**
     * The area numbered 32000, kept out of zones; updateGpsStatus uses it only to derive 1
     * (inside) or 2 (outside).
     */
    private static AreaShape specialZone = null;
    /**
     * Index into schedules whose mapping was last applied; -1 forces the next updateZoneCodes to
     * reapply.
     */
    private static int currentSchedule = -1;
    /**
     * Kept sorted by key 10000 * day + minute of day, with one entry per key after
     * removeDuplicateSchedules.
     */
    private static ArrayList<PairList> schedules = new ArrayList<>();
    /**
     * Schedule fragment without a root element; reloadConfig wraps it together with routesXml.
     */
    static String scheduleXml = "";
    static String routesXml = "";
    /**
     * Raw area records, each "number|code|pointId|pointId|..." in hex, consumed and cleared by
     * clearAll.
     */
    static List<String> stopRecords = new ArrayList<>();
    /**
     * Concatenated points, each a hex id, a pipe, then latitude and longitude as 8 hex digits
     * each, in units of 1e-7 degree.
     */
    static String stopData = "";
    /**
     * Parallel lists filled by parsePoints and searched by index in buildZones; emptied again at
     * the end of clearAll.
     */
    static private List<Integer> pointIds = new ArrayList<>();
    static private List<Integer> pointLats = new ArrayList<>();
    static private List<Integer> pointLons = new ArrayList<>();
    /**
     * Areas containing the latest accepted fix, written by updateGpsStatus and read by
     * resolveZoneNumber; null until the first accurate fix.
     */
    private static OptionSelection lastResult = null;

    /**
     * Hashes every record in order followed by stopData, so a change anywhere in the raw area
     * input yields a different value.
     */
    private static void computeStopsHash() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stopRecords.size(); ++i) {
            sb.append(stopRecords.get(i));
        }
        sb.append(stopData);
        byte[] bytes = sb.toString().getBytes();

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        String result = "NoSuchAlgorithmException";
        if (md != null) {
            // Signum 1 makes the digest a positive number; toString(16) drops leading zeros, so
            // the loop pads back to 32 hex digits, e.g. a digest starting with byte 0x0a gives 31
            // characters before padding.
            result = new BigInteger(1, md.digest(bytes)).toString(16);
            while (result.length() < 32) {
                result = "0" + result;
            }
        }
        stopsHash = result;
    }

    /**
     * Returns the index of the last entry whose key is not after now, or the last entry when now
     * precedes all of them, so Sunday's final entry stays in force into early Monday; -1 with no
     * entries.
     */
    private static int currentScheduleIndex() {
        if (schedules.size() == 0) {
            return -1;
        }
        Calendar cal = Calendar.getInstance();
        // Calendar counts Sunday as 1, so this maps Monday to Saturday onto 1 to 6 and Sunday onto
        // 7.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) dayOfWeek = 7;
        // Minutes of day stay below 1440, so multiplying the day by 10000 keeps keys of different
        // days apart; Tuesday 08:30 gives 20000 + 510 = 20510.
        int currentTime = 10000 * dayOfWeek + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int bestIndex = schedules.size() - 1;
        for (int i = 0; i < schedules.size(); ++i) {
            int start = 10000 * schedules.get(i).startCount + schedules.get(i).endCount;
            if (start <= currentTime) {
                bestIndex = i;
            }
            // schedules is sorted, so no later entry starts earlier; with keys 10000, 20480, 30000
            // and now 20510 the loop stops here with index 1.
            if (start > currentTime) {
                break;
            }
        }
        return bestIndex;
    }

    /**
     * Reapplies the active entry's mapping only when the active index differs from
     * currentSchedule; returns true only when codes were rewritten.
     */
    private static boolean updateZoneCodes() {
        synchronized (lock) {
            int idx = currentScheduleIndex();
            if (idx >= 0) {
                if (currentSchedule == idx) {
                    return false;
                } else if (zones.size() == 0) {
                    return false;
                } else {
                    currentSchedule = idx;
                    PairList pl = schedules.get(currentSchedule);
                    for (int i = 0; i < zones.size(); ++i) {
                        AreaShape a = zones.get(i);
                        // Starting from defaultZone every time keeps codes from chaining across
                        // entries; an area whose default code has no pair keeps that code.
                        a.zone = a.defaultZone;
                        for (int j = 0; j < pl.seconds.size(); ++j) {
                            // The first pair whose second element equals the default code supplies
                            // the active code.
                            if (pl.seconds.get(j) == a.defaultZone) {
                                a.zone = pl.firsts.get(j);
                                break;
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Used for queue elements: sets both the default and the current code of the matching area.
     */
    private static void mapZone(int from, int to) {
        setZoneForNumber(from, to);
    }

    /**
     * Each '|'-separated group in zoneDefs is split on whitespace and its first token paired with
     * every following token, so "5 1 2|7 3" adds (5,1), (5,2) and (7,3); non-numeric tokens become
     * 0.
     */
    private static void addSchedule(int startTime, int endTime, String zoneDefs) {
        PairList pl = new PairList();
        pl.startCount = startTime;
        pl.endCount = endTime;
        String[] pairs = zoneDefs.split("\\|");
        for (int i = 0; i < pairs.length; ++i) {
            String[] values = pairs[i].split("\\s+");
            for (int j = 1; j < values.length; ++j) {
                pl.add(parseIntSafe(values[0]), parseIntSafe(values[j]));
            }
        }

        // Day 0 means the entry applies to every day of the week
        int repeat = 1;
        if (pl.startCount == 0) {
            repeat = 7;
        }
        for (int k = 0; k < repeat; ++k) {
            // Incrementing before each insertion turns day 0 into days 1 through 7.
            if (repeat > 1) pl.startCount += 1;
            int insertAt = -1;
            for (int j = 0; j < schedules.size(); ++j) {
                // The strict comparison places a new entry after any existing one with the same
                // key, so removeDuplicateSchedules, which drops the earlier of two equal
                // neighbours, keeps the entry defined last.
                if (10000 * schedules.get(j).startCount + schedules.get(j).endCount > 10000 * pl.startCount + pl.endCount) {
                    insertAt = j;
                    break;
                }
            }
            if (insertAt < 0) {
                schedules.add(pl);
            } else {
                schedules.add(insertAt, pl);
            }
            if (repeat > 1 && k < repeat - 1) {
                try {
                    // A separate object for the next day; reusing pl would let the next increment
                    // also change the entry just inserted.
                    pl = (PairList) pl.clone();
                } catch (CloneNotSupportedException e) {
                }
            }
        }
    }

    /**
     * Returns 0 for null, empty or malformed input, so missing attributes and stray tokens read as
     * 0.
     */
    private static int parseIntSafe(String s) {
        int result = 0;
        try {
            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    static void updateGpsStatus() {
        double lat;
        double lon;
        float accuracy;
        long timestamp;
        // The fix is copied under gpsLock so position, accuracy and time come from one update.
        synchronized (TerminalSettings.gpsLock) {
            lat = TerminalSettings.posLatitude;
            lon = TerminalSettings.posLongitude;
            accuracy = (float) TerminalSettings.posAccuracy;
            timestamp = TerminalSettings.fixTimeMs;
            // A fix whose accuracy divided by 6 exceeds the limit is rejected before any area
            // test, e.g. 120 m against a limit of 15 gives 20 > 15; lastResult and currentZoneId
            // then keep their previous values.
            if (accuracy / 6.0F > TerminalSettings.gpsAccuracyLimit) {
                TerminalSettings.gpsStatusText = "GPS ???    " + (int) accuracy + " m";
                TerminalSettings.gpsStatusColor = Color.RED;
                TerminalSettings.gpsStatusTime = timestamp;
                TerminalSettings.gpsDetailText = "";
                return;
            }
        }
        StringBuilder detailBuilder = new StringBuilder();
        OptionSelection result = new OptionSelection();
        result.timestamp = timestamp;
        // Stays 0 when no specialZone exists; otherwise 1 inside it and 2 outside.
        int zoneValue = 0;
        synchronized (lock) {
            List<Integer> zoneCodes = new ArrayList<>();
            for (int i = 0; i < zones.size(); ++i) {
                AreaShape a = zones.get(i);
                if (isPointInZone(a, lat, lon)) {
                    result.selectedIds.add(a.number);
                    // Builds text such as "P: 3, 7   R: 2": area numbers first, then their
                    // distinct zone codes.
                    detailBuilder.append(detailBuilder.length() == 0 ? "P: " : ", ");
                    detailBuilder.append(a.number);
                    if (!zoneCodes.contains(a.zone)) zoneCodes.add(a.zone);
                }
            }
            if (detailBuilder.length() > 0 && zoneCodes.size() > 0) {
                StringBuilder codesBuilder = new StringBuilder();
                for (int i = 0; i < zoneCodes.size(); ++i) {
                    codesBuilder.append(codesBuilder.length() == 0 ? "R: " : ", ");
                    codesBuilder.append(zoneCodes.get(i));
                }
                detailBuilder.append("   ").append(codesBuilder);
            }
            lastResult = result;
            if (specialZone != null) {
                if (isPointInZone(specialZone, lat, lon)) zoneValue = 1;
                else zoneValue = 2;
            }
        }
        int prevZone = TerminalSettings.currentZoneId;
        // A stored 0 means no value yet, so the first value is recorded without any notice.
        if (prevZone == 0) {
            TerminalSettings.currentZoneId = zoneValue;
        } else if (prevZone != zoneValue) {
            TerminalSettings.currentZoneId = zoneValue;
            // The notice is raised only during an active trip; outside one the new value is stored
            // silently.
            if (TerminalSettings.isTripActive()) {
                Intent i = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinnerStrefa.class);
                i.putExtra("display", "Zmiana strefy:\n\n" + TerminalSettings.currentZoneId);
                i.putExtra(Constants.startAlarm, 105);
                int mapApp = TerminalUtils.detectNavigationApp(TerminalSettings.appContext);
                // Only values from 0 to 198 returned by detectNavigationApp are passed to the
                // activity.
                if (mapApp >= 0 && mapApp < 199)
                    i.putExtra(Constants.intentMapOn, mapApp);
                // Starting an activity from a non-activity Context requires NEW_TASK; CLEAR_TOP
                // closes activities above an existing instance of it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                TerminalSettings.appContext.startActivity(i);
                TerminalUtils.showInfoNotification(R.string.notyfikacja_zmiana_strefy);
            }
        }
        synchronized (TerminalSettings.gpsLock) {
            TerminalSettings.gpsStatusText = "GPS OK    " + (int) accuracy + " m";
            TerminalSettings.gpsStatusColor = Color.GREEN;
            TerminalSettings.gpsStatusTime = timestamp;
            TerminalSettings.gpsDetailText = detailBuilder.toString();
        }
    }

    /**
     * Parses exactly 8 hex digits at offset; Integer.parseInt throws above 7FFFFFFF, and substring
     * throws when fewer than 8 characters remain.
     */
    private static int readHex8(String data, int offset) {
        return Integer.parseInt(data.substring(offset, offset + 8), 16);
    }

    /**
     * Parses the hex digits from offset up to the next pipe or the end of data.
     */
    private static int readHexField(String data, int offset) {
        int end = data.indexOf("|", offset);
        if (end < 0) end = data.length();
        return Integer.parseInt(data.substring(offset, end), 16);
    }

    // Ray-casting point-in-polygon test
    private static boolean isPointInZone(AreaShape boundary, double checkLat, double checkLon) {
        // Latitude serves as x and longitude as y; walking the edges from the last vertex around,
        // each edge crossed by a ray from the point toward larger longitudes flips result, so an
        // odd count means inside.
        int n = boundary.latitudes.size();
        boolean result = false;
        // Fewer than 3 vertices cannot enclose an area.
        if (n < 3) {
            return false;
        }
        double px = boundary.latitudes.get(n - 1);
        double py = boundary.longitudes.get(boundary.latitudes.size() - 1);
        for (int i = 0; i < boundary.latitudes.size(); ++i) {
            double ix = boundary.latitudes.get(i);
            double iy = boundary.longitudes.get(i);
            double x1 = ix;
            double x2 = px;
            double y1 = iy;
            double y2 = py;
            // Orders the edge ends so that x1 <= x2, giving the cross-multiplied test below a
            // single sign convention.
            if (ix > px) {
                x1 = px;
                x2 = ix;
                y1 = py;
                y2 = iy;
            }
            // The first test holds only when checkLat lies in the half-open span between the ends'
            // latitudes, which counts a shared vertex once and skips edges of equal latitude; the
            // second holds when checkLon lies below the edge's longitude at checkLat, written
            // without division.
            if ((ix < checkLat) == (checkLat <= px)) if ((checkLon - y1) * (x2 - x1) < (y2 - y1) * (checkLat - x1)) result = !result;
            px = ix;
            py = iy;
        }
        return result;
    }

    /**
     * Walks each start tag: Constants.schema elements become schedule entries via addSchedule, and
     * Constants.queueTag elements set default codes via mapZone.
     */
    private static void parseConfigXml(String xml) {
        XmlPullParser parser;
        try {
            try {
                parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return;
            }
            try {
                int eventType;
                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    if (eventType != XmlPullParser.START_TAG) continue;
                    if (tagName != null) {
                        if (tagName.equals(Constants.schema)) {
                            int startTime = 0;
                            int endTime = 0;
                            // Missing attributes leave day 0, which addSchedule spreads over all
                            // days, time 0, and a zone list that yields no pairs.
                            String zoneDefs = "";
                            int attrCount = parser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);
                                if (attrName != null) {
                                    if (attrName.equals(Constants.schemaDayAttr)) startTime = parseIntSafe(attrValue);
                                    else if (attrName.equals(Constants.schemaTimeAttr)) endTime = parseIntSafe(attrValue);
                                    else if (attrName.equals(Constants.schemaZonesAttr)) zoneDefs = attrValue;
                                }
                            }
                            addSchedule(startTime, endTime, zoneDefs);
                        }
                    }
                    if (tagName != null) {
                        if (tagName.equals(Constants.queueTag)) {
                            int n = 0;
                            int r = 0;
                            int attrCount = parser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);
                                if (attrName != null) {
                                    if (attrName.equals(Constants.queueAreaAttr)) n = parseIntSafe(attrValue);
                                    else if (attrName.equals(Constants.queueZoneAttr)) r = parseIntSafe(attrValue);
                                }
                            }
                            // Pairs with a zero area or a zero code are ignored.
                            if (n != 0 && r != 0) {
                                mapZone(n, r);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any error stops parsing; entries and codes already applied remain.
                Log.e("CSchematy", e.getMessage());
            }
        } finally {
            Log.e("CSchematy", "finally");
        }
    }

    /**
     * Refreshes the codes first, then returns each area sharing the code of area zoneNumber, that
     * area included; an unknown number falls back to code 0 and returns the areas whose code is 0.
     */
    public static List<AreaShape> getZonesInSameZone(int zoneNumber) {
        List<AreaShape> results = new ArrayList<>();
        synchronized (lock) {
            updateZoneCodes();
            int targetCode = 0;
            for (int i = 0; i < zones.size(); ++i) {
                AreaShape a = zones.get(i);
                if (a.number == zoneNumber) {
                    targetCode = a.zone;
                    break;
                }
            }
            for (int i = 0; i < zones.size(); ++i) {
                AreaShape a = zones.get(i);
                if (a.zone == targetCode) results.add(a);
            }
            return results;
        }
    }

    /**
     * Returns a one-element list with the first area of that number, or null rather than an empty
     * list when none matches.
     */
    public static List<AreaShape> findZoneByNumber(int zoneNumber) {
        List<AreaShape> results = new ArrayList<>();
        synchronized (lock) {
            for (int i = 0; i < zones.size(); ++i) {
                AreaShape a = zones.get(i);
                if (a.number == zoneNumber) {
                    results.add(a);
                    return results;
                }
            }
            return null;
        }
    }

    /**
     * Returns a new list on each call, so callers can change it without touching zones; the
     * AreaShape objects themselves are shared.
     */
    public static List<AreaShape> getAllZones() {
        List<AreaShape> results = new ArrayList<>();
        synchronized (lock) {
            results.addAll(zones);
            return results;
        }
    }

    /**
     * Returns the number as decimal text only when exactly one area is loaded, otherwise null.
     */
    public static String getSingleZoneNumber() {
        synchronized (lock) {
            if (zones.size() == 1) return Integer.toString(zones.get(0).number);
            return null;
        }
    }

    /**
     * Answers from the areas that held the last accepted fix: zoneNumber itself if it is among
     * them, else the first of them, and 0 when there is no fix yet or the fix lay in no area.
     */
    static int resolveZoneNumber(int zoneNumber, boolean usePrevZone) {
        synchronized (lock) {
            OptionSelection selection = lastResult;
            if (selection != null) {
                for (int i = 0; i < selection.selectedIds.size(); ++i) {
                    if (zoneNumber == selection.selectedIds.get(i)) return zoneNumber;
                }
                if (selection.selectedIds.size() == 0) return 0;
                int firstZone = selection.selectedIds.get(0);
                if (usePrevZone == TerminalSettings.defaultPreference) return firstZone;
                return firstZone;
            }
            return 0;
        }
    }

    /**
     * Refreshes codes, then returns the current code of the first area with that number, or 0 if
     * none has it.
     */
    private static int getZoneCodeForNumber(int number) {
        synchronized (lock) {
            updateZoneCodes();
            for (int i = 0; i < zones.size(); ++i) {
                AreaShape a = zones.get(i);
                if (a.number == number) return a.zone;
            }
            return 0;
        }
    }

    /**
     * Uses the same MD5 and padding scheme as computeStopsHash, over the two configuration
     * fragments.
     */
    private static void updateConfigHash() {
        byte[] bytes = (scheduleXml + routesXml).getBytes();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String result = "NoSuchAlgorithmException";
        if (md != null) {
            result = new BigInteger(1, md.digest(bytes)).toString(16);
            while (result.length() < 32) result = "0" + result;
        }
        configHash = result;
    }

    /**
     * Rebuilds schedules from the stored fragments; areas keep any default code set earlier unless
     * a queue element overrides it.
     */
    public static void reloadConfig() {
        synchronized (lock) {
            updateConfigHash();
            schedules.clear();
            // The two fragments have no common root, so they are wrapped in one config element to
            // form a single document.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<config>";
            xml += scheduleXml;
            xml += routesXml;
            xml += "</config>";
            parseConfigXml(xml);
            // Must follow parsing, which leaves entries sorted, because only adjacent duplicates
            // are detected.
            removeDuplicateSchedules();
            // Forces updateZoneCodes to reapply the mapping even if the same index is active.
            currentSchedule = -1;
        }
    }

    /**
     * Replaces all areas with those built from stopRecords and stopData, then empties those inputs
     * and the point lists.
     */
    public static void clearAll() {
        synchronized (lock) {
            // Hashed first, while the raw data still exists.
            computeStopsHash();
            zones.clear();
            specialZone = null;
            // Points must be parsed before buildZones, which resolves point ids through them.
            parsePoints();
            buildZones();
            stopRecords.clear();
            stopData = "";
            pointIds.clear();
            pointLats.clear();
            pointLons.clear();
        }
    }

    /**
     * Reads consecutive points until stopData ends; for "1A|" followed by 16 hex digits, id 26
     * gets the first 8 digits as latitude and the next 8 as longitude, and the next id starts
     * right after them with no separator.
     */
    private static void parsePoints() {
        int idx = 0;
        while (idx < stopData.length()) {
            int pid = readHexField(stopData, idx);
            idx = nextFieldIndex(stopData, idx);
            int lat = readHex8(stopData, idx);
            idx += 8;
            int lon = readHex8(stopData, idx);
            idx += 8;
            pointIds.add(pid);
            pointLats.add(lat);
            pointLons.add(lon);
        }
    }

    /**
     * Each record gives the area number and code, then point ids resolved against the parsed
     * points; ids without a point are skipped, and coordinates are divided by 1e7, so 520000000
     * becomes 52.0 degrees.
     */
    private static void buildZones() {
        for (int i = 0; i < stopRecords.size(); ++i) {
            AreaShape a = new AreaShape();
            String rec = stopRecords.get(i);
            int idx = 0;
            a.setNumber(readHexField(rec, idx));
            idx = nextFieldIndex(rec, idx);
            a.setCode(readHexField(rec, idx));
            idx = nextFieldIndex(rec, idx);
            while (idx < rec.length()) {
                int pid = readHexField(rec, idx);
                idx = nextFieldIndex(rec, idx);
                for (int j = 0; j < pointIds.size(); ++j) {
                    if (pointIds.get(j) == pid) {
                        a.addPoint(
                                pointLats.get(j) / 1.0E7,
                                pointLons.get(j) / 1.0E7
                        );
                        break;
                    }
                }
            }
            // The area numbered 32000 becomes specialZone instead of joining zones; if several
            // records carry that number, the last one is kept.
            if (a.number == 32000) specialZone = a;
            else zones.add(a);
        }
    }

    /**
     * Sets both codes of the first area with this number, so the value persists as the default
     * across schedule changes; numbers with no area are ignored.
     */
    private static void setZoneForNumber(int zoneNumber, int value) {
        synchronized (lock) {
            for (int i = 0; i < zones.size(); ++i) {
                AreaShape a = zones.get(i);
                if (a.number == zoneNumber) {
                    a.defaultZone = value;
                    a.zone = value;
                    return;
                }
            }
        }
    }

    public static void removeDuplicateSchedules() {
        boolean found;
        do {
            found = false;
            for (int i = 0; i < schedules.size() - 1; ++i) {
                // Removing index i shifts the list and skips one comparison, so the outer loop
                // repeats until a full pass removes nothing; with sorted input this keeps the last
                // of each run of equal keys.
                if (schedules.get(i).startCount == schedules.get(i + 1).startCount && schedules.get(i).endCount == schedules.get(i + 1).endCount) {
                    schedules.remove(i);
                    found = true;
                }
            }
        } while (found);
    }

    /**
     * Reads status under eventLock, then compares the stop with the area holding the last fix; no
     * such area means return.
     */
    static void checkAutoStand() {
        int stopNum;
        boolean has8000020;
        boolean has8;
        int pending;
        synchronized (TerminalSettings.eventLock) {
            Log.e("CRejony", "POBIERAM STATUS -------------------------------------------------------------------");
            stopNum = TerminalSettings.currentStopId;
            has8000020 = TerminalSettings.hasFlag8000020();
            has8 = TerminalSettings.hasFlag8();
            pending = TerminalSettings.getPendingCount();
        }
        // Gives the area holding the last fix, preferring the current stop's own number when the
        // fix lies in it.
        int zone = resolveZoneNumber(stopNum, TerminalSettings.preferSameZone);
        if (zone <= 0) return;
        // In stage 1 the stop is only marked reached (stage 2): at once under modeA, under modeB
        // when the fix area and the stop share a current zone code, and otherwise only when they
        // are the same area.
        if (TerminalSettings.parkingStage == 1) {
            if (TerminalSettings.parkingMode == TerminalSettings.modeA) {
                TerminalSettings.parkingStage = 2;
            } else if (TerminalSettings.parkingMode == TerminalSettings.modeB) {
                if (getZoneCodeForNumber(zone) == getZoneCodeForNumber(stopNum)) TerminalSettings.parkingStage = 2;
            } else {
                if (zone == stopNum) TerminalSettings.parkingStage = 2;
            }
        } else {
            // Nothing happens while the fix lies in the current stop's area.
            if (zone != stopNum) {
                if (pending > 0) {
                    // Skips an area already recorded by an earlier request that returned 6.
                    if (TerminalSettings.lastParkedZone != zone) {
                        Log.e("CRejony", "WYSYŁAM 'AUTOMAT NA POSTOJ' -------------------------------------------------------------------");
                        ServerConnection d = new ServerConnection();
                        d.setErrorType(11);
                        d.setAutoCloseDelay(TerminalSettings.stopDelay);
                        // Sends Constants.autoQueue with the area number; result 6 records the
                        // area, any other nonzero code sets the pending ticks to 0, 0 decrements
                        // them, and a failed request changes nothing.
                        OrderRecord cmd = d.sendCommandWithArg(Constants.autoQueue, Integer.toString(zone));
                        if (cmd.isSuccess()) {
                            if (cmd.getResultCode() == 6)
                                TerminalSettings.lastParkedZone = zone;
                            else if (cmd.getResultCode() == 31 || cmd.getResultCode() != 0)
                                TerminalSettings.setPendingTicks(0);
                            else TerminalSettings.decrementPendingTicks();
                        }
                    }
                } else if ((has8000020 || has8) &&
                        TerminalSettings.autoEnabled &&
                        stopNum != 0 &&
                        (TerminalSettings.statusA == TerminalSettings.statusB || TerminalSettings.statusA == TerminalSettings.statusC)) {
                    // With no pending ticks, a plain "z_postoju" command is sent when either flag
                    // is set, autoEnabled is true, a stop is known and statusA matches statusB or
                    // statusC.
                    ServerConnection d = new ServerConnection();
                    d.setErrorType(12);
                    d.sendSimpleCommand("z_postoju");
                }
            }
        }
    }

    /**
     * Returns the index after the next pipe, or data.length() when none remains, which ends the
     * callers' loops.
     */
    private static int nextFieldIndex(String data, int offset) {
        int pipe = data.indexOf("|", offset);
        if (pipe >= 0) return pipe + 1;
        return data.length();
    }
}
