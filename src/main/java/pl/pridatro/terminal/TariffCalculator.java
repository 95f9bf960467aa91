/*
 * Accumulates a trip fare from GPS speed and a rate table that depends on zone and time of day.
 * The set* methods fill the parallel code and rate lists under LOCK, and start() seeds the total
 * and the tick clock. Each tick() samples the shared GPS state, picks the rate for the current
 * zone and day flags, and adds the cost for the time since the previous tick. Because setCodes()
 * appends, reset() has to run before a new code table is loaded.
 */
package pl.pridatro.terminal;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TariffCalculator {

    /**
     * Guards the code, rate and holiday lists and the day flags. updateDayFlags takes it again
     * while tick already holds it, which Java monitors allow.
     */
    public static final Object LOCK = new Object();

    boolean useHolidays = false;
    boolean active = false;
    boolean hasSpeed = false;
    boolean accruing = false;

    int minSpeed = 0;
    int speed;
    int tariffIndex;
    int currentRate;
    int currentCode;
    int initialCents = 0;
    int idleRate = 0;
    int defaultIndex = 0;

    boolean nightTime = false;
    boolean sunday = false;
    boolean holiday = false;

    long lastTickMs;
    /**
     * Running total in whole units: start() divides initialCents by 100, and tick() adds rates
     * given in hundredths per hour.
     */
    Double accumulatedCost = 0.0d;

    public ArrayList<Integer> dayRates = new ArrayList<>();
    public ArrayList<Integer> reducedRates = new ArrayList<>();
    /**
     * Parallel to codes: codeIndices.get(i) is the rate-table row for zone code codes.get(i).
     */
    public ArrayList<Integer> codeIndices = new ArrayList<>();
    public ArrayList<Integer> codes = new ArrayList<>();
    public ArrayList<Integer> holidays = new ArrayList<>();

    public void reset() {
        synchronized (LOCK) {
            active = false;
            dayRates.clear();
            reducedRates.clear();
            codeIndices.clear();
            codes.clear();
            nightTime = false;
            sunday = false;
            holiday = false;
            useHolidays = false;
            holidays.clear();
        }
    }

    public void tick() {
        synchronized (TerminalSettings.gpsLock) {
            // Speed counts only if the last fix is under 3 s old; otherwise this tick is charged
            // at idleRate.
            if (SystemClock.elapsedRealtime() - TerminalSettings.fixTimeMs < 3000L) {
                hasSpeed = true;
                speed = (int) TerminalSettings.posSpeedF;
                currentCode = AreaRepository.resolveZoneNumber(currentCode, TerminalSettings.preferSameZone);
            } else {
                hasSpeed = false;
            }
        }

        synchronized (LOCK) {
            updateDayFlags();

            int idx = defaultIndex;
            // The first matching code wins, and a zone not in the table falls back to
            // defaultIndex.
            for (int i = 0; i < codes.size(); i++) {
                if (codes.get(i) == currentCode) {
                    idx = codeIndices.get(i);
                    break;
                }
            }

            // A reduced rate applies only if its row exists and is positive, so a 0 in
            // reducedRates keeps the day rate.
            if ((nightTime || sunday || holiday) && idx < reducedRates.size() && reducedRates.get(idx) > 0) {
                currentRate = reducedRates.get(idx);
            } else {
                currentRate = dayRates.get(idx);
            }
            tariffIndex = idx;
        }

        long nowMs = SystemClock.elapsedRealtime();
        long deltaMs = nowMs - lastTickMs;
        lastTickMs = nowMs;

        if (hasSpeed && speed >= minSpeed) {
            // 3.6E8 is 3,600,000 ms per hour times 100. E.g. speed 50, rate 200 and 1000 ms add
            // 50*200*1000/3.6E8 ≈ 0.0278.
            accumulatedCost += (double) speed * currentRate * (double) deltaMs / 3.6E8;
            accruing = true;
        } else {
            // Below minSpeed, or without a fresh fix, time alone is charged; e.g. idleRate 3600
            // over 1000 ms adds 0.01.
            accumulatedCost += (double) idleRate * (double) deltaMs / 3.6E8;
            accruing = false;
        }
    }

    public void start() {
        // E.g. initialCents 850 gives a starting total of 8.5. Setting lastTickMs here makes the
        // first tick charge only the time since start.
        accumulatedCost = (double) initialCents / 100.0d;
        lastTickMs = SystemClock.elapsedRealtime();
        currentCode = 0;
        speed = 0;
        tariffIndex = defaultIndex;
        currentRate = idleRate;
    }

    public void stop() {
    }

    public void updateDayFlags() {
        Calendar cal = Calendar.getInstance();
        cal.getTime();

        if (useHolidays) {
            // Calendar field 7 is DAY_OF_WEEK, and 1 is SUNDAY.
            if (cal.get(7) == 1) {
                sunday = true;
            } else {
                sunday = false;
            }

            // Packs the date as year*10000 + month*100 + day, the integer form the holiday list is
            // compared with; Calendar months start at 0, hence the +1.
            int today = (cal.get(1) * 10000) + ((cal.get(2) + 1) * 100) + cal.get(5);
            synchronized (LOCK) {
                boolean found = false;
                for (int i = 0; i < holidays.size(); i++) {
                    if (holidays.get(i) == today) {
                        found = true;
                        break;
                    }
                }
                holiday = found;
            }
        } else {
            sunday = false;
            holiday = false;
        }

        int hour = cal.get(11);
        // Field 11 is HOUR_OF_DAY, so night runs from 22:00 through 05:59 whether or not
        // useHolidays is set.
        nightTime = hour >= 22 || hour < 6;
    }

    public void setHolidays(List<String> list) {
        synchronized (LOCK) {
            holidays = (ArrayList<Integer>) TerminalUtils.parseIntList(list);
        }
    }

    public void setCodes(List<String> list) {
        synchronized (LOCK) {
            // Each line is one rate row, and every whitespace-separated code on it maps to that
            // row. E.g. lines "3 5" and "7" give codes [3,5,7] and codeIndices [0,0,1].
            for (int row = 0; row < list.size(); row++) {
                String[] parts = list.get(row).split("\\s+");
                for (int col = 0; col < parts.length; col++) {
                    codeIndices.add(row);
                    codes.add(TerminalUtils.parseLeadingInt(parts[col]));
                }
            }
        }
    }

    public void setDayRates(List<String> list) {
        synchronized (LOCK) {
            dayRates = (ArrayList<Integer>) TerminalUtils.parseIntList(list);
        }
    }

    public void setReducedRates(List<String> list) {
        synchronized (LOCK) {
            reducedRates = (ArrayList<Integer>) TerminalUtils.parseIntList(list);
        }
    }
}
