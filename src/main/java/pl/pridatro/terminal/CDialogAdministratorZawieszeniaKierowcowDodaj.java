/*
 * Collects a call number, a comment and a start and end date and time, checks them, and hands them
 * as an ordered string list to CDialogDyspozytorMobilnyInformacja under the function
 * Constants.adminAddSuspension. configureMinutePicker turns each minute spinner into slots of
 * minuteStep minutes. submit, onSaveInstanceState and onRestoreInstanceState convert between a
 * slot index and real minutes. When the started activity returns RESULT_OK under
 * Constants.code1090, this screen returns RESULT_OK too and closes. A microphone button starts
 * speech recognition, and its first result replaces the comment.
 */
package pl.pridatro.terminal;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import app.data.Constants;

public class CDialogAdministratorZawieszeniaKierowcowDodaj extends CustomWindow {

	private DatePicker sendDatePicker;
	private DatePicker stopDatePicker;
	
	private TimePicker sendTimePicker;
	private TimePicker stopTimePicker;
	
	private EditText callNumberField;
	private EditText commentField;

	/**
	 * Factor between a minute spinner's value and real minutes, shared by both time pickers: with
	 * 10, value 4 means 40 minutes. configureMinutePicker sets it to 1 when it cannot reshape a
	 * spinner, so every multiplication and division by it still holds.
	 */
	int minuteStep = 10;

	private void initPickers() {

	}
	
	// Limits the minute spinner to multiples of minuteStep; the picker then holds an index, not minutes.
	@SuppressLint("NewApi")
	private void configureMinutePicker(TimePicker timePicker) {
		// Any failure, such as the platform lacking a NumberPicker with the id "minute", is
		// logged, the picker keeps its default 0–59 range and minutes are then used unscaled.
		try {
			Resources systemResources = Resources.getSystem();
			int minuteNumberPickerId = systemResources.getIdentifier("minute", "id", "android");
			    
			NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteNumberPickerId);
			minutePicker.setMinValue(0);
			// With a step of 10 the spinner covers values 0 to 5, six slots for 00 through 50.
			minutePicker.setMaxValue((60 / minuteStep) - 1);
			List<String> displayedValues = new ArrayList<>();
			// Builds one label per slot, in the same count and order as the values, because each
			// label is shown for the value at its position: value 4 shows "40".
			for (int i = 0; i < 60; i += minuteStep) {
				displayedValues.add(String.format("%02d", i));
			}
			minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
			minutePicker.setWrapSelectorWheel(true);
		} catch (Exception e) {
			e.printStackTrace();
			minuteStep = 1;
		}
	}
	
	/**
	 * Runs from the confirm button. Each failed check shows a toast and returns, leaving the form
	 * open. Only when every check passes is the request started.
	 */
	public void submit() {
		String callNumber = this.callNumberField.getText().toString().trim();
		String comment = this.commentField.getText().toString().trim();
		
		// Checks use the trimmed text, and more than five characters is rejected before the number
		// is parsed.
		if (callNumber.length() > 5) {
			Toast.makeText(this.getApplicationContext(), "Numer wywoławczy jest zbyt duży.", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (TerminalUtils.parseIntSafe(callNumber) == 0) {
			Toast.makeText(this.getApplicationContext(), "Numer wywoławczy nie może być zerem.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Clearing focus makes each picker commit text typed into it but not yet confirmed, so the
		// getters below read what the user sees.
		sendDatePicker.clearFocus();
		sendTimePicker.clearFocus();
		stopDatePicker.clearFocus();
		stopTimePicker.clearFocus();

		Calendar sendCalendar = Calendar.getInstance();
		// clear() drops the milliseconds left from getInstance, so both calendars hold whole
		// minutes and the comparisons below are exact.
		sendCalendar.clear();
		// The spinner gives a slot index, so it is scaled back: index 4 with a step of 10 gives
		// minute 40. DatePicker months are zero-based, as Calendar expects.
		sendCalendar.set(sendDatePicker.getYear(), sendDatePicker.getMonth(), sendDatePicker.getDayOfMonth(), sendTimePicker.getCurrentHour(), sendTimePicker.getCurrentMinute() * minuteStep, 0);

		Calendar stopCalendar = Calendar.getInstance();
		stopCalendar.clear();
		stopCalendar.set(stopDatePicker.getYear(), stopDatePicker.getMonth(), stopDatePicker.getDayOfMonth(), stopTimePicker.getCurrentHour(), stopTimePicker.getCurrentMinute() * minuteStep, 0);

		// Only the end is checked against the current moment, seconds included. An end of 14:40 is
		// rejected at 14:40:05, while a start in the past is accepted.
		if (Calendar.getInstance().compareTo(stopCalendar) > 0) {
			Toast.makeText(this.getApplicationContext(), "Data końca zawieszenia już minęła.", Toast.LENGTH_LONG).show();
			return;
		}

		// Equal start and end times are rejected as well, because the start must come strictly
		// first.
		if (!(sendCalendar.compareTo(stopCalendar) < 0)) {
			Toast.makeText(this.getApplicationContext(), "Data końca zawieszenia musi być późniejsza niż data początku.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Positional list: server address, call number, comment, then start and end, both
		// formatted with the same pattern.
		ArrayList<String> params = new ArrayList<String>();

		params.add(TerminalSettings.serverAddress);
		params.add(callNumber);
		params.add(comment);
		params.add(TerminalUtils.formatCalendar(sendCalendar, "yyyy-MM-dd HH:mm:00"));
		params.add(TerminalUtils.formatCalendar(stopCalendar, "yyyy-MM-dd HH:mm:00"));
		
		Intent intent = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
		intent.putExtra(Constants.function, Constants.adminAddSuspension);
		intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		intent.putStringArrayListExtra(Constants.sendParams, params);
		startActivityForResult(intent, Constants.code1090);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result from either request leaves the form as it is.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == TerminalSettings.speechRequestCode) {
			// The first entry is the recognizer's best match, and it replaces any comment already
			// typed.
			List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && results.size() > 0) {
				String transcript = results.get(0);
				commentField.setText(transcript);
			}
		} else {
			if (requestCode == Constants.code1090) {
				Intent resultIntent = new Intent();
				this.setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.administrator_zawieszenia_dodaj);
		Resources resources = getResources();
		TextView tytul_ekranu = (TextView) findViewById(R.id.dm_tytul_ekranu);
		tytul_ekranu.setText(resources.getText(R.string.dm_title_zawieszenia_dodaj));

		Button button_tak = (Button) findViewById(R.id.button_tak);
		Button button_nie = (Button) findViewById(R.id.button_nie);

		ImageButton writeMessage = (ImageButton) findViewById(R.id.mikrofon);
		TerminalUtils.tintImageButton(writeMessage, 0xffd0d0d0);
		
		TerminalUtils.tintButton(button_tak, 0xff009a00);
		TerminalUtils.tintButton(button_nie, 0xff9a0000);
		
		callNumberField = (EditText) findViewById(R.id.wywolawczy);
		commentField = (EditText) findViewById(R.id.komentarz);
		
		sendDatePicker = (DatePicker) findViewById(R.id.zlecenie_data_wyslania_date);
		sendTimePicker = (TimePicker) findViewById(R.id.zlecenie_data_wyslania_time);

		stopDatePicker = (DatePicker) findViewById(R.id.zlecenie_data_podstawienia_date);
		stopTimePicker = (TimePicker) findViewById(R.id.zlecenie_data_podstawienia_time);
		
		sendTimePicker.setIs24HourView(true);
		stopTimePicker.setIs24HourView(true);

		// The current time is read once, so both pickers start at the same hour and minute slot.
		Calendar currentTime = new GregorianCalendar();
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		
		configureMinutePicker(sendTimePicker);
		configureMinutePicker(stopTimePicker);

		// Rounds the current minute down to the step: 47 becomes index 4, shown as 40. This is set
		// after configureMinutePicker, so it uses the step that is actually in effect.
		sendTimePicker.setCurrentMinute(minute / minuteStep);
		sendTimePicker.setCurrentHour(hour);

		stopTimePicker.setCurrentMinute(minute / minuteStep);
		stopTimePicker.setCurrentHour(hour);
		
		Calendar minDate = Calendar.getInstance();    
		// Midnight today, so both date pickers forbid earlier days. A time earlier today can still
		// be picked, and submit rejects that only for the end.
		minDate.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long minDateLong = minDate.getTimeInMillis();
		sendDatePicker.setMinDate(minDateLong);
		stopDatePicker.setMinDate(minDateLong);
		
		initPickers();
		
		button_tak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		button_nie.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		writeMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Resources resources = getResources();
				try {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, resources.getText(R.string.mikrofon_instrukcja_jak_mowic));

					startActivityForResult(intent, TerminalSettings.speechRequestCode);

				} catch (ActivityNotFoundException a) {
					// Reached when the device has no activity for speech recognition: the user
					// gets a message and the form stays unchanged.
					Toast.makeText(getApplicationContext(), resources.getText(R.string.mikrofon_brak_obslugi), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Runs after onCreate, so the pickers exist and minuteStep is already settled. Minutes were
	 * saved as real minutes and are turned back into a slot index here: 40 with a step of 10 gives
	 * index 4.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		sendDatePicker.updateDate(savedInstanceState.getInt("datePicker_od.getYear"), savedInstanceState.getInt("datePicker_od.getMonth"), savedInstanceState.getInt("datePicker_od.getDayOfMonth"));
		stopDatePicker.updateDate(savedInstanceState.getInt("datePicker_do.getYear"), savedInstanceState.getInt("datePicker_do.getMonth"), savedInstanceState.getInt("datePicker_do.getDayOfMonth"));

		sendTimePicker.setCurrentMinute(savedInstanceState.getInt("timePicker_od.getCurrentMinute") / minuteStep);
		sendTimePicker.setCurrentHour(savedInstanceState.getInt("timePicker_od.getCurrentHour"));

		stopTimePicker.setCurrentMinute(savedInstanceState.getInt("timePicker_do.getCurrentMinute") / minuteStep);
		stopTimePicker.setCurrentHour(savedInstanceState.getInt("timePicker_do.getCurrentHour"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Minutes are saved as real minutes (index times step), not as the spinner index. The keys
		// must match those read in onRestoreInstanceState.
		super.onSaveInstanceState(outState);
		
		outState.putInt("datePicker_od.getYear", sendDatePicker.getYear());
		outState.putInt("datePicker_od.getMonth", sendDatePicker.getMonth());
		outState.putInt("datePicker_od.getDayOfMonth", sendDatePicker.getDayOfMonth());

		outState.putInt("timePicker_od.getCurrentHour", sendTimePicker.getCurrentHour());
		outState.putInt("timePicker_od.getCurrentMinute", sendTimePicker.getCurrentMinute() * minuteStep);

		outState.putInt("datePicker_do.getYear", stopDatePicker.getYear());
		outState.putInt("datePicker_do.getMonth", stopDatePicker.getMonth());
		outState.putInt("datePicker_do.getDayOfMonth", stopDatePicker.getDayOfMonth());

		outState.putInt("timePicker_do.getCurrentHour", stopTimePicker.getCurrentHour());
		outState.putInt("timePicker_do.getCurrentMinute", stopTimePicker.getCurrentMinute() * minuteStep);
	}
}
