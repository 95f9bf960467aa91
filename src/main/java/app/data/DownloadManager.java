/*
 * Tracks the outcome of background requests, each identified by a function name together with a
 * long time signature, in one static list that every instance shares under lock. checkResult
 * registers a placeholder record the first time it sees a pair and afterwards reports pending or
 * done. setResult stores a finished record in place of its placeholder, getResult returns the
 * stored record for a pair, and remove drops it.
 */
package app.data;

import android.util.Log;

import java.util.ArrayList;

public class DownloadManager {
    public static int statusNew = 0;
    public static int statusPending = 1;
    public static int statusDone = 2;
    public static final Object lock = new Object();

    /**
     * Static, so records set through one DownloadManager are seen by all instances; removeAll
     * swaps in a new list rather than clearing this one.
     */
    private static ArrayList<OrderRecord> results = new ArrayList<OrderRecord>();

    public DownloadManager() {
    }

    /**
     * Drops at most one entry with the same function but a different time signature, then returns.
     * For example, if an entry for (x, 5) exists, checkResult(x, 6) removes it before registering
     * (x, 6).
     */
    private void removeOld(String actionId, long taskId) {
        synchronized (lock) {
            Log.i("CDownloadManager", "---------> RemoveOld");
            for (int i = 0; i < results.size(); i++) {
                OrderRecord or = results.get(i);
                if (taskId != or.getTimeSignature() && actionId.equals(or.getFunction())) {
                    Log.i("CDownloadManager", "---------> RemoveOld: " + actionId + "   time:" + or.getTimeSignature());
                    results.remove(i);
                    return;
                }
            }
        }
    }

    public int checkResult(String actionId, long taskId) {
        synchronized (lock) {
            Log.i("CDownloadManager", "---------> CheckResult");
            // Called inside the outer synchronized block; Java monitors are reentrant, so the
            // nested lock in removeOld does not block.
            removeOld(actionId, taskId);
            for (int i = 0; i < results.size(); i++) {
                OrderRecord or = results.get(i);
                if (taskId == or.getTimeSignature() && actionId.equals(or.getFunction())) {
                    if (or.isReady())
                        return statusDone;
                    return statusPending;
                }
            }
            // No match: a placeholder with only the function and time signature set is added. A
            // later call with the same pair then returns statusPending until that stored record
            // reports isReady.
            OrderRecord or = new OrderRecord();
            or.setCommand(actionId);
            or.setTimestamp(taskId);
            results.add(or);
            return statusNew;
        }
    }

    public OrderRecord getResult(String actionId, long taskId) {
        synchronized (lock) {
            Log.i("CDownloadManager", "---------> GetResult");
            for (int i = 0; i < results.size(); i++) {
                OrderRecord or = results.get(i);
                if (taskId == or.getTimeSignature() && actionId.equals(or.getFunction())) {
                    return or;
                }
            }
            return null;
        }
    }

    public void remove(String actionId, long taskId) {
        synchronized (lock) {
            Log.i("CDownloadManager", "---------> RemoveOld");
            for (int i = 0; i < results.size(); i++) {
                OrderRecord or = results.get(i);
                if (taskId == or.getTimeSignature() && actionId.equals(or.getFunction())) {
                    Log.i("CDownloadManager", "---------> Remove: " + actionId + "   time:" + or.getTimeSignature());
                    results.remove(i);
                    return;
                }
            }
        }
    }

    public void removeAll() {
        synchronized (lock) {
            Log.i("CDownloadManager", "---------> RemoveAllResult");
            results = new ArrayList<OrderRecord>();
        }
    }

    public boolean setResult(OrderRecord r) {
        // Marked done before the lookup, so the record already carries that flag when it replaces
        // the placeholder.
        r.setDone(true);
        synchronized (lock) {
            Log.i("CDownloadManager", "---------> SetResult");
            for (int i = 0; i < results.size(); i++) {
                OrderRecord or = results.get(i);
                if (r.getTimeSignature() == or.getTimeSignature() && r.getFunction().equals(or.getFunction())) {
                    results.set(i, r);
                    return true;
                }
            }
            // No placeholder matched (never registered, or dropped by removeOld or remove); the
            // record is still stored, and false reports that it was not found.
            results.add(r);
            return false;
        }
    }
}
