/*
 * Shows a quick-action menu of eleven slot buttons plus an exit button and dispatches each tap to
 * another screen, dialog or result. onCreate binds the buttons, reads the intent extras, detects
 * the landscape layout and calls setupButtons. setupButtons writes an action id into each button's
 * view id, and every click listener passes that id to handleButtonAction. Screens started for a
 * result report back through onActivityResult, which either starts a follow-up spinner screen or
 * closes the menu. The fields mode, landscape and poprzedniOk must be set before setupButtons
 * runs, and the dialog field lets onPause dismiss whichever prompt is open.
 */
package pl.pridatro.terminal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import app.data.Constants;
import payment.PaymentAppCheck;

/**
 * Callers get RESULT_OK only from the previous-order and zoom actions. The exit button, the
 * dispatcher action and the closing results from sub-screens all end through finishWithResult with
 * RESULT_CANCELED.
 */
public class CDialogFastMenu extends Activity
{
	/*
	 * Zmienne
	 */
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;
	private Button button9;
	private Button button10;
	private Button button11;
	/**
	 * Starts as MODE_ORDER and is overwritten in readIntentExtras. setupButtons only fills the
	 * slots for MODE_ORDER and MODE_STANDBY; any other value leaves the buttons as the layout
	 * defines them.
	 */
	private int mode = Constants.MODE_ORDER;
	/**
	 * Set to true in onCreate when the inflated layout contains fast_menu_layout_all_land. It
	 * decides which slot each action occupies.
	 */
	private boolean landscape = false;
	/**
	 * When it is nonzero, the previous-order button is shown in order mode (slot 10 in portrait,
	 * slot 9 in landscape).
	 */
	private int poprzedniOk = 0;
	/**
	 * Read from the "id_zlecenia" extra and forwarded unchanged to the mobile payment screen.
	 */
	private int idZlecenia = 0;
	/**
	 * Holds the last dialog shown by this activity (the mock-location dialog or a
	 * payment-protection prompt), so that onPause can dismiss it and clear the reference.
	 */
	private AlertDialog dialog = null;

	/**
	 * Sets RESULT_CANCELED with an empty intent and closes the menu. It is used by the exit
	 * button, after the dispatcher is launched, and after an OK result for stand, fast-message or
	 * mobile-payment requests.
	 */
	private void finishWithResult()
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Asks AppOpsManager whether this app's uid and package may read usage stats. Only
	 * MODE_ALLOWED counts as access, so any other app-op mode returns false. Below Lollipop the
	 * method always returns false.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean hasUsageStatsAccess()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			final AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			// This local mode is the app-op mode and shadows the menu-mode field of the same name.
			final int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), this.getPackageName());
			if (mode == AppOpsManager.MODE_ALLOWED)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives every one of the eleven slots either an action or a hidden state, for each combination
	 * of orientation and mode. The landscape branches move the actions up one or two slots. For
	 * example, in order mode "Wiadomość do bazy" sits in slot 4 in portrait and slot 2 in
	 * landscape. Both layouts must be kept in step when an action is added.
	 */
	private void setupButtons()
	{
		// Rysuj interfejs
		if (!landscape)
		{
			if (mode == Constants.MODE_ORDER)
			{
				// The busy-to-region action exists only when TerminalSettings.busyAllowed is set;
				// otherwise slot 1 is hidden.
				if (TerminalSettings.busyAllowed)
					setupButton(button1, Constants.BUTTON_BUSY_TO_REGION, "Zajęty do rejonu", R.drawable.taxi__koniec_pracy);
				else
					setupButton(button1, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button2, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button3, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button4, Constants.BUTTON_MESSAGE_TO_BASE, "Wiadomość do bazy", R.drawable.fm_koperta);
				setupButton(button5, Constants.BUTTON_MESSAGE, "Wiadomość", R.drawable.fm_wiadomosc);
				setupButton(button6, Constants.BUTTON_HIDDEN, "", 0);
				// The meter button depends on whether the tariff calculator is active.
				if (TerminalSettings.tariffCalculator.active)
					setupButton(button7, Constants.BUTTON_METER, "Licznik", R.drawable.fm_licznik);
				else
					setupButton(button7, Constants.BUTTON_HIDDEN, "", 0);
				// The payment button's caption comes from a string resource chosen by paymentType:
				// one for "not selected" and one for each of the two providers. Any other
				// paymentType hides the slot. All three visible variants use the same
				// BUTTON_PAYMENT_TERMINAL id, and handleButtonAction repeats the same paymentType
				// checks.
				if (TerminalSettings.paymentType==Constants.paymentNotSelected)
					setupButton(button8, Constants.BUTTON_PAYMENT_TERMINAL, getString(R.string.terminal_platniczy_wybierz_opis_przycisku), R.drawable.fm_karta_kredytowa);
				else if (TerminalSettings.paymentType==Constants.paymentPayleven)
					setupButton(button8, Constants.BUTTON_PAYMENT_TERMINAL, getString(R.string.terminal_dostawca_payleven), R.drawable.fm_karta_kredytowa);
				else if (TerminalSettings.paymentType==Constants.paymentSumUp)
					setupButton(button8, Constants.BUTTON_PAYMENT_TERMINAL, getString(R.string.terminal_dostawca_sumup), R.drawable.fm_karta_kredytowa);
				else
					setupButton(button8, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button9, Constants.BUTTON_HIDDEN, "", 0);
				if (poprzedniOk != 0)
					setupButton(button10, Constants.BUTTON_PREVIOUS_ORDER, "Poprzednie zlecenie", R.drawable.fm_prev);
				else
					setupButton(button10, Constants.BUTTON_HIDDEN, "", 0);
				// The dispatcher button passes drawable 0 but has non-empty text, so setupButton
				// shows it as a text-only button.
				if (TerminalSettings.dispatcherAllowed)
					setupButton(button11, Constants.BUTTON_DISPATCHER, "Dyspozytor", 0);
				else
					setupButton(button11, Constants.BUTTON_HIDDEN, "", 0);
			}
			else if (mode == Constants.MODE_STANDBY)
			{
				// The caption depends on showStandAsFree, but the action id is BUTTON_STAND either
				// way.
				setupButton(button1, Constants.BUTTON_STAND, TerminalSettings.showStandAsFree ? "Wolny\nZ postoju" : "Na postój\nZ postoju", R.drawable.taxi__koniec_pracy);
				setupButton(button2, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button3, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button4, Constants.BUTTON_MESSAGE_TO_BASE, "Wiadomość do bazy", R.drawable.fm_koperta);
				setupButton(button5, Constants.BUTTON_MESSAGE, "Wiadomość", R.drawable.fm_wiadomosc);
				setupButton(button6, Constants.BUTTON_MESSAGE_LIST, "Lista wiadomości", R.drawable.fm_lista_wiadomosci);
				setupButton(button7, Constants.BUTTON_ORDER_HISTORY, "Historia zleceń", R.drawable.fm_historia_zlecen);
				setupButton(button8, Constants.BUTTON_ORDER_PREVIEW, "Podgląd zleceń", R.drawable.fm_podglad_zlecen);
				setupButton(button9, Constants.BUTTON_SCHEDULED_ORDERS, "Zlecenia terminowe", R.drawable.fm_zlecenia_terminowe);
				setupButton(button10, Constants.BUTTON_ZOOM, "+/-", R.drawable.fm_zoom);
				if (TerminalSettings.dispatcherAllowed)
					setupButton(button11, Constants.BUTTON_DISPATCHER, "Dyspozytor", 0);
				else
					setupButton(button11, Constants.BUTTON_HIDDEN, "", 0);
			}
		}
		else // Tryb LANDSCAPE
		{
			// The actions are the same as in portrait order mode, but they are packed into slots
			// 1–10 and slot 11 is hidden.
			if (mode == Constants.MODE_ORDER)
			{
				if (TerminalSettings.busyAllowed)
					setupButton(button1, Constants.BUTTON_BUSY_TO_REGION, "Zajęty do rejonu", R.drawable.taxi__koniec_pracy);
				else
					setupButton(button1, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button2, Constants.BUTTON_MESSAGE_TO_BASE, "Wiadomość do bazy", R.drawable.fm_koperta);
				setupButton(button3, Constants.BUTTON_MESSAGE, "Wiadomość", R.drawable.fm_wiadomosc);
				setupButton(button4, Constants.BUTTON_HIDDEN, "", 0);
				if (TerminalSettings.tariffCalculator.active)
					setupButton(button5, Constants.BUTTON_METER, "Licznik", R.drawable.fm_licznik);
				else
					setupButton(button5, Constants.BUTTON_HIDDEN, "", 0);
				if (TerminalSettings.paymentType==Constants.paymentNotSelected)
					setupButton(button6, Constants.BUTTON_PAYMENT_TERMINAL, getString(R.string.terminal_platniczy_wybierz_opis_przycisku), R.drawable.fm_karta_kredytowa);
				else if (TerminalSettings.paymentType==Constants.paymentPayleven)
					setupButton(button6, Constants.BUTTON_PAYMENT_TERMINAL, getString(R.string.terminal_dostawca_payleven), R.drawable.fm_karta_kredytowa);
				else if (TerminalSettings.paymentType==Constants.paymentSumUp)
					setupButton(button6, Constants.BUTTON_PAYMENT_TERMINAL, getString(R.string.terminal_dostawca_sumup), R.drawable.fm_karta_kredytowa);
				else
					setupButton(button6, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button7, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button8, Constants.BUTTON_HIDDEN, "", 0);
				if (poprzedniOk != 0)
					setupButton(button9, Constants.BUTTON_PREVIOUS_ORDER, "Poprzednie zlecenie", R.drawable.fm_prev);
				else
					setupButton(button9, Constants.BUTTON_HIDDEN, "", 0);
				if (TerminalSettings.dispatcherAllowed)
					setupButton(button10, Constants.BUTTON_DISPATCHER, "Dyspozytor", 0);
				else
					setupButton(button10, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button11, Constants.BUTTON_HIDDEN, "", 0);
			}
			else if (mode == Constants.MODE_STANDBY)
			{
				// In landscape standby there is no "Lista…" gap at slot 6 as in portrait; slot 8
				// is hidden instead and zoom moves to slot 9.
				setupButton(button1, Constants.BUTTON_STAND, TerminalSettings.showStandAsFree ? "Wolny\nZ postoju" : "Na postój\nZ postoju", R.drawable.taxi__koniec_pracy);
				setupButton(button2, Constants.BUTTON_MESSAGE_TO_BASE, "Wiadomość do bazy", R.drawable.fm_koperta);
				setupButton(button3, Constants.BUTTON_MESSAGE, "Wiadomość", R.drawable.fm_wiadomosc);
				setupButton(button4, Constants.BUTTON_MESSAGE_LIST, "Lista wiadomości", R.drawable.fm_lista_wiadomosci);
				setupButton(button5, Constants.BUTTON_ORDER_HISTORY, "Historia zleceń", R.drawable.fm_historia_zlecen);
				setupButton(button6, Constants.BUTTON_ORDER_PREVIEW, "Podgląd zleceń", R.drawable.fm_podglad_zlecen);
				setupButton(button7, Constants.BUTTON_SCHEDULED_ORDERS, "Zlecenia terminowe", R.drawable.fm_zlecenia_terminowe);
				setupButton(button8, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button9, Constants.BUTTON_ZOOM, "+/-", R.drawable.fm_zoom);
				if (TerminalSettings.dispatcherAllowed)
					setupButton(button10, Constants.BUTTON_DISPATCHER, "Dyspozytor", 0);
				else
					setupButton(button10, Constants.BUTTON_HIDDEN, "", 0);
				setupButton(button11, Constants.BUTTON_HIDDEN, "", 0);
			}
		}
	}

	/**
	 * Missing extras fall back to MODE_ORDER for mode and 0 for the other two fields. With 0, the
	 * previous-order button stays hidden.
	 */
	private void readIntentExtras()
	{
		// mode
		Intent intent = getIntent();
		mode = intent.getIntExtra(Constants.type, Constants.MODE_ORDER);
		// poprzedni OK
		poprzedniOk = intent.getIntExtra("poprzedni_ok", 0);
		// id zlecenia
		idZlecenia = intent.getIntExtra("id_zlecenia", 0);
	}

	/**
	 * Replaces the button's view id with the action id, and the click listeners later read that id
	 * back as the action. A slot counts as hidden only when the text is empty and the drawable is
	 * 0. It becomes INVISIBLE, so it keeps its space in the layout. Text with drawable 0 gives a
	 * visible button with no icon.
	 */
	private void setupButton(Button button, int id, String text, int drawable)
	{
		button.setId(id);
		if (text.length() == 0 && drawable == 0)
		{
			button.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (drawable != 0)
				TerminalUtils.setButtonIcon(this, button, drawable);
			button.setText(text);
		}
	}

	/**
	 * While TerminalSettings.mockLocation is set, every action is blocked and only the
	 * mock-location dialog is shown. Otherwise each action id is checked in turn in separate if
	 * statements.
	 */
	private void handleButtonAction(int action)
	{
		if (TerminalSettings.mockLocation)
		{
			dialog = MainActivity.showMockLocationDialog(this);
			return;
		}
		else
		{
			if (
				action == Constants.BUTTON_PREVIOUS_ORDER ||
				action == Constants.BUTTON_ZOOM)
			{
				// finish() does not return from this method, so the remaining checks below are
				// still evaluated after this branch.
				setResult(RESULT_OK, new Intent());
				finish();
			}
			if (action == Constants.BUTTON_STAND)
			{
				// Started for a result. An OK result arrives in onActivityResult under
				// requestStand and closes this menu.
				startActivityForResult(new Intent(getApplicationContext(), CDialogFastMenuPostoj.class), TerminalSettings.requestStand);
			}
			if (action == Constants.BUTTON_MESSAGE_TO_BASE)
			{
				// An OK result under requestFastMessage also closes the menu in onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), CDialogFastMenuWiadomosc.class), TerminalSettings.requestFastMessage);
			}
			if (action == Constants.BUTTON_MESSAGE)
			{
				// The message screen's OK result is turned into a "wiadomosc" spinner request in
				// onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), CDialogWiadomosc.class), TerminalSettings.requestMessage);
			}
			if (action == Constants.BUTTON_MESSAGE_LIST)
			{
				startListActivity("ostatnie_wiadomosci");
			}
			if (action == Constants.BUTTON_ORDER_HISTORY)
			{
				// The history screen receives a single parameter, Integer.MAX_VALUE as the string
				// "2147483647".
				ArrayList<String> pListaParam = new ArrayList<String>();
				pListaParam.add(Integer.toString(Integer.MAX_VALUE));
				startHistoryActivity("historia", pListaParam);
			}
			if (action == Constants.BUTTON_ORDER_PREVIEW)
			{
				// Servers older than ordersListThreshold get the static list. Newer ones get
				// the self-refreshing list, seeded with a payload from StatusCache.
				if (TerminalSettings.delayUntilMillis < TerminalSettings.ordersListThreshold)
				{
					startListActivity("podglad_zlecen");
				}
				else
				{
					ArrayList<String> pListaParam = new ArrayList<String>();
					// The string returned by StatusCache.takePayload(true) becomes the only entry
					// in the refreshing list's parameter list.
					pListaParam.add(StatusCache.takePayload(true));
					startRefreshingListActivity("podglad_zlecen", pListaParam);
				}
			}
			if (action == Constants.BUTTON_SCHEDULED_ORDERS)
			{
				startListActivity("podglad_terminowe");
			}
			if (action == Constants.BUTTON_METER)
			{
				// The meter opens with NEW_TASK|CLEAR_TOP and is not started for a result, so the
				// menu stays open behind it.
				Intent licznik = new Intent(getApplicationContext(), CDialogLicznik.class);
				licznik.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(licznik);
			}
			if (action == Constants.BUTTON_PAYMENT_TERMINAL)
			{
				// The payment tree runs in this order. With no provider selected, an information
				// screen opens. With Payleven chosen and its app missing, a yes/no prompt appears.
				// Otherwise the protection settings decide whether a prompt is shown or the
				// provider screen opens.
				if (TerminalSettings.paymentType==Constants.paymentNotSelected)
				{
					Intent p = new Intent(getApplicationContext(), CDialogInformacjaTerminalePlatnicze.class);
					p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(p);
				}
				else if (TerminalSettings.paymentType == Constants.paymentPayleven && !PaymentAppCheck.isPaylevenInstalled(this))
				{
					Intent info = new Intent(TerminalSettings.appContext, CDialogInformacjaTakNie.class);
					info.putExtra("display", "<HTML>"+"Obsługa Payleven wymaga zainstalowania na urządzeniu aplikacji do autoryzacji płatności.<br /><br />"
							+ "Naciśnij 'TAK', aby przejść na stronę Google Play w celu pobrania tej aplikacji.");
					info.putExtra("funkcja", Constants.isPaylevenWww);
					// Started with requestYesNo, which onActivityResult has no branch for, so the
					// answer is not acted on inside this activity.
					startActivityForResult(info, TerminalSettings.requestYesNo);
				}
				else
				{
					// Before Lollipop there is no usage access, so the prompt offers the choice
					// without a settings redirect. Once answered, paymentProtectLegacy is false
					// and the terminal opens directly.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && TerminalSettings.paymentProtectLegacy)
					{
						showPaymentProtectionInfoDialog();
					}
					else
					{
						// Worked case on Lollipop and later: paymentProtectLegacy false,
						// paymentProtect true and usage access not granted leads to the prompt.
						// After access is granted, the next tap opens the provider screen
						// directly. With paymentProtect false, the provider screen opens without
						// checking access.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							if (TerminalSettings.paymentProtectLegacy)
							{
								showPaymentProtectionDialog();
							}
							else if (TerminalSettings.paymentProtect && !hasUsageStatsAccess())
							{
								showPaymentProtectionDialog();
							}
							else
							{
								Intent p;
								// Only SumUp gets CDialogSumUp. Every other paymentType that
								// reaches this point opens CDialogPayleven.
								if (TerminalSettings.paymentType == Constants.paymentSumUp)
								{
									p = new Intent(getApplicationContext(), CDialogSumUp.class);
								}
								else
								{
									p = new Intent(getApplicationContext(), CDialogPayleven.class);
								}
								p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(p);
							}
						}
						else
						{
							// Below Lollipop, once paymentProtectLegacy is false, the terminal
							// opens without any usage-access check, because hasUsageStatsAccess
							// would always be false there.
							Intent p;
							if (TerminalSettings.paymentType == Constants.paymentSumUp)
							{
								p = new Intent(getApplicationContext(), CDialogSumUp.class);
							}
							else
							{
								p = new Intent(getApplicationContext(), CDialogPayleven.class);
							}
							p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(p);
						}
					}
				}
			}
			if (action == Constants.BUTTON_MOBILE_PAYMENT)
			{
				// Passes idZlecenia and the current elapsedRealtime as the time signature. An OK
				// result under requestMobilePayment closes the menu.
				Intent info = new Intent(TerminalSettings.appContext, CDialogPlatnoscMobilna.class);
				info.putExtra("id_zlecenia", idZlecenia);
				info.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				startActivityForResult(info, TerminalSettings.requestMobilePayment);

			}
			if (action == Constants.BUTTON_BUSY_TO_REGION)
			{
				// The "funkcja" extra is expected back in the numpad's result. onActivityResult
				// matches it and forwards the entered "dane" to the spinner screen.
				Intent numpad = new Intent(getApplicationContext(), CDialogNumpad.class);
				numpad.putExtra("opis", "Zajęty do rejonu. "+"Nr postoju  [_ minut].");
				numpad.putExtra("pswd", false);
				numpad.putExtra("funkcja", "na_postoj_dojazd_zajety");
				startActivityForResult(numpad, TerminalSettings.requestNumpad);
			}
			if (action == Constants.BUTTON_DISPATCHER)
			{
				// REORDER_TO_FRONT brings an existing dispatcher screen forward instead of
				// stacking a new one. The menu then closes with RESULT_CANCELED straight away.
				Intent p = new Intent(this, CDialogDyspozytorMobilny.class);
				p.putExtra(Constants.function, Constants.dispatcherInfo);
				p.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				p.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(p);
				finishWithResult();
			}
		}
	}

	/**
	 * Like the list launchers below, this stamps the intent with elapsedRealtime under
	 * Constants.timeSignature and opens with NEW_TASK|CLEAR_TOP without waiting for a result.
	 */
	private void startHistoryActivity(String function, ArrayList<String> pListaParam)
	{
		Intent information = new Intent(getApplicationContext(), CDialogHistoria.class);
		information.putExtra(Constants.function, function);
		information.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		information.putStringArrayListExtra(Constants.sendParams, pListaParam);
		information.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(information);
	}

    /**
     * Uses requestFastMessage as its request code, so an OK result from the spinner lands in the
     * requestStand/requestFastMessage branch of onActivityResult and closes the menu.
     */
    private void startSpinnerActivity(String function, ArrayList<String> pListaParam)
    {
        Intent information = new Intent(getApplicationContext(), CDialogInformacjaSpinner.class);
        information.putExtra(Constants.function, function);
        information.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        information.putStringArrayListExtra(Constants.sendParams, pListaParam);
        startActivityForResult(information, TerminalSettings.requestFastMessage);
    }

	/**
	 * Opens the self-refreshing list with the given parameters; it is used only for order preview
	 * on newer servers.
	 */
	private void startRefreshingListActivity(String function, ArrayList<String> pListaParam)
	{
		Intent lista = new Intent (getApplicationContext(), CDialogListaOdswiezanaSpinner.class);
		lista.putExtra(Constants.function, function);
		lista.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		lista.putStringArrayListExtra(Constants.sendParams, pListaParam);
		lista.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(lista);
	}

	/**
	 * Static lists opened from this menu carry an empty parameter list.
	 */
	private void startListActivity(String function)
	{
		startStaticListActivity(function, new ArrayList<String>());
	}

	private void startStaticListActivity(String function, ArrayList<String> pListaParam)
	{
		Intent lista = new Intent(getApplicationContext(), CDialogListaStatycznaSpinner.class);
		lista.putExtra(Constants.function, function);
		lista.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		lista.putStringArrayListExtra(Constants.sendParams, pListaParam);
		lista.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(lista);
	}

	/**
	 * Used on Lollipop and later. OK turns protection on and opens the system usage-access
	 * settings when access is still missing. "Wyłącz" turns it off. Both buttons go through
	 * setPaymentProtection, which clears the legacy flag. Because the dialog is cancelable,
	 * dismissing it with Back changes no flags, so it appears again on the next tap.
	 */
	void showPaymentProtectionDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Ochrona aplikacji terminala płatniczego");
		b.setMessage("Dostępna jest funkcja blokująca wyświetlanie zleceń i wiadomości w czasie realizowania płatności.\n\n"
				+ "Naciśnij 'OK' "+ (TerminalSettings.paymentProtect ? "aby pozostawić ją włączoną" : "aby ją włączyć")+" (i w 'Dostęp do danych użycia' włączyć 'Zezwól na ślecenie użycia' dla tej aplikacji)"
				+ " lub naciśnij 'Wyłącz' w celu jej wyłączenia.\n\n"
				+ "W przyszłości swoją decyzję możesz zmienić wchodząc w 'Ustawienia' i zmieniając opcję 'Chroń aplikację płatności'.");
		b.setCancelable(true);

		b.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				setPaymentProtection(true);
                // Re-checked at click time, so the settings screen opens only when access is still
                // missing.
                if (!hasUsageStatsAccess())
                {
					// Przekieruj w okno ustawien
					Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					startActivity(intent);
				}
			}
		});

		b.setNegativeButton("Wyłącz", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				setPaymentProtection(false);
			}
		});
		dialog = b.create();
		dialog.show();
	}

	/**
	 * The pre-Lollipop variant has the same two choices but no settings redirect, since usage
	 * access cannot be granted there.
	 */
	void showPaymentProtectionInfoDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Ochrona aplikacji terminala płatniczego");
		b.setMessage("Dostępna jest funkcja blokująca wyświetlanie zleceń i wiadomości w czasie realizowania płatności.\n\n"
						+ (TerminalSettings.paymentProtect ? "Naciśnij 'OK' aby pozostawić ją włączoną": "Naciśnij 'OK' aby ją włączyć")+" lub naciśnij 'Wyłącz' w celu jej wyłączenia.\n\n"
						+ "W przyszłości swoją decyzję możesz zmienić wchodząc w 'Ustawienia' i zmieniając opcję 'Chroń aplikację płatności'."
		);
		b.setCancelable(true);

		b.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				setPaymentProtection(true);
			}
		});

		b.setNegativeButton("Wyłącz", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				setPaymentProtection(false);
			}
		});
		dialog = b.create();
		dialog.show();
	}

	/**
	 * Clearing paymentProtectLegacy is what stops the automatic prompt. Both flags are saved, so
	 * the answer survives a restart.
	 */
	void setPaymentProtection(boolean isChecked)
	{
		// The assignment order matters: the fields are written first and then the stored
		// preferences are written from those fields.
		TerminalSettings.paymentProtect= isChecked;
		TerminalSettings.paymentProtectLegacy = false;
		TerminalSettings.setPrefBoolean(TerminalSettings.keyPaymentTerminalProtectApp, TerminalSettings.paymentProtect);
		TerminalSettings.setPrefBoolean(TerminalSettings.keyPaymentTerminalProtectInfo, TerminalSettings.paymentProtectLegacy);
	}

	/**
	 * Any non-OK result, including a cancelled sub-screen, is ignored and the menu stays open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (resultCode != RESULT_OK)
		{
			return;
		}
		String funkcja;
		ArrayList<String> pListaParam = null;
        if (requestCode == TerminalSettings.requestMessage)
		{
			pListaParam = new ArrayList<String>();
			// Builds the spinner parameters as taxi, text and then "czas" only when it is present,
			// giving two or three entries in that order.
			pListaParam.add(intent.getStringExtra("taxi"));
			pListaParam.add(intent.getStringExtra("text"));
			String czas= intent.getStringExtra("czas");
			if (czas != null)
				pListaParam.add(czas);
            startSpinnerActivity("wiadomosc", pListaParam);
		}
		else if (requestCode == TerminalSettings.requestStand || requestCode == TerminalSettings.requestFastMessage)
		{
			finishWithResult();
		}
		else if (requestCode == TerminalSettings.requestNumpad)
		{
			pListaParam = new ArrayList<String>();
			funkcja = intent.getStringExtra("funkcja");
			pListaParam.add(intent.getStringExtra("dane"));
			// Only the busy-to-region numpad function leads to a spinner. Any other function value
			// is dropped without closing the menu.
			if (funkcja.equals("na_postoj_dojazd_zajety"))
				startSpinnerActivity("na_postoj_dojazd_zajety", pListaParam);
		}
		else if (requestCode == TerminalSettings.requestMobilePayment)
		{
			finishWithResult();
		}
	}

    // Tworzenie interfejsu
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order here matters. The layout must be inflated before the buttons are found, and
        // mode, landscape and poprzedniOk must be set before setupButtons reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_menu);
        // Okreslanie przyciskow
        button1 = (Button) findViewById(R.id.fastmenubutton1);
        button2 = (Button) findViewById(R.id.fastmenubutton2);
        button3 = (Button) findViewById(R.id.fastmenubutton3);
        button4 = (Button) findViewById(R.id.fastmenubutton4);
        button5 = (Button) findViewById(R.id.fastmenubutton5);
        button6 = (Button) findViewById(R.id.fastmenubutton6);
        button7 = (Button) findViewById(R.id.fastmenubutton7);
        button8 = (Button) findViewById(R.id.fastmenubutton8);
        button9 = (Button) findViewById(R.id.fastmenubutton9);
        button10 = (Button) findViewById(R.id.fastmenubutton10);
        button11 = (Button) findViewById(R.id.fastmenubutton11);
        Button buttonExit = (Button) findViewById(R.id.fastmenubuttonexit);
        // The exit button and the eleven slot buttons get fixed tint colors through
        // TerminalUtils.tintButton. All slots share one tint, whatever action they end up holding.
        TerminalUtils.tintButton(buttonExit, 0xFF009A00);
        TerminalUtils.tintButton(button1, 0xFFD0D0D0);
        TerminalUtils.tintButton(button2, 0xFFD0D0D0);
        TerminalUtils.tintButton(button3, 0xFFD0D0D0);
        TerminalUtils.tintButton(button4, 0xFFD0D0D0);
        TerminalUtils.tintButton(button5, 0xFFD0D0D0);
        TerminalUtils.tintButton(button6, 0xFFD0D0D0);
        TerminalUtils.tintButton(button7, 0xFFD0D0D0);
        TerminalUtils.tintButton(button8, 0xFFD0D0D0);
        TerminalUtils.tintButton(button9, 0xFFD0D0D0);
        TerminalUtils.tintButton(button10, 0xFFD0D0D0);
        TerminalUtils.tintButton(button11, 0xFFD0D0D0);
		// Orientation is inferred from the layout itself: only the landscape layout is expected to
		// contain fast_menu_layout_all_land.
		if (findViewById(R.id.fast_menu_layout_all_land) != null)
			landscape = true;
		readIntentExtras();
		setupButtons();

		//
		// Obszar podlaczania sluchaczy przyciskow.
		//
		button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // v.getId() here is the action id that setupButton wrote, not the id from the
                // layout resource. The same holds for every slot listener below.
                handleButtonAction(v.getId());
            }
        });
		button2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleButtonAction(v.getId());
			}
		});
        button3.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				handleButtonAction(v.getId());
			}
		});
        button4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleButtonAction(v.getId());
            }
        });
        button5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleButtonAction(v.getId());
            }
        });
        button6.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				handleButtonAction(v.getId());
			}
		});
        button7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleButtonAction(v.getId());
            }
        });
        button8.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleButtonAction(v.getId());
            }
        });
        button9.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleButtonAction(v.getId());
            }
        });
        button10.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				handleButtonAction(v.getId());
			}
		});
        button11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButtonAction(v.getId());
			}
		});

		// Exit ignores any open dialog and closes the menu with RESULT_CANCELED.
		buttonExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	finishWithResult();
            }
        });
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dismissing here keeps a shown dialog from outliving the activity's window. Clearing the
		// field keeps onPause from dismissing a stale dialog again.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each time the menu comes to the foreground, it applies the fast-menu delay and
		// minimum-time values from TerminalSettings.
		TerminalSettings.setDelaySeconds(TerminalSettings.fastMenuDelay);
		TerminalSettings.setMinTime(TerminalSettings.fastMenuMinTime);
	}
}
