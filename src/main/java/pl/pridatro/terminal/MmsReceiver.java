/*
 * A BroadcastReceiver whose onReceive throws UnsupportedOperationException for any intent it is
 * handed.
 */
package pl.pridatro.terminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("MmsReceiver - Not yet implemented");
    }

}
