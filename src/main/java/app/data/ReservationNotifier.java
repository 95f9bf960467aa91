package app.data;

import android.content.Intent;

import pl.pridatro.terminal.CDialogInformacjaSpinner;
import pl.pridatro.terminal.MainActivity;
import pl.pridatro.terminal.TerminalSettings;

/**
 * Sends an SMS from this device through MainActivity.sendSms, whose SENT and DELIVERED broadcasts
 * carry the given time signature, and tells the waiting information window with
 * BROADCAST_SMS_PUT whether the SMS was handed to the system.
 */
public class ReservationNotifier {

    public boolean sendSms(long timeSignature, String number, String text) {
        boolean status = MainActivity.sendSms(timeSignature, number, text);

        Intent intent = new Intent("BROADCAST_SMS_PUT");
        intent.setPackage(TerminalSettings.appContext.getPackageName());
        intent.putExtra(Constants.status, status);
        intent.putExtra(Constants.info, CDialogInformacjaSpinner.smsQueuedText);
        TerminalSettings.appContext.sendBroadcast(intent);

        return status;
    }
}
