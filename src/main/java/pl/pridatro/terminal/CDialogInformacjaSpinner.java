/*
 * Message window that shows either text passed in its intent or the result of a request, with a
 * loading spinner until that result arrives. readIntentExtras fills the request key (requestId and
 * requestTime), the display text, sound, auto-close and SMS fields. onCreate then sends an SMS,
 * looks up or starts the request, or shows the given text at once. A BroadcastReceiver on action
 * and three SMS actions calls checkResult or updates the text, and CountdownHandler closes the
 * window when an auto_close count runs out. onDestroy stops the countdown and the sound and
 * unregisters the receiver.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;
import app.data.ReservationNotifier;
import app.data.SmsStatusTracker;

import java.util.ArrayList;

public class CDialogInformacjaSpinner extends CustomWindow {

    private TextView messageView;
    private Button okButton;

    /**
     * Results are looked up here by requestId and requestTime; checkResult and fetchInfo both use
     * it.
     */
    private DownloadManager resultStore = new DownloadManager();
    private BroadcastReceiver smsReceiver = null;
    /**
     * The same action is passed to OrderSendTask and registered in the receiver filter, and a
     * broadcast with it makes checkResult run again.
     */
    private String action = "BROADCAST_FUNKCJA_INFORMACJA";
    private String requestId = "";

    private long requestTime = 0;
    private ArrayList<String> extraList = new ArrayList<String>();
    private boolean automaticGpsInfo = false;

    private CountdownHandler closeTimer = null;
    /**
     * Seconds left before auto-close; zero means no countdown is started.
     */
    private int autoCloseSeconds = 0;

    /**
     * Value from the intentMapOn extra; -1 means none, and onDestroy checks navigation only when
     * it differs.
     */
    private int pendingId = -1;
    /**
     * Set from the intent and replaced by the order's code in showResult; 1 makes the OK button
     * open the login pad.
     */
    private int resultCode = 0;

    /**
     * Taken from the autoCloseAnswer extra; "O" makes a successful result close the window at once
     * instead of showing it.
     */
    private String source = "";
    private String prefixText = "";
    /**
     * Guards the one-time scroll listener, because the layout listener that adds it runs on every
     * layout pass.
     */
    boolean scrollListenerAdded = false;

    private ScrollView arrowScrollView;
    private LinearLayout arrowLayout;

    /**
     * Display text from the intent; null means the window must wait for a request result.
     */
    private String content = null;

    String smsNumber = "", smsBody = "";
    /**
     * Static and public, so every instance shares it; the sent and delivered notes are appended to
     * it.
     */
    public static String smsQueuedText = "SMS został przekazany do wysłania.";

    String smsSentText = "\n\n" + "SMS został wysłany.";
    String smsDeliveredText = "\n\n" + "SMS został dostarczony.";

    private long displayTime = Constants.NO_SOUND;

    /**
     * Same one-second self-rescheduling pattern as in CDialogGps. It is created on the UI thread,
     * so updateStatus may change the button and call finish.
     */
    class CountdownHandler extends Handler {
        private boolean stopped = false;

        public CountdownHandler() {
            super();
            scheduleTick(1000);
        }

        public void stop() {
            stopped = true;
        }

        public void cancel() {
            stop();
            removeCallbacksAndMessages(null);
        }

        public void scheduleTick(long delay) {
            if (stopped)
                return;

            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        public void handleMessage(Message msg) {
            updateStatus();
            scheduleTick(1000);
        }
    }

    /**
     * Odliczanie do automatycznego zamkniecia okna
     */
    private void updateStatus() {
        // Worked run with auto_close 3: startUpdates shows (3) and leaves 2, the ticks at one and
        // two seconds show (2) and (1), and the tick at three seconds finds 0 and finishes. Ticks
        // keep coming until onDestroy cancels the handler.
        if (autoCloseSeconds == 0)
            finish();
        else {
            String message = "Wyjście   (" + Integer.toString(autoCloseSeconds) + ")";
            okButton.setText(message);
            autoCloseSeconds--;
        }
    }

    private void startUpdates() {
        // Called from every onResume; the null check keeps a second resume from starting another
        // handler, and a zero count starts none.
        if (autoCloseSeconds > 0 && closeTimer == null) {
            updateStatus();
            closeTimer = new CountdownHandler();
        }
    }

    /**
     * Without animation the views switch at once; with it, the content fades in over the
     * platform's short animation time while the spinner fades out.
     */
    private void crossfadeContent(boolean crossfade) {
        final View contentView = findViewById(R.id.content);
        final View loadingView = findViewById(R.id.loading_spinner);

        if (!crossfade) {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        } else {
            Log.e("crossfade", "animacja");
            contentView.setAlpha(0f);
            contentView.setVisibility(View.VISIBLE);

            // setListener(null) clears any listener left on this view's animator, so no earlier
            // end callback fires on the content view.
            contentView.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(null);

            loadingView.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        // The spinner is set to GONE only after its fade ends, so it stops taking
                        // layout space without cutting the fade short.
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    private void hideContent() {
        final View contentView = findViewById(R.id.content);
        contentView.setVisibility(View.GONE);
    }

    private void unregisterSmsReceiver() {
        // The null check and reset keep the receiver from being unregistered twice, which the
        // platform rejects with an exception.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    private void fetchInfo() {
        // A task starts only when the store reports statusNew for this key; otherwise the result
        // is awaited through the broadcast.
        if (resultStore.checkResult(requestId, requestTime) == DownloadManager.statusNew) {
            OrderSendTask sendTask = new OrderSendTask();
            sendTask.configure(this, action, requestId, requestTime, extraList);
            sendTask.execute();
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        // Absent string extras become empty strings, so later equals and length calls work on
        // them.
        source = getIntent().getStringExtra(Constants.autoCloseAnswer);
        if (source == null)
            source = "";

        prefixText = getIntent().getStringExtra(Constants.intentInfoAppend);
        if (prefixText == null)
            prefixText = "";

        String reqId = getIntent().getStringExtra(Constants.function);
        if (reqId != null)
            requestId = reqId;

        // Zero when absent; together with requestId it forms the key for the result store.
        requestTime = getIntent().getLongExtra(Constants.timeSignature, 0);

        // Replaces the initial empty list, and is null when the extra is absent.
        extraList = getIntent().getStringArrayListExtra(Constants.sendParams);

        content = getIntent().getStringExtra(Constants.display);
        if (content != null) {
            // A prefix counts only at position 0. It is then cut off and the rest is parsed as
            // HTML, while any other text is shown as it is.
            if ((content.indexOf(TerminalSettings.htmlPrefix)) == 0) {
                content = content.substring(TerminalSettings.htmlPrefix.length());
                Spanned correct = Html.fromHtml(content);
                messageView.setText(correct);
            } else {
                messageView.setText(content);
            }
        }

        // The value from playAlert is kept for stopSound in onDestroy. It stays Constants.NO_SOUND
        // when no alarm was requested.
        int alarm = getIntent().getIntExtra(Constants.startAlarm, 0);
        if (alarm > 0) {
            displayTime = TerminalUtils.playAlert(alarm);
        }

        // These keys are literals, unlike the Constants keys above; automat_gps_info makes
        // onDestroy clear gpsInfoActive.
        automaticGpsInfo = getIntent().getBooleanExtra("automat_gps_info", false);
        autoCloseSeconds = getIntent().getIntExtra("auto_close", 0);
        resultCode = getIntent().getIntExtra(Constants.resultCode, 0);

        pendingId = getIntent().getIntExtra(Constants.intentMapOn, -1);

        smsNumber = intent.getStringExtra(Constants.phoneNumber);
        smsBody = intent.getStringExtra(Constants.smsText);
    }

    private void showResult(OrderRecord order) {
        CharSequence content = order.getDisplayText();

        String dalej = content.toString();

        if (dalej
                .indexOf(TerminalSettings.htmlPrefix) == 0) {
            dalej = dalej
                    .substring(TerminalSettings.htmlPrefix.length());
            // With a prefix, the two parts are joined by a dashed separator: prefix A and text B
            // give A, a blank line, the dashes, a blank line, then B. In the HTML branch the
            // prefix is parsed as markup too.
            if (prefixText.length() > 0)
                dalej = prefixText + "\n\n--------------\n\n" + dalej;
            Spanned correct = Html.fromHtml(dalej);

            messageView.setText(correct);
        } else {
            if (prefixText.length() > 0)
                dalej = prefixText + "\n\n--------------\n\n" + dalej;
            messageView.setText(dalej);
        }

        // Stored so the OK button can react to the order's result code.
        resultCode = order.getResultCode();
    }

    private void showContent() {
        final View contentView = findViewById(R.id.content);
        contentView.setVisibility(View.VISIBLE);

        final View loadingView = findViewById(R.id.loading_spinner);
        loadingView.setVisibility(View.GONE);
    }

    private void stopCountdown() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
    }


    /**
     * Returns false only when no ready record exists, which tells onCreate to start the request. A
     * record for another function or time is ignored but still returns true. Success with a source
     * other than O shows the text and keeps the window open, while success with O, or any failure,
     * sets the result and finishes.
     */
    public boolean checkResult(boolean animate) {
        OrderRecord order = resultStore.getResult(requestId, requestTime);

        if (order == null)
            return false;

        if (!order.isReady())
            return false;

        if (!(requestId.equals(order.getFunction())))
            return true;

        if (!(requestTime == order.getTimeSignature()))
            return true;

        if (order.isSuccess()) {
            if (!source.equals("O")) {
                showResult(order);
                crossfadeContent(animate);
            }
            // A successful reply message also updates the event count for replyEvent.
            if (requestId.equals(Constants.replyMessage))
                TerminalSettings.setEventCountDouble(TerminalSettings.replyEvent);

            Intent result = new Intent();
            setResult(RESULT_OK, result);

            if (!source.equals("O"))
                return true;

            if (requestId.equals("alarm"))
                result.putExtra(Constants.intentInfoAppend, order.getDisplayText());
        } else {
            Intent result = new Intent();
            setResult(RESULT_CANCELED, result);
        }

        finish();

        return true;
    }

    public void registerSmsReceiver() {
        // Returns early so the receiver is never registered twice.
        if (smsReceiver != null)
            return;

        smsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {

                Log.e(">>>> CDM", "BroadcastReceiver: START");
                // One receiver serves all four actions, and each branch checks its own action, so
                // one broadcast matches at most one branch.
                if (intent.getAction().equals(action)) {
                    checkResult(true);
                }

                if (intent.getAction().equals("BROADCAST_SMS_PUT")) {
                    boolean status = intent.getBooleanExtra(Constants.status, false);

                    // A false status leaves the screen unchanged.
                    if (!status)
                        return;

                    String info = intent.getStringExtra(Constants.info);
                    messageView.setText(info);

                    crossfadeContent(true);

                    closeSmsList();
                }

                if (intent.getAction().equals("BROADCAST_SMS_SENT")) {

                    // A missing time signature falls back to 1 here and to 2 for delivery. The
                    // status stored in SmsStatusTracker is 1 for sent and 2 for delivered.
                    long timeMark = intent.getLongExtra("time_signature", 1);

                    SmsStatusTracker.setStatus(timeMark, 1);

                    messageView.setText(smsQueuedText + smsSentText);
                }

                if (intent.getAction().equals("BROADCAST_SMS_DELIVERED")) {

                    long timeMark = intent.getLongExtra("time_signature", 2);

                    SmsStatusTracker.setStatus(timeMark, 2);

                    messageView.setText(smsQueuedText + smsDeliveredText);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        intentFilter.addAction("BROADCAST_SMS_PUT");
        intentFilter.addAction("BROADCAST_SMS_SENT");
        intentFilter.addAction("BROADCAST_SMS_DELIVERED");
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older
        // versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(smsReceiver, intentFilter);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.informacja_spinner);

        messageView = (TextView) findViewById(R.id.informacja_textView);
        okButton = (Button) findViewById(R.id.informacja_button_ok);

        // Text size is read from TerminalSettings.currentTimeout, and the click handlers below
        // change it through the same setting.
        messageView.setTextSize(TerminalSettings.currentTimeout);
        messageView.setTextColor(Color.WHITE);

        TerminalUtils.tintButton(okButton, 0xff009a00);
        findViewById(R.id.informacja_layout_all).setBackgroundColor(0xff004000);

        /* Uruchomienie */
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Orientation is forced only when the screen is off; otherwise the current orientation is
        // kept.
        boolean isScreenOn = pm.isScreenOn();

        TerminalUtils.addWindowFlags(this.getWindow());
        if (!isScreenOn) {
            // przy wygaszonym ekranie orientacja ustawiana wedlug ustawien
            if (TerminalSettings.orientationMode == 2) { // landscape
                // Rotation 0 or 1 gives normal landscape and any other value reverse landscape;
                // for portrait, rotation 0 or 3 gives normal portrait.
                if (TerminalSettings.screenRotation == 0 || TerminalSettings.screenRotation == 1)
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (TerminalSettings.orientationMode == 1) { // portrait
                if (TerminalSettings.screenRotation == 0 || TerminalSettings.screenRotation == 3)
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }

        }

        // Content starts hidden, so only the spinner shows until text or a result is ready.
        hideContent();

        readIntentExtras();

        // The receiver is registered before the SMS is sent or the request started, so a broadcast
        // that comes back quickly is not missed.
        if (requestId.equals("sms") && smsNumber.length() > 1) {
            registerSmsReceiver();
            ReservationNotifier notifier = new ReservationNotifier();
            notifier.sendSms(requestTime, smsNumber, smsBody);
        } else if (content == null) {
            registerSmsReceiver();

            // checkResult runs first, without animation, in case the result is already stored;
            // only when it returns false is a new request sent.
            if (!checkResult(false))
                fetchInfo();
        } else {
            showContent();
        }

        arrowScrollView = (ScrollView) findViewById(R.id.Arrow_scrollView);
        arrowLayout = (LinearLayout) findViewById(R.id.Arrow_linearLayout);

        // This listener is never removed, so the arrows are recomputed after every layout, for
        // example when the text or its size changes.
        arrowScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = arrowScrollView.getViewTreeObserver();
                updateArrows();
                if (!scrollListenerAdded) {
                    vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            updateArrows();
                        }
                    });
                    scrollListenerAdded = true;
                }
            }
        });


        /* ------------------------------------------------------------------------------------------------------------------------------------- */
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A result code of 1 opens the login pad before this window closes.
                if (resultCode == 1) {
                    Intent intent = new Intent(getApplicationContext(), CDialogNumpadLogin.class);
                    intent.putExtra("opis", "Logowanie. Podaj hasło.");
                    intent.putExtra("pswd", false);
                    intent.putExtra("funkcja", "logowanie");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
                finish();
            }
        });

        messageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                messageView.setTextSize(TerminalSettings.increaseTimeout());
            }
        });

        messageView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long click, so the short-click handler does not also
            // enlarge the text.
            public boolean onLongClick(View v) {
                messageView.setTextSize(TerminalSettings.decreaseTimeout());
                return true;
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps any later tick from calling finish or touching the button after
        // destruction.
        stopCountdown();

        TerminalUtils.stopSound(displayTime);

        if (automaticGpsInfo)
            TerminalSettings.gpsInfoActive = false;

        unregisterSmsReceiver();

        // Navigation is relaunched only when a pending id was passed and isNavigationAppRunning
        // reports true for it.
        if (pendingId != -1) {
            if (TerminalUtils.isNavigationAppRunning(this, pendingId))
                TerminalUtils.launchNavigation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Odwieszenie / ponowne wlaczenie
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each return to the foreground applies this window's delay and the default minimum time,
        // then resumes any countdown.
        TerminalSettings.setDelaySeconds(TerminalSettings.infoDelay);
        TerminalSettings.setMinTime(TerminalSettings.defaultMinTime);

        startUpdates();
    }

    /**
     * Zamkniecie aktywnosci listy sms
     */
    public void closeSmsList() {
        // Sets RESULT_OK and broadcasts the close request through the application context; this
        // window itself stays open.
        Intent result = new Intent();
        setResult(RESULT_OK, result);

        Intent intent = new Intent("BROADCAST_ZAMKNIJ_ACTIVITY_LISTA_SMS");
        TerminalSettings.appContext.sendBroadcast(intent);
    }

    public void updateArrows() {
        int scrollY = arrowScrollView.getScrollY();
        int alpha = 0;

        ImageView topArrow = (ImageView) findViewById(R.id.arrow_up_imageView);
        // Arrow opacity is five per scrolled pixel, clamped to 0..255: a scrollY of 20 gives 100,
        // and 51 or more gives full opacity.
        alpha = scrollY * 5;
        alpha = (alpha > 255) ? 255 : alpha;
        alpha = (alpha < 0) ? 0 : alpha;
        topArrow.setAlpha(alpha);

        ImageView bottomArrow = (ImageView) findViewById(R.id.arrow_down_imageView);
        // The remaining scroll distance drives the lower arrow: a layout of 1000, a view of 800
        // and a scrollY of 150 leave 50, which gives 250. At the bottom, or with short content,
        // the value is 0 or below and the arrow is hidden.
        alpha = (arrowLayout.getHeight() - arrowScrollView.getHeight() - scrollY) * 5;
        alpha = (alpha > 255) ? 255 : alpha;
        alpha = (alpha < 0) ? 0 : alpha;
        bottomArrow.setAlpha(alpha);
    }

}
