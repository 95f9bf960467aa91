/*
 * Remembers one state string per activity class, keyed by the class's full name, in two static
 * lists that are read and written only inside the shared lock. save replaces the entry for that
 * class or appends a new one, restore returns it, and remove drops it. All instances of one
 * activity class therefore share a single slot.
 */
package app.data;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DialogStateStore extends Activity {
    public static final Object lock = new Object();

    /**
     * names and states are parallel: index i of one belongs to index i of the other, which is why
     * save appends to both and remove deletes the same index from both.
     */
    private static List<String> names = new ArrayList<>();
    private static List<String> states = new ArrayList<>();

    public static void save(Activity activity, String state) {
        Log.e(">>>> RRDialog", "set");
        String name = activity.getClass().getName();
        synchronized (lock) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    states.set(i, state);
                    return;
                }
            }
            names.add(name);
            states.add(state);
        }
    }

    public static void remove(Activity activity) {
        Log.e(">>>> RRDialog", "remove start");
        String name = activity.getClass().getName();
        synchronized (lock) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    names.remove(i);
                    states.remove(i);
                    return;
                }
            }
        }
    }

    public static String restore(Activity activity) {
        Log.e(">>>> RRDialog", "restore start");
        String name = activity.getClass().getName();
        synchronized (lock) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    return states.get(i);
                }
            }
        }
        // Reached when the class has no entry; this return cannot be told apart from a state that
        // was saved as an empty string.
        return "";
    }
}
