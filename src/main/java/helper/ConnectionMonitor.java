package helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.data.CallBlacklist;
import pl.pridatro.terminal.TerminalSettings;

/**
 * The caller-ID helper on this phone itself (connection type 1): it watches the phone state, and
 * for each incoming call hands the number on the way CallHelperThread does for the Bluetooth
 * helper (TerminalSettings.addMessage and the JEST_NOWE_CALL_HELPER_RINGING broadcast). A call from
 * a number on the server's blacklist (CallBlacklist) is ended instead. The number arrives only with
 * READ_CALL_LOG, and ending a call needs ANSWER_PHONE_CALLS; MainActivity asks for both when the
 * connection type is 1.
 */
public class ConnectionMonitor {
	private final Context context;
	private BroadcastReceiver receiver = null;
	// the number already handled for the current ringing, since the state broadcast comes more
	// than once per call
	private String ringingNumber = null;

	public ConnectionMonitor(Context context) {
		this.context = context;
	}

	public void start() {
		if (receiver != null) return;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
					String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					if (number == null || number.length() == 0) return;
					if (number.equals(ringingNumber)) return;
					ringingNumber = number;
					onIncomingCall(number);
				} else if (state != null) {
					ringingNumber = null;
				}
			}
		};
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
	}

	public void stop() {
		if (receiver == null) return;
		context.unregisterReceiver(receiver);
		receiver = null;
		ringingNumber = null;
	}

	private void onIncomingCall(String number) {
		Log.e("ConnectionMonitor", "[telefon]:" + number);
		if (CallBlacklist.isBlacklisted(CallBlacklist.normalizeNumber(number))) {
			endCall();
			return;
		}
		TerminalSettings.addMessage(number);
		Intent in = new Intent("JEST_NOWE_CALL_HELPER_RINGING");
		TerminalSettings.appContext.sendBroadcast(in);
	}

	private void endCall() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
		TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		if (telecom == null) return;
		try {
			telecom.endCall();
		} catch (SecurityException e) {
			Log.e("ConnectionMonitor", "endCall: " + e.getMessage());
		}
	}
}
