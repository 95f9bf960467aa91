package app.data;

import java.util.ArrayList;

import pl.pridatro.terminal.DataFile;
import pl.pridatro.terminal.ListItem;

/**
 * The driver suspension list of the last adminGetSuspensions reply.
 */
public class ListStore {
	private static ArrayList<ListItem> suspensions = new ArrayList<ListItem>();
	private static final Object lock = new Object();

	public static void add(ListItem item) {
		synchronized (lock) {
			suspensions.add(item);
		}
	}

	public static ArrayList<ListItem> getSuspensions() {
		ArrayList<ListItem> copy = new ArrayList<ListItem>();
		synchronized (lock) {
			for(int i=0; i<suspensions.size(); i++) {
				copy.add(suspensions.get(i));
			}
		}
		return copy;
	}

	/**
	 * Replaces the list with the rows of the reply XML; clear and parse both run under the lock.
	 */
	public static void storeList(String xml){
		synchronized (lock) {
			suspensions.clear();
			DataFile dp = new DataFile();
			dp.parseUnitXml(xml);
		}
	}
}
