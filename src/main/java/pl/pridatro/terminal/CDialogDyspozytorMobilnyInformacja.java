/*
 * Shows one dispatcher message in a full-screen dialog, either from the launching intent's display
 * text or by fetching it. When no text is passed, onCreate registers a receiver for
 * BROADCAST_FUNKCJA_INFORMACJA. It then checks the DownloadManager for a stored result under
 * messageKey and messageId, and otherwise starts an OrderSendTask. Each matching broadcast calls
 * refreshMessage, which renders the reply, sets the activity result and then stays open, finishes,
 * or reopens this dialog with the reply. onResume starts an optional per-second countdown that
 * finishes the dialog, and onDestroy stops that countdown, the alert sound and the receiver.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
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

import java.util.ArrayList;

public class CDialogDyspozytorMobilnyInformacja extends CustomWindow {

    private Button exitButton;
    private TextView messageText;
    private ScrollView arrowScrollView;
    private LinearLayout arrowContainer;

    /**
     * Queried with the messageKey/messageId pair: checkResult decides whether a request is sent,
     * and getResult supplies the reply.
     */
    private DownloadManager messageStore = new DownloadManager();
    /**
     * Non-null only between registerStatusReceiver and unregisterStatusReceiver; the null checks
     * in both make repeated calls no-ops.
     */
    BroadcastReceiver statusReceiver = null;

    // Message identity
    String messageKey = "";
    /**
     * Together with messageKey, identifies the request; refreshMessage ignores stored results
     * whose function or time signature differ. Both come from the intent, with "" and 0 when
     * absent.
     */
    long   messageId = 0;
    /**
     * Request parameters handed to OrderSendTask; replaced by the intent extra, which is null when
     * that extra is absent.
     */
    ArrayList<String> messageArgs = new ArrayList<String>();

    /**
     * Set from the automat_gps_info extra; when true, onDestroy clears
     * TerminalSettings.gpsInfoActive.
     */
    private boolean gpsInfoMode = false;
    private AutoCloseTimer autoCloseTimer = null;
    /**
     * Seconds left before the dialog closes itself; 0 disables the countdown in startUpdates, and
     * updateStatus decrements it once per tick.
     */
    private int autoCloseSeconds = 0;
    /**
     * A value of 1 makes the exit button open the login numpad before finishing; set from the
     * intent, then overwritten by the result code of a fetched reply.
     */
    private int requiresLogin = 0;
    /**
     * Echoed back, with resultNumber, in the RESULT_OK intent; may be null when the extra is
     * missing, which refreshMessage checks.
     */
    private String resultValue = "";
    private int  resultNumber = 0;
    /**
     * Guards the scroll listener so the repeatedly fired global-layout callback adds it only once.
     */
    boolean scrollListenerAdded = false;

    /**
     * Inner handler class for auto-close countdown.
     */
    class AutoCloseTimer extends Handler {
        /**
         * Once set, scheduleTick posts nothing more, so the tick chain ends after the current
         * message.
         */
        private boolean stopped = false;

        /**
         * The no-argument Handler binds to the creating thread's Looper, here the UI thread from
         * onResume; the first tick fires one second after construction.
         */
        public AutoCloseTimer() {
            scheduleTick(1000);
        }

        public void stop() {
            stopped = true;
        }

        public void cancel() {
            stop();
            // stop alone would let an already queued tick run once more; removing all messages
            // drops it.
            removeCallbacksAndMessages(null);
        }

        public void scheduleTick(long delayMillis) {
            if (stopped)
                return;
            // Dropping any pending tick first keeps at most one tick queued.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            updateStatus();
            // Rescheduling after updateStatus keeps a one-second period; after finish the chain
            // keeps going until onDestroy cancels it.
            scheduleTick(1000);
        }
    }

    /**
     * Each call shows the current count on the exit button and then decrements it, so auto_close 3
     * shows (3), (2), (1) at one-second steps and finishes on the fourth call, three seconds after
     * resume.
     */
    private void updateStatus() {
        // exit after some time.
        if (autoCloseSeconds == 0) {
            finish();
            return;
        }
        String buttonText = "Wyjście" + "   (" + Integer.toString(autoCloseSeconds) + ")";
        exitButton.setText(buttonText);
        autoCloseSeconds -= 1;
    }

    /**
     * Called from every onResume; the counter is not reset from the intent, and onPause does not
     * stop the timer, so counting continues while paused. The first update runs at once so the
     * count shows before the first tick, and any old timer is cancelled so only one runs.
     */
    private void startUpdates() {
        if (autoCloseSeconds > 0) {
            updateStatus();

            stopAutoClose();
            autoCloseTimer = new AutoCloseTimer();
        }
    }

    /**
     * Show the content view (with fade-in animation) and remove/hide the spinner.
     * Works with the simple `R.layout.informacja_spinner` layout that contains
     * `R.id.loading_spinner` and `R.id.content`.
     */
    private void crossfadeContent(final boolean animated) {
        final View content = findViewById(R.id.content);
        final View spinner = findViewById(R.id.loading_spinner);
        // Without animation the swap is immediate, which is what refreshMessage(false) uses during
        // onCreate when the reply is already stored.
        if (!animated) {
            content.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            return;
        }
        else
            Log.e("crossfade","animacja");

      // Fade in content and fade out spinner
        content.setAlpha(0f);
        content.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on the view's reused ViewPropertyAnimator, so
        // an earlier end callback does not fire here.
        content.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
        // The spinner is set GONE only when its fade ends; hiding it at once would cut the
        // animation short.
        spinner.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            spinner.setVisibility(View.GONE);
        }
    });
    }

    private void hideContent() {
        // Ensure content is hidden initially for all cases; caller will show spinner or content
        View content = findViewById(R.id.content);
        // The spinner's visibility is left as the layout defines it.
        content.setVisibility(View.GONE);
    }

    private void requestInfo()
    {
        // Only the statusNew status sends a request; any other status for this key and id sends
        // nothing. The task is given the same action string the receiver filters on.
        if (messageStore.checkResult(messageKey, messageId) == DownloadManager.statusNew) {
            OrderSendTask task = new OrderSendTask();
            task.configure(this, "BROADCAST_FUNKCJA_INFORMACJA", messageKey, messageId, messageArgs);
            task.execute();
        }
    }

    private void readIntentExtras() {
        // read parameters ------------------------------------------------------------------------
        // Identify the message we refer to.
        String intentMessageKey = getIntent().getStringExtra(Constants.function);
        if (intentMessageKey != null)
            messageKey = intentMessageKey;
        messageId = getIntent().getLongExtra(Constants.timeSignature, 0);
        messageArgs = getIntent().getStringArrayListExtra(Constants.sendParams);

        String message = getIntent().getStringExtra(Constants.display);
        // Records the raw extra; a null here is what makes onCreate fetch the message instead of
        // showing it.
        messageTextExtra = message;
        if (message != null)
        {
            // Check if the message contains HTML tags
            final String htmlPrefix = TerminalSettings.htmlPrefix;
            // The prefix must sit at index 0; it is stripped before rendering, and
            // messageTextExtra then holds the stripped text.
            if (message.indexOf(htmlPrefix) == 0) {
                message = messageTextExtra = message.substring(htmlPrefix.length());
                messageText.setText(Html.fromHtml(message));
            } else {
                messageText.setText(message);
            }
        }
        int alertType = getIntent().getIntExtra(Constants.startAlarm, 0);

        // switch on sound if required -------------------------------------------------------------
        if (alertType > 0) {
            // The returned handle is kept so onDestroy can stop the alert through
            // TerminalUtils.stopSound.
            screenLockHandle = TerminalUtils.playAlert(alertType);
        }

        gpsInfoMode = getIntent().getBooleanExtra("automat_gps_info", false);
        autoCloseSeconds = getIntent().getIntExtra("auto_close", 0);
        requiresLogin = getIntent().getIntExtra(Constants.loginRequiredExtra, 0);
        resultValue = getIntent().getStringExtra(Constants.messageType);
        resultNumber = getIntent().getIntExtra(Constants.messageOrderId, 0);
    }

    private void unregisterStatusReceiver() {

        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Same prefix rule as readIntentExtras, applied to the reply; expects getDisplayText to return
     * non-null text. currentMessage keeps the text without the prefix, and refreshMessage finishes
     * when it is empty.
     */
    private void applyMessage(final OrderRecord order) {
        String message = order.getDisplayText();
        currentMessage = message;
        // Check if the message contains HTML tags
        final String htmlPrefix = TerminalSettings.htmlPrefix;
        if (message.indexOf(htmlPrefix) == 0) {
            message = currentMessage = message.substring(htmlPrefix.length());
            messageText.setText(Html.fromHtml(message));
        } else {
            messageText.setText(message);
        }
        // The reply's result code replaces the intent value, so a code of 1 makes the exit button
        // open the login numpad.
        requiresLogin = order.getResultCode();
    }


    /**
     * Show the main content and hide the loading spinner.
     */
    private void showLoadingSpinner() {
        // Immediate content/spinner swap, the same as crossfadeContent(false).
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    /**
     * Cancels and forgets the timer; called before a new timer is created and again in onDestroy.
     */
    private void stopAutoClose() {
        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
            autoCloseTimer = null;
        }
    }

    /**
     * Stays Constants.NO_SOUND unless readIntentExtras started an alert.
     */
    long screenLockHandle = Constants.NO_SOUND;
    String messageTextExtra = null;
    /**
     * Reply text with any HTML prefix removed; set only by applyMessage.
     */
    String currentMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.informacja_spinner);

        // These lookups must come before readIntentExtras, which writes into messageText.
        messageText = (TextView) findViewById(R.id.informacja_textView);
        exitButton = (Button) findViewById(R.id.informacja_button_ok);

        // text size ------------------------------------------------------------------------------
        messageText.setTextSize(TerminalSettings.currentTimeout);

        // colors ---------------------------------------------------------------------------------
        messageText.setTextColor(Color.WHITE);
        TerminalUtils.tintButton(exitButton, 0xFF009A00);
        findViewById(R.id.informacja_layout_all).setBackgroundColor(0xFF004000);

        // check if display is locked -------------------------------------------------------------
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Orientation is locked only when the screen was off at creation; otherwise the dialog
        // follows the current orientation.
        boolean isDisplayLocked = !pm.isScreenOn();
      TerminalUtils.addWindowFlags(getWindow());

      // Keep into consideration orientation mode for dialog ------------------------------------------------------
      if (isDisplayLocked) {
        // Mode 2 maps rotation 0 or 1 to landscape and any other rotation to reverse landscape.
        // Mode 1 maps 0 or 3 to portrait and others to reverse portrait; for example, mode 1 with
        // rotation 2 gives reverse portrait. Other modes lock nothing.
        if (TerminalSettings.orientationMode == 2) {
          if (TerminalSettings.screenRotation == 0 || TerminalSettings.screenRotation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          }
        } else if (TerminalSettings.orientationMode == 1) {
          if (TerminalSettings.screenRotation == 0 || TerminalSettings.screenRotation == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          }
        }
      }

        // Initially hide content; we'll show either content or spinner after initialization
        hideContent();

        readIntentExtras();

        // If no message text passed, show a full-screen spinner and request the message
        if (messageTextExtra == null)
        {

            // register receiver -----------------------------------------------------------------------
            // first, so that we will catch whatever happens below
            registerStatusReceiver();

            // A reply already stored is shown without animation; false means nothing is ready yet,
            // so a request is sent. true also comes back when the stored result carries a
            // different function or time signature, and then no request is sent.
            boolean result = refreshMessage(false);
            if (!result)
                requestInfo();
        }
        else {
            // if you already have message, shows it
            showLoadingSpinner();
        }

        // define item for scroll arrows -----------------------------------------------------------
        arrowScrollView = findViewById(R.id.Arrow_scrollView);
        arrowContainer = findViewById(R.id.Arrow_linearLayout);

        // position arrows on screen ---------------------------------------------------------------
        arrowScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                final ViewTreeObserver observer = arrowScrollView.getViewTreeObserver();
                // Arrow opacity is recomputed after every layout pass, so changes in content
                // height are reflected.
                updateArrows();

                if (!scrollListenerAdded) {

                    observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            updateArrows();
                        }
                    });
                    scrollListenerAdded = true;
                }
            }
        });

        // define exit button behaviour -------------------------------------------------------------
        exitButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // check if we are in 'login required' state
                // if yes, pop-up Numpad
                if (requiresLogin == 1)
                {
                    // pop-up to request for password
                    Intent i = new Intent(getApplicationContext(), CDialogNumpadLogin.class);
                    i.putExtra("opis", "Logowanie. Podaj has\u0142o.");
                    i.putExtra("pswd",false);
                    i.putExtra("funkcja","logowanie");
                    // The login numpad is started from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK; the dialog finishes whether or not a login was
                    // requested.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getApplicationContext().startActivity(i);
                }
                finish();
            }
        });

        // Enable the user to increase/decrease message textSize with a short/long click:
        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increase the font size
                messageText.setTextSize(TerminalSettings.increaseTimeout());
            }
        });

        messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Decrease the font size
                messageText.setTextSize(TerminalSettings.decreaseTimeout());
                // Returning true consumes the long press, so the short-click handler does not also
                // enlarge the text.
                return (true);
            }
        });

    }

    /**
     * refreshMessage
     * Sets the message text in the textview, crossfades the layout and adjusts requiresLogin.
     * Returns false if no valid result is available yet, true otherwise.
     */
    public boolean refreshMessage(boolean isBroadcast)
    {
        // Returns false while there is no stored result or it is not ready yet.
        OrderRecord order = messageStore.getResult(messageKey, messageId);
        if (order == null)
            return false;

        if (! order.isReady())
            return false;

        if (messageKey.equals(order.getFunction()) == false || messageId != order.getTimeSignature())
            return true;  // order does not belong to current message.


        if (order.isSuccess())
        {
            applyMessage(order);

            // Animated only when triggered by the broadcast; during onCreate the content is
            // swapped in at once.
            crossfadeContent(isBroadcast);

            int resultCode = order.getResultCode();
            // Result code 0 reports success to the caller with resultValue and resultNumber. The
            // dialog stays open to show the reply unless its text is empty, in which case it
            // closes at once.
            if (resultCode == 0) {
                Intent intent = new Intent();
                if (resultValue != null)
                    intent.putExtra(Constants.messageType, resultValue);
                intent.putExtra(Constants.messageOrderId,resultNumber );
                setResult(Activity.RESULT_OK, intent);
                if (currentMessage == null || currentMessage.length()== 0)
                    finish();
            }

            if (resultCode == 0)
                return true;

            // show the reply in a new dialog
            String messageInfo = order.getDisplayText();
            Intent intent2 = new Intent(this,CDialogDyspozytorMobilnyInformacja.class);
            if (messageInfo != null)
                intent2.putExtra("display", messageInfo);
            intent2.putExtra(Constants.loginRequiredExtra, order.getResultCode());
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
        }
        else
        {
            // A failed order cancels with an empty result intent and closes the dialog.
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
        return true;
    }

    public void registerStatusReceiver() {
        if (statusReceiver != null)
            return;

        statusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(">>>> CDM", "BroadcastReceiver: START");

                if (intent.getAction().equals("BROADCAST_FUNKCJA_INFORMACJA")) {
                    // Every matching broadcast rechecks the store; refreshMessage does nothing
                    // while the result is not ready or belongs to another key or id.
                    refreshMessage(true);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_FUNKCJA_INFORMACJA");
        registerReceiver(statusReceiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop the auto-close countdown ------------------------------------------------------------
        stopAutoClose();

        // stopSound receives NO_SOUND when no alert was played.
        TerminalUtils.stopSound(screenLockHandle);
        if (gpsInfoMode)
            TerminalSettings.gpsInfoActive = false;

        // deregister receiver ---------------------------------------------------------------------
        unregisterStatusReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies this dialog's values to the static TerminalSettings on each resume before the
        // countdown restarts.
        TerminalSettings.setDelaySeconds(TerminalSettings.pendingDelay);
        TerminalSettings.setMinTime(TerminalSettings.minTimeDefault);

        startUpdates();
    }

    public void updateArrows() {
        int scrollY = arrowScrollView.getScrollY();

        // arrow opacity grows with the distance from the top or bottom edge
        ImageView arrowUp = (ImageView) findViewById(R.id.arrow_up_imageView);
        // Up-arrow opacity is five times the scroll offset, clamped to 0..255: scrollY 20 gives
        // 100, and from 51 on the arrow is fully opaque.
        int alpha = (scrollY * 5);
        if (alpha > 255)
            alpha = 255;

        if (alpha < 0)
            alpha = 0;
        arrowUp.setAlpha(alpha);

        ImageView arrowDown = (ImageView) findViewById(R.id.arrow_down_imageView);
        // Down-arrow opacity uses the distance still scrollable below. With a container of 800, a
        // scroll view of 500 and scrollY 280, 20 remains, giving alpha 100. At the bottom, or when
        // the content fits, the value is 0 or negative and clamps to 0.
        alpha = ((int) (arrowContainer.getHeight() - arrowScrollView.getHeight() -
                scrollY)) * 5;
        if (alpha > 255)
            alpha = 255;

        if (alpha < 0)
            alpha = 0;
        arrowDown.setAlpha(alpha);
    }
}
