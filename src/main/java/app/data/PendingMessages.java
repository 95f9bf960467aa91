/*
 * Keeps a static list of OrderTexts behind one lock. add appends to it, and getAll returns a new
 * list holding the same elements at that moment. clearAndDispatch empties the list, then passes
 * the given XML to parseStationXml on a new DataFile, all while still holding the lock.
 */
package app.data;

import java.util.ArrayList;

import pl.pridatro.terminal.DataFile;
import pl.pridatro.terminal.OrderTexts;

public class PendingMessages {
	private static ArrayList<OrderTexts> messages = new ArrayList<OrderTexts>();
	private static final Object lock = new Object();

	public static void add(OrderTexts map) {
		synchronized (lock) {
			messages.add(map);
		}
	}

	public static ArrayList<OrderTexts> getAll() {
		// The copy is filled under the lock, so callers can iterate it while other threads add;
		// the OrderTexts objects themselves are shared with the stored list, not duplicated.
		ArrayList<OrderTexts> copy = new ArrayList<OrderTexts>();
		synchronized (lock) {
			for(int i=0; i<messages.size(); i++) {
				copy.add(messages.get(i));
			}
		}
		return copy;
	}

	public static void clearAndDispatch(String xml){
		synchronized (lock) {
			messages.clear();
			DataFile dp = new DataFile();			
			dp.parseStationXml(xml);
		}
	}
}
