/*
 * Keeps a process-wide phone-number blocklist plus a status string, all guarded by one lock.
 * setBlackList replaces the list from whitespace-separated text and normalizes each entry.
 * isBlacklisted compares exactly, so callers should pass a number normalized the same way.
 */
package app.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public  class CallBlacklist {
	private static final Object lock = new Object();
	private static ArrayList<String> blackList = new ArrayList<String>();
	private static String status = "-";
	
	public static String getStatus() {
		synchronized(lock) { return status; }
	}

	/**
	 * A null callNo throws NullPointerException once the list is non-empty.
	 */
	public static boolean isBlacklisted(String callNo) {
		synchronized(lock) {
			for (int i = 0; i < blackList.size(); i++) { 
				if (callNo.equals(blackList.get(i))) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Example: "+48123456789" becomes "0048123456789" (13 characters, starts with 0048), which
	 * returns "123456789". "48123456789" (11 characters) also returns "123456789". Other lengths
	 * come back unchanged, and null becomes "".
	 */
	public static String normalizeNumber(String phone) {
		if (phone == null) return "";
		if (phone.indexOf("+") == 0) {
			phone = "00" + phone.substring(1);
		}
		String result = phone;
		if (phone.length() == 11) {
			if (phone.startsWith("48")) {
				result = phone.substring(2);				
			}
		} else if (phone.length() == 13) {
			if (phone.startsWith("0048")) {
				result = phone.substring(4);				
			}
		}
		return result;
	}
	
	public static void setBlackList(String blackText, String statusText) {
		synchronized(lock) {
			Log.e("CBlackList", blackText + " : " + statusText);
			status = statusText;
			blackList.clear();
			// Splitting on whitespace runs turns "a  b" into [a, b]. Leading whitespace yields an
			// empty first entry. A null text throws NullPointerException while the lock is held.
			String arr[] = blackText.split("\\s+");
			blackList = new ArrayList<String>(Arrays.asList(arr));
			for (int i = 0; i < blackList.size(); i++) { 
				blackList.set(i, normalizeNumber(blackList.get(i)));				
			}
		}
	}
	
}
