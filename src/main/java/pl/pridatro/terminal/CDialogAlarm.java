/*
 * Asks the user to confirm an alarm and then runs two requests in a row through
 * CDialogInformacjaSpinnerAlarm. The confirm button starts the first, with function "alarm". Only
 * a RESULT_OK from it starts the second, with function "wiadomosc" and a message built from
 * TerminalSettings.menuSpec. A RESULT_OK from the second closes the screen, while declining closes
 * it at once.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import app.data.Constants;

public class CDialogAlarm extends CustomWindow {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step ends the chain with this screen still open.
		if (resultCode != RESULT_OK)
			return;

		// The alarm step succeeded, so now send the message tagged with TerminalSettings.menuSpec.
		if (requestCode == TerminalSettings.alarmRequestCode) {
			ArrayList<String> params = new ArrayList<String>();
			params.add("-1");
			params.add("[ALARM:" + TerminalSettings.menuSpec + "]");
			params.add("1");
			Intent intent = new Intent(this, CDialogInformacjaSpinnerAlarm.class);
			intent.putExtra(Constants.function, "wiadomosc");
			intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
			intent.putStringArrayListExtra(Constants.sendParams, params);

			// The id returned by the first step, if any, is passed on to the second. When it is
			// missing, the extra is left out.
			String sendId = data.getStringExtra(Constants.intentInfoAppend);
			if (sendId != null)
				intent.putExtra(Constants.intentInfoAppend, sendId);
			startActivityForResult(intent, TerminalSettings.alarmInfoRequestCode);
		} else if (requestCode == TerminalSettings.alarmInfoRequestCode)
			finish();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alarm);

		Button alarm_button_tak = (Button) findViewById(R.id.alarm_button_tak);
		Button alarm_button_nie = (Button) findViewById(R.id.alarm_button_nie);

		TerminalUtils.tintButton(alarm_button_tak, 0xff009a00);
		TerminalUtils.tintButton(alarm_button_nie, 0xff9a0000);
		
		View alarmLayoutAll = findViewById(R.id.alarm_layout_all);
		alarmLayoutAll.setBackgroundColor(0xff004000);

		alarm_button_tak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CDialogAlarm.this, CDialogInformacjaSpinnerAlarm.class);
				intent.putExtra(Constants.function, "alarm");
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent.putExtra(Constants.autoCloseAnswer, "O");
				startActivityForResult(intent, TerminalSettings.alarmRequestCode);
			}
		});

		alarm_button_nie.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		// Runs whenever this screen comes to the front again, including after each step returns,
		// so both TerminalSettings values are reset to minTimeValue and delayValue each time.
		super.onResume();

		TerminalSettings.setMinTime(TerminalSettings.minTimeValue);
		TerminalSettings.setDelaySeconds(TerminalSettings.delayValue);
	}
}
