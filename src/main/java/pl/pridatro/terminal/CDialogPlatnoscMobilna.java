/*
 * Runs a dialog that asks a server for the state of a mobile payment and lets the user send a new
 * payment amount. onCreate reads the order id and time signature from the intent, hides both
 * content panels and registers a broadcast receiver. It then tries handleResult on the cached
 * answer and, if none is ready, starts an OrderSendTask. When that task broadcasts on
 * intentFilter, handleResult reads the same cache entry again and either reveals a panel or closes
 * the dialog. Sending a payment opens a CDialogPytaniePM confirmation, and an OK result from it
 * closes this dialog.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.data.AmountWatcher;
import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

public class CDialogPlatnoscMobilna extends CustomWindow
{
    private Button                  okButton;
    private TextView                infoText;
    private ScrollView arrow_sc;
    private LinearLayout arrow_ll;
    /**
     * Answers are cached under the pair (type, id); requestInfo and handleResult both look up the
     * same key.
     */
    private DownloadManager    cachePlatnosciMobilnych = new DownloadManager();
    /**
     * Null means no receiver is registered; registerResultReceiver and unregisterResultReceiver
     * both test and reset it.
     */
    BroadcastReceiver               oczekiwaniec=null;
    /**
     * The same action string is given to OrderSendTask and to the receiver's filter, so they must
     * match for the answer to be noticed.
     */
    String                          intentFilter="BROADCAST_FUNKCJA_INFORMACJA";
    String                          type="";
    long                            id=0;
    /**
     * Parameters for the task; readIntentData adds the order id as its only element.
     */
    ArrayList<String>               bui=new ArrayList<String>();
    /**
     * onGlobalLayout runs on every layout pass, so this flag keeps the scroll listener from being
     * added again each time.
     */
    boolean                         arrowListenerAdded = false;
    private EditText amount = null;
    int requestId = 0;
    private class ArrowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener

    {
        public void onGlobalLayout() {
        ViewTreeObserver x = arrow_sc.getViewTreeObserver();
        // Arrow alpha depends on view heights, which can change after any layout, so it is
        // recomputed here.
        updateArrowsState();
            // the scroll listener is attached only once
            if (!arrowListenerAdded) {
                x.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {
                        updateArrowsState();
                    }
                });
                arrowListenerAdded = true;
            }
        }
    }
    private class OkClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            finish();
        }
    }
    private class SendClickListener implements View.OnClickListener
    {
        public void onClick(View v) {
            // The amount is checked in three steps: text that does not parse and zero both show
            // the invalid-amount toast, while negative values show the minimum-amount toast.
            int quantityValue;
            try {
                quantityValue = Integer.parseInt(AmountWatcher.getAmountText(amount));
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.rbg_toast_niewlasciwa_kwota).toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (quantityValue == 0) {
                String message = getResources().getText(R.string.rbg_toast_niewlasciwa_kwota).toString();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                return;
            }
            if (quantityValue < 1) {
                String message = getResources().getText(R.string.rbg_toast_minimalna_kwota).toString();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                return;
            }
            // the amount is entered in grosze
            double v1 = quantityValue;
            // For example, 1250 grosze divides to 12.5 and is shown as "12.50 zł"; the decimal
            // separator follows the default locale.
            String message = "Czy wysłać wpisaną płatność do systemu:\n" + "\n" +
                    "płatność: " + "mobilna" + "\n" +
                    "kwota: " + String.format("%.2f", v1 / 100) + " zł" ;
            Intent pyt = new Intent(TerminalSettings.appContext, CDialogPytaniePM.class);
            pyt.putExtra(Constants.displayP, message);
            pyt.putExtra(Constants.functionAlt, Constants.mobilePaymentSet);
            pyt.putExtra(Constants.messageOrderIdO, requestId);
            pyt.putExtra(Constants.amount, quantityValue);
            // The answer comes back in onActivityResult under paymentRequestCode.
            startActivityForResult(pyt, TerminalSettings.paymentRequestCode);
        }
    }

    private class CloseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            finish();
        }
    }
    /**
     * With k true the chosen panel fades in and the spinner fades out; with k false they switch at
     * once. Result code 0 selects the content panel and any other code selects content_info.
     */
    private void crossfade(boolean k, OrderRecord b) {
        View o = findViewById(b.getResultCode() == 0 ? R.id.content : R.id.content_info);
        View i = findViewById(R.id.loading_spinner);
        if (!k) {
            o.setVisibility(View.VISIBLE);
            i.setVisibility(View.GONE);
        } else {
            // Set the content to 0% opacity but visible, so that it is visible
            // (but fully transparent) during the animation.
            Log.e("crossfade", "animacja");
            o.setAlpha(0f);
            o.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            o.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(
                            android.R.integer.config_shortAnimTime))
                    .setListener(null);

            i.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(
                            android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The spinner is set to GONE only after its fade ends, so it stays
                            // visible while it fades.
                            i.setVisibility(View.GONE);
                        }
                    });
        }

    }

    /**
     * Both panels are hidden so that only the loading spinner shows until an answer is handled.
     */
    private void hideContent()
    {
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.content_info).setVisibility(View.GONE);
    }

    private void unregisterResultReceiver()
    {
        // The null test lets this run when nothing was registered, and clearing the field prevents
        // a second unregister.
        if (oczekiwaniec != null)
        {
            unregisterReceiver(oczekiwaniec);
            oczekiwaniec = null;
        }
        return;
    }

    private void requestInfo()
    {
        // A request is sent only when the cache reports statusNew for this key, so an answer that
        // is pending or already present causes no new request.
        if (cachePlatnosciMobilnych.checkResult(type, id) != DownloadManager.statusNew) return;

        OrderSendTask t = new OrderSendTask();
        t.configure(this, intentFilter, type, id, bui);//platnosc mobilna
        t.execute();

        return;
    }
    private void readIntentData()
    {
        // Missing extras default to 0 for both the order id and the time signature.
        requestId = getIntent().getIntExtra(Constants.orderId, 0);
        bui.add(Integer.toString(requestId));
        type = Constants.mobilePaymentCheck;
        id = getIntent().getLongExtra(Constants.timeSignature, 0);
        return;
    }

    private void fillContent(OrderRecord b)
    {}
    private void showInfoText(OrderRecord b)
    {
        CharSequence           tekst;
        String                 dw = b.getDisplayText();

        tekst = dw;
        // The text is treated as HTML only when the prefix is at the very start; the prefix is
        // removed before parsing.
        if (dw.indexOf(TerminalSettings.htmlPrefix) == 0)
        {
            dw = dw.substring(TerminalSettings.htmlPrefix.length());
            tekst = Html.fromHtml(dw);
            infoText.setText(tekst);
            return;
        }

        infoText.setText(tekst);
        return;
    }


    /**
     * Handles the cached answer; returns false when no answer is available yet.
     */
    public boolean handleResult(boolean k)
    {
        // k is false for the first check from onCreate and true when called from the broadcast,
        // which makes the panel animate in.
        OrderRecord        b;
        Intent                  d;

        d = null;
        b = cachePlatnosciMobilnych.getResult(type, id);
        if (b == null) return false;
        if (b.isReady() == false) return false;
        // A record for another function or time signature returns true without any change, so
        // onCreate sends no request and the spinner stays.
        if (type.equals(b.getFunction()) == false || id != b.getTimeSignature()) return true;

        if (b.isSuccess())
        {
            // Success with code 0 reveals the content, sets RESULT_OK and keeps the dialog open.
            if (b.getResultCode() == 0)
            {
                fillContent(b);
                crossfade(k, b);
                d = new Intent();
                setResult(RESULT_OK, d);
                return true;
            }
            else
            {
                if (b.getResultCode() == 0)
                {
                    showInfoText(b);
                    crossfade(k, b);
                    d = new Intent();
                    setResult(RESULT_OK, d);
                    return true;
                }
                else
                {
                    // A successful answer with a nonzero code is shown in
                    // CDialogInformacjaSpinner, and this dialog then finishes below.
                    String          info = b.getDisplayText();
                    Intent          i = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);

                    if (info != null) i.putExtra("display", info);
                    i.putExtra(Constants.resultCode, b.getResultCode());
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    TerminalSettings.appContext.startActivity(i);
                }

            }
        }
        else
        {
            // A failed answer sets RESULT_CANCELED before the dialog closes.
            d = new Intent();
            setResult(RESULT_CANCELED, d);
        }

        finish();
        return true;
    }

    public void registerResultReceiver()
    {
        IntentFilter            filter;

        // This return prevents registering a second receiver for the same action.
        if (oczekiwaniec != null) return;
        oczekiwaniec=new BroadcastReceiver()
        {
            public void onReceive(Context con, Intent intent)
            {
                String              s;

                Log.e(">>>> CDM", "BroadcastReceiver: START");
                s = intent.getAction();
                if (s.equals(intentFilter))
                {
                    handleResult(true);
                }

                return;
            }
        };
        filter = new IntentFilter();
        filter.addAction(intentFilter);
        registerReceiver(oczekiwaniec, filter);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a declined confirmation, leaves the dialog open so the amount
        // can be changed.
        if (requestCode == TerminalSettings.paymentRequestCode && resultCode == RESULT_OK) {
            finish();
        }
    }

    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.platnosc_mobilna);
        infoText = (TextView) findViewById(R.id.informacja_textView);
        okButton = (Button) findViewById(R.id.informacja_button_ok);
        // Text size is read from TerminalSettings.currentTimeout, and tap and long press below change
        // the same value.
        infoText.setTextSize(TerminalSettings.currentTimeout);
        infoText.setTextColor(Color.WHITE);
        TerminalUtils.tintButton(okButton, 0xff009a00);
        Button closeButton = (Button) findViewById(R.id.rbg_button_ok);
        TerminalUtils.tintButton(closeButton, 0xff009a00);
        Button button_rbg_wyslij = (Button) findViewById(R.id.button_rbg_wyslij);
        TerminalUtils.tintButton(button_rbg_wyslij, 0xff9a0000);
        ((TextView) findViewById(R.id.pm_textView_adres)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.pm_textView_kwota)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.pm_textView_naglowek)).setTextColor(Color.WHITE);
        findViewById(R.id.pm_layout_all).setBackgroundColor(0xff004020);
        amount = (EditText) findViewById(R.id.editText_kwota);
        // readIntentData must run first because handleResult and requestInfo rely on type and id.
        // The receiver is registered before requestInfo so that the task's broadcast cannot arrive
        // unheard.
        readIntentData();
        hideContent();
        registerResultReceiver();
        if (handleResult(false) == false) requestInfo();
        amount.addTextChangedListener(new AmountWatcher(amount));
        button_rbg_wyslij.setOnClickListener(new SendClickListener());
        closeButton.setOnClickListener(new CloseClickListener());
        arrow_sc=(ScrollView)findViewById(R.id.Arrow_scrollView);
        arrow_ll=(LinearLayout)findViewById(R.id.Arrow_linearLayout);
        arrow_sc.getViewTreeObserver().addOnGlobalLayoutListener(new ArrowLayoutListener());
        okButton.setOnClickListener(new OkClickListener());
        infoText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A tap enlarges the text and a long press shrinks it; both go through the shared
                // TerminalSettings value.
                infoText.setTextSize(TerminalSettings.increaseTimeout());
            }
        });
        infoText.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View view)
            {
                infoText.setTextSize(TerminalSettings.decreaseTimeout());
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return;
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering here stops the receiver from outliving the activity.
        unregisterResultReceiver();

        return;
    }


    /**
     * Each arrow's alpha is 5 per pixel, clamped to 0..255. The up arrow uses the scroll offset,
     * so 20 px scrolled gives alpha 100 and full opacity comes at 51 px.
     */
    public void updateArrowsState() {
        int position = arrow_sc.getScrollY();
        ImageView up_arrow = (ImageView) findViewById(R.id.arrow_up_imageView);
        up_arrow.setAlpha(position * 5 > 255 ? 255 : position * 5 < 0 ? 0 : position * 5);
        ImageView down_arrow = (ImageView) findViewById(R.id.arrow_down_imageView);
        // The down arrow uses the distance still left to scroll: a 1000 px layout in a 600 px view
        // scrolled to 380 leaves 20 px, which gives alpha 100.
        down_arrow.setAlpha((arrow_ll.getHeight() - arrow_sc.getHeight() - position) * 5 > 255 ? 255 : (arrow_ll.getHeight() - arrow_sc.getHeight() - position) * 5 < 0 ? 0 : (arrow_ll.getHeight() - arrow_sc.getHeight() - position) * 5);
    }

}
