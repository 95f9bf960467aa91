package app.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the delivery state of each SMS the terminal sends, keyed by the time signature the send
 * was started with: 1 once the SMS was sent, 2 once it was delivered.
 */
public class SmsStatusTracker {
    private static final Map<Long, Integer> statuses = new HashMap<Long, Integer>();

    public static void setStatus(long timeSignature, int status) {
        synchronized (statuses) {
            statuses.put(timeSignature, status);
        }
    }
}
