/*
 * Shows the live fare-meter screen, reading the shared TerminalSettings.tariffCalculator and
 * redrawing the amount and readings every 500 ms while the window is resumed. onResume starts a
 * self-rescheduling Handler and onPause cancels it, so no ticks run while the window is in the
 * background. The start button starts the calculator and, if it is not already running, the
 * Service_licznik service. The stop button stops the service and then the calculator. The initial
 * enabled state of the two buttons follows from whether that service is running when the window is
 * created.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

// okno aktualnej sytuacji taryfy podczas jazdy
public class CDialogLicznik extends CustomWindow {
	
	private Button startButton;
	private Button stopButton;
	private TextView amountView;
	private TextView readingsView;
	private UpdateTimer ticker = null;
	
	private void updateStatus() {
		
		// The amount is formatted with two decimals in the default locale, so 12.5 becomes "12.50
		// PLN", and a Polish locale may give "12,50 PLN".
		String amount = String.format("%.2f PLN", TerminalSettings.tariffCalculator.accumulatedCost);
		amountView.setText(amount);
		
		String s;
		// All readings are taken while holding the calculator's LOCK, so the multi-line text comes
		// from one consistent snapshot.
		synchronized (TerminalSettings.tariffCalculator.LOCK) {
			if (TerminalSettings.tariffCalculator.active) {
				// tariffIndex is shown 1-based, so index 0 displays as tariff 1. currentRate is
				// divided by 100, so 350 displays as "3.50 PLN". The night, Sunday and holiday
				// markers are each appended after two spaces only when set.
				s = String.format("%d km/h\n%d\n%d%s%s%s\n%.2f PLN\n%s",
						TerminalSettings.tariffCalculator.speed,
						TerminalSettings.tariffCalculator.currentCode,
						TerminalSettings.tariffCalculator.tariffIndex + 1, TerminalSettings.tariffCalculator.nightTime ? "  noc" : "",
						TerminalSettings.tariffCalculator.sunday ? "  nd" : "", TerminalSettings.tariffCalculator.holiday ? "  św" : "",
						TerminalSettings.tariffCalculator.currentRate / 100.0, TerminalSettings.tariffCalculator.accruing ? "przejazd" : "postój"
				);
			} else {
				// When the calculator is inactive the speed line is left empty but its line break
				// is kept, so the remaining lines stay in the same positions.
				s = String.format("\n%d\n%d%s%s%s\n%.2f PLN\n%s",
						TerminalSettings.tariffCalculator.currentCode,
						TerminalSettings.tariffCalculator.tariffIndex + 1, TerminalSettings.tariffCalculator.nightTime ? "  noc" : "",
						TerminalSettings.tariffCalculator.sunday ? "  nd" : "", TerminalSettings.tariffCalculator.holiday ? "  św" : "",
						TerminalSettings.tariffCalculator.currentRate / 100.0, TerminalSettings.tariffCalculator.accruing ? "przejazd" : "postój"
				);
			}
		}
		readingsView.setText(s);

	}
	
	/**
	 * Draws once at once; the UpdateTimer constructor then schedules the first tick 500 ms later.
	 */
	private void startUpdates() {
		updateStatus();
		ticker = new UpdateTimer();
	}

	@Override
	public void onCreate(Bundle b) {
	    super.onCreate(b);
	    setContentView(R.layout.licznik);
	    
	    // nie wygaszaj ekranu
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    // main area
	    startButton = (Button) findViewById(R.id.licznik_button_start);
	    stopButton = (Button) findViewById(R.id.licznik_button_stop);
	    Button menuButton = (Button) findViewById(R.id.licznik_button_menu);
	    
	    amountView = (TextView) findViewById(R.id.licznik_kwota_textView);
	    
	    amountView.setTextColor(Color.WHITE);
		// The text size is derived from currentTimeout, e.g. 10 gives a size of 20 (sp, the unit
		// of setTextSize(float)).
		amountView.setTextSize(TerminalSettings.currentTimeout * 2);
		TextView topInfo = (TextView) findViewById(R.id.licznik_info_textView);
		topInfo.setTextColor(Color.WHITE);
		readingsView = (TextView) findViewById(R.id.licznik_wskazania_textView);
		readingsView.setTextColor(Color.WHITE);

		TerminalUtils.tintButton(startButton, 0xFF009A00);
		TerminalUtils.tintButton(stopButton, 0xFF9A0000);
		TerminalUtils.tintButton(menuButton, 0xFF009A00);

		View layoutAll = findViewById(R.id.licznik_layout_all);
		layoutAll.setBackgroundColor(0xFF004000);

		// The service's running state is checked by class name, so reopening the window during a
		// ride enables only the stop button.
		if (!TerminalUtils.isServiceRunning(Service_licznik.class.getName())) {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
		}
		else {
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
		}

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start is disabled before start() and the service launch, so it stays disabled
				// for the whole handler; stop is enabled only at the end.
				startButton.setEnabled(false);
				TerminalSettings.tariffCalculator.start();
				updateStatus();

				if (!TerminalUtils.isServiceRunning(Service_licznik.class.getName()))
					CDialogLicznik.this.startService(new Intent(CDialogLicznik.this.getBaseContext(), Service_licznik.class));
				stopButton.setEnabled(true);
			}
		});
		
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopButton.setEnabled(false);
				// The service is stopped before the calculator, and start is re-enabled only after
				// both calls return.
				CDialogLicznik.this.stopService(new Intent(CDialogLicznik.this.getBaseContext(), Service_licznik.class));
				TerminalSettings.tariffCalculator.stop();
				startButton.setEnabled(true);
			}
		});
	
	    menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CDialogLicznik.this.finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling removes any pending tick; setting the field to null lets the next onResume
		// create a fresh timer.
		if (ticker != null) {
			ticker.cancel();
			ticker = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		startUpdates();
	}
	
	/**
	 * The timer is created in onResume on the UI thread, so handleMessage runs there and may touch
	 * the views; each tick redraws and then schedules the next one.
	 */
	class UpdateTimer extends Handler {
		
		private boolean stopped = false;
		
		public UpdateTimer() {
			scheduleNext(500);
		}
		
		public void stop() {
			stopped = true;
		}
		
		public void cancel() {
			stop();
			removeCallbacksAndMessages(null);
		}
		
		public void scheduleNext(long delay) {
			// Once stopped, no new tick is queued, so a message already being handled cannot
			// re-arm the timer after cancel().
			if (stopped) return;
			// Any queued tick is removed first, so at most one message 0 is pending at a time.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
		
		@Override
		public void handleMessage(Message msg) {
			updateStatus();
			scheduleNext(500);
		}
	}

}
