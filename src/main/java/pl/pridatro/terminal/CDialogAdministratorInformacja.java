/*
 * Shows one information message whose text comes either straight from the launching intent or,
 * when the intent has no text, from a server request. onCreate hides the content and calls
 * readIntentExtras, which fills in the request key, id, params, optional text, alert and mode.
 * Without text, a broadcast receiver is registered and tryLoadMessage checks the DownloadManager
 * store; if nothing is ready, requestMessage starts an OrderSendTask. When the task's broadcast
 * arrives, tryLoadMessage runs again to render the text, fade it in, and then either stay, finish
 * or hand off to another screen. Scroll arrows follow the scroll position, and OK closes the
 * screen.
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
import android.os.Bundle;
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

/**
 * An activity built on CustomWindow; the fields below are shared by the lifecycle callbacks, the
 * broadcast receiver and the layout listeners.
 */
public class CDialogAdministratorInformacja extends CustomWindow {

    private TextView messageView;
    private Button okButton;
    /**
     * The store of downloaded results; messageKey and messageId together select which stored
     * record belongs to this screen.
     */
    private DownloadManager store = new DownloadManager();
    BroadcastReceiver receiver = null;

    /**
     * The request key and id; the defaults stay when the intent lacks these extras, and
     * tryLoadMessage only acts on a record that matches both.
     */
    String messageKey = "";
    long messageId = 0;
    ArrayList<String> params = new ArrayList<>();

    /**
     * Decides what OK does: a value of 1 opens the login numpad before finishing. It is set from
     * the intent and later overwritten by the result code of an applied server record.
     */
    private int dialogMode = 0;
    /**
     * Prevents a new scroll listener from being added on every global layout pass.
     */
    boolean scrollListenerAdded = false;

    /**
     * Text passed in the intent; when it is non-null, onCreate skips the receiver and the server
     * request entirely.
     */
    String text = null;
    /**
     * Text from the last applied server record, with any HTML prefix already removed; if it is
     * null or empty, a successful zero-code result closes the screen.
     */
    String lastText = null;
    /**
     * The handle returned by playAlert and passed to stopSound in onDestroy; it keeps the
     * noAlarmHandle default when no alert was started.
     */
    long lockHandle = Constants.noAlarmHandle;

    /**
     * With on false, the content appears and the spinner disappears at once. With on true, the
     * content fades from transparent to opaque while the spinner fades out over the platform's
     * short animation time. The spinner is set GONE only when its own fade ends, so it stops
     * taking layout space after it is invisible.
     */
    private void crossfadeContent(boolean on) {
        final View content = findViewById(R.id.content);
        final View spinner = findViewById(R.id.loading_spinner);

        if (!on) {
            content.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        } else {
            Log.e("crossfade","animacja");
            // Alpha is set to zero before the view becomes visible; otherwise the content would
            // flash fully opaque for a frame before the fade starts.
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);

            content.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(null);

            spinner.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            spinner.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Called in onCreate before any text is known, so the spinner is shown alone until content
     * arrives.
     */
    private void hideContent() {
        findViewById(R.id.content).setVisibility(View.GONE);
    }

    /**
     * Sends only when checkResult reports statusNew for this key and id; any other status means
     * nothing is sent. The action name given to the task is the same one registerMessageReceiver
     * filters on.
     */
    private void requestMessage() {
        if (store.checkResult(messageKey, messageId) != DownloadManager.statusNew) return;
        OrderSendTask task = new OrderSendTask();
        task.configure(this, "BROADCAST_FUNKCJA_ADMINISTRATOR_INFORMACJA", messageKey, messageId, params);
        task.execute();
    }

    /**
     * Must run after messageView is looked up, because intent text is written straight into it.
     * The params list is replaced by the intent's list, which is null when that extra is missing.
     */
    private void readIntentExtras() {

        String f = getIntent().getStringExtra(Constants.function);
        if (f != null) messageKey = f;

        messageId = getIntent().getLongExtra(Constants.timeSignature, 0);

        params = getIntent().getStringArrayListExtra(Constants.sendParams);

        text = getIntent().getStringExtra(Constants.display);
        if (text != null) {
            // text starting with the HTML prefix is rendered as HTML
            if (text.indexOf(TerminalSettings.htmlPrefix) == 0) {
                // indexOf equal to 0 means the prefix sits at the very start; if the prefix
                // appears later in the string, the whole text, tags included, is shown literally.
                text = text.substring(TerminalSettings.htmlPrefix.length());
                messageView.setText(Html.fromHtml(text));
            } else messageView.setText(text);
        }

        // An alert id above zero starts a sound and stores its handle; the default 0, or a
        // negative id, plays nothing.
        int id = getIntent().getIntExtra(Constants.startAlarm,0);

        if (id > 0) lockHandle = TerminalUtils.playAlert(id);

        dialogMode = getIntent().getIntExtra(Constants.mode, 0);

    }

    /**
     * Clearing the field after unregistering makes a second call do nothing and lets
     * registerMessageReceiver register again.
     */
    private void unregisterMessageReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Uses the same prefix rule as the intent text, but null display text is allowed and passed
     * straight to setText. The record's result code replaces dialogMode, so the OK button follows
     * the server answer.
     */
    private void applyMessage(OrderRecord or) {
        lastText = or.getDisplayText();
        if (lastText != null && lastText.indexOf(TerminalSettings.htmlPrefix) == 0) {
            lastText = lastText.substring(TerminalSettings.htmlPrefix.length());
            messageView.setText(Html.fromHtml(lastText));
        } else messageView.setText(lastText);
        dialogMode = or.getResultCode();
    }

    /**
     * Used when the intent already carried the text, so no fade is needed.
     */
    private void showContentNow() {
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informacja_spinner);

        messageView = findViewById(R.id.informacja_textView);
        okButton = findViewById(R.id.informacja_button_ok);

        // The text size comes from TerminalSettings.currentTimeout; the tap and long-press
        // handlers below change it through increaseTimeout and decreaseTimeout and apply the value
        // returned.
        messageView.setTextSize(TerminalSettings.currentTimeout);
        messageView.setTextColor(Color.WHITE);

        TerminalUtils.tintButton(okButton, 0xff009a00);

        findViewById(R.id.informacja_layout_all).setBackgroundColor(0xff004000);

        // The screen state is read before addWindowFlags changes the window; orientation is forced
        // only if the screen was off at creation.
        boolean after = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();

        TerminalUtils.addWindowFlags(getWindow());

        if (!after) {
            // orientationMode 2 locks landscape, reversed unless screenRotation is 0 or 1; mode 1
            // locks portrait, reversed unless rotation is 0 or 3; any other mode leaves
            // orientation alone.
            if (TerminalSettings.orientationMode == 2) {
                if (TerminalSettings.screenRotation == 0 || TerminalSettings.screenRotation == 1)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (TerminalSettings.orientationMode == 1) {
                if (TerminalSettings.screenRotation == 0 || TerminalSettings.screenRotation == 3)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }

        hideContent();
        readIntentExtras();

        // The receiver is registered before the cached check, so a broadcast that arrives between
        // the check and the request still reaches tryLoadMessage.
        if (text == null) {
            registerMessageReceiver();

            if (!tryLoadMessage(false)) requestMessage();
        } else {
            showContentNow();
        }

        scrollView = findViewById(R.id.Arrow_scrollView);
        contentLayout = findViewById(R.id.Arrow_linearLayout);

        final ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();

        // Global layout fires on every layout pass, so the arrows are recalculated whenever the
        // text size or content height changes; the scroll listener is attached only on the first
        // pass.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = scrollView.getViewTreeObserver();
                updateArrows();

                if (!scrollListenerAdded) {
                    obs.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            updateArrows();
                        }
                    });

                    scrollListenerAdded = true;
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen is started from the application context, which requires
                // FLAG_ACTIVITY_NEW_TASK; this screen finishes in both branches.
                if (dialogMode == 1) {
                    Intent loginIntent = new Intent(getApplicationContext(), CDialogNumpadLogin.class);
                    loginIntent.putExtra("opis", "Logowanie. Podaj hasło.");
                    loginIntent.putExtra("pswd", false);
                    loginIntent.putExtra("funkcja", "logowanie");
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getApplicationContext().startActivity(loginIntent);
                }
                finish();
            }
        });

        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageView.setTextSize(TerminalSettings.increaseTimeout());
            }
        });

        messageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                messageView.setTextSize(TerminalSettings.decreaseTimeout());
                return true;
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any alert that the intent started, then removes the receiver so that no broadcast
        // reaches a destroyed activity.
        TerminalUtils.stopSound(lockHandle);
        unregisterMessageReceiver();
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies this screen's delay and minimum-time settings each time it comes back to the
        // foreground.
        TerminalSettings.setDelaySeconds(TerminalSettings.informationDelay);
        TerminalSettings.setMinTime(TerminalSettings.informationMinTime);
    }

    /**
     * Returns false only when the store has no record for this key and id, or the record is not
     * ready yet; that tells onCreate to send a request. Every other case returns true, and a ready
     * record whose function or time signature differs is ignored. On success, a zero result code
     * sets RESULT_OK and keeps the screen open unless the text is empty. A non-zero code opens
     * CDialogDyspozytorMobilnyInformacja with the text and code, then finishes. A failed record
     * sets RESULT_CANCELED and finishes.
     */
    public boolean tryLoadMessage(boolean animate) {
        OrderRecord d = store.getResult(messageKey,messageId);

        if (d == null) return false;
        if (!d.isReady()) return false;

        if (messageKey.equals(d.getFunction()) && messageId == d.getTimeSignature()) {
            if (d.isSuccess()) {

                applyMessage(d);
                crossfadeContent(animate);

                if (d.getResultCode() == 0) {
                    setResult(RESULT_OK, new Intent());

                    if (lastText == null || lastText.length() == 0) {
                        finish();
                    }
                }

                if (d.getResultCode() == 0) return true;

                String message = d.getDisplayText();

                Intent display = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
                if (message != null) display.putExtra("display", message);
                display.putExtra(Constants.loginRequiredExtra, d.getResultCode());
                display.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(display);

            } else {
                setResult(RESULT_CANCELED, new Intent());
            }
            finish();
        }
        return true;
    }

    /**
     * The early return keeps a single receiver; it passes animate true, because content that
     * arrives after creation should fade in.
     */
    public void registerMessageReceiver() {

        if (receiver != null) return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(">>>> CDM", "BroadcastReceiver: START");
                if (intent.getAction().equals("BROADCAST_FUNKCJA_ADMINISTRATOR_INFORMACJA"))
                    tryLoadMessage(true);
            }
        };

        IntentFilter i = new IntentFilter();

        i.addAction("BROADCAST_FUNKCJA_ADMINISTRATOR_INFORMACJA");

        registerReceiver(receiver, i);
    }

    private ScrollView scrollView;

    private LinearLayout contentLayout;

    // fades the scroll arrows in and out depending on how far the text can still scroll
    public void updateArrows() {
        // Each pixel scrolled down from the top adds 5 to the up arrow's alpha, clamped to 0..255:
        // scrollY 20 gives 100, and from 51 px onward the arrow is fully opaque.
        int scrollY = scrollView.getScrollY();

        final ImageView arUp = (ImageView) findViewById(R.id.arrow_up_imageView);

        int alphaUp = scrollY * 5;

        if (alphaUp > 255) alphaUp = 255;
        if (alphaUp < 0)   alphaUp = 0;

        arUp.setAlpha(alphaUp);

        ImageView arDown = (ImageView) findViewById(R.id.arrow_down_imageView);

        // The remaining scrollable distance times 5. For example, content 1000 px tall in a 600 px
        // view scrolled to 380 leaves 20 px, giving alpha 100. At the bottom the value is 0, and
        // content shorter than the view gives a negative value that is clamped to 0.
        int alphaDown = (contentLayout.getHeight() - scrollView.getHeight() - scrollY) * 5;

        if (alphaDown > 255) alphaDown = 255;
        if (alphaDown < 0)   alphaDown = 0;

        arDown.setAlpha(alphaDown);
    }

}
