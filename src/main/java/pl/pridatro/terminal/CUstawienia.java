/*
 * Builds this terminal app's settings screen in code. The screen has titled categories, and each
 * preference is stored under a key from TerminalSettings, with its default taken from the current
 * TerminalSettings field. onCreate creates every preference and sets the starting summaries and
 * enabled states, then installs the screen. While the activity is resumed it listens to
 * shared-preference changes and passes each changed key to updateSummary. That method rewrites
 * summaries, cleans numeric text, shows validation toasts and enables or disables dependent
 * preferences. Ringtone preferences refresh their summaries through their own change listeners
 * instead.
 */
package pl.pridatro.terminal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.data.BluetoothDevicePreference;
import app.data.ColorPreference;
import app.data.Constants;
import app.data.ResetColorsPreference;
import app.data.TimeoutPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as both the screen and its own shared-preference listener. The listener is registered
 * only between onResume and onPause, so changes made while paused do not refresh any summary.
 */
public class CUstawienia extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * These three fields are assigned in onCreate before any listener is registered, because
	 * updateSummary and the set*Enabled methods dereference them without null checks.
	 */
	EditTextPreference transactionDescPreference;
	CheckBoxPreference blockPaymentPreference;
	BluetoothDevicePreference callerIdPreference;

	/**
	 * The three Caller ID labels, indexed by the list values "0" to "2". onCreate also indexes
	 * this array with TerminalSettings.connectionType, so that value has to stay in 0 to 2.
	 */
	String[] callerIdNames = new String[3];

	/**
	 * Holds the provider labels used as list entries: four when no provider is chosen yet,
	 * otherwise three.
	 */
	CharSequence[] providerNames = null;
	/**
	 * Six long navigation labels, indexed by the list value 0 to 5. They are used as summaries,
	 * while the dialog shows the shorter labels built in onCreate.
	 */
	CharSequence[] navigationNames = null;

	/**
	 * The overlay warning currently on screen, if any. onPause dismisses it and sets this to null,
	 * so the dialog does not outlive the paused window.
	 */
	private AlertDialog dialog = null;

	/**
	 * A category whose title text is repainted in one fixed ARGB colour every time its view is
	 * bound.
	 */
	public class TitleColorCategory extends PreferenceCategory {

		public TitleColorCategory(Context context) {
			super(context);
		}

		@Override
		protected void onBindView(View view) {
			// The base class binds first, so the title TextView already exists and holds its text
			// before it is recoloured.
			super.onBindView(view);

			TextView titleView = (TextView) view
					.findViewById(android.R.id.title);
			titleView.setTextColor(0xff008577);
		}
	}

	/**
	 * Explains that on Android Go no windows can be drawn over other apps, so a short notification
	 * is shown instead. The dialog is kept in the field so that onPause can dismiss it.
	 */
	private void showOverlayWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Wyświetlanie na wierzchu");
		builder.setMessage(
				"System Android w wersji 'GO' nie pozwala na wyświetlanie okien nad innymi aplikacjami.\n\n" +
				"Nie jest więc możliwe, aby terminal wyświetlał okna z informacją o otrzymanym zleceniu lub wiadomości.\n" +
				"Zamiast tego wyświetlone zostanie krótkie powiadomienie.\n\n" +
				"Staraj się utrzymać aplikację na pierwszym planie, aby nie pominąć żadnego zlecenia lub wiadomości.");

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Cancelling only closes the dialog. The field still refers to it until
						// onPause clears it.
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		dialog = alertDialog;
		alertDialog.show();
	}

	/**
	 * Dispatches on the key through independent if blocks, so at most the matching block runs.
	 * Keys for colours, vibration, ringtones and timeouts match none and change nothing. Each
	 * block looks the preference up again by key on the installed screen.
	 */
	private void updateSummary(String key) {

		if (key.equals(TerminalSettings.keyPaylevenTransactionDesc)) {

			Preference preference = (Preference) findPreference(key);
			// The instanceof test also skips a null result when the key is not on the screen.
			if (preference instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				editTextPreference.setSummary(editTextPreference.getText());
			}
		}

		// Licence number, call number and Constants.row share one cleanup: the stored text is
		// replaced by the result of TerminalUtils.keepDigits, which also becomes the summary and
		// default.
		if (key.equals(TerminalSettings.keyLicenseNumber) || key.equals(TerminalSettings.keyTaxiNumber)
				|| key.equals(Constants.row)) {

			Preference preference = (Preference) findPreference(key);
			if (preference instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				String txt = editTextPreference.getText();
				String ntxt = TerminalUtils.keepDigits(txt);
				editTextPreference.setSummary(ntxt);
				editTextPreference.setDefaultValue(ntxt);
				// setText stores the cleaned text, and that fires onSharedPreferenceChanged again
				// for the same key. On that second pass txt equals ntxt, so the chain stops after
				// one repeat.
				if (!txt.equals(ntxt)) {
					editTextPreference.setText(ntxt);
				}

				// The licence checks run on the cleaned text, and the two tests exclude each
				// other. Under six digits only the first toast appears. Otherwise the character
				// five places from the right must be '1'. For example, "123456" looks at index 1,
				// which is '2', and warns; "112345" passes.
				if (key.equals(TerminalSettings.keyLicenseNumber)) {
					if (ntxt.length() < 6) {
						Toast toast = Toast
								.makeText(
										getApplicationContext(),
										"Numer licencji musi się składać z co najmniej sześciu cyfr.",
										Toast.LENGTH_LONG);
						toast.show();
					}
					if (ntxt.length() >= 6) {
						if (ntxt.charAt(ntxt.length() - 5) != '1') {
							Toast toast = Toast
									.makeText(
											getApplicationContext(),
											"W numerze licencji, na piątej pozycji licząc od prawej strony, musi występować cyfra '1'.",
											Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
		}

		// The manual IP field uses the same store-and-repeat pattern, but cleans with
		// TerminalUtils.keepNumeric.
		if (key.equals(TerminalSettings.keyManualIp)) {
			Preference preference = (Preference) findPreference(key);
			if (preference instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				String txt = editTextPreference.getText();
				String ntxt = TerminalUtils.keepNumeric(txt);
				editTextPreference.setSummary(ntxt);
				editTextPreference.setDefaultValue(ntxt);
				if (!txt.equals(ntxt)) {
					editTextPreference.setText(ntxt);
				}
			}
		}

		// The summary becomes the label of the chosen entry, for example "wersja 2" for value "1".
		if (key.equals(TerminalSettings.keyMenuId)) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			if (listPreference != null) {
				listPreference.setSummary(listPreference.getEntry());
			}
		}

		// The displayed label, not the numeric value, is passed on. The set*Enabled methods accept
		// either form, so both dependent preferences follow the newly chosen provider.
		if (key.equals(TerminalSettings.keyPaymentTerminal)) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			if (listPreference != null) {
				CharSequence summary = listPreference.getEntry();
				listPreference.setSummary(summary);
				setTransactionDescEnabled(summary.toString());
				setBlockPaymentEnabled(summary.toString());
			}
		}

		// The entry-based summary is overwritten right away by navigationNames at the parsed
		// value, so the long label is shown. For example, value "1" ends as "Nawigacja Google".
		if (key.equals(TerminalSettings.keyGmapMode)) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			if (listPreference != null) {
				listPreference.setSummary(listPreference.getEntry());
				String indexStr = listPreference.getValue();
				int index = Integer.parseInt(indexStr);
				listPreference.setSummary(navigationNames[index]);
			}
		}

		if (key.equals(TerminalSettings.keyCallHelper)) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			if (listPreference != null) {
				CharSequence summary = listPreference.getEntry();
				listPreference.setSummary(summary);

				// A value that does not parse leaves sel at 0, which disables the device
				// preference.
				String selStr = listPreference.getValue();
				int sel = 0;
				try {
					sel = Integer.parseInt(selStr);
				} catch (NumberFormatException e) {
				}
				setCallerIdEnabled(sel);
			}
		}

		if (key.equals(TerminalSettings.keyAndroidGoNotifications)) {
			// This checkbox exists only on API 26 and newer. On older systems findPreference
			// returns null and the block does nothing.
			CheckBoxPreference cbPreference = (CheckBoxPreference) findPreference(key);
			if (cbPreference != null) {
				// The assignment copies the checkbox state into TerminalSettings.overlayNotRequired on every
				// change, on or off. The warning appears only when it becomes checked.
				if ((TerminalSettings.overlayNotRequired = cbPreference.isChecked())) {

					showOverlayWarning();
				}
			}
		}
	}

	/**
	 * Shows the title of the ringtone for the given URI string as the summary. "-" stays when the
	 * string is empty, when RingtoneManager cannot resolve a Ringtone, or when that ringtone has
	 * no title. Both onCreate and every ringtone change listener call it.
	 */
	public void updateRingtoneSummary(Preference preference, String ringtone) {
		Uri ringtoneUri = Uri.parse(ringtone);
		String name = "-";
		if (ringtoneUri.toString().length() > 0) {
			Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(),
					ringtoneUri);
			if (rt != null) {
				String n = rt.getTitle(getApplicationContext());
				if (n != null)
					name = n;
			}
		}
		preference.setSummary(name);
	}

	void setCallerIdEnabled(int deviceId) {
		// Values 0 and 1 disable the Bluetooth device preference, and 2 or more enable it. For
		// example, "bluetooth" (2) enables it.
		callerIdPreference.setEnabled(deviceId < 2 ? false : true);
	}

	void setTransactionDescEnabled(String summary) {
		// Enabled when the argument equals either provider's label resource or either provider
		// constant written as a number. updateSummary passes the label and onCreate passes the
		// number.
		transactionDescPreference
				.setEnabled(summary
						.equals(getString(R.string.terminal_dostawca_payleven))
						|| summary
								.equals(getString(R.string.terminal_dostawca_sumup))
						|| summary.equals(Integer.toString(Constants.paymentPayleven))
						|| summary.equals(Integer.toString(Constants.paymentSumUp)));
	}

	void setBlockPaymentEnabled(String summary) {
		// Uses exactly the same test as setTransactionDescEnabled, so the two payment preferences
		// are always enabled or disabled together.
		blockPaymentPreference
				.setEnabled(summary
						.equals(getString(R.string.terminal_dostawca_payleven))
						|| summary
								.equals(getString(R.string.terminal_dostawca_sumup))
						|| summary.equals(Integer.toString(Constants.paymentPayleven))
						|| summary.equals(Integer.toString(Constants.paymentSumUp)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each braced block below creates one category, adds it to root, and then adds its
		// preferences. Nothing is shown until setPreferenceScreen at the end.
		super.onCreate(savedInstanceState);

		TitleColorCategory category;

		// The root is created through this activity's PreferenceManager, which persists the keyed
		// preferences added under it.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				CUstawienia.this);

		{ // Driver data
			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Dane kierowcy");
			root.addPreference(category);

			EditTextPreference entp = new EditTextPreference(CUstawienia.this);
			entp.setKey(TerminalSettings.keyLicenseNumber);
			entp.setTitle("Numer licencji");
			// The starting summary comes from TerminalSettings.deviceId. updateSummary replaces it
			// with the stored, cleaned text only after the value changes.
			entp.setSummary(TerminalSettings.deviceId);
			entp.setDialogTitle("Numer licencji");
			entp.setDefaultValue("");
			// The number input type only chooses the keyboard. updateSummary still runs keepDigits
			// on whatever text is stored.
			entp.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			category.addPreference(entp);

			EditTextPreference entp2 = new EditTextPreference(
					CUstawienia.this);
			entp2.setKey(TerminalSettings.keyTaxiNumber);
			entp2.setTitle("Numer wywoławczy");
			// As with the licence field, this starting summary comes from a TerminalSettings
			// field, here menuSpec, until the first change.
			entp2.setSummary(TerminalSettings.menuSpec);
			entp2.setDialogTitle("Numer wywoławczy");
			entp2.setDefaultValue("");
			entp2.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			category.addPreference(entp2);

			CheckBoxPreference cbpp = new CheckBoxPreference(CUstawienia.this);
			cbpp.setKey(TerminalSettings.keyBackupTerminal);
			cbpp.setTitle("Terminal zapasowy");
			cbpp.setSummary(" ");
			cbpp.setDefaultValue(TerminalSettings.backupTerminal);
			category.addPreference(cbpp);
		}

		{ // Notifications
			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Powiadomienia");
			root.addPreference(category);

			RingtonePreference rtp = new RingtonePreference(CUstawienia.this);
			rtp.setShowDefault(true);
			rtp.setKey(TerminalSettings.keyMelody);
			rtp.setTitle("Dzwonek zlecenie/wiadomość");
			// The summary is set from TerminalSettings.alertUri, the same value later used as the
			// default. This ringtone picker lists alarm sounds, while the other ringtone pickers
			// list notification sounds.
			updateRingtoneSummary(rtp, TerminalSettings.alertUri);
			rtp.setRingtoneType(RingtoneManager.TYPE_ALARM);
			rtp.setDefaultValue(TerminalSettings.alertUri);
			category.addPreference(rtp);

			// Ringtone keys are not handled in updateSummary, so this listener is the only thing
			// that refreshes the summary. Returning true lets the new value be stored.
			rtp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});

			CheckBoxPreference cbp = new CheckBoxPreference(CUstawienia.this);
			cbp.setKey(TerminalSettings.keyVibration);
			cbp.setTitle("Wibracja zlecenie/wiadomość");
			cbp.setSummary("Powiadomienia wibracyjne");
			cbp.setDefaultValue(TerminalSettings.alertVibrate);
			category.addPreference(cbp);

			RingtonePreference rtp2 = new RingtonePreference(CUstawienia.this);
			rtp2.setShowDefault(true);
			rtp2.setKey(TerminalSettings.keyMelodyExchange);
			rtp2.setTitle("Dzwonek giełda (do wszystkich)");
			updateRingtoneSummary(rtp2, TerminalSettings.messageUri);
			rtp2.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			rtp2.setDefaultValue(TerminalSettings.messageUri);
			category.addPreference(rtp2);
			rtp2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});

			CheckBoxPreference cbp2 = new CheckBoxPreference(CUstawienia.this);
			cbp2.setKey(TerminalSettings.keyVibrationExchange);
			cbp2.setTitle("Wibracja giełda (do wszystkich)");
			cbp2.setSummary("Powiadomienia wibracyjne");
			cbp2.setDefaultValue(TerminalSettings.messageVibrate);
			category.addPreference(cbp2);

			// The remaining ringtone preferences follow the same pattern, each with its own key
			// and a soundUri field. Each soundUri value is converted to a string for both the
			// summary and the default.
			RingtonePreference rtp3 = new RingtonePreference(CUstawienia.this);
			rtp3.setShowDefault(true);
			rtp3.setKey(TerminalSettings.keyMelodyPosition);
			rtp3.setTitle("Zmiana pozycji w rejonie");
			updateRingtoneSummary(rtp3, TerminalSettings.soundUri101.toString());
			rtp3.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			rtp3.setDefaultValue(TerminalSettings.soundUri101.toString());
			category.addPreference(rtp3);
			rtp3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});

			RingtonePreference rtp4 = new RingtonePreference(CUstawienia.this);
			rtp4.setShowDefault(true);
			rtp4.setKey(TerminalSettings.keyMelodyFirst);
			rtp4.setTitle("Pierwszy w rejonie");
			updateRingtoneSummary(rtp4, TerminalSettings.soundUri102.toString());
			rtp4.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			rtp4.setDefaultValue(TerminalSettings.soundUri102.toString());
			category.addPreference(rtp4);
			rtp4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});

			RingtonePreference rtp5 = new RingtonePreference(CUstawienia.this);
			rtp5.setShowDefault(true);
			rtp5.setKey(TerminalSettings.keyMelodyZone);
			rtp5.setTitle("Zmiana strefy");
			updateRingtoneSummary(rtp5, TerminalSettings.soundUri105.toString());
			rtp5.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			rtp5.setDefaultValue(TerminalSettings.soundUri105.toString());
			category.addPreference(rtp5);
			rtp5.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});

			RingtonePreference rtp6 = new RingtonePreference(CUstawienia.this);
			rtp6.setShowDefault(true);
			rtp6.setKey(TerminalSettings.keyMelodyNoGps);
			rtp6.setTitle("Brak sygnału GPS");
			updateRingtoneSummary(rtp6, TerminalSettings.soundUri103.toString());
			rtp6.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			rtp6.setDefaultValue(TerminalSettings.soundUri103.toString());
			category.addPreference(rtp6);
			rtp6.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});

			RingtonePreference rtp7 = new RingtonePreference(CUstawienia.this);
			rtp7.setShowDefault(true);
			rtp7.setKey(TerminalSettings.keyMelodyNoLink);
			rtp7.setTitle("Brak połączenia z serwerem");
			updateRingtoneSummary(rtp7, TerminalSettings.soundUri104.toString());
			rtp7.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			rtp7.setDefaultValue(TerminalSettings.soundUri104.toString());
			category.addPreference(rtp7);
			rtp7.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});
		}

		{ // Server connection
			// The value from getselectrip appears in the category title plus one; for example, 0
			// shows "(1)".
			int selrip = new CToolsCpp().getselectrip();

			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Połączenie z serwerem     (" + (1 + selrip) + ")");
			root.addPreference(category);

			EditTextPreference entp = new EditTextPreference(CUstawienia.this);

			entp.setTitle("Dodatkowy adres IP");
			// getrip(2) is called on separate CToolsCpp instances for the summary and for the
			// default. Later edits are cleaned by updateSummary through keepNumeric.
			entp.setSummary(new CToolsCpp().getrip(2));
			entp.setDialogTitle("Adres IP");
			entp.setKey(TerminalSettings.keyManualIp);
			entp.setDefaultValue(new CToolsCpp().getrip(2));

			category.addPreference(entp);
		}

		{ // Look and feel
			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Wygląd");
			root.addPreference(category);

			ListPreference listPreference = new ListPreference(CUstawienia.this);

			List<String> valueArray = new ArrayList<String>(Arrays.asList("0",
					"1", "2"));
			List<String> labelArray = new ArrayList<String>(Arrays.asList(
					"wersja 1", "wersja 2", "dyspozytor mobilny"));

			// toArray with an empty array returns a new CharSequence array of the right size.
			CharSequence[] valueArrayCs = (CharSequence[]) valueArray
					.toArray(new CharSequence[] {});
			CharSequence[] labelArrayCs = (CharSequence[]) labelArray
					.toArray(new CharSequence[] {});

			listPreference.setTitle("Wersja menu");
			// Clamps TerminalSettings.regionCounter in place. With three labels, any value of 3 or
			// more becomes 2 before it is used as an index at the next line and as the default
			// value.
			if (labelArrayCs.length <= TerminalSettings.regionCounter)
				TerminalSettings.regionCounter = labelArrayCs.length - 1;
			listPreference.setSummary(labelArrayCs[TerminalSettings.regionCounter]);
			listPreference.setEntries(labelArrayCs);
			listPreference.setEntryValues(valueArrayCs);
			listPreference.setDialogTitle("Układ menu");
			listPreference.setKey(TerminalSettings.keyMenuId);

			listPreference.setDefaultValue(Integer
					.toString(TerminalSettings.regionCounter));
			category.addPreference(listPreference);

			CheckBoxPreference cbp2 = new CheckBoxPreference(CUstawienia.this);
			cbp2.setKey(TerminalSettings.keyNumpadLand);
			cbp2.setTitle("Klawiatura numeryczna");
			cbp2.setSummary("Ekran poziomy - dwa wiersze");
			cbp2.setDefaultValue(TerminalSettings.alternateNumpadLayout);
			category.addPreference(cbp2);

			ColorPreference cp = new ColorPreference(CUstawienia.this);
			cp.setKey(TerminalSettings.keySnpColorRegion);
			cp.setTitle("Kolor numeru rejonu");
			cp.setSummary("Kolor numeru rejonu");
			cp.setDialogTitle("Kolor numeru rejonu");
			cp.setDefaultColor(TerminalSettings.snpRegionNumber);
			category.addPreference(cp);

			cp = new ColorPreference(CUstawienia.this);
			cp.setKey(TerminalSettings.keySnpColorDriveFree);
			cp.setTitle("Kolor taxi dojazd wolny");
			cp.setSummary("Kolor taxi ze statusem dojazd wolny");
			cp.setDialogTitle("Kolor status dojazd wolny");
			cp.setDefaultColor(TerminalSettings.snpDriveFree);
			category.addPreference(cp);

			cp = new ColorPreference(CUstawienia.this);
			cp.setKey(TerminalSettings.keySnpColorDriveBusy);
			cp.setTitle("Kolor taxi dojazd zajęty");
			cp.setSummary("Kolor taxi ze statusem dojazd zajęty");
			cp.setDialogTitle("Kolor status dojazd zajęty");
			cp.setDefaultColor(TerminalSettings.snpDriveBusy);
			category.addPreference(cp);

			cp = new ColorPreference(CUstawienia.this);
			cp.setKey(TerminalSettings.keySnpColorBreak);
			cp.setTitle("Kolor taxi przerwa/lider");
			cp.setSummary("Kolor taxi ze statusem przerwa/lider");
			cp.setDialogTitle("Kolor status przerwa/lider");
			cp.setDefaultColor(TerminalSettings.snpBreak);
			category.addPreference(cp);

			cp = new ColorPreference(CUstawienia.this);
			cp.setKey(TerminalSettings.keySnpColorPole);
			cp.setTitle("Kolor taxi słupek");
			cp.setSummary("Kolor taxi ze statusem słupek");
			cp.setDialogTitle("Kolor status słupek");
			cp.setDefaultColor(TerminalSettings.snpPole);
			category.addPreference(cp);

			// No attribute set is passed. The fixed key "resetColors" is also not among those
			// handled by updateSummary.
			ResetColorsPreference rcp = new ResetColorsPreference(
					CUstawienia.this, null);
			rcp.setKey("resetColors");
			rcp.setTitle("Ustaw domyślne kolory");
			rcp.setSummary("Przywrócenie domyślnych kolorów");
			rcp.setDialogTitle("Stan w rejonach");
			rcp.setDialogMessage("Czy przywrócić domyślne kolory?");
			category.addPreference(rcp);
		}

		{ // Mobile payment terminal
			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Mobilny terminal płatniczy");
			root.addPreference(category);

			// The values and labels are built as parallel lists, so a given index pairs a provider
			// constant with its label.
			List<String> valuesList = new ArrayList<String>();
			valuesList.add(Integer.toString(Constants.paymentNotSelected));
			valuesList.add(Integer.toString(Constants.paymentDisabled));
			valuesList.add(Integer.toString(Constants.paymentPayleven));
			valuesList.add(Integer.toString(Constants.paymentSumUp));
			List<String> entriesList = new ArrayList<String>();
			entriesList.add("nie ustawiono");
			entriesList.add("brak");
			entriesList.add(getString(R.string.terminal_dostawca_payleven));
			entriesList.add(getString(R.string.terminal_dostawca_sumup));

			// the "not set" entry is offered only while no provider is chosen
			String summary = entriesList.get(TerminalSettings.paymentType);
			// The summary was read while the list still had all four entries, so paymentType
			// indexed the full list. Removing index 0 afterwards does not change it.
			if (TerminalSettings.paymentType != Constants.paymentNotSelected) {
				// Removing index 0 from both lists keeps them parallel and leaves three choices.
				valuesList.remove(0);
				entriesList.remove(0);
			}

			CharSequence[] valuesArrayCs = (CharSequence[]) valuesList
					.toArray(new CharSequence[valuesList.size()]);
			providerNames = (CharSequence[]) entriesList
					.toArray(new CharSequence[entriesList.size()]);

			ListPreference listPreference = new ListPreference(CUstawienia.this);

			listPreference.setTitle("Dostawca terminala");
			listPreference.setSummary(summary);
			listPreference.setEntries(providerNames);
			listPreference.setEntryValues(valuesArrayCs);
			listPreference.setDialogTitle("Dostawca terminala");
			listPreference.setKey(TerminalSettings.keyPaymentTerminal);

			// The default is paymentType written as text, which is one of the entry values added
			// above.
			listPreference.setDefaultValue(Integer
					.toString(TerminalSettings.paymentType));
			category.addPreference(listPreference);

			transactionDescPreference = new EditTextPreference(
					CUstawienia.this);
			transactionDescPreference.setTitle("Opis transakcji");
			transactionDescPreference
					.setSummary(TerminalSettings.tripDescription);
			transactionDescPreference.setDialogTitle("Domyślny opis transakcji");
			transactionDescPreference.setKey(TerminalSettings.keyPaylevenTransactionDesc);
			transactionDescPreference
					.setDefaultValue(TerminalSettings.tripDescription);
			category.addPreference(transactionDescPreference);
			// Called with the numeric value here, before any listener is registered. This means
			// the value strings of Constants.paymentPayleven and Constants.paymentSumUp are what enable the field at
			// start.
			setTransactionDescEnabled(Integer.toString(TerminalSettings.paymentType));

			blockPaymentPreference = new CheckBoxPreference(CUstawienia.this);
			blockPaymentPreference.setKey(TerminalSettings.keyPaymentTerminalProtectApp);
			blockPaymentPreference.setTitle("Chroń aplikację płatności");
			blockPaymentPreference.setSummary("Blokuj wyświetlanie zleceń i wiadomości w czasie realizowania płatności.");
			blockPaymentPreference.setDefaultValue(TerminalSettings.paymentProtect);
			category.addPreference(blockPaymentPreference);
			// Enabled from the same numeric value as the transaction description, so both start in
			// the same state.
			setBlockPaymentEnabled(Integer.toString(TerminalSettings.paymentType));
		}

		{ // Navigation button
			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Przycisk Prowadź");
			root.addPreference(category);

			// navigationNames supplies long labels for summaries, nstr supplies short labels for
			// the dialog entries, and valueArray supplies the stored values "0" to "5"; all three
			// are parallel.
			navigationNames = new CharSequence[] { "Mapa Google z opcją 'Prowadź'",
					"Nawigacja Google", "Nawigacja 'AutoMapa'",
					"Nawigacja 'Maps.Me'", "Nawigacja 'OsmAnd'",
					"Nawigacja 'Waze'" };
			String[] nstr = new String[] { "Google z opcją 'Prowadź'",
					"Google", "AutoMapa", "Maps.Me", "OsmAnd", "Waze" };
			CharSequence[] valueArrayCs = new CharSequence[nstr.length];
			// Copies the short labels into a CharSequence array for setEntries.
			System.arraycopy(nstr, 0, valueArrayCs, 0, nstr.length);

			ListPreference listPreference = new ListPreference(CUstawienia.this);
			String[] valueArray = new String[] { "0", "1", "2", "3", "4", "5" };

			listPreference.setTitle("Nawigacja");
			// An out-of-range index falls back to 1, e.g. navApp 7 gives "Nawigacja Google".
			int nsel = TerminalSettings.navApp < valueArray.length ? TerminalSettings.navApp
					: 1;
			listPreference.setSummary(navigationNames[nsel]);
			listPreference.setEntries(valueArrayCs);
			listPreference.setEntryValues(valueArray);
			listPreference.setDialogTitle("Nawigacja");
			listPreference.setKey(TerminalSettings.keyGmapMode);

			// The default uses the same clamped nsel as the summary, so an out-of-range navApp
			// stores "1".
			listPreference.setDefaultValue(nsel + "");
			category.addPreference(listPreference);

			CheckBoxPreference cbp = new CheckBoxPreference(CUstawienia.this);
			cbp.setKey(TerminalSettings.keyGmapRestore);
			cbp.setTitle("Przywracaj ekran nawigacji");
			cbp.setSummary("Powrót do ekranu nawigacji po zamknięciu okna 'Giełda' lub 'Wiadomość'.");
			cbp.setDefaultValue(TerminalSettings.navRestore);
			category.addPreference(cbp);
		}

		{ // other
			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Inne / pozostałe");
			root.addPreference(category);

			// The timeout picker is limited to 0 to 30, with TerminalSettings.stopDelay as its
			// starting value. The second picker below uses countdownSeconds with the same range.
			TimeoutPreference tp = new TimeoutPreference(CUstawienia.this);
			tp.setKey(TerminalSettings.keyStandInfoAutoClose);
			tp.setTitle("'Na postój' wg GPS");
			tp.setSummary("Opóźnienie automatycznego zamykania okna z informacją o ustawieniu na postoju");
			tp.setDialogTitle("Czas do zamknięcia");

			tp.setTimeoutKeyDefault(TerminalSettings.stopDelay);

			tp.setMinValue(0);
			tp.setMaxValue(30);
			category.addPreference(tp);

			tp = new TimeoutPreference(CUstawienia.this);
			tp.setKey(TerminalSettings.keyExchangeAutoClose);
			tp.setTitle("Zlecenia na giełdzie");
			tp.setSummary("Opóźnienie automatycznego zamykania okna z informacją o zleceniach na giełdzie");
			tp.setDialogTitle("Czas do zamknięcia");

			tp.setTimeoutKeyDefault(TerminalSettings.countdownSeconds);

			tp.setMinValue(0);
			tp.setMaxValue(30);
			category.addPreference(tp);

			// The Android Go notification option is added only on API 26 (Build.VERSION_CODES.O)
			// or newer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CheckBoxPreference cbp = new CheckBoxPreference(CUstawienia.this);
				cbp.setKey(TerminalSettings.keyAndroidGoNotifications);
				cbp.setTitle("Android GO powiadomienia");
				cbp.setSummary("Wyświetlanie powiadomienia po otrzymaniu zlecenia lub wiadomości");
				cbp.setDefaultValue(TerminalSettings.overlayNotRequired);
				category.addPreference(cbp);
			}

			CheckBoxPreference cbp = new CheckBoxPreference(CUstawienia.this);
			cbp.setKey(TerminalSettings.keyLongClickOrderNo);
			cbp.setTitle("Odrzucenie zlecenia");
			cbp.setSummary("Wymagane dłuższe przytrzymanie przycisku dla odrzucenia zlecenia");
			cbp.setDefaultValue(TerminalSettings.longPressReject);
			category.addPreference(cbp);
		}

		{ // Mobile dispatcher
			category = new TitleColorCategory(CUstawienia.this);
			category.setTitle("Dyspozytor mobilny");
			root.addPreference(category);

			// These stored values line up with callerIdNames, so value "2" shows "bluetooth".
			String[] valuesArray = { "0", "1", "2" };
			callerIdNames[0] = "wyłączone";
			callerIdNames[1] = "ten telefon";
			callerIdNames[2] = "bluetooth";

			ListPreference listPreference = new ListPreference(CUstawienia.this);

			listPreference.setTitle("Caller ID");
			// connectionType indexes callerIdNames directly, so any value outside 0 to 2 throws
			// here.
			listPreference.setSummary(callerIdNames[TerminalSettings.connectionType]);
			listPreference.setEntries(callerIdNames);
			listPreference.setEntryValues(valuesArray);
			listPreference.setDialogTitle("Caller ID");
			listPreference.setKey(TerminalSettings.keyCallHelper);

			listPreference.setDefaultValue(Integer
					.toString(TerminalSettings.connectionType));
			category.addPreference(listPreference);

			callerIdPreference = new BluetoothDevicePreference(CUstawienia.this, null);
			callerIdPreference.setKey(TerminalSettings.keyCallHelperBtDevice);
			callerIdPreference.setTitle("Urządzenie Caller ID");
			callerIdPreference.setDialogTitle("Urządzenie Caller ID");
			callerIdPreference.setDefaultValue("");
			// The device preference starts enabled only when connectionType is 2 or more, matching
			// what updateSummary applies after a change.
			setCallerIdEnabled(TerminalSettings.connectionType);
			category.addPreference(callerIdPreference);

			// The no-redirect ringtone reuses the pattern of the notification ringtones, with
			// soundUri106 as both the starting summary and the default.
			RingtonePreference rtp7 = new RingtonePreference(CUstawienia.this);
			rtp7.setShowDefault(true);
			rtp7.setKey(TerminalSettings.keyMelodyNoRedirect);
			rtp7.setTitle("Brak przekierowania połączenia");
			updateRingtoneSummary(rtp7, TerminalSettings.soundUri106.toString());
			rtp7.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			rtp7.setDefaultValue(TerminalSettings.soundUri106.toString());
			category.addPreference(rtp7);
			rtp7.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					updateRingtoneSummary(preference, (String) newValue);
					return true;
				}

			});
		}

		// Installed only after every category is built. onResume and onPause then reach the shared
		// preferences through getPreferenceScreen.
		setPreferenceScreen(root);
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume, so no change callbacks
		// arrive while the activity is paused.
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		// Dismissing an open overlay warning before the window goes away; clearing the field keeps
		// a later pause from dismissing it twice.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration runs on every resume, so changes made while the screen is visible reach
		// updateSummary.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummary(key);
	}
}
