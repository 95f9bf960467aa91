/*
 * Stand-in for the entry point of the card-payment app's client library (Payleven): the check
 * whether the payment app is installed, the start of a payment, the payment history and the store
 * page of the app. Neither the library nor the app can be had here, so this stand-in answers
 * unpaid: the app counts as not installed, no payment is started and no payment is ever done.
 * Only a test's own call to setInstalled(true) makes it hand payments to an app (an activity for
 * the intent actions below), whose result then decides paid or not.
 */
package payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class PaymentAppCheck {
    /** What the payment app would answer; nothing on this device does. */
    public static final String ACTION_PAYMENT = "payment.action.PAYMENT";
    public static final String ACTION_HISTORY = "payment.action.HISTORY";

    /** Extras of the payment intent and of its result. */
    public static final String EXTRA_API_KEY = "payment_api_key";
    public static final String EXTRA_PAYMENT_ID = "payment_id";
    public static final String EXTRA_AMOUNT = "payment_amount";
    public static final String EXTRA_CURRENCY = "payment_currency";
    public static final String EXTRA_DESCRIPTION = "payment_description";
    public static final String EXTRA_EMAIL = "payment_email";
    /** Set in the result to STATUS_PAID by the app once the card payment went through. */
    public static final String EXTRA_STATUS = "payment_status";
    public static final String STATUS_PAID = "paid";

    /** Request code of the payment started for a result. */
    public static final int REQUEST_PAYMENT = 2101;

    private static String apiKey = "";
    // no payment app here: only a test's own call sets this
    private static boolean installed = false;

    private PaymentAppCheck() {
    }

    /** For tests only: pretend the payment app is (or is not) installed. */
    public static void setInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static boolean isInstalled(Activity activity) {
        return installed;
    }

    public static boolean isPaylevenInstalled(Activity activity) {
        return isInstalled(activity);
    }

    /**
     * Hands the payment to the app, whose result comes back to the activity's onActivityResult.
     * Without the app nothing starts, so nothing is paid.
     */
    public static void startPayment(Activity activity, String paymentId, PaymentRequest request) {
        if (!isInstalled(activity))
            return;
        Intent intent = new Intent(ACTION_PAYMENT);
        intent.putExtra(EXTRA_API_KEY, apiKey);
        intent.putExtra(EXTRA_PAYMENT_ID, paymentId);
        intent.putExtra(EXTRA_AMOUNT, request.amount);
        intent.putExtra(EXTRA_CURRENCY, request.currency.getCurrencyCode());
        intent.putExtra(EXTRA_DESCRIPTION, request.description);
        if (request.email != null)
            intent.putExtra(EXTRA_EMAIL, request.email);
        try {
            activity.startActivityForResult(intent, REQUEST_PAYMENT);
        } catch (ActivityNotFoundException e) {
            // the app went away: no payment
        }
    }

    public static void openHistory(Activity activity) {
        if (!isInstalled(activity))
            return;
        try {
            activity.startActivity(new Intent(ACTION_HISTORY));
        } catch (ActivityNotFoundException e) {
            // the app went away: no history to show
        }
    }

    /** Opens the store's page of the payment app so the driver can install it. */
    public static void openStorePage(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=payleven")));
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }

    /** True only when the app's result says the payment went through. */
    public static boolean isPaid(Bundle result) {
        return result != null && STATUS_PAID.equals(result.getString(EXTRA_STATUS));
    }
}
