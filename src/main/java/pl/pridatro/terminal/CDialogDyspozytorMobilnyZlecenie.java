/*
 * Shows a form for entering or editing one dispatcher order and keeps it in step with the shared
 * state in TerminalSettings.settingsReader, whose filter, details and flags fields are read into
 * the widgets by fillClientFields and fillOrderFields and written back by copyFormToState. When
 * the starting intent carries a nonzero time signature, the screen registers a broadcast receiver
 * and either applies a result already held by DownloadManager or starts an OrderSendTask, and it
 * reveals the form once that result is applied. Typed address text is turned into city, street,
 * number and coordinates, either directly from terminalData searches or through list screens whose
 * answers arrive in onActivityResult and go through copyFormToSession. Sending serializes
 * settingsReader to XML and opens a follow-up screen; when that screen returns RESULT_OK, this one
 * finishes with RESULT_OK.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.UUID;
import app.data.Constants;
import app.data.OrderRecord;
import app.data.DownloadManager;

/**
 * Activity on top of CustomWindow. Its fields hold views, choice lists rebuilt each time a dialog
 * opens, and the working results of one address resolution; the order itself lives in
 * TerminalSettings.settingsReader, which other screens read as well.
 */
public class CDialogDyspozytorMobilnyZlecenie extends CustomWindow {
	
	private EditText phoneField;
	private TextView companyView;
	private TextView addressView;
	private TextView clientCityView;
	private TextView mineCountView;
	private TextView commentView;
	private TextView doNotSendView;
	private TextView companyInfoView;
	private TextView addressInfoView;
	private TextView clientCityInfoView;
	private TextView mineCountInfoView;
	private TextView doNotSendInfoView;
	private TextView commentInfoView;
	private EditText approachField;
	private TextView approachCityField;
	private TextView approachAddressView;
	private EditText descriptionField;
	private Button clientGpsButton;
	private CheckBox namedCheck;
	private CheckBox shoppingCheck;
	private CheckBox airConditionCheck;
	private CheckBox animalsCheck;
	private CheckBox cablesCheck;
	private CheckBox cardPaymentCheck;
	private CheckBox towRopeCheck;
	private CheckBox towHitchCheck;
	private CheckBox estateCheck;
	private CheckBox weddingCheck;
	private CheckBox vatInvoiceCheck;
	private CheckBox nonSmokerCheck;
	private CheckBox childSeatCheck;
	private CheckBox noGasCheck;
	private CheckBox largeTrunkCheck;
	private CheckBox escortCheck;
	private CheckBox voucherCheck;
	private CheckBox taxiCheckA;
	private CheckBox taxiCheckB;
	private CheckBox taxiCheckC;
	private CheckBox taxiCheckD;
	private CheckBox taxiCheckE;
	private CheckBox taxiCheckF;
	private CheckBox taxiCheckG;
	private CheckBox sendDateCheck;
	private CheckBox pickupCheck;
	private View sendDateLayout;
	private View pickupLayout;
	private DatePicker sendDatePicker;
	private TimePicker sendTimePicker;
	private DatePicker pickupDatePicker;
	private TimePicker pickupTimePicker;
	/**
	 * Holds request results keyed by function name and time signature; requestOrderData and
	 * applyOrderStatus query it with sourceAction and requestTime.
	 */
	private DownloadManager callRegistry = new DownloadManager();
	/**
	 * Null means no receiver is registered; registerOrderReceiver and unregisterOrderReceiver use
	 * that null as their flag, so the receiver is registered at most once and never unregistered
	 * twice.
	 */
	BroadcastReceiver orderReceiver = null;
	/**
	 * Time signature taken from the intent; 0 means no request belongs to this screen, and
	 * onCreate then shows the form at once instead of waiting for a result.
	 */
	long requestTime = 0;
	/**
	 * Parameters handed to OrderSendTask; readIntentExtras replaces this list with the intent's
	 * list, which is null when the intent has no such extra.
	 */
	ArrayList<String> extraStrings = new ArrayList<String>();
	/**
	 * Function name from the intent; applyOrderStatus matches it against the result record and
	 * against the Constants fetch and execute names. It stays empty when the intent has none.
	 */
	String sourceAction = "";
	String defaultCode = "0";
	/**
	 * Holds the most recently created dialog. onPause dismisses it, and the single-choice handlers
	 * close their dialog through this field rather than through the dialog argument, so it must
	 * point at the dialog that is showing.
	 */
	AlertDialog activeDialog = null;
	/**
	 * Kept apart from activeDialog so that a message opened from inside another dialog's button
	 * handler does not replace the reference that onPause and the choice handlers rely on.
	 */
	AlertDialog messageDialog3 = null;
	private Button phoneListButton;
	private Button vehicleTypeButton;
	private Button loadCapacityButton;
	private Button languagesButton;
	private Button brandButton;
	private Button modelButton;
	private Button serviceStandardButton;
	/**
	 * Refreshes the phone list button when a ringing broadcast arrives; created in onCreate and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver ringingReceiver;
	
	/**
	 * Labels for the service standard choice, indexed by flags.routeMode. loadStandardOptions
	 * fills it during onCreate; fillOrderFields and showStandardDialog read its length, so both
	 * need it filled first.
	 */
	private CharSequence[] serviceStandardItems = null;
	/**
	 * Display names with a blank first entry; vehicleTypeIds holds the matching kind codes at the
	 * same positions, with 0 for the blank entry.
	 */
	private CharSequence[] vehicleTypeItems = null;
	private int[] vehicleTypeIds = null;
	/**
	 * Parallel to loadCapacityIds; index 0 is a blank entry with id 0, which lets the user clear
	 * the choice.
	 */
	private CharSequence[] loadCapacityItems = null;
	private int[] loadCapacityIds = null;
	private CharSequence[] brandItems = null;
	private CharSequence[] modelItems = null;
	/**
	 * Parallel to languageIds; unlike the other lists, there is no blank first entry here.
	 */
	private CharSequence[] languageItems = null;
	private int[] languageIds = null;
	/**
	 * Initial ticks for the multi-choice dialog, computed from flags.viaPoints each time the
	 * dialog opens.
	 */
	private boolean[] languageChecked = null;
	/**
	 * Positions in languageItems ticked in the open dialog, in the order they were ticked; the OK
	 * handler turns them into ids.
	 */
	ArrayList<Integer> selectedLanguageIndexes = new ArrayList<Integer>();
	
	/**
	 * Working results of one address resolution. resolveAddress resets them, the parser and the
	 * location searches fill them, and copyFormToSession copies them into settingsReader.details.
	 */
	String cityName;
	String streetName;
	String houseNumber;
	String addressExtra;
	/**
	 * Set instead of houseNumber when the text matched a named place; copyFormToSession stores
	 * this value when placeName is non-empty and houseNumber when it is empty.
	 */
	String streetNumber = "";
	String placeName = "";
	/**
	 * Region of the chosen street or place, stored by copyFormToSession as details.maxPassengers
	 * together with regionList as details.extraIds.
	 */
	int regionId = 0;
	List<Integer> regionList = new ArrayList<Integer>();
	/**
	 * Position of the chosen street, place or city; copyFormToSession stores it in
	 * details.waitMinutes and details.distanceKm.
	 */
	int coordX;
	int coordY;
	/**
	 * Set only when a city is chosen through applyPlaceCoordinates. copyFormToSession stores it in
	 * details.children and details.adults, and resolveAddress reads those back as the reference
	 * position for later searches.
	 */
	int pointX;
	int pointY;
	ProgressDialog progressDialog = null;
	String screenTitle = "";
	/**
	 * Starts as true. When true, the city is typed into its own EditText, the address enter button
	 * is hidden, and recognized speech or results are not resolved against the location data.
	 */
	boolean singleCityMode = true;
	/**
	 * Time of the phone call linked to the order. It is taken from the call list or from the
	 * loaded order, saved across recreation as text, and written to details.pickupTime by
	 * copyFormToState.
	 */
	Calendar phoneDateTime = null;
	private TextView phoneDateView;
	private View phoneDateLayout;
	/**
	 * Identifier for this form, generated once in onCreate unless onRestoreInstanceState brings
	 * back the saved one; copyFormToState puts it into details.routeNote when that is still empty.
	 */
	String requestUuid = null;
	/**
	 * The menu labels also serve as dispatch keys, because the click handlers compare the chosen
	 * item's text with these strings; renaming a label changes both at once.
	 */
	private static String menuTypeTaxi = "Typuj taxi";
	private static String menuSelfTaxi = "Samodzielny wybór taxi";
	private static String menuAllBroadcast = "Do wszystkich (giełda)";
	private static String menuSaveScheduled = "Zapisz do terminowych";
	private static String menuSendOrder = "Wyślij zlecenie";
	private static String menuRegionStatus = "Stan w rejonach";
	private static String menuAddBlockedPhone = "Dodaj telefon do blokowanych";
	/**
	 * Phone number of the last client whose data lookup succeeded; PhoneLookupTask replaces it
	 * from settingsReader.filter.phone.
	 */
	public static StringBuffer lastClientPhone = new StringBuffer();
	
	// Limits the minute wheel of the time picker to multiples of the configured step.
	@SuppressLint("NewApi")
	private void configureMinutePicker(TimePicker timePicker) {
		try {
			// Finds the NumberPicker of the minute column inside the TimePicker through the
			// platform's resource id named "minute".
			NumberPicker picker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
			picker.setMinValue(0);
			// After this, the picker value is an index and not a minute: every caller divides a
			// minute by the step when setting it and multiplies by the step when reading it. With
			// a step of 5 the range is 0 to 11, and minute 37 is set as index 7, which reads back
			// as 35.
			picker.setMaxValue((60 / TerminalSettings.pickerMinuteStep) - 1);
			List<String> displayedValues = new ArrayList<String>();
			// Labels each index with its real minute, for a step of 5: 00, 05, and so on up to 55.
			for (int i = 0; i < 60; i += TerminalSettings.pickerMinuteStep) {
				displayedValues.add(String.format("%02d", i));
			}
			picker.setDisplayedValues(displayedValues.toArray(new String[0]));
			picker.setWrapSelectorWheel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Switches straight to the form with no animation; used when no request result needs to be
	 * waited for.
	 */
	private void showContent() {
	    findViewById(R.id.content).setVisibility(View.VISIBLE);
	    findViewById(R.id.loading_spinner).setVisibility(View.GONE);
	}
	

	
	/**
	 * Resetting the field to null lets registerOrderReceiver register again later and keeps
	 * onDestroy from unregistering twice.
	 */
	private void unregisterOrderReceiver() {
        if (orderReceiver != null) {
            unregisterReceiver(orderReceiver);
            orderReceiver = null;
        }
    }
	

    /**
     * Confirming calls sendScheduledOrder, which serializes settingsReader as it is, so the form
     * must already have been copied into it; the only caller shown runs copyFormToState just
     * before.
     */
    private void showSaveToScheduledDialog() {
        Resources r = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_recent_history);
        builder.setTitle("Realizacja zlecenia");
        builder.setMessage("Czy zapisać zlecenie do zleceń terminowych?");
        builder.setPositiveButton(r.getText(R.string.tak), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                sendScheduledOrder();
            }
        });
        builder.setNegativeButton(r.getText(R.string.nie), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
    

    /**
     * Without animation the views simply swap. With animation the form starts fully transparent
     * and fades in, while the spinner fades out and is set to GONE only in onAnimationEnd, so it
     * keeps its place in the layout until the fade ends. Both fades use the platform's short
     * animation duration.
     */
    private void crossfadeContent(boolean animated) {
        final View content = findViewById(R.id.content);
        final View loading = findViewById(R.id.loading_spinner);
        if (!animated) {
            content.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
        else{
        	Log.e("crossfade","animacja");
        	content.setAlpha(0f);
        	content.setVisibility(View.VISIBLE);
        	content.animate().alpha(1f).setDuration(
        			getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
        	loading.animate().alpha(0f).setDuration(
        			getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(
        					new AnimatorListenerAdapter() {
        		       			@Override
        		       			public void onAnimationEnd(Animator animation) {
        		       				loading.setVisibility(View.GONE);
        		       			}
        					});
        }
    }
    

    /**
     * Hides the form until a request result is applied or onCreate finds that there is no request
     * to wait for.
     */
    private void showLoadingSpinner() {
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    /**
     * Both the back key and the back button come here. Unsaved changes, as reported by the dirty
     * flag, lead to a choice of cancel reason when details.routeId is 1 and to the discard prompt
     * otherwise; with no changes the screen closes with RESULT_CANCELED at once.
     */
    private void handleExitRequest() {
        if (TerminalSettings.settingsReader.isDirty()) {
            if (TerminalSettings.settingsReader.details.routeId == 1) {
                showCancelReasonDialog();
                return;
            }
            showDiscardOrderDialog();
        }
        else {
            cancelAndFinish();
        }
    }

    /**
     * The empty intent goes with the result code, so the calling screen sees only the code.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Used when a follow-up send screen reports RESULT_OK, so the caller learns that the order
     * went through.
     */
    private void finishWithOk() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
	

    /**
     * Does nothing while filter.phone is empty. Each label and value pair is made visible only
     * when its value is non-empty, or for the count when it is above 0; nothing is hidden here, so
     * hideInfoLabels has to run first for a new lookup to drop the pairs of the previous client.
     */
    private void fillClientFields() {
        if (TerminalSettings.settingsReader.filter.phone.length() == 0) {
            return;
        }
        phoneField.setText(TerminalSettings.settingsReader.filter.phone);
        if (TerminalSettings.settingsReader.filter.company.length() > 0) {
            companyInfoView.setVisibility(View.VISIBLE);
            companyView.setVisibility(View.VISIBLE);
            companyView.setText(TerminalSettings.settingsReader.filter.company);
        }
        if (TerminalSettings.settingsReader.filter.address.length() > 0) {
            addressInfoView.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(TerminalSettings.settingsReader.filter.address);
        }
        if (TerminalSettings.settingsReader.filter.clientCity.length() > 0) {
            clientCityInfoView.setVisibility(View.VISIBLE);
            clientCityView.setVisibility(View.VISIBLE);
            clientCityView.setText(TerminalSettings.settingsReader.filter.clientCity);
        }
        if (TerminalSettings.settingsReader.filter.count > 0) {
            mineCountInfoView.setVisibility(View.VISIBLE);
            mineCountView.setVisibility(View.VISIBLE);
            mineCountView.setText(Integer.toString(TerminalSettings.settingsReader.filter.count));
        }
        if (TerminalSettings.settingsReader.filter.doNotSend.length() > 0) {
            doNotSendInfoView.setVisibility(View.VISIBLE);
            doNotSendView.setVisibility(View.VISIBLE);
            doNotSendView.setText(TerminalSettings.settingsReader.filter.doNotSend.trim());
        }
        if (TerminalSettings.settingsReader.filter.comment.length() > 0) {
            commentInfoView.setVisibility(View.VISIBLE);
            commentView.setVisibility(View.VISIBLE);
            commentView.setText(TerminalSettings.settingsReader.filter.comment);
        }
    }
    

    /**
     * Builds the street text from firstName plus, when lastName is non-empty, a space and
     * lastName: firstName "12" and lastName "m.4" give "12 m.4". With no clientName that text goes
     * into the editable field and the label gets the empty clientName; with a clientName the field
     * shows the place name and the label shows the street text.
     */
    private void fillOrderFields() {
        OrderDetails details = TerminalSettings.settingsReader.details;
        String approachCity = details.firstName;
        if (details.lastName.length() > 0) {
            approachCity += " ";
            approachCity += TerminalSettings.settingsReader.details.lastName;
        }
        if (TerminalSettings.settingsReader.details.clientName.length() == 0) {
            approachField.setText(approachCity);
            approachAddressView.setText(TerminalSettings.settingsReader.details.clientName);
        }
        else {
            approachField.setText(TerminalSettings.settingsReader.details.clientName);
            approachAddressView.setText(approachCity);
        }
        approachCityField.setText(TerminalSettings.settingsReader.details.vehicle);
        descriptionField.setText(TerminalSettings.settingsReader.details.comment);
        // paymentType and paymentStatus are what the GPS button handler passes to the map as
        // longitude and latitude; a zero pair keeps the button hidden.
        if (TerminalSettings.settingsReader.details.paymentType != 0 || TerminalSettings.settingsReader.details.paymentStatus != 0) {
            clientGpsButton.setVisibility(View.VISIBLE);
        }
        else {
            clientGpsButton.setVisibility(View.GONE);
        }
        Calendar startTime = TerminalSettings.settingsReader.details.startTime;
        if (startTime != null) {
            sendDateCheck.setChecked(true);
            sendDateLayout.setVisibility(View.VISIBLE);
            Calendar minCal = Calendar.getInstance();
            // The date picker accepts no day before its minimum, which onCreate sets to today. For
            // a start time already in the past, the minimum is lowered to midnight of that day so
            // that updateDate can show it; a start time from two days ago moves the minimum back
            // two days.
            if (startTime.compareTo(minCal) < 0) {
                minCal.set(
                    startTime.get(Calendar.YEAR),
                    startTime.get(Calendar.MONTH),
                    startTime.get(Calendar.DAY_OF_MONTH),
                    0, 0, 0);
                sendDatePicker.setMinDate(minCal.getTimeInMillis());
            }
            sendDatePicker.updateDate(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
            sendTimePicker.setCurrentHour(startTime.get(Calendar.HOUR_OF_DAY));
            // The minute goes in as a wheel index: with a step of 10, minute 47 becomes index 4
            // and is shown as 40.
            sendTimePicker.setCurrentMinute(startTime.get(Calendar.MINUTE) / TerminalSettings.pickerMinuteStep);
        }
        Calendar endTime = TerminalSettings.settingsReader.details.endTime;
        if (endTime != null) {
            pickupCheck.setChecked(true);
            pickupLayout.setVisibility(View.VISIBLE);
            Calendar minCal = Calendar.getInstance();
            if (endTime.compareTo(minCal) < 0) {
                minCal.set(
                    endTime.get(Calendar.YEAR),
                    endTime.get(Calendar.MONTH),
                    endTime.get(Calendar.DAY_OF_MONTH),
                    0, 0, 0);
                pickupDatePicker.setMinDate(minCal.getTimeInMillis());
            }
            pickupDatePicker.updateDate(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
            pickupTimePicker.setCurrentHour(endTime.get(Calendar.HOUR_OF_DAY));
            pickupTimePicker.setCurrentMinute(endTime.get(Calendar.MINUTE) / TerminalSettings.pickerMinuteStep);
        }
        // A stored pickup time is shown as the call time and adopted as phoneDateTime, so
        // copyFormToState writes the same value back. Without it, the call time row is hidden,
        // though phoneDateTime keeps the value from onCreate.
        Calendar pickupTime = TerminalSettings.settingsReader.details.pickupTime;
        if (pickupTime != null) {
            phoneDateView.setText(TerminalUtils.formatCalendar(pickupTime, "HH:mm:ss"));
            phoneDateLayout.setVisibility(View.VISIBLE);
            phoneDateTime = pickupTime;
        }
        else {
            phoneDateLayout.setVisibility(View.GONE);
        }
        // Each checkbox is tied to exactly one flags field. copyFormToState writes the same pairs
        // back in the opposite direction, so a change to one list has to be made in the other as
        // well.
        namedCheck.setChecked(TerminalSettings.settingsReader.flags.includeTimes);
        shoppingCheck.setChecked(TerminalSettings.settingsReader.flags.includeDistances);
        airConditionCheck.setChecked(TerminalSettings.settingsReader.flags.avoidTolls);
        animalsCheck.setChecked(TerminalSettings.settingsReader.flags.avoidHighways);
        cablesCheck.setChecked(TerminalSettings.settingsReader.flags.avoidFerries);
        cardPaymentCheck.setChecked(TerminalSettings.settingsReader.flags.avoidUnpaved);
        towRopeCheck.setChecked(TerminalSettings.settingsReader.flags.avoidTunnels);
        towHitchCheck.setChecked(TerminalSettings.settingsReader.flags.avoidMotorways);
        estateCheck.setChecked(TerminalSettings.settingsReader.flags.avoidBridges);
        weddingCheck.setChecked(TerminalSettings.settingsReader.flags.avoidCongestion);
        vatInvoiceCheck.setChecked(TerminalSettings.settingsReader.flags.preferFastest);
        nonSmokerCheck.setChecked(TerminalSettings.settingsReader.flags.preferShortest);
        childSeatCheck.setChecked(TerminalSettings.settingsReader.flags.preferEcoRoute);
        noGasCheck.setChecked(TerminalSettings.settingsReader.flags.allowPedestrians);
        largeTrunkCheck.setChecked(TerminalSettings.settingsReader.flags.allowBicycles);
        escortCheck.setChecked(TerminalSettings.settingsReader.flags.allowTruck);
        voucherCheck.setChecked(TerminalSettings.settingsReader.flags.allowBus);
        taxiCheckA.setChecked(TerminalSettings.settingsReader.flags.allowTaxi);
        taxiCheckB.setChecked(TerminalSettings.settingsReader.flags.allowMotorcycle);
        taxiCheckC.setChecked(TerminalSettings.settingsReader.flags.allowCar);
        taxiCheckD.setChecked(TerminalSettings.settingsReader.flags.allowRestricted);
        taxiCheckE.setChecked(TerminalSettings.settingsReader.flags.avoidSchoolZones);
        taxiCheckF.setChecked(TerminalSettings.settingsReader.flags.avoidResidential);
        taxiCheckG.setChecked(TerminalSettings.settingsReader.flags.avoidFords);
        // The label texts come from flags values, so they are refreshed here after the loaded
        // order has replaced those values.
        updateBrandLabel();
        updateModelLabel();
        updateVehicleTypeLabel();
        updateLoadCapacityLabel();
        updateLanguagesLabel();
        // With no standard options configured, the button is hidden, and the check below then
        // fails for every routeMode of 0 or more.
        if (serviceStandardItems.length == 0) {
            serviceStandardButton.setVisibility(View.GONE);
        }
        // routeMode is used as an index only when it is inside the list; otherwise the button
        // shows placeholder text and updateServiceStandardLabel is not called.
        if (serviceStandardItems.length > TerminalSettings.settingsReader.flags.routeMode) {
        	updateServiceStandardLabel();
        }
        else {
            serviceStandardButton.setText("Standard obsługi: ???");
        }
    }
    

    /**
     * Builds the service standard list first, since fillOrderFields reads it. Each of the
     * checkboxes A to G takes its label from its translation key, and an empty translation hides
     * that checkbox; hidden boxes are still read and written by copyFormToState.
     */
    private void loadTaxiCheckLabels() {
    	loadStandardOptions();
    	
        String taxiCheck = TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_A");
        taxiCheckA.setText(taxiCheck);
        if (taxiCheck.length() == 0) {
            taxiCheckA.setVisibility(View.GONE);
        }
        taxiCheck = TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_B");
        taxiCheckB.setText(taxiCheck);
        if (taxiCheck.length() == 0) {
            taxiCheckB.setVisibility(View.GONE);
        }
        taxiCheck = TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_C");
        taxiCheckC.setText(taxiCheck);
        if (taxiCheck.length() == 0) {
            taxiCheckC.setVisibility(View.GONE);
        }
        taxiCheck = TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_D");
        taxiCheckD.setText(taxiCheck);
        if (taxiCheck.length() == 0) {
            taxiCheckD.setVisibility(View.GONE);
        }
        taxiCheck = TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_E");
        taxiCheckE.setText(taxiCheck);
        if (taxiCheck.length() == 0) {
            taxiCheckE.setVisibility(View.GONE);
        }
        taxiCheck = TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_F");
        taxiCheckF.setText(taxiCheck);
        if (taxiCheck.length() == 0) {
            taxiCheckF.setVisibility(View.GONE);
        }
        taxiCheck = TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_G");
        taxiCheckG.setText(taxiCheck);
        if (taxiCheck.length() == 0) {
            taxiCheckG.setVisibility(View.GONE);
        }
    }
    

    // Sets the send time to ten minutes before the chosen pickup time.
    private void setSendTimeBeforePickup() {
        sendDateCheck.setChecked(true);
        sendDateLayout.setVisibility(View.VISIBLE);
        Calendar resultCal = Calendar.getInstance();
        resultCal.set(
            pickupDatePicker.getYear(),
            pickupDatePicker.getMonth(),
            pickupDatePicker.getDayOfMonth(),
            0, 0, 0);
        int hour = pickupTimePicker.getCurrentHour();
        // Works in real minutes: the wheel index is multiplied by the step before ten minutes are
        // taken off. With a step of 5 and a pickup at 00:05 on the 12th, the minute goes to -5,
        // then to 55 with the hour at -1, then to 23 on the 11th.
        int minute = pickupTimePicker.getCurrentMinute() * TerminalSettings.pickerMinuteStep;
        minute -= 10;
        if (minute < 0) {
            minute += 60;
            hour--;
            if (hour < 0) {
                hour += 24;
                resultCal.add(Calendar.DATE, - 1);
            }
        }
        // The result is turned back into an index by integer division, so it is rounded down to
        // the step: with a step of 15 and a pickup at 10:15, 10:05 becomes index 0 and shows as
        // 10:00.
        sendTimePicker.setCurrentHour(hour);
        sendTimePicker.setCurrentMinute(minute / TerminalSettings.pickerMinuteStep);
        // The date is taken from resultCal, which already holds the day moved back when the hour
        // wrapped past midnight.
        sendDatePicker.updateDate(resultCal.get(Calendar.YEAR), resultCal.get(Calendar.MONTH), resultCal.get(Calendar.DAY_OF_MONTH));
    }
    

    /**
     * Starts the background request only when the registry reports this function and time
     * signature as new, so a screen recreated while the request is still pending does not send it
     * twice. The result is announced by the broadcast that orderReceiver listens for.
     */
    private void requestOrderData() {
        if (callRegistry.checkResult(sourceAction, requestTime) != DownloadManager.statusNew) {
            return;
        }
        OrderSendTask orderSendTask = new OrderSendTask();
        orderSendTask.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIE", sourceAction, requestTime, extraStrings);
        orderSendTask.execute();
    }
    

    /**
     * Absent extras leave sourceAction empty and set requestTime to 0, which makes onCreate skip
     * the request. A non-empty title replaces the default one set in onCreate.
     */
    private void readIntentExtras() {
        String extra = getIntent().getStringExtra(Constants.function);
        if (extra != null) {
            sourceAction = extra;
        }
        requestTime = getIntent().getLongExtra(Constants.timeSignature, 0);
        extraStrings = getIntent().getStringArrayListExtra(Constants.sendParams);
        screenTitle = getIntent().getStringExtra(Constants.title);
        if (screenTitle != null && screenTitle.length() > 0) {
            TextView titleView = (TextView) findViewById(R.id.dm_tytul_ekranu);
            titleView.setText(screenTitle);
        }
    }
    

    /**
     * Client data first, then order data; both read only from settingsReader.
     */
    private void refreshForm() {
        fillClientFields();
        fillOrderFields();
    }
    

    /**
     * Confirming closes the screen without setting a result of its own, so the caller gets
     * whatever result was last set, or the activity default of RESULT_CANCELED. Declining only
     * closes the prompt.
     */
    private void showDiscardOrderDialog() {
        Resources r = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_recent_history);
        builder.setTitle("Realizacja zlecenia");
        builder.setMessage(
            "Zlecenie widniejące na ekranie nie " +
            "zostało przekazane do realizacji.\n" +
            "\n" +
            "Czy usunąć jego dane z ekranu?");
        builder.setPositiveButton(r.getText(R.string.tak), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(r.getText(R.string.nie), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
    

    /**
     * Each ringing broadcast refreshes the text of the phone list button from the current first
     * clock entry. A second call would create and register a second receiver and overwrite the
     * field; onCreate calls it once.
     */
    public void registerRingingReceiver()
    {
        ringingReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                Log.e(">> CDialogZlecenie", "status: nowy ringing" );
                updatePhoneListButton();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("JEST_NOWE_CALL_HELPER_RINGING");
        registerReceiver(ringingReceiver, filter);
        Log.e(">> CDialogZlecenie", "Zarejestruj_Receiver" );
    }
    
    
    /**
     * Hides every client label and value pair. fillClientFields only reveals pairs, so this runs
     * in onCreate and before each phone lookup to clear the previous client's data.
     */
    void hideInfoLabels() {
        companyInfoView.setVisibility(View.GONE);
        addressInfoView.setVisibility(View.GONE);
        clientCityInfoView.setVisibility(View.GONE);
        mineCountInfoView.setVisibility(View.GONE);
        doNotSendView.setVisibility(View.GONE);
        doNotSendInfoView.setVisibility(View.GONE);
        companyView.setVisibility(View.GONE);
        addressView.setVisibility(View.GONE);
        clientCityView.setVisibility(View.GONE);
        mineCountView.setVisibility(View.GONE);
        commentView.setVisibility(View.GONE);
        commentInfoView.setVisibility(View.GONE);
    }
    

    // Splits the typed text into street (or place) name, house number and the remaining text.
    public ParsedAddress parseAddress(String address) {
        String part1, part2, part3;
        // Each pair of spaces collapses once, so a run of three spaces becomes two, then the ends
        // are trimmed.
        address = address.replace("  ", " ").trim();
        part1 = "";
        part2 = address;
        part3 = "";
        boolean prevIsNumber = true;
        // Moves characters into the name until a '#' or a digit that follows a non-digit. Because
        // prevIsNumber starts true, leading digits stay in the name: "3 Maja 5" yields name "3
        // Maja " with "5" left over, and "Długa 12a m3" yields "Długa " with "12a m3" left.
        while (part2.length() > 0 &&
               part2.charAt(0) != '#' &&
               (!Character.isDigit(part2.charAt(0)) || Character.isDigit(part2.charAt(0)) && prevIsNumber))
        {
            prevIsNumber = Character.isDigit(part2.charAt(0));
            part1 = part1 + part2.charAt(0);
            part2 = part2.substring(1);
        }
        part1 = TerminalUtils.trimTrailing(part1);
        // When terminalData recognizes the name, it is extended one character at a time from the
        // original text for as long as the longer prefix is still recognized, and the first
        // rejected character ends it. A known name containing digits, which the loop above would
        // have cut at a digit, can thus end up whole in part1, with the rest becoming part2.
        if (TerminalSettings.terminalData.containsText(part1)) {
            String city = part1;
            String tail = address.substring(city.length());
            while (tail.length() > 0) {
                city = city + tail.charAt(0);
                if (!TerminalSettings.terminalData.containsText(city))
                    break;
                part1 += tail.charAt(0);
                tail = tail.substring(1);
            }
            part2 = TerminalUtils.trimLeading(tail);
        }
        part1 = TerminalUtils.trimTrailing(part1);
        // Leading digits of the remainder become the house number: "12a m3" gives "12" here and
        // leaves "a m3".
        while (part2.length() > 0 && Character.isDigit(part2.charAt(0))) {
            part3 += part2.charAt(0);
            part2 = part2.substring(1);
        }
        part2 = TerminalUtils.trimLeading(part2);
        // A single ASCII letter right after the number joins it when the letter stands alone or is
        // followed by '#' or a space: "a m3" turns "12" into "12a" and leaves "m3" as the extra
        // text. Letters outside the listed ASCII set never join.
        if (part2.length() > 0 && "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM".indexOf(part2.charAt(0)) >= 0 &&
            (part2.length() == 1 ||
             part2.length() > 1 && "# ".indexOf(part2.charAt(1)) >= 0))
        {
            part3 += part2.charAt(0);
            part2 = part2.substring(1);
        }
        part2 = TerminalUtils.trimLeading(part2);
        // Order of arguments is street or place name, house number, remaining text, matching the
        // streetName, houseNumber and addressExtra fields that resolveAddress reads.
        ParsedAddress result = new ParsedAddress(part1, part3, part2);
        return result;
    }
    

    /**
     * Resets only the address part of details and the three address views; the comment, the times
     * and the flags stay as they are.
     */
    public void clearOrderDetails() {
        OrderDetails orderDetails = TerminalSettings.settingsReader.details;
        orderDetails.vehicle = "";
        orderDetails.adults = 0;
        orderDetails.children = 0;
        orderDetails.city = "";
        orderDetails.firstName = "";
        orderDetails.lastName = "";
        orderDetails.waitMinutes = 0;
        orderDetails.distanceKm = 0;
        orderDetails.clientName = "";
        orderDetails.maxPassengers = 0;
        orderDetails.extraIds = new ArrayList<Integer>();
        approachCityField.setText("");
        approachField.setText("");
        approachAddressView.setText("");
    }
    

    /**
     * For a named place, the field shows the place name and the label shows the stored street and
     * number. Otherwise the field gets street, number and extra joined by spaces, cut to its first
     * 100 characters, and the label is emptied.
     */
    public void refreshAddressDisplay() {
        if (TerminalSettings.settingsReader.details.clientName.length() > 0) {
            approachField.setText(TerminalSettings.settingsReader.details.clientName);
            approachCityField.setText(TerminalSettings.settingsReader.details.vehicle);
            approachAddressView.setText(TerminalSettings.settingsReader.details.city + " " + TerminalSettings.settingsReader.details.firstName);
        }
        else {
            OrderDetails details = TerminalSettings.settingsReader.details;
            String approachStreet = details.city;
            String approachCity = "";
            if (TerminalSettings.settingsReader.details.firstName.length() > 0) {
                approachStreet += " " + TerminalSettings.settingsReader.details.firstName;
            }
            if (TerminalSettings.settingsReader.details.lastName.length() > 0) {
                approachStreet += " " + TerminalSettings.settingsReader.details.lastName;
            }
            if (approachStreet.length() > 100) {
                approachStreet = approachStreet.substring(0, 100);
            }
            approachField.setText(approachStreet);
            approachCityField.setText(TerminalSettings.settingsReader.details.vehicle);
            approachAddressView.setText(approachCity);
        }
    }
    
    /**
     * The button shows the text of the newest clock entry; the ringing receiver calls this again
     * on each new call.
     */
    void updatePhoneListButton() {
    	String topClock = TerminalSettings.firstClockText();
    	phoneListButton.setText(topClock);
    }

    
    /**
     * Returns false only when the registry has no record yet or the record is not ready, which
     * tells onCreate to start the request. A ready record for another function or time signature
     * returns true without touching the form. The broadcast receiver calls this with animation;
     * onCreate calls it without.
     */
    public boolean applyOrderStatus(boolean animated) {
        OrderRecord result = callRegistry.getResult(sourceAction, requestTime);
        if (result == null) {
            return false;
        }
        if (!result.isReady()) {
            return false;
        }
        if (sourceAction.equals(result.getFunction()) && requestTime == result.getTimeSignature()) {
            // A matching record whose request failed closes the screen at once through the
            // finish() below.
            if (result.isSuccess()) {
                if (result.getResultCode() == 0) {
                    // After a rejected, returned or withdrawn order is fetched, its start time is
                    // dropped and the state is marked dirty, so leaving the screen leads to the
                    // cancel or discard prompt.
                    if (sourceAction.equals(Constants.orderFetchRejected) ||
                        sourceAction.equals(Constants.orderFetchReturned) ||
                        sourceAction.equals(Constants.orderFetchWithdraw))
                    {
                        TerminalSettings.settingsReader.details.startTime = null;
                        TerminalSettings.settingsReader.setDirty(true);
                    }
                    // A plain fetch also drops the start time but leaves the dirty flag alone.
                    if (sourceAction.equals(Constants.orderFetch)) {
                        TerminalSettings.settingsReader.details.startTime = null;
                    }
                    // A timed execute keeps its start time and only marks the state dirty.
                    if (sourceAction.equals(Constants.timedExecute)) {
                        TerminalSettings.settingsReader.setDirty(true);
                    }
                }
                // The form is filled for any successful record, also one with a nonzero result
                // code, before that code is shown.
                refreshForm();
                if (result.getResultCode() == 0) {
                    // With a result code of 0 and separate city entry, the loaded address is
                    // resolved again, with the search limited around the stored position.
                    if (!singleCityMode) {
                        resolveAddress(true);
                    }
                }
                crossfadeContent(animated);
                if (result.getResultCode() == 0) {
                    return true;
                }
                // A nonzero result code opens the information screen with the record's message, if
                // any, and the code; the screen then finishes through the call below.
                String errMessage = result.getDisplayText();
                Intent intent = new Intent(TerminalSettings.appContext, pl.pridatro.terminal.CDialogInformacjaSpinner.class);
                if (errMessage != null) {
                    intent.putExtra("display", errMessage);
                }
                intent.putExtra(Constants.resultCode, result.getResultCode());
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        }
        return true;
    }
    

    /**
     * The two station values always go first; addressText and number are appended only when
     * non-null, so a null addressText moves number up to the third place. Each call gets a fresh
     * elapsedRealtime signature, and a RESULT_OK answer under code1045 closes this screen with
     * RESULT_OK.
     */
    public void openInformationScreen(String action, String station1, String station2, String addressText, String number) {
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(station1);
        arguments.add(station2);
        if (addressText != null) {
            arguments.add(addressText);
        }
        if (number != null) {
            arguments.add(number);
        }
        Intent intent = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
        intent.putExtra(Constants.function, action);
        intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        intent.putStringArrayListExtra(Constants.sendParams, arguments);
        startActivityForResult(intent, Constants.code1045);
    }
    

    /**
     * The item array is handed to the listener through init, and a click is dispatched by
     * comparing the chosen item's text with the menu labels. Both entries open their screen in
     * front of this one without finishing it.
     */
    public void showFunctionsDialog() {
        List<CharSequence> listItems = new ArrayList<CharSequence>();
        listItems.add(menuRegionStatus);
        listItems.add(menuAddBlockedPhone);
        final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setTitle("Funkcje");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            private CharSequence[] items;

            public DialogInterface.OnClickListener init(CharSequence[] items) {
                this.items = items;
                return this;
            }

            public void onClick(DialogInterface dialog, int item) {
                Intent intent = null;
                if (items[item].equals(menuRegionStatus)) {
                    intent = new Intent(CDialogDyspozytorMobilnyZlecenie.this, CDialogSNP.class);
                    intent.putExtra(Constants.function, "stan_na_postojach");
                    intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
                else if (items[item].equals(menuAddBlockedPhone)) {
                    intent = new Intent(CDialogDyspozytorMobilnyZlecenie.this, CDialogDyspozytorMobilnyCzarnaListaDodaj.class);
                    // The blocked-number screen gets the phone number as currently typed, not the
                    // one last looked up.
                    intent.putExtra(Constants.phoneNumber, phoneField.getText().toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        }.init(items));
        builder.setNegativeButton(getResources().getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
    

    /**
     * The entries depend on flags.includeTimes, which the send button has just copied from
     * namedCheck: when it is set, only the send entry is offered; otherwise the four ways of
     * handing the order on are offered.
     */
    public void showSendOptionsDialog() {
        List<CharSequence> listItems = new ArrayList<CharSequence>();
        if (TerminalSettings.settingsReader.flags.includeTimes) {
            listItems.add(menuSendOrder);
        }
        else {
            listItems.add(menuTypeTaxi);
            listItems.add(menuSelfTaxi);
            listItems.add(menuAllBroadcast);
            listItems.add(menuSaveScheduled);
        }
        final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setTitle("Realizacja zlecenia");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            private CharSequence[] items;

            public DialogInterface.OnClickListener init(CharSequence[] items) {
                this.items = items;
                return this;
            }

            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Typing a taxi opens the F12 screen, self-selection asks for a taxi number, and
                // the broadcast choice asks for region numbers. Saving as a scheduled order copies
                // the form again and then asks for confirmation.
                if (items[item].equals(menuTypeTaxi)) {
                    openF12Screen();
                }
                if (items[item].equals(menuSelfTaxi)) {
                    showSelfSelectTaxiDialog();
                }
                if (items[item].equals(menuAllBroadcast)) {
                    showBroadcastRegionsDialog();
                }
                else if (items[item].equals(menuSaveScheduled)) {
                    copyFormToState();
                    showSaveToScheduledDialog();
                }
            }
        }.init(items));
        builder.setNegativeButton(getResources().getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
    

    /**
     * The broadcast carries no result; onReceive only triggers applyOrderStatus, which reads the
     * record from the registry and checks that it belongs to this screen.
     */
    public void registerOrderReceiver() {
        if (orderReceiver != null) {
            return;
        }
        orderReceiver = new BroadcastReceiver() { 
            @Override 
            public void onReceive(Context context, Intent intent) {  
                Log.e(">>>> CDM","BroadcastReceiver: START");
                String action = intent.getAction(); 
                if (action.equals("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIE")) {
                    applyOrderStatus(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIE");
        registerReceiver(orderReceiver, filter);
    }
    

    /**
     * Stored in messageDialog3 so that a message raised from inside another dialog's handler
     * leaves activeDialog untouched; onPause dismisses both.
     */
    public void showMessageDialog(String title, String message, String boxTitle, int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(iconId);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(boxTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        messageDialog3 = builder.create();
        messageDialog3.show();
    }
    

    /**
     * Called before each choice dialog opens, so that a focused text field loses focus first.
     */
    void clearCurrentFocus() {
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
    }
    

    /**
     * flags.viaPoints holds language ids. Their names follow the prefix, each after a single
     * space, so ids for two languages give "Język obcy: " followed by the two names; an empty list
     * leaves the prefix alone.
     */
    public void updateLanguagesLabel() {
        String langList = "Język obcy:";
        for (int i = 0; i < TerminalSettings.settingsReader.flags.viaPoints.size(); i++) {
            langList += " ";
            langList += TerminalSettings.terminalData.getLanguageName(TerminalSettings.settingsReader.flags.viaPoints.get(i).intValue());
        }
        languagesButton.setText(langList);
    }
    

    /**
     * flags.roadClass holds a load capacity id, and terminalData turns it into its display name.
     */
    public void updateLoadCapacityLabel() {
        String name = TerminalSettings.terminalData.getCapacityName(TerminalSettings.settingsReader.flags.roadClass);
        loadCapacityButton.setText("Ładowność: " + name);
    }
    

    /**
     * flags.startName holds the brand text exactly as it was chosen from the list.
     */
    public void updateBrandLabel() {
        brandButton.setText("Marka: " + TerminalSettings.settingsReader.flags.startName);
    }
    

    /**
     * flags.endName holds the model text; choosing another brand clears it.
     */
    public void updateModelLabel() {
        modelButton.setText("Model: " + TerminalSettings.settingsReader.flags.endName);
    }
    

    /**
     * flags.speed holds the code of the vehicle kind; the capacity list depends on it.
     */
    public void updateVehicleTypeLabel() {
        String name = TerminalSettings.terminalData.getKindLabel(TerminalSettings.settingsReader.flags.speed);
        vehicleTypeButton.setText("Rodzaj: " + name);
    }
    

    /**
     * For tripType 1 the timed cancel is sent with the penalty flag; otherwise a plain cancel is
     * sent with an empty string in that place. The reason text goes last and startIndex is sent as
     * a decimal string.
     */
    public void openCancelInformation(String useDriverPenalty, String note) {
        new ServerConnection();
        int startIndex = TerminalSettings.settingsReader.startIndex;
        if (TerminalSettings.settingsReader.tripType == 1) {
            openInformationScreen(Constants.timedCancel, TerminalSettings.serverAddress, Integer.toString(startIndex), useDriverPenalty, note);
        }
        else {
            openInformationScreen(Constants.orderCancel, TerminalSettings.serverAddress, Integer.toString(startIndex), "", note);
        }
    }
    

    /**
     * routeMode is used as an index without a range check, so every caller makes sure it fits:
     * fillOrderFields compares it with the length first, and the standard dialog passes only the
     * position of an item that exists.
     */
    public void updateServiceStandardLabel() {
        serviceStandardButton.setText("Standard obsługi: " +
            serviceStandardItems[TerminalSettings.settingsReader.flags.routeMode]);
    }
    

    /**
     * Clears the status and the note, then serializes the whole of settingsReader; the taxi number
     * is passed as the fourth argument after the server name, the server address and the XML.
     */
    public void sendOrderToTaxi(String taxiNumber) {
        TerminalSettings.settingsReader.clearStatus();
        TerminalSettings.settingsReader.setNote("");
        String xmlData = TerminalSettings.settingsReader.toXmlDocument();
        openInformationScreen(Constants.suggestToTerminal, TerminalSettings.serverName, TerminalSettings.serverAddress, xmlData, taxiNumber);
    }
    

    // Text before '^' is a city name, after it a street; without '^' the text is parsed as an address.
    public void resolveAddress(boolean limitRadius) {
        // Every working field is reset first, so a lookup that fails or is cancelled never leaves
        // the previous street, region or coordinates behind.
        addressExtra = "";
        houseNumber = "";
        streetName = "";
        cityName = "";
        regionId = 0;
        regionList = new ArrayList<Integer>();
        placeName = "";
        streetNumber = "";
        coordX = 0;
        coordY = 0;
        pointX = 0;
        pointY = 0;
        String newText = approachField.getText().toString();
        int markPos = newText.indexOf('^');
        // The text is parsed as a street only when it has no '^' and no reference position is
        // stored (children or adults is 0). With a position stored, text without '^' goes through
        // the city lookup below instead.
        if (markPos < 0 && (TerminalSettings.settingsReader.details.children == 0 || TerminalSettings.settingsReader.details.adults == 0)) {
            ParsedAddress parsed = parseAddress(newText);
            streetName = parsed.streetName;
            houseNumber = parsed.houseNumber;
            addressExtra = parsed.addressExtra;
            // An empty name arises, for example, when the text starts with '#': "#5" gives no
            // street, the address details are cleared and the field keeps "#5".
            if (streetName.length() == 0) {
                clearOrderDetails();
                String text = (houseNumber.length() > 0 ? houseNumber : "");
                if (addressExtra.length() > 0) {
                    if (houseNumber.length() > 0) {
                        text += " ";
                    }
                    text += addressExtra;
                }
                approachField.setText(text);
            }
            else {
                cityName = approachCityField.getText().toString();
                if (streetName.equalsIgnoreCase(TerminalSettings.settingsReader.details.city)) {
                    limitRadius = true;
                }
                // Text naming the street already stored is not searched again: copyFormToSession
                // stores it with the new number and extra text and with the coordinate fields
                // still at the zeros set above.
                if (!streetName.equalsIgnoreCase(TerminalSettings.settingsReader.details.city)) {
                    // Text equal to the stored place name reuses that place's address: the stored
                    // street and number when a street is stored, or else a parse of the stored
                    // firstName. With a street found, the search is limited around the stored
                    // position.
                    if (TerminalSettings.settingsReader.details.clientName.length() > 0 &&
                        TerminalSettings.settingsReader.details.clientName.equalsIgnoreCase(streetName))
                    {
                        placeName = streetName;
                        if (TerminalSettings.settingsReader.details.city.length() == 0) {
                            streetName = "";
                            parsed = parseAddress(TerminalSettings.settingsReader.details.firstName);
                            streetName = parsed.streetName;
                            streetNumber = parsed.houseNumber;
                            addressExtra = parsed.addressExtra;
                        }
                        else {
                            streetName = TerminalSettings.settingsReader.details.city;
                            streetNumber = TerminalSettings.settingsReader.details.firstName;
                        }
                        if (TerminalSettings.settingsReader.details.clientName.length() > 0 && streetName.length() > 0 &&
                            placeName.equalsIgnoreCase(TerminalSettings.settingsReader.details.clientName))
                        {
                            limitRadius = true;
                        }
                    }
                    // Exactly one hit is applied directly. None or several open the street and
                    // place list with the parsed values, and its answer comes back under code1034.
                    List<LocationItem> items = TerminalSettings.terminalData.search(cityName, streetName, streetNumber, placeName, true, limitRadius);
                    if (items.size() == 1) {
                        applySelectedPlace(items.get(0));
                    }
                    else {
                        Intent intent = new Intent(this, CDialogDyspozytorListaUliceMiejsca.class);
                        intent.putExtra(Constants.cityLabel, cityName);
                        intent.putExtra(Constants.street, streetName);
                        intent.putExtra(Constants.addressLabel, houseNumber);
                        intent.putExtra(Constants.name, placeName);
                        intent.putExtra(Constants.alsoPlaces, true);
                        startActivityForResult(intent, Constants.code1034);
                    }
                }
                else {
                    copyFormToSession();
                }
            }
            return;
        }
        // Text before the first '^' is the city and the rest the street; without '^' the position
        // is -1, so the whole text becomes the street. "Kraków^Długa" gives city "Kraków" and
        // street "Długa"; an empty city part falls back to the city field.
        markPos = newText.indexOf('^');
        if (markPos >= 0) {
            cityName = newText.substring(0, markPos);
        }
        streetName = newText.substring(markPos + 1);
        cityName = cityName.trim();
        streetName = streetName.trim();
        if (cityName.length() == 0) {
            cityName = approachCityField.getText().toString();
        }
        // The stored reference position belongs to the stored city, so it is cleared when the city
        // entered differs from it.
        if (!cityName.equalsIgnoreCase(TerminalSettings.settingsReader.details.vehicle)) {
            TerminalSettings.settingsReader.details.adults = 0;
            TerminalSettings.settingsReader.details.children = 0;
        }
        List<LocationItem> items = TerminalSettings.terminalData.findPoints(cityName, limitRadius, SearchArgs.primary, SearchArgs.secondary, SearchArgs.tertiary);
        if (items.size() == 1) {
            applyPlaceCoordinates(items.get(0));
        }
        else {
            // Distances are measured from the stored reference position, with both coordinate
            // pairs divided by 10,000,000 before the call. The first item of the list is
            // overwritten in place with the name and coordinates of each closer item, so it ends
            // up holding the nearest city: distances of 120 and 40 leave it with the second item's
            // values.
            if (items.size() > 1 && limitRadius) {
                // Pick the city closest to the previously known position.
                int coordXstart = TerminalSettings.settingsReader.details.children;
                int coordYstart = TerminalSettings.settingsReader.details.adults;
                LocationItem currentItem = items.get(0);
                GeoDistance geoDistance = new GeoDistance();
                int minDistance = geoDistance.distance(
                        coordYstart / 10000000.0, coordXstart / 10000000.0,
                        currentItem.coordY / 10000000.0, currentItem.coordX / 10000000.0);
                for (int i = 1; i < items.size(); i++) { 
                    LocationItem item = items.get(i);
                    int distance = geoDistance.distance(
                        coordYstart / 10000000.0, coordXstart / 10000000.0,
                        item.coordY / 10000000.0, item.coordX / 10000000.0);
                    if (distance < minDistance) {
                        currentItem.cityName = item.cityName;
                        currentItem.coordX = item.coordX;
                        currentItem.coordY = item.coordY;
                        minDistance = distance;
                    }
                }
                applyPlaceCoordinates(currentItem);
            }
            else {
                // No hit, or several hits without the radius limit, opens the city list, whose
                // answer comes back under code1036.
                Intent intent = new Intent(this, CDialogDyspozytorListaMiasta.class);
                intent.putExtra(Constants.cityLabel, cityName);
                intent.putExtra(Constants.identical, limitRadius);
                startActivityForResult(intent, Constants.code1036);
            }
        }
    }
    

    /**
     * Accepts up to five digits. parseLeadingInt turns the text into a number, and only a number
     * above 0 is sent; empty text or "0" shows a message instead and sends nothing.
     */
    public void showSelfSelectTaxiDialog() {
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Samodzielny wybór taxi");
        builder.setMessage("Podaj numer taxi do wysłania.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        input.setGravity(Gravity.CENTER);
        input.setSingleLine(true);
        builder.setView(input);
        builder.setPositiveButton(resources.getText(R.string.wyslij), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int taxiNumber = TerminalUtils.parseLeadingInt(input.getText().toString());
                if (taxiNumber > 0) {
                    sendOrderToTaxi(Integer.toString(taxiNumber));
                }
                else {
                    showMessageDialog("Samodzielny wybór taxi",
                        "Nie został podany numer taxi, do którego miało zostać wysłane zlecenie.",
                        "OK", android.R.drawable.ic_dialog_alert);
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(resources.getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
    

    /**
     * A place from the list fills the working fields, and copyFormToSession stores it. A null
     * place, as after a cancelled list, clears the names and the house number but keeps
     * addressExtra, then clears the address details; the field is left with the extra text, so a
     * cancelled "Długa 12a m3" leaves "m3".
     */
    public void applySelectedPlace(LocationItem place) {
        if (place != null) {
            cityName = place.cityName;
            streetName = place.streetName;
            streetNumber = place.address;
            placeName = place.objectName;
            regionId = place.regionId;
            // Copies the region list, so the working list does not share the item's list.
            regionList = new ArrayList<Integer>(place.regions);
            coordX = place.coordX;
            coordY = place.coordY;
        }
        else {
            cityName = "";
            streetName = "";
            houseNumber = "";
            placeName = "";
        }
        if (place == null) {
            if (streetName.length() == 0)
                clearOrderDetails();
            String text = (houseNumber.length() > 0 ? houseNumber : "");
            if (addressExtra != null && addressExtra.length() > 0) {
                if (houseNumber.length() > 0) {
                    text += " ";
                }
                text += addressExtra;
            }
            approachField.setText(text);
        }
        else {
            copyFormToSession();
        }
    }
    

    /**
     * Sent with the region note set by the caller and no fourth argument.
     */
    public void sendToRegionsScreen() {
        TerminalSettings.settingsReader.clearStatus();
        String xmlData = TerminalSettings.settingsReader.toXmlDocument();
        openInformationScreen(Constants.suggestToAll, TerminalSettings.serverName, TerminalSettings.serverAddress, xmlData, null);
    }
    

    /**
     * Mapping of working fields to details: city name to vehicle, street to city, extra text to
     * lastName, coordinates to waitMinutes and distanceKm, and the reference position to children
     * and adults. With a place name, the place's number goes to firstName and the name to
     * clientName; without one, houseNumber goes to firstName and clientName is cleared.
     */
    public void copyFormToSession() {
        TerminalSettings.settingsReader.details.vehicle = cityName;
        TerminalSettings.settingsReader.details.city = streetName;
        TerminalSettings.settingsReader.details.lastName = addressExtra;
        TerminalSettings.settingsReader.details.waitMinutes = coordX;
        TerminalSettings.settingsReader.details.distanceKm = coordY;
        TerminalSettings.settingsReader.details.children = pointX;
        TerminalSettings.settingsReader.details.adults = pointY;
        if (placeName.length() == 0) {
            TerminalSettings.settingsReader.details.firstName = houseNumber;
            TerminalSettings.settingsReader.details.clientName = "";
        }
        else {
            TerminalSettings.settingsReader.details.firstName = streetNumber;
            TerminalSettings.settingsReader.details.clientName = placeName;
        }
        TerminalSettings.settingsReader.details.maxPassengers = regionId;
        TerminalSettings.settingsReader.details.extraIds = new ArrayList<Integer>(regionList);
        refreshAddressDisplay();
    }
    

    /**
     * The phone-style keyboard allows digits together with separators. Empty input is accepted and
     * sent as an empty note after spaces are normalized.
     */
    public void showBroadcastRegionsDialog() {
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Zlecenie do wszystkich");
        builder.setMessage("Podaj numery rejonów, do których zlecenie zostanie wysłane, lub nic nie wpisuj, i wciśnij Wyślij.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setSingleLine(true);
        builder.setView(input);
        builder.setPositiveButton(resources.getText(R.string.wyslij), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String note = TerminalUtils.normalizeSpaces(input.getText().toString());
                TerminalSettings.settingsReader.setNote(note);
                sendToRegionsScreen();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(resources.getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
    

    /**
     * A chosen city sets both coordinate pairs, so it also becomes the reference position for
     * later searches, and clears number and extra text while keeping the street from the '^'
     * split. A null city clears everything, so the field is emptied and the address details are
     * cleared.
     */
    public void applyPlaceCoordinates(LocationItem city) {
        if (city != null) {
            cityName = city.cityName;
            coordX = city.coordX;
            coordY = city.coordY;
            pointX = coordX;
            pointY = coordY;
            addressExtra = "";
            houseNumber = "";
        }
        else {
            houseNumber = "";
            streetName = "";
            cityName = "";
            placeName = "";
        }
        if (city == null) {
            if (streetName.length() == 0) {
                clearOrderDetails();
            }
            String text = (houseNumber.length() > 0 ? houseNumber : "");
            if (addressExtra != null && addressExtra.length() > 0) {
                if (houseNumber.length() > 0) {
                    text += " ";
                }
                text += addressExtra;
            }
            approachField.setText(text);
        }
        else {
            copyFormToSession();
        }
    }
    
    /**
     * Sent with the server name, the server address and the XML, without a taxi number; a
     * RESULT_OK answer under code1050 finishes this screen with RESULT_OK.
     */
    public void openF12Screen() {
        TerminalSettings.settingsReader.clearStatus();
        TerminalSettings.settingsReader.setNote("");
        String xmlData = TerminalSettings.settingsReader.toXmlDocument();
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(TerminalSettings.serverName);
        arguments.add(TerminalSettings.serverAddress);
        arguments.add(xmlData);
        Intent intent = new Intent(this, CDialogDyspozytorMobilnyF12.class);
        intent.putExtra(Constants.function, Constants.suggestTaxi);
        intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        intent.putStringArrayListExtra(Constants.sendParams, arguments);
        startActivityForResult(intent, Constants.code1050);
    }
    
	
	 /**
	  * Each line shows an entry's prefix and time separated by three spaces, in the order
	  * getMessages returns them. Choosing one puts its number into the phone field and takes its
	  * calendar as the call time.
	  */
	 public void showRecentCallsDialog()
	 {		
		 List<ClockEntry> clockList = TerminalSettings.getMessages();
		 List<CharSequence> listItems = new ArrayList<CharSequence>();
	     StringBuilder lineBuilder = new StringBuilder();
	     for( int i = 0 ; i < clockList.size() ; i++ )
	     {
	    	 lineBuilder.setLength( 0 );
	    	 ClockEntry currentEntry = clockList.get( i );
	    	 lineBuilder.append( currentEntry.prefix );
	    	 lineBuilder.append( "   " );
	    	 lineBuilder.append( currentEntry.time );
	    	 listItems.add( lineBuilder.toString() );
	     }
	     
	     final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
	     final List<ClockEntry> entries = clockList;
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setIcon(android.R.drawable.ic_menu_more);
	     builder.setTitle("Ostatnie połączenia");
	     builder.setItems(items, new DialogInterface.OnClickListener() {
	    	 private List<ClockEntry> entries;

	    	 public DialogInterface.OnClickListener init(List<ClockEntry> entries) {
	    		 this.entries = entries;
	    		 return this;
	    	 }

	    	 public void onClick(DialogInterface dialog, int item) {
	    		 ClockEntry entry = entries.get( item );
	    		 phoneField.setText( entry.prefix );
		   		 phoneDateTime = entry.calendar;
		   		 phoneDateView.setText( entry.time );
	    		 dialog.dismiss();
	    	 }
	     }.init(entries));
	     builder.setNegativeButton(getResources().getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) {
	    		 dialog.cancel();
	    	 }
	     });
	     activeDialog = builder.create();
	     activeDialog.show();
	 }
    

    /**
     * Four fixed reasons. Only the fourth, cancelled by the client, passes "1" as the penalty
     * flag; the others pass "0". Choosing a reason opens the information screen and finishes this
     * one, while the exit button only closes the list.
     */
    public void showCancelReasonDialog() {
        Resources resources = getResources();
        List<CharSequence> listItems = new ArrayList<CharSequence>();
        listItems.add(resources.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_realizacji).toString());
        listItems.add(resources.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_spelnienia_wymagan).toString());
        listItems.add(resources.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_bledne_dane_adresowe).toString());
        listItems.add(resources.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_anulowane_przez_klienta).toString());
        final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Zlecenie przesłane z aplikacji. Wskaż przyczynę anulowania:");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedItem) {
                activeDialog.dismiss();
                switch (selectedItem) {
                    case 0:
                        openCancelInformation("0", items[selectedItem].toString());
                        break;

                    case 1:
                        openCancelInformation("0", items[selectedItem].toString());
                        break;

                    case 2:
                        openCancelInformation("0", items[selectedItem].toString());
                        break;

                    case 3:
                        openCancelInformation("1", items[selectedItem].toString());
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(resources.getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The speech codes take the first recognized match. For the address and city fields the
        // address is then resolved again when the city is entered separately.
        if (requestCode == Constants.code1040 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String bestMatch = matches.get(0);
            approachField.setText(bestMatch);
            if (!singleCityMode) {
                resolveAddress(false);
            }
            return;
        }
        if (requestCode == Constants.code1041 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String bestMatch = matches.get(0);
            approachCityField.setText(bestMatch);
            if (!singleCityMode) {
                resolveAddress(false);
            }
            return;
        }
        if (requestCode == Constants.code1042 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String bestMatch = matches.get(0);
            descriptionField.setText(bestMatch);
            return;
        }
        // The street and place list is handled whatever the result code: anything but RESULT_OK
        // passes null, which clears the address as for a failed lookup.
        if (requestCode == Constants.code1034) {
            LocationItem item = null;
            if (resultCode == RESULT_OK) {
                item = new LocationItem();
                // The list screen returns its choice as separate extras, which are collected into
                // a LocationItem for applySelectedPlace.
                item.cityName = data.getStringExtra("nazwa_miasta");
                item.objectName = data.getStringExtra("nazwa_obiektu");
                item.streetName = data.getStringExtra("nazwa_ulicy");
                item.address = data.getStringExtra("adres");
                item.regionId = data.getIntExtra("miejsce_rejon", 0);
                item.coordX = data.getIntExtra("coord_x", 0);
                item.coordY = data.getIntExtra("coord_y", 0);
            }
            applySelectedPlace(item);
        }
        // Like the street list, a cancelled city list passes null, and applyPlaceCoordinates then
        // empties the address field.
        if (requestCode == Constants.code1036) {
            LocationItem city = null;
            if (resultCode == RESULT_OK) {
                city = new LocationItem();
                city.cityName = data.getStringExtra("nazwa_miasta");
                city.coordX = data.getIntExtra("coord_x", 0);
                city.coordY = data.getIntExtra("coord_y", 0);
            }
            applyPlaceCoordinates(city);
        }
        // Either send screen answering RESULT_OK means the order was handed on, so this screen
        // closes with RESULT_OK as well.
        if (requestCode == Constants.code1050 && resultCode == RESULT_OK) {
            finishWithOk();
        }
        if (requestCode == Constants.code1045 && resultCode == RESULT_OK) {
            finishWithOk();
        }
    }
	

	@Override
	public void onCreate(Bundle bundle)
	{
        super.onCreate(bundle);
		setContentView(R.layout.dyspozytor_zlecenie);
		// Cleared again in onDestroy, so it is set for as long as this screen exists.
		TerminalSettings.dialogOpen = true;
		
        TextView title = (TextView) findViewById(R.id.dm_tytul_ekranu);
        title.setText(getResources().getText(R.string.dm_title_nowe_zlecenie));

        // With connectionType 0 the call list is hidden, and further down the call button is
        // disabled.
        if( TerminalSettings.connectionType == 0 )
        {
        	View v = findViewById( R.id.dm_zlecenie_view_lista_telefonow );
        	v.setVisibility(View.GONE);
        }
		phoneListButton = (Button) findViewById(R.id.dm_zlecenie_button_lista_telefonow);
		ImageButton phoneCallButton = (ImageButton) findViewById(R.id.dm_zlecenie_button_zadzwon);

		phoneDateLayout = findViewById(R.id.dyspozytor_zlecenie_data_telefon_layout);
		phoneDateView = (TextView) findViewById(R.id.dyspozytor_zlecenie_data_telefon);
		serviceStandardButton = (Button) findViewById(R.id.zlecenie_button_standard_obslugi);
		vehicleTypeButton = (Button) findViewById(R.id.zlecenie_button_rodzaj_pojazdu);
		loadCapacityButton = (Button) findViewById(R.id.zlecenie_button_ladownosc_pojazdu);
		Button dimensionsButton = (Button) findViewById(R.id.zlecenie_button_wymiary_pojazdu);
		brandButton = (Button) findViewById(R.id.zlecenie_button_marka_pojazdu);
		modelButton = (Button) findViewById(R.id.zlecenie_button_model_pojazdu);
		languagesButton = (Button) findViewById(R.id.zlecenie_button_jezyk_obcy);
		Button sendOrderButton = (Button) findViewById(R.id.dyspozytor_zlecenie_button_zlecenie);
		ImageButton menuButton = (ImageButton) findViewById(R.id.dyspozytor_zlecenie_button_menu);
		Button backButton = (Button) findViewById(R.id.dyspozytor_zlecenie_button_wyjscie);
		
		// Colors are passed as packed ARGB integers.
		TerminalUtils.tintButtonWithText( phoneListButton, -3092272, Color.BLACK );
		TerminalUtils.tintButton( sendOrderButton, -6684672 );
		TerminalUtils.tintImageButton( menuButton, -16737792 );
		TerminalUtils.tintButton( backButton, -16737792 );
		
		phoneField = (EditText) findViewById(R.id.editText_telefon);
		companyView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_firma);
		addressView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_adres);
		clientCityView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_klient_miasto);
		mineCountView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_miny_ilosc);
		doNotSendView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_nie_wysylac_text);
		commentView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_komentarz_text);
		companyInfoView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_firma_info);
		addressInfoView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_adres_info);
		clientCityInfoView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_klient_miasto_info);
		mineCountInfoView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_miny_info);
		doNotSendInfoView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_nie_wysylac_info);
		commentInfoView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_komentarz_info);
		hideInfoLabels();
		approachField = (EditText) findViewById(R.id.editText_zlecenie_dojazd);
		approachCityField = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_dojazd_miasto);
		// When the city is entered separately, the read-only city label is hidden and the field is
		// re-pointed at the editable city input, so all later reads and writes go to the EditText.
		if (singleCityMode) {
            approachCityField.setVisibility(View.GONE);
            approachCityField = (EditText) findViewById(R.id.editText_zlecenie_miasto);
        }
		approachAddressView = (TextView) findViewById(R.id.dyspozytor_zlecenie_textView_dojazd_adres);
		descriptionField = (EditText) findViewById(R.id.editText_zlecenie_opis);
		namedCheck = (CheckBox) findViewById(R.id.zlecenie_imienny_checkBox);
		shoppingCheck = (CheckBox) findViewById(R.id.zlecenie_zakupy_checkBox);
		airConditionCheck = (CheckBox) findViewById(R.id.zlecenie_klimatyzacja_checkBox);
		animalsCheck = (CheckBox) findViewById(R.id.zlecenie_zwierzeta_checkBox);
		cablesCheck = (CheckBox) findViewById(R.id.zlecenie_przewody_checkBox);
		cardPaymentCheck = (CheckBox) findViewById(R.id.zlecenie_karty_platnicze_checkBox);
		towRopeCheck = (CheckBox) findViewById(R.id.zlecenie_linka_holownicza_checkBox);
		towHitchCheck = (CheckBox) findViewById(R.id.zlecenie_hak_checkBox);
		estateCheck = (CheckBox) findViewById(R.id.zlecenie_kombi_checkBox);
		weddingCheck = (CheckBox) findViewById(R.id.zlecenie_sluby_checkBox);
		vatInvoiceCheck = (CheckBox) findViewById(R.id.zlecenie_faktura_vat_checkBox);
		nonSmokerCheck = (CheckBox) findViewById(R.id.zlecenie_dla_niepalacych_checkBox);
		childSeatCheck = (CheckBox) findViewById(R.id.zlecenie_fotelik_checkBox);
		noGasCheck = (CheckBox) findViewById(R.id.zlecenie_nie_zasilany_gazem_checkBox);
		largeTrunkCheck = (CheckBox) findViewById(R.id.zlecenie_duzy_bagaznik_checkBox);
		escortCheck = (CheckBox) findViewById(R.id.zlecenie_odprowadzanie_checkBox);
		voucherCheck = (CheckBox) findViewById(R.id.zlecenie_voucher_checkBox);
		taxiCheckA = (CheckBox) findViewById(R.id.zlecenie_checkBox_A);
		taxiCheckB = (CheckBox) findViewById(R.id.zlecenie_checkBox_B);
		taxiCheckC = (CheckBox) findViewById(R.id.zlecenie_checkBox_C);
		taxiCheckD = (CheckBox) findViewById(R.id.zlecenie_checkBox_D);
		taxiCheckE = (CheckBox) findViewById(R.id.zlecenie_checkBox_E);
		taxiCheckF = (CheckBox) findViewById(R.id.zlecenie_checkBox_F);
		taxiCheckG = (CheckBox) findViewById(R.id.zlecenie_checkBox_G);
		sendDateCheck = (CheckBox) findViewById(R.id.zlecenie_data_wyslania_checkBox);
		pickupCheck = (CheckBox) findViewById(R.id.zlecenie_data_podstawienia_checkBox);
		sendDateLayout = findViewById(R.id.zlecenie_data_wyslania_layout);
		pickupLayout = findViewById(R.id.zlecenie_data_podstawienia_layout);
		sendDatePicker = (DatePicker) findViewById(R.id.zlecenie_data_wyslania_date);
		sendTimePicker = (TimePicker) findViewById(R.id.zlecenie_data_wyslania_time);
		pickupDatePicker = (DatePicker) findViewById(R.id.zlecenie_data_podstawienia_date);
		pickupTimePicker = (TimePicker) findViewById(R.id.zlecenie_data_podstawienia_time);
		// The initial minutes are set as wheel indexes before configureMinutePicker narrows the
		// wheel to that range.
		sendTimePicker.setIs24HourView(true);
		pickupTimePicker.setIs24HourView(true);
		Calendar calNow = new GregorianCalendar();
		int hourNow = calNow.get(Calendar.HOUR_OF_DAY);
		int minuteNow = calNow.get(Calendar.MINUTE);
		sendTimePicker.setCurrentHour(hourNow);
		sendTimePicker.setCurrentMinute(minuteNow / TerminalSettings.pickerMinuteStep);
		pickupTimePicker.setCurrentHour(hourNow);
		pickupTimePicker.setCurrentMinute(minuteNow / TerminalSettings.pickerMinuteStep);
		configureMinutePicker(sendTimePicker);
		configureMinutePicker(pickupTimePicker);
		// Midnight today as the earliest selectable day for both dates; fillOrderFields lowers it
		// for a loaded order whose time has passed.
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
		sendDatePicker.setMinDate(calendar.getTimeInMillis());
		pickupDatePicker.setMinDate(calendar.getTimeInMillis());
		ImageButton phoneEnterButton = (ImageButton) findViewById(R.id.zlecenie_button_telefon_enter);
		ImageButton addressEnterButton = (ImageButton) findViewById(R.id.zlecenie_button_dojazd_enter);
		ImageButton addressMicButton = (ImageButton) findViewById(R.id.zlecenie_button_dojazd_mic);
		ImageButton cityMicButton = (ImageButton) findViewById(R.id.zlecenie_button_miasto_mic);
		ImageButton descriptionMicButton = (ImageButton) findViewById(R.id.zlecenie_button_opis_mic);
		clientGpsButton = (Button) findViewById(R.id.zlecenie_button_gps_klient);
		clientGpsButton.setVisibility(View.GONE);
		
		TerminalUtils.setImageButtonIcon( this, menuButton, R.drawable.menu_hamburger );
		TerminalUtils.tintImageButton( phoneCallButton, -3092272 );
		TerminalUtils.tintImageButton( phoneEnterButton, -3092272 );
		TerminalUtils.tintImageButton( addressEnterButton, -3092272 );
		TerminalUtils.tintImageButton( addressMicButton, -3092272 );
		TerminalUtils.tintImageButton( cityMicButton, -3092272 );
		TerminalUtils.tintImageButton( descriptionMicButton, -3092272 );
		TerminalUtils.tintButtonWithText( serviceStandardButton, -3092272, Color.BLACK );
		TerminalUtils.tintButtonWithText( vehicleTypeButton, -3092272, Color.BLACK );
		TerminalUtils.tintButtonWithText( loadCapacityButton, -3092272, Color.BLACK );
		TerminalUtils.tintButtonWithText( dimensionsButton, -3092272, Color.BLACK );
		TerminalUtils.tintButtonWithText( brandButton, -3092272, Color.BLACK );
		TerminalUtils.tintButtonWithText( modelButton, -3092272, Color.BLACK );
		TerminalUtils.tintButtonWithText( languagesButton, -3092272, Color.BLACK );
		
		dimensionsButton.setVisibility(View.GONE);
		if (singleCityMode) {
            addressEnterButton.setVisibility(View.GONE);
        }
		
		updatePhoneListButton();
		if( TerminalSettings.connectionType == 0 )
			phoneCallButton.setEnabled(false);
		
        // On first creation the call time starts as now; a saved call time replaces it in
        // onRestoreInstanceState.
        if (phoneDateTime == null) {
            phoneDateTime = Calendar.getInstance();
        }
        phoneDateView.setText(TerminalUtils.formatCalendar(phoneDateTime, "HH:mm:ss"));
        // Generated only when still null; onRestoreInstanceState may later replace it with the
        // saved value.
        if (requestUuid == null) {
            requestUuid = UUID.randomUUID().toString();
        }
        // The order matters: the standard list must exist before applyOrderStatus can fill the
        // form; the intent has to be read before requestTime is tested; and the receiver is
        // registered before the request is sent, so a result broadcast cannot be missed.
        loadTaxiCheckLabels();
        registerRingingReceiver();
        showLoadingSpinner();
        readIntentExtras();
        if (requestTime != 0) {
            registerOrderReceiver();
            // A result that is already ready is applied at once without animation; otherwise the
            // request is sent and the spinner stays until the broadcast arrives.
            if (!applyOrderStatus(false)) {
                requestOrderData();
            }
        }
        else {
            showContent();
        }
        
        // A short press copies the newest call's number and time into the form; with no calls
        // nothing changes.
        phoneListButton.setOnClickListener( new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		ClockEntry lastEntry = TerminalSettings.firstClock();
		   		if( lastEntry != null )
		   		{
		   			phoneField.setText( lastEntry.prefix );
			   		phoneDateTime = lastEntry.calendar;
			   		phoneDateView.setText( lastEntry.time );
		   		}
        	}
        });

        // A long press shows the list of recent calls so an older one can be picked; returning
        // true keeps the short press from firing as well.
        phoneListButton.setOnLongClickListener( new View.OnLongClickListener()
        {
        	public boolean onLongClick(View v)
        	{
        		showRecentCallsDialog();
        		return true;
        	}
        });

        phoneCallButton.setOnClickListener( new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		String phone = phoneField.getText().toString();
        		// An empty phone field starts no call.
        		if( phone.length() > 0 )
        		{
        			CDialogDyspozytorMobilnyZlecenia.callPhone( getApplicationContext(), phone );
        		}
        	}
        });
        
        // Old client labels are hidden and the keyboard is closed before the lookup starts in the
        // background.
        phoneEnterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideInfoLabels();
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                String phoneNumber = phoneField.getText().toString();
                PhoneLookupTask task = new PhoneLookupTask();
                task.execute(phoneNumber);
            }
        });
        
        addressEnterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resolveAddress(false);
            }
        });
        
        // Opens the map at zoom level 17 at the client position stored in paymentType and
        // paymentStatus.
        clientGpsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mapIntent = new Intent(getApplicationContext(), CDialogMapaLokalizacja.class);
                mapIntent.putExtra(Constants.gpsLon, TerminalSettings.settingsReader.details.paymentType);
                mapIntent.putExtra(Constants.gpsLat, TerminalSettings.settingsReader.details.paymentStatus);
                mapIntent.putExtra(Constants.gpsZoom, 17);
                mapIntent.putExtra(Constants.info, "Lokalizacja klienta 'Moje Taxi'");
                startActivity(mapIntent);
            }
        });
        
        addressMicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Resources r = getResources();
                // When no speech recognizer is installed, starting the intent throws
                // ActivityNotFoundException and a toast is shown instead. The same pattern repeats
                // for the city and description fields, each with its own request code.
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, r.getText(R.string.mikrofon_instrukcja_jak_mowic));
                    startActivityForResult(intent, Constants.code1040);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), r.getText(R.string.mikrofon_brak_obslugi), Toast.LENGTH_LONG).show();
                }
            }
        });
        
        cityMicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Resources r = getResources();
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, r.getText(R.string.mikrofon_instrukcja_jak_mowic));
                    startActivityForResult(intent, Constants.code1041);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), r.getText(R.string.mikrofon_brak_obslugi), Toast.LENGTH_LONG).show();
                }
            }
        });
        
        descriptionMicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Resources r = getResources();
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, r.getText(R.string.mikrofon_instrukcja_jak_mowic));
                    startActivityForResult(intent, Constants.code1042);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), r.getText(R.string.mikrofon_brak_obslugi), Toast.LENGTH_LONG).show();
                }
            }
        });
        
        // Only toggles the visibility of the pickup pickers; their values are read only when the
        // box is checked.
        pickupCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickupLayout.setVisibility(pickupCheck.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        
        sendDateCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checking the box presets the send time to ten minutes before the pickup time
                // currently shown.
                if (sendDateCheck.isChecked()) {
                    sendDateLayout.setVisibility(View.VISIBLE);
                    setSendTimeBeforePickup();
                }
                else {
                    sendDateLayout.setVisibility(View.GONE);
                }
            }
        });
        
        serviceStandardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearCurrentFocus();
                showStandardDialog();
            }
        });
        
        vehicleTypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearCurrentFocus();
                showVehicleTypeDialog();
            }
        });
        
        loadCapacityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearCurrentFocus();
                showLoadCapacityDialog();
            }
        });
        
        brandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearCurrentFocus();
                showBrandDialog();
            }
        });
        
        modelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearCurrentFocus();
                showModelDialog();
            }
        });
        
        languagesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearCurrentFocus();
                showLanguagesDialog();
            }
        });
        
        sendOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All widget values go into settingsReader before the send menu opens. With
                // separate city entry, the city text is stored as vehicle and the whole typed
                // address as firstName, with city and lastName left empty.
                copyFormToState();
                if (singleCityMode) {
                    TerminalSettings.settingsReader.details.vehicle = approachCityField.getText().toString();
                    TerminalSettings.settingsReader.details.city = approachField.getText().toString();
                    TerminalSettings.settingsReader.details.city = "";
                    TerminalSettings.settingsReader.details.firstName = "";
                    TerminalSettings.settingsReader.details.firstName = approachField.getText().toString();
                    TerminalSettings.settingsReader.details.lastName = "";
                }
                showSendOptionsDialog();
            }
        });
        
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFunctionsDialog();
            }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes through the same prompt logic as the back key.
                handleExitRequest();
            }
        });

	}
    
    @Override
    public void onDestroy()
	{
		super.onDestroy();
		Log.e(">> CDialogZlecenie","onDestroy");
		
		// Both receivers are unregistered here, so each lives as long as the activity.
		unregisterOrderReceiver();
        if (ringingReceiver != null) {
            unregisterReceiver(ringingReceiver);
        }
		TerminalSettings.dialogOpen = false;
		Log.e("TERMINAL", "onDestroy");
  	}
	
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
	    // The back key is consumed and routed to the exit prompt instead of closing the screen
	    // directly.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
        {
    		handleExitRequest();
    		return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
        // DatePicker.setOnDateChangedListener exists only from API level 26, so it is called only
        // there.
        if (Build.VERSION.SDK_INT >= 26) {
            pickupDatePicker.setOnDateChangedListener(null);
        }
        pickupTimePicker.setOnTimeChangedListener(null);
        // Every dialog this screen may be showing is dismissed when it pauses.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        if (messageDialog3 != null) {
            messageDialog3.dismiss();
        }
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
        // The keys and units match onSaveInstanceState. Minutes were saved as real minutes and are
        // turned back into wheel indexes here.
        sendDatePicker.updateDate(
            savedState.getInt("datePicker_od.getYear"),
            savedState.getInt("datePicker_od.getMonth"),
            savedState.getInt("datePicker_od.getDayOfMonth"));
        pickupDatePicker.updateDate(
            savedState.getInt("datePicker_do.getYear"),
            savedState.getInt("datePicker_do.getMonth"),
            savedState.getInt("datePicker_do.getDayOfMonth"));
        sendTimePicker.setCurrentMinute(savedState.getInt("timePicker_od.getCurrentMinute") / TerminalSettings.pickerMinuteStep);
        sendTimePicker.setCurrentHour(savedState.getInt("timePicker_od.getCurrentHour"));
        pickupTimePicker.setCurrentMinute(savedState.getInt("timePicker_do.getCurrentMinute") / TerminalSettings.pickerMinuteStep);
        pickupTimePicker.setCurrentHour(savedState.getInt("timePicker_do.getCurrentHour"));
        // A saved call time is parsed back from its text form and shown; without one the call time
        // row is hidden.
        if (savedState.getString("data_telefon") != null) {
            phoneDateTime = TerminalUtils.parseCalendar(savedState.getString("data_telefon"));
            phoneDateView.setText(TerminalUtils.formatCalendar(phoneDateTime, "HH:mm:ss"));
            phoneDateLayout.setVisibility(View.VISIBLE);
        }
        else {
            phoneDateView.setText("");
            phoneDateLayout.setVisibility(View.GONE);
        }
        // The saved identifier replaces the one onCreate has just generated, so the form keeps the
        // same identifier across recreation.
        String storedUuid = savedState.getString("uuid");
        if (storedUuid != null) {
            requestUuid = storedUuid;
        }
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
        // Shows the picker rows again for boxes that are checked, for example when a checked box
        // came back with the restored view state.
        if (pickupCheck.isChecked()) {
            pickupLayout.setVisibility(View.VISIBLE);
        }
        if (sendDateCheck.isChecked()) {
            sendDateLayout.setVisibility(View.VISIBLE);
        }
		Log.e("TERMINAL", "onResume");
	}
	
	@Override
    protected void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);
        saveState.putInt("datePicker_od.getYear", sendDatePicker.getYear());
        saveState.putInt("datePicker_od.getMonth", sendDatePicker.getMonth());
        saveState.putInt("datePicker_od.getDayOfMonth", sendDatePicker.getDayOfMonth());
        saveState.putInt("timePicker_od.getCurrentHour", sendTimePicker.getCurrentHour());
        // Saves the real minute, the wheel index times the step: index 7 with a step of 5 is saved
        // as 35.
        saveState.putInt("timePicker_od.getCurrentMinute", sendTimePicker.getCurrentMinute() * TerminalSettings.pickerMinuteStep);
        saveState.putInt("datePicker_do.getYear", pickupDatePicker.getYear());
        saveState.putInt("datePicker_do.getMonth", pickupDatePicker.getMonth());
        saveState.putInt("datePicker_do.getDayOfMonth", pickupDatePicker.getDayOfMonth());
        saveState.putInt("timePicker_do.getCurrentHour", pickupTimePicker.getCurrentHour());
        saveState.putInt("timePicker_do.getCurrentMinute", pickupTimePicker.getCurrentMinute() * TerminalSettings.pickerMinuteStep);
        if (phoneDateTime != null) {
            // Full date and time, so that onRestoreInstanceState can parse it back.
            saveState.putString("data_telefon", TerminalUtils.formatCalendar(phoneDateTime, "yyyy-MM-dd HH:mm:ss"));
        }
        if (requestUuid != null) {
            saveState.putString("uuid", requestUuid);
        }
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();
		Log.e("TERMINAL", "onStart");
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		Log.e("TERMINAL", "onStop");
	}
	
	/**
	 * Writes the phone number, every checkbox flag, the description, both times and the call time
	 * into settingsReader. The times are built from the pickers with seconds set to 0 and minutes
	 * multiplied by the step, and an unchecked box stores null. routeNote gets requestUuid only
	 * while it is empty.
	 */
	public void copyFormToState() {
        TerminalSettings.settingsReader.filter.phone = phoneField.getText().toString();
        TerminalSettings.settingsReader.flags.includeTimes = namedCheck.isChecked();
        TerminalSettings.settingsReader.flags.includeDistances = shoppingCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidTolls = airConditionCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidHighways = animalsCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidFerries = cablesCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidUnpaved = cardPaymentCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidTunnels = towRopeCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidMotorways = towHitchCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidBridges = estateCheck.isChecked();
        TerminalSettings.settingsReader.flags.avoidCongestion = weddingCheck.isChecked();
        TerminalSettings.settingsReader.flags.preferFastest = vatInvoiceCheck.isChecked();
        TerminalSettings.settingsReader.flags.preferShortest = nonSmokerCheck.isChecked();
        TerminalSettings.settingsReader.flags.preferEcoRoute = childSeatCheck.isChecked();
        TerminalSettings.settingsReader.flags.allowPedestrians = noGasCheck.isChecked();
        TerminalSettings.settingsReader.flags.allowBicycles = largeTrunkCheck.isChecked();
        TerminalSettings.settingsReader.flags.allowTruck = escortCheck.isChecked();
        TerminalSettings.settingsReader.flags.allowBus = voucherCheck.isChecked();
        TerminalSettings.settingsReader.flags.allowTaxi = taxiCheckA.isChecked();
        TerminalSettings.settingsReader.flags.allowMotorcycle = taxiCheckB.isChecked();
        TerminalSettings.settingsReader.flags.allowCar = taxiCheckC.isChecked();
        TerminalSettings.settingsReader.flags.allowRestricted = taxiCheckD.isChecked();
        TerminalSettings.settingsReader.flags.avoidSchoolZones = taxiCheckE.isChecked();
        TerminalSettings.settingsReader.flags.avoidResidential = taxiCheckF.isChecked();
        TerminalSettings.settingsReader.flags.avoidFords = taxiCheckG.isChecked();
        TerminalSettings.settingsReader.details.comment = descriptionField.getText().toString();
        if (sendDateCheck.isChecked()) {
            sendDatePicker.clearFocus();
            sendTimePicker.clearFocus();
            TerminalSettings.settingsReader.details.startTime = Calendar.getInstance();
            TerminalSettings.settingsReader.details.startTime.set(
                sendDatePicker.getYear(),
                sendDatePicker.getMonth(),
                sendDatePicker.getDayOfMonth(),
                sendTimePicker.getCurrentHour(),
                sendTimePicker.getCurrentMinute() * TerminalSettings.pickerMinuteStep,
                0);
        }
        else {
            TerminalSettings.settingsReader.details.startTime = null;
        }
        if (pickupCheck.isChecked()) {
            pickupDatePicker.clearFocus();
            pickupTimePicker.clearFocus();
            TerminalSettings.settingsReader.details.endTime = Calendar.getInstance();
            TerminalSettings.settingsReader.details.endTime.set(
                pickupDatePicker.getYear(),
                pickupDatePicker.getMonth(),
                pickupDatePicker.getDayOfMonth(),
                pickupTimePicker.getCurrentHour(),
                pickupTimePicker.getCurrentMinute() * TerminalSettings.pickerMinuteStep,
                0);
        }
        else {
        	TerminalSettings.settingsReader.details.endTime = null;
        }
        TerminalSettings.settingsReader.details.pickupTime = phoneDateTime;
        if (TerminalSettings.settingsReader.details.routeNote.length() == 0) {
        	TerminalSettings.settingsReader.details.routeNote = requestUuid;
        }
    }
	
	/**
	 * The timed save passes the server address first and the XML second, one place earlier than in
	 * the suggest calls, and has no fourth argument.
	 */
	public void sendScheduledOrder() {
        TerminalSettings.settingsReader.clearStatus();
        TerminalSettings.settingsReader.setNote("");
        String xmlData = TerminalSettings.settingsReader.toXmlDocument();
        openInformationScreen(Constants.timedSave, TerminalSettings.serverAddress, xmlData, null, null);
    }
	
	/**
	 * Rebuilt on each open from terminalData; names and ids share positions.
	 */
	public void loadLanguages() {
        List<pl.pridatro.terminal.Language> langList = TerminalSettings.terminalData.getLanguages();
        languageItems = new CharSequence[langList.size()];
        languageIds = new int[langList.size()];
        int index = 0;
        while (index < langList.size()) {
        	pl.pridatro.terminal.Language lang = langList.get(index);
            languageItems[index] = lang.name;
            languageIds[index] = lang.id;
            index++;
        }
    }
	
	/**
	 * Capacities depend on the vehicle kind in flags.speed. Index 0 is a blank entry with id 0, so
	 * choosing it clears the capacity.
	 */
	public void loadLoadCapacities() {
        List<LoadCapacityItem> capacities = TerminalSettings.terminalData.getCapacities(TerminalSettings.settingsReader.flags.speed);
        loadCapacityItems = new CharSequence[capacities.size() + 1];
        loadCapacityIds = new int[capacities.size() + 1];
        loadCapacityItems[0] = "";
        loadCapacityIds[0] = 0;
        int i = 0;
        while (i < capacities.size()) {
            LoadCapacityItem capacity = capacities.get(i);
            loadCapacityItems[i + 1] = capacity.description;
            loadCapacityIds[i + 1] = capacity.id;
            i++;
        }
    }
	
	/**
	 * Brands come from terminalData's translation keys, after a blank entry at index 0.
	 */
	public void loadBrands() {
        List<String> brands = TerminalSettings.terminalData.getTranslationKeys();
        brandItems = new CharSequence[brands.size() + 1];
        brandItems[0] = "";
        int index = 0;
        while (index < brands.size()) {
            brandItems[index + 1] = brands.get(index);
            index++;
        }
    }
	
	/**
	 * Models are listed for the brand in flags.startName, after a blank entry at index 0.
	 */
	public void loadModels() {
        List<String> models = TerminalSettings.terminalData.getCategoryNames(TerminalSettings.settingsReader.flags.startName);
        modelItems = new CharSequence[models.size() + 1];
        modelItems[0] = "";
        int index = 0;
        while (index < models.size()) {
            modelItems[index + 1] = models.get(index);
            index++;
        }
    }
	
	/**
	 * The initial ticks and the selection list are computed from viaPoints: with ids 4, 9 and 12
	 * and viaPoints holding 12, index 2 is ticked and the selection is [2]. Ticking index 0 makes
	 * it [2, 0], and OK replaces viaPoints with 12 and 4. Cancel leaves viaPoints as it was.
	 */
	public void showLanguagesDialog() {
        loadLanguages();
        languageChecked = new boolean[languageIds.length];
        selectedLanguageIndexes = new ArrayList<Integer>();
        int index = 0;
        while (index < languageIds.length) {
            languageChecked[index] = false;
            int j = 0;
            while (j < TerminalSettings.settingsReader.flags.viaPoints.size()) {
                if (TerminalSettings.settingsReader.flags.viaPoints.get(j).intValue() == languageIds[index]) {
                    languageChecked[index] = true;
                    selectedLanguageIndexes.add(Integer.valueOf(index));
                }
                j++;
            }
            index++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wybierz języki obce");
        builder.setMultiChoiceItems(languageItems, languageChecked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    selectedLanguageIndexes.add(Integer.valueOf(which));
                }
                else if (selectedLanguageIndexes.contains(Integer.valueOf(which))) {
                    selectedLanguageIndexes.remove(Integer.valueOf(which));
                }
            }
        });
        builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TerminalSettings.settingsReader.flags.viaPoints.clear();
                for (int i = 0; i < selectedLanguageIndexes.size(); i++) {
                    TerminalSettings.settingsReader.flags.viaPoints.add(Integer.valueOf(languageIds[selectedLanguageIndexes.get(i).intValue()]));
                }
                updateLanguagesLabel();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
	
	// Builds the service standard list from the consecutive non-empty TAXI_SEL_A1..A4 settings.
	public void loadStandardOptions() {
        int count;
        // Counts the consecutive non-empty settings starting from A1, and the first empty one
        // stops the count: with A1 and A2 set, A3 empty and A4 set, the count is 2 and A4 is not
        // offered.
        if (TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A1").length() > 0) {
            if (TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A2").length() > 0) {
                if (TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A3").length() > 0) {
                    if (TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A4").length() > 0) {
                        count = 4;
                    }
                    else {
                        count = 3;
                    }
                }
                else {
                    count = 2;
                }
            }
            else {
                count = 1;
            }
        }
        else {
            count = 0;
        }
        serviceStandardItems = new CharSequence[count];
        int index = 0;
        if (count > 0) {
            serviceStandardItems[0] = TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A1");
            index = 1;
        }
        if (count > 1) {
            serviceStandardItems[index] = TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A2");
            index++;
        }
        if (count > 2) {
            serviceStandardItems[index] = TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A3");
            index++;
        }
        if (count > 3) {
            serviceStandardItems[index] = TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A4");
        }
    }
	
	/**
	 * The current capacity is preselected by id, or nothing when no id matches. A choice is stored
	 * and labelled at once, and the list closes through activeDialog.
	 */
	public void showLoadCapacityDialog() {
        loadLoadCapacities();
        int selectedItem = -1;
        int i = 0;
        while (i < loadCapacityIds.length) {
            if (loadCapacityIds[i] == TerminalSettings.settingsReader.flags.roadClass) {
                selectedItem = i;
                break;
            }
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wybierz ładowność pojazdu");
        builder.setSingleChoiceItems(loadCapacityItems, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TerminalSettings.settingsReader.flags.roadClass = loadCapacityIds[which];
                updateLoadCapacityLabel();
                activeDialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.anuluj), new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
	
	/**
	 * Codes and names share positions after a blank entry with code 0.
	 */
	public void loadVehicleTypes() {
        List<Kind> types = TerminalSettings.terminalData.getKinds();
        vehicleTypeItems = new CharSequence[types.size() + 1];
        vehicleTypeIds = new int[types.size() + 1];
        vehicleTypeItems[0] = "";
        vehicleTypeIds[0] = 0;
        int i = 0;
        while (i < types.size()) {
            Kind type = types.get(i);
            vehicleTypeItems[i + 1] = type.name;
            vehicleTypeIds[i + 1] = type.code;
            i++;
        }
    }
	
	public void showBrandDialog() {
        loadBrands();
        int selectedItem = -1;
        int index = 0;
        while (index < brandItems.length) {
            // The current brand is found case-insensitively; -1 means none is preselected.
            if (brandItems[index].toString().equalsIgnoreCase(TerminalSettings.settingsReader.flags.startName)) {
                selectedItem = index;
                break;
            }
            index++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wybierz markę pojazdu");
        builder.setSingleChoiceItems(brandItems, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A different brand also clears the model, because the model list depends on the
                // brand. Picking the current brand again changes nothing.
                if (!brandItems[which].toString().equalsIgnoreCase(TerminalSettings.settingsReader.flags.startName)) {
                    TerminalSettings.settingsReader.flags.startName = brandItems[which].toString();
                    updateBrandLabel();
                    TerminalSettings.settingsReader.flags.endName = "";
                    updateModelLabel();
                }
                activeDialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
	
	public void showModelDialog() {
        loadModels();
        int selectedItem = -1;
        int index = 0;
        while (index < modelItems.length) {
            if (modelItems[index].toString().equalsIgnoreCase(TerminalSettings.settingsReader.flags.endName)) {
                selectedItem = index;
                break;
            }
            index++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wybierz model pojazdu");
        builder.setSingleChoiceItems(modelItems, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only a different model is stored; picking the current one changes nothing.
                if (!modelItems[which].toString().equalsIgnoreCase(TerminalSettings.settingsReader.flags.endName)) {
                    TerminalSettings.settingsReader.flags.endName = modelItems[which].toString();
                    updateModelLabel();
                }
                activeDialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
	
	public void showVehicleTypeDialog() {
        loadVehicleTypes();
        int selectedItem = -1;
        int i = 0;
        while (i < vehicleTypeIds.length) {
            if (vehicleTypeIds[i] == TerminalSettings.settingsReader.flags.speed) {
                selectedItem = i;
                break;
            }
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wybierz rodzaj pojazdu");
        builder.setSingleChoiceItems(vehicleTypeItems, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A different kind also resets the capacity to 0, because the capacity list is
                // loaded for the kind. Picking the current kind keeps the capacity.
                if (TerminalSettings.settingsReader.flags.speed != vehicleTypeIds[which]) {
                    TerminalSettings.settingsReader.flags.speed = vehicleTypeIds[which];
                    updateVehicleTypeLabel();
                    TerminalSettings.settingsReader.flags.roadClass = 0;
                    updateLoadCapacityLabel();
                }
                activeDialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }
	
	public void showStandardDialog() {
        int selectedItem = -1;
        // The stored standard is preselected only when it is a valid position in the list.
        if (serviceStandardItems.length > TerminalSettings.settingsReader.flags.routeMode) {
            selectedItem = TerminalSettings.settingsReader.flags.routeMode;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wybierz standard obsługi");
        builder.setSingleChoiceItems(serviceStandardItems, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list never has more than four entries, so this accepts any position the list
                // can report.
                if (which == 0 || which == 1 || which == 2 || which == 3) {
                    TerminalSettings.settingsReader.flags.routeMode = which;
                    updateServiceStandardLabel();
                }
                activeDialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        activeDialog = builder.create();
        activeDialog.show();
    }

	
	// Looks up the client data for the typed phone number in the background.
	private class PhoneLookupTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Runs off the main thread. Success means the server accepted the command and returned
         * code 0, and then lastClientPhone is replaced from settingsReader.filter.phone.
         */
        protected Boolean doInBackground(String... strings) {
            ServerConnection serverConnection = new ServerConnection();
            OrderRecord result = serverConnection.sendCommandWithArg(Constants.dispatcherClientData, strings[0]);
            if (result.isSuccess() && result.getResultCode() == 0) {
                lastClientPhone = new StringBuffer(TerminalSettings.settingsReader.filter.phone);
                return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
        }

        /**
         * Closes the wait dialog in both cases, but fills the client fields only on success, so
         * after a failed lookup the labels hidden before it stay hidden.
         */
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.booleanValue()) {
                fillClientFields();
            }
            super.onPostExecute(result);
        }

        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * The wait dialog cannot be cancelled by the user. It is kept in progressDialog so that
         * onPause can dismiss it.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(CDialogDyspozytorMobilnyZlecenie.this);
            progressDialog.setMessage("Proszę czekać...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }
	
}
