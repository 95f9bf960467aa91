/*
 * An IntentService whose onHandleIntent returns at once without reading the intent it receives.
 */
package pl.pridatro.terminal;

import android.app.IntentService;
import android.content.Intent;

public class HeadlessSmsSendService extends IntentService {

	public HeadlessSmsSendService() {
		super("");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

}
