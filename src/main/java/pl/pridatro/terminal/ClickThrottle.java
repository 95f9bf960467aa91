/*
 * Rate-limits actions with one timestamp shared by all callers through a static field; a refused
 * call leaves the timestamp unchanged.
 */
package pl.pridatro.terminal;

import android.os.SystemClock;

public class ClickThrottle {

    private static long lastActionTime = 0;

    // allows at most one action per 750 ms
    static boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastActionTime < 750) return false;
        lastActionTime = SystemClock.elapsedRealtime();
        return true;
    }
}
