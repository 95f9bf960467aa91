/*
 * Shows one order from the history screen and starts the actions the order allows: navigation,
 * SMS, a phone call, the rbg screen and the prrz request. onCreate reads the function name, time
 * signature and parameters from the intent and registers the history receiver. It then shows the
 * OrderRecord that historyStore already holds, or starts an OrderSendTask for that key; each later
 * BROADCAST_FUNKCJA_HISTORIA makes applyCachedOrder check the store again. applyHistoryItem fills
 * the views and fills the coordinate lists in TerminalSettings, either from coordinates in the
 * order or through a Service_ogp address lookup, and openNavigation and openGoogleNav read those
 * lists. When navApp is 2 the screen binds to the AutoMapa service, and onDestroy releases the
 * receivers, the binding and the target file.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import automapa.AutomapaApi;
import app.data.AutomapCallbackReceiver;
import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CDialogHistoria extends CustomWindow {
    /**
     * Holds OrderRecord results keyed by function name and time signature. loadHistory asks it
     * whether a request is still new, and applyCachedOrder takes the finished record from it.
     */
    private DownloadManager historyStore = new DownloadManager();
    BroadcastReceiver historyReceiver = null;
    /**
     * Time signature from the intent, or 0 when the extra is missing. Together with mode it forms
     * the key for historyStore, and applyCachedOrder ignores any record whose time signature
     * differs.
     */
    long requestId = 0;
    ArrayList<String> idList = new ArrayList();
    /**
     * Function name of the request, "historia" unless the intent supplies another. replyExchange
     * and replyOrder change how the screen closes and which result it returns.
     */
    String mode = "";
    int firstId = 0;
    int secondId = 0;
    /**
     * False only while a replyExchange request is waiting for its record. In that state the back
     * key and the menu button ask for confirmation. applyCachedOrder sets it back to true once a
     * matching record arrives.
     */
    boolean canGoBack = true;
    int orderId = 0;
    /**
     * Order address, read only when the order has no coordinates. It is compared with
     * TerminalSettings.listText to tell whether the shared coordinate lists belong to this order.
     */
    String gmapAddress = "";
    String phoneNumber = "";
    String smsText = "";
    /**
     * Last dialog shown by this screen, kept so that onPause can dismiss it.
     */
    private AlertDialog currentDialog = null;
    /**
     * Value of the rbg_ok extra. It decides whether the rbg button is shown and how it is tinted,
     * and it is passed on to the rbg screen.
     */
    int rbgFlags = 0;
    int previousOk = 0;
    private ScrollView arrowScrollView;
    private LinearLayout arrowLayout;
    /**
     * Set after the first layout pass so that the scroll listener is added only once, although
     * onGlobalLayout runs on every layout.
     */
    boolean arrowListenerAdded = false;
    public ServiceConnection serviceConnection = null;
    public AutomapaApi automapaApi = null;
    public AutomapCallbackReceiver automapaCallback = null;
    private boolean serviceBound = false;
    boolean callbackRegistered = false;

    /**
     * Clears the field after unregistering, so a second call does nothing and
     * registerHistoryReceiver can register again.
     */
    private void unregisterHistoryReceiver() {
        BroadcastReceiver receiver = this.historyReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            this.historyReceiver = null;
        }
    }

    /** Receives the coordinates found for the order address by Service_ogp. */
    public class OsmResponseReceiver extends BroadcastReceiver {
        /**
         * Takes the lock because applyHistoryItem, startOsmLookup and onServiceConnected use the
         * same shared lists. An answer is stored only when its EXTRA_ADR equals the current
         * address, so a late answer for an earlier address is dropped. The button is re-enabled
         * either way, so a lookup never leaves it disabled.
         */
        public void onReceive(Context context, Intent intent) {
            synchronized (TerminalSettings.listsLock) {
                String lastAddress = intent.getStringExtra("EXTRA_ADR");
                if (CDialogHistoria.this.gmapAddress.equals(lastAddress)) {
                    // listsReady false marks these as lookup results rather than order
                    // coordinates, so openGoogleNav keeps using the address text. listText records
                    // which address the lists now describe.
                    TerminalSettings.listsReady = false;
                    TerminalSettings.listText = new StringBuffer(lastAddress);
                    // The three extras replace the previous lists. They are parallel: names,
                    // longitudes and latitudes at the same index.
                    TerminalSettings.regionNames = intent.getStringArrayListExtra("EXTRA_NAME");
                    TerminalSettings.standNames = intent.getStringArrayListExtra("EXTRA_LON");
                    TerminalSettings.driverNames = intent.getStringArrayListExtra("EXTRA_LAT");
                }
                CDialogHistoria.this.setNavEnabled(true);
            }
        }
    }

    /**
     * At most one instance is registered at a time. startOsmLookup unregisters the previous one
     * before registering a new one, and onDestroy unregisters the last one.
     */
    private OsmResponseReceiver osmResponseReceiver = null;

    // Writes the target file that is handed over to AutoMapa.
    private void writeNavFile(String gpsLon, String gpsLat) {
        // The content is a version line and two End lines, each with latitude before longitude
        // joined by "&". For example, lon "21.0123456" and lat "52.1234567" give
        // End::ptGeo=52.1234567&21.0123456.
        StringBuffer data = new StringBuffer("_Version=1.0.0.0\nEnd::ptGeoOrg=" + gpsLat + "&" + gpsLon + "\nEnd::ptGeo=" + gpsLat + "&" + gpsLon + "\n");
        StringBuffer finalData = new StringBuffer(data);
        // The old file is removed first, so a write that fails cannot leave an earlier target in
        // place.
        deleteNavFile();
        try {
            // API 24 and above reject MODE_WORLD_READABLE. On those versions the file is written
            // privately and shared through the FileProvider URI in openAutomapa.
            if (Build.VERSION.SDK_INT < 24) {
                FileOutputStream fileOutputStream = openFileOutput("pridatro_am.atm", MODE_WORLD_READABLE);
                fileOutputStream.write(finalData.toString().getBytes());
                fileOutputStream.close();
                return;
            }
            File file = new File(getFilesDir().getAbsolutePath() + "/pridatro_am.atm");
            FileWriter fw = new FileWriter(file);
            fw.write(finalData.toString());
            fw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Asks before dialling and puts phoneNumber into the question. "Tak" closes the dialog and
     * calls callPhone. The dialog is kept in currentDialog so that onPause can dismiss it.
     */
    private void showPhoneConfirm() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(String.format("Czy wykona\u0107 po\u0142\u0105czenie z numerem %s ?", new Object[]{this.phoneNumber}));
        alert.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                CDialogHistoria.this.callPhone();
            }
        });
        alert.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        this.currentDialog = alert.create();
        this.currentDialog.show();
    }

    /**
     * Shown by the back key or the menu button while canGoBack is false. The positive button calls
     * onBackPressed directly, which does not go through onKeyDown, so the screen closes even
     * though canGoBack is still false.
     */
    private void showCloseConfirm() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Nie zosta\u0142o odebrane potwierdzenie dotycz\u0105ce zlecenia z 'gie\u0142dy'.\n\nCzy zamkn\u0105\u0107 okno?");
        alert.setPositiveButton(R.string.tak, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CDialogHistoria.this.onBackPressed();
                dialog.cancel();
            }
        });
        alert.setNegativeButton(R.string.nie, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        this.currentDialog = alert.create();
        this.currentDialog.show();
    }

    /**
     * Maps navApp values 0 to 5 to a short button label and clears the label for any other value.
     * It is called only from onCreate, so the label follows the setting that was in force when the
     * screen was created.
     */
    private void setNavLabel(int navApp) {
        if (navApp == 0) {
            this.gmapButton.setText("GMap");
        } else if (navApp == 1) {
            this.gmapButton.setText("GNav");
        } else if (navApp == 2) {
            this.gmapButton.setText("AM");
        } else if (navApp == 3) {
            this.gmapButton.setText("MapsMe");
        } else if (navApp == 4) {
            this.gmapButton.setText("OsmAnd");
        } else if (navApp == 5) {
            this.gmapButton.setText("Waze");
        } else {
            this.gmapButton.setText("");
        }
    }

    /**
     * onCreate passes false when a cached record is already available, so the content appears at
     * once. The history broadcast path passes true and cross-fades content and spinner.
     */
    private void crossfadeContent(boolean animate) {
        View content = findViewById(R.id.content);
        View spinner = findViewById(R.id.loading_spinner);
        if (!animate) {
            content.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            return;
        }
        Log.e("crossfade", "animacja");
        // Alpha is set to 0 before the view becomes visible, so the content does not show at full
        // opacity before the fade starts. Both fades use the platform short animation time.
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

    /**
     * Hides the content behind the spinner. It runs at creation and before the screen relaunches
     * itself from onActivityResult.
     */
    private void showLoading() {
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    /**
     * Starts the request only when historyStore reports statusNew for this mode and time
     * signature. The task gets the same action name that registerHistoryReceiver listens for.
     */
    private void loadHistory() {
        if (this.historyStore.checkResult(this.mode, this.requestId) != DownloadManager.statusNew) {
            return;
        }
        OrderSendTask task = new OrderSendTask();
        task.configure(this, "BROADCAST_FUNKCJA_HISTORIA", this.mode, this.requestId, this.idList);
        task.execute(new Void[0]);
    }

    /**
     * Must run before registerHistoryReceiver and applyCachedOrder, because both depend on mode
     * and requestId.
     */
    private void readIntentExtras() {
        this.mode = "historia";
        String pending = getIntent().getStringExtra(Constants.function);
        if (pending != null) {
            this.mode = pending;
        }
        this.requestId = getIntent().getLongExtra(Constants.timeSignature, 0);
        this.idList = getIntent().getStringArrayListExtra(Constants.sendParams);
        // replyExchange needs at least two numeric strings in the parameter list, because parseInt
        // throws on anything else. Leaving is blocked until the record arrives.
        if (this.mode.equals(Constants.replyExchange)) {
            this.firstId = Integer.parseInt(this.idList.get(0));
            this.secondId = Integer.parseInt(this.idList.get(1));
            this.canGoBack = false;
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, 1).show();
    }

    /**
     * Uses the same path that writeNavFile writes and openAutomapa shares. It runs before each
     * write and in onDestroy when navApp is 2.
     */
    public void deleteNavFile() {
        new File(getFilesDir().getAbsolutePath() + "/pridatro_am.atm").delete();
    }

    /**
     * Fades each arrow by the number of pixels left to scroll in its direction, at 5 alpha units
     * per pixel, clamped to 0..255, so an arrow is fully opaque from 51 px onward. Example:
     * scrollY 20 gives the top arrow alpha 100.
     */
    public void updateArrows() {
        int scrollY = this.arrowScrollView.getScrollY();
        ImageView top = (ImageView) findViewById(R.id.arrow_up_imageView);
        int upAlpha = scrollY * 5;
        if (upAlpha > 255) {
            upAlpha = 255;
        }
        if (upAlpha < 0) {
            upAlpha = 0;
        }
        top.setAlpha(upAlpha);
        ImageView bottom = (ImageView) findViewById(R.id.arrow_down_imageView);
        // The distance left below is content height minus viewport height minus scrollY. Example:
        // 1000 - 600 - 380 = 20, which gives alpha 100. At the bottom, or when the content is
        // shorter than the viewport, the value is 0 or negative and clamps to 0.
        int downAlpha = ((this.arrowLayout.getHeight() - this.arrowScrollView.getHeight()) - scrollY) * 5;
        if (downAlpha > 255) {
            downAlpha = 255;
        }
        if (downAlpha < 0) {
            downAlpha = 0;
        }
        bottom.setAlpha(downAlpha);
    }

    /**
     * A false return means no ready record exists yet, and onCreate then calls loadHistory. A true
     * return means the call consumed the record: it showed the record, forwarded it or closed the
     * screen, and this includes ignoring a record for another key.
     */
    public boolean applyCachedOrder(boolean useAnimation) {
        OrderRecord record = this.historyStore.getResult(this.mode, this.requestId);
        if (record == null) {
            return false;
        }
        if (!record.isReady()) {
            return false;
        }
        // A record for another function or time signature is ignored. The spinner stays up and the
        // screen waits for the next broadcast.
        if (!this.mode.equals(record.getFunction()) || this.requestId != record.getTimeSignature()) {
            return true;
        }
        // Leaving is allowed again as soon as a matching record exists, whether it succeeded or
        // not.
        this.canGoBack = true;
        if (record.isSuccess()) {
            applyHistoryItem(record);
            crossfadeContent(useAnimation);
            if (this.mode.equals(Constants.replyExchange) || this.mode.equals(Constants.replyOrder)) {
                // RESULT_OK tells the caller the reply was accepted.
                setResult(RESULT_OK, new Intent());
                if (this.mode.equals(Constants.replyOrder)) {
                    // For replyOrder the event counter is reset with resetEventCode on both the
                    // success path and the failure path.
                    TerminalSettings.setEventCountDouble(TerminalSettings.resetEventCode);
                }
            }
            // A result code of 0 means the order stays on this screen. Any other value forwards
            // the message and payload to CDialogInformacjaSpinner and closes this one.
            if (record.getResultCode() == 0) {
                return true;
            }
            String message = record.getDisplayText();
            Intent dialogIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
            if (message != null) {
                dialogIntent.putExtra("display", message);
            }
            // The follow-up screen gets the record's request id under payloadKey. finish removes
            // this screen so that back does not return to it.
            dialogIntent.putExtra(Constants.payloadKey, record.getRequestId());
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dialogIntent);
            finish();
            return true;
        }
        // On failure the caller gets RESULT_CANCELED and the screen closes without showing any
        // content.
        setResult(RESULT_CANCELED, new Intent());
        if (this.mode.equals(Constants.replyOrder)) {
            TerminalSettings.setEventCountDouble(TerminalSettings.resetEventCode);
        }
        finish();
        return true;
    }

    /**
     * Runs only for a successful record that matches this screen. It reads the order extras from
     * record.intent, shows the buttons they allow, prepares the navigation data and publishes the
     * target under targetLock.
     */
    private void applyHistoryItem(OrderRecord record) {
        Intent history = record.intent;
        String displayText = record.getDisplayText();
        // indexOf equal to 0 means the text starts with htmlPrefix. The prefix is stripped and the
        // rest is rendered as HTML.
        if (displayText.indexOf(TerminalSettings.htmlPrefix) == 0) {
            String body = displayText.substring(TerminalSettings.htmlPrefix.length());
            this.addressTextView.setText(Html.fromHtml(body));
        } else {
            this.addressTextView.setText(displayText);
        }
        this.orderId = history.getIntExtra("id_zlecenia", 0);
        this.previousOk = history.getIntExtra("poprzedni_ok", 0);
        // The SMS button appears when smsOk is non-zero or when smsSbt holds text, and that text
        // becomes smsText for the SMS screen. Buttons are only ever shown here; onCreate hides
        // them first.
        if (history.getIntExtra(Constants.smsOk, 0) != 0) {
            this.smsButton.setVisibility(View.VISIBLE);
        }
        String smsCandidate = history.getStringExtra(Constants.smsSbt);
        if (smsCandidate != null && smsCandidate.length() > 0) {
            this.smsText = smsCandidate;
            this.smsButton.setVisibility(View.VISIBLE);
        }
        this.rbgFlags = history.getIntExtra("rbg_ok", 0);
        // Any value other than rbgNone shows the button. When bit 16 is set, the button gets a
        // second tint.
        if (this.rbgFlags != TerminalSettings.rbgNone) {
            this.rbgButton.setVisibility(View.VISIBLE);
            if ((this.rbgFlags & 16) != 0) {
                TerminalUtils.tintButton(this.rbgButton, -6684672);
            }
        }
        // The prrz button appears only when breakOn is non-zero and the order is not among the
        // recent ids. It blinks between full alpha and 0.2 every 400 ms with no end. Reverse
        // repeat mode makes it fade back instead of jumping, and registerPrrzReceiver later stops
        // and hides it.
        if (history.getIntExtra(Constants.breakOn, 0) != 0 && !TerminalSettings.containsRecentId(this.orderId)) {
            this.prrzButton.setVisibility(View.VISIBLE);
            AlphaAnimation blink = new AlphaAnimation(1.0f, 0.2f);
            blink.setDuration(400);
            blink.setInterpolator(new LinearInterpolator());
            blink.setRepeatCount(-1);
            blink.setRepeatMode(2);
            this.prrzButton.startAnimation(blink);
        }
        this.phoneNumber = history.getStringExtra("tel_klienta");
        if (this.phoneNumber != null && this.phoneNumber.length() > 0) {
            this.phoneButton.setVisibility(View.VISIBLE);
        }
        int targetLon = history.getIntExtra("target_gps_lon", 0);
        int targetLat = history.getIntExtra("target_gps_lat", 0);
        // Two cases reset the lists. If listsReady is still true from earlier order coordinates
        // and this order has 0,0, the reset keeps the old point from being offered. If both
        // coordinates are non-zero, the reset runs before this order's point is appended. With no
        // coordinates and listsReady false, earlier lookup results are kept, and startOsmLookup
        // compares listText to decide whether to reuse them.
        if ((TerminalSettings.listsReady && targetLon == 0 && targetLat == 0) || (targetLon != 0 && targetLat != 0)) {
            TerminalSettings.resetLists();
        }
        // Without coordinates the address is used. navApp 2 to 5 need coordinates, so those
        // settings start an address lookup; the Google apps (0 and 1) take the address text
        // directly.
        if (targetLon == 0 && targetLat == 0) {
            this.gmapAddress = history.getStringExtra("gmap_adres");
            if (this.gmapAddress.length() > 0) {
                this.gmapButton.setVisibility(View.VISIBLE);
                int appKind = TerminalSettings.navApp;
                if (appKind == 2 || appKind == 3 || appKind == 4 || appKind == 5) {
                    startOsmLookup();
                }
            }
        } else {
            setNavEnabled(true);
            this.gmapButton.setVisibility(View.VISIBLE);
            // Order coordinates are integers scaled by 10^7. They are divided and formatted with
            // seven decimals in Locale.UK, so the separator is always a dot; for example 521234567
            // becomes "52.1234567". listsReady true makes openGoogleNav prefer these over the
            // address.
            synchronized (TerminalSettings.listsLock) {
                TerminalSettings.listsReady = true;
                Locale locale = Locale.UK;
                Object[] objArr = new Object[1];
                double d = (double) targetLon;
                Double.isNaN(d);
                objArr[0] = Double.valueOf(d / 1.0E7d);
                TerminalSettings.standNames.add(String.format(locale, "%.7f", objArr));
                Locale locale2 = Locale.UK;
                Object[] objArr2 = new Object[1];
                double d2 = (double) targetLat;
                Double.isNaN(d2);
                objArr2[0] = Double.valueOf(d2 / 1.0E7d);
                TerminalSettings.driverNames.add(String.format(locale2, "%.7f", objArr2));
            }
        }
        // Publishes the order id and address for other components under their own lock.
        // gmapAddress keeps its initial empty value when the order came with coordinates.
        synchronized (TerminalSettings.targetLock) {
            TerminalSettings.targetId = this.orderId;
            TerminalSettings.targetAddress = this.gmapAddress;
        }
    }

    /**
     * Registers at most once, and the receiver is not exported. Because it is registered in
     * onCreate before loadHistory, a completion broadcast from the task cannot arrive before
     * anyone is listening.
     */
    public void registerHistoryReceiver() {
        if (this.historyReceiver != null) {
            return;
        }
        this.historyReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.e(">>>> CDM", "BroadcastReceiver: START");
                if (intent.getAction().equals("BROADCAST_FUNKCJA_HISTORIA")) {
                    CDialogHistoria.this.applyCachedOrder(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_FUNKCJA_HISTORIA");
        ContextCompat.registerReceiver(this, this.historyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private TextView addressTextView;
    private Button gmapButton;
    private Button smsButton;
    private Button phoneButton;
    private Button prrzButton;
    private Button rbgButton;

    /**
     * If the shared lists already describe this address, the button is enabled and nothing is
     * started. Otherwise the button stays disabled until OsmResponseReceiver answers. Service_ogp
     * gets the address in EXTRA_ADR, and the answer must echo that address to be accepted.
     */
    public void startOsmLookup() {
        synchronized (TerminalSettings.listsLock) {
            if (this.gmapAddress.equals(TerminalSettings.listText.toString())) {
                setNavEnabled(true);
                return;
            }
            setNavEnabled(false);
        }
        if (this.osmResponseReceiver != null) {
            unregisterReceiver(this.osmResponseReceiver);
        }
        this.osmResponseReceiver = new OsmResponseReceiver();
        IntentFilter resultFilter = new IntentFilter("pl.pridatro.terminal.OSM_RESPONSE");
        resultFilter.addCategory("android.intent.category.DEFAULT");
        ContextCompat.registerReceiver(this, this.osmResponseReceiver, resultFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent intentS = new Intent(this, Service_ogp.class);
        intentS.putExtra("EXTRA_ADR", this.gmapAddress);
        startService(intentS);
    }

    /**
     * Chooses the target by how many coordinates are known. With none, Google navigation opens.
     * With one, the configured app opens directly. With several, a list of names is shown.
     * regionNames (names), standNames (lon) and driverNames (lat) are parallel lists, so index n
     * means the same place in all three.
     */
    public void openNavigation() {
        int n = 0;
        // The AutoMapa path needs the bound API. automapaApi is null when binding failed or after
        // onServiceDisconnected, and the dialog then offers Google turn-by-turn navigation
        // instead.
        if (TerminalSettings.navApp == 2 && this.automapaApi == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("Aplikacja 'AutoMapa' nie jest zainstalowana lub odmawia wy\u015bwietlania danych mapowych.\n\nCzy uruchomi\u0107 nawigacj\u0119 Google?");
            alert.setPositiveButton(R.string.tak, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CDialogHistoria.this.openGoogleNav(1);
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(R.string.nie, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            this.currentDialog = alert.create();
            this.currentDialog.show();
        } else if (TerminalSettings.driverNames == null || TerminalSettings.driverNames.size() == 0) {
            showToast("\nWsp\u00f3\u0142rz\u0119dne adresu nie zosta\u0142y ustalone.\nUruchomiona zostanie nawigacja Google.\n");
            openGoogleNav(1);
        } else if (TerminalSettings.driverNames.size() == 1) {
            if (TerminalSettings.navApp == 2) {
                openAutomapa((String) TerminalSettings.standNames.get(0), (String) TerminalSettings.driverNames.get(0));
            } else {
                openOtherNavApp((String) TerminalSettings.standNames.get(0), (String) TerminalSettings.driverNames.get(0));
            }
        } else {
            // One extra slot holds the "go to GNav" entry. Its index equals regionNames.size(),
            // which the click handler below checks first.
            CharSequence[] cs = new CharSequence[(TerminalSettings.regionNames.size() + 1)];
            // The names may contain HTML markup, which is rendered in the list.
            while (n < TerminalSettings.regionNames.size()) {
                cs[n] = Html.fromHtml(TerminalSettings.regionNames.get(n));
                n = n + 1;
            }
            cs[TerminalSettings.regionNames.size()] = "Przejd\u017a do GNav";
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Wybierz cel");
            alertbox.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == TerminalSettings.regionNames.size()) {
                        CDialogHistoria.this.openGoogleNav(1);
                    } else if (TerminalSettings.navApp == 2) {
                        CDialogHistoria.this.openAutomapa((String) TerminalSettings.standNames.get(which), (String) TerminalSettings.driverNames.get(which));
                    } else {
                        // For apps other than AutoMapa, the chosen point is also stored in the
                        // shared settings as selectedLon and selectedLat.
                        TerminalSettings.selectedLon = new StringBuffer((String) TerminalSettings.standNames.get(which));
                        TerminalSettings.selectedLat = new StringBuffer((String) TerminalSettings.driverNames.get(which));
                        CDialogHistoria.this.openOtherNavApp((String) TerminalSettings.standNames.get(which), (String) TerminalSettings.driverNames.get(which));
                    }
                    dialog.cancel();
                }
            });
            this.currentDialog = alertbox.create();
            this.currentDialog.show();
        }
    }

    public void openAutomapa(String lon, String lat) {
        writeNavFile(lon, lat);
        File file = new File(getFilesDir().getAbsolutePath() + "/pridatro_am.atm");
        Uri data = null;
        if (Build.VERSION.SDK_INT < 24) {
            data = Uri.parse("file://" + file.getAbsolutePath());
        } else {
            data = FileProvider.getUriForFile(this, "pl.pridatro.terminal.provider", file);
        }
        Intent intent2 = new Intent("android.intent.action.VIEW");
        intent2.setData(data);
        intent2.setPackage("pl.aqurat.automapa");
        if (Build.VERSION.SDK_INT >= 24) {
            intent2.addFlags(1);
        }
        TerminalSettings.appContext.grantUriPermission("pl.aqurat.automapa", data, 3);
        try {
            startActivity(intent2);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Nie mo\u017cna przekaza\u0107 danych do aplikacji AutoMapa.", 1).show();
        } catch (Exception e2) {
            Log.e("CDialogHistoria", "Error", e2);
        }
    }

    /**
     * Disabled while an address lookup is pending or the AutoMapa service is gone. Enabled again
     * by the lookup answer, by order coordinates or by a service connection whose lists already
     * match the address.
     */
    public void setNavEnabled(boolean enabled) {
        int n;
        if (enabled) {
            n = -16737792;
        } else {
            n = -10855846;
        }
        TerminalUtils.tintButton(this.gmapButton, n);
        this.gmapButton.setEnabled(enabled);
    }

    /**
     * Takes longitude first, but every URI and extra built here puts latitude first. navApp 3 uses
     * a route-building action with extras, 4 a google.navigation URI sent to another package, and
     * any other value that app's own URI scheme. If no activity resolves the intent, it is
     * replaced by a market: details link for the package.
     */
    public void openOtherNavApp(String lon, String lat) {
        Intent intentF;
        String playStore;
        String errorText;
        if (TerminalSettings.navApp == 3) {
            Intent intentF2 = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
            intentF2.setPackage("com.mapswithme.maps.pro");
            // The strings were written with %.7f in Locale.UK, so parseDouble reads them without
            // locale trouble.
            intentF2.putExtra("lat_to", Double.parseDouble(lat));
            intentF2.putExtra("lon_to", Double.parseDouble(lon));
            intentF2.putExtra("router", "vehicle");
            String errorText2 = "Wyst\u0105pi\u0142 problem z uruchomieniem aplikacji Maps.Me";
            playStore = "market://details?id=com.mapswithme.maps.pro";
            intentF = intentF2;
            errorText = errorText2;
        } else if (TerminalSettings.navApp == 4) {
            Intent intentF3 = new Intent("android.intent.action.VIEW");
            intentF3.setPackage("net.osmand");
            intentF3.setData(Uri.parse(String.format("google.navigation:ll=%s,%s", new Object[]{lat, lon})));
            String errorText3 = "Wyst\u0105pi\u0142 problem z uruchomieniem aplikacji OsmAnd.";
            playStore = "market://details?id=net.osmand";
            intentF = intentF3;
            errorText = errorText3;
        } else {
            Intent intentF4 = new Intent("android.intent.action.VIEW");
            intentF4.setPackage("com.waze");
            intentF4.setData(Uri.parse(String.format("waze://?ll=%s,%s&navigate=yes", new Object[]{lat, lon})));
            String errorText4 = "Wyst\u0105pi\u0142 problem z uruchomieniem aplikacji Waze.";
            playStore = "market://details?id=com.waze";
            intentF = intentF4;
            errorText = errorText4;
        }
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intentF, 0);
        if (list == null || list.size() == 0) {
            intentF = new Intent("android.intent.action.VIEW");
            intentF.setData(Uri.parse(playStore));
        }
        try {
            startActivity(intentF);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), errorText, 1).show();
        }
    }

    /**
     * navApp values 2 to 5 go back through openNavigation. 0 opens a Google Maps search, and any
     * other value (1) starts Google turn-by-turn navigation. Coordinates replace the address only
     * when they came from the order (listsReady).
     */
    public void openGoogleNav(int mode2) {
        // The 2 branch and the 3..5 branch do the same thing. openNavigation then picks the app
        // from TerminalSettings.navApp, not from this parameter.
        if (mode2 == 2) {
            openNavigation();
        } else if (mode2 == 3 || mode2 == 4 || mode2 == 5) {
            openNavigation();
        } else {
            Intent navIntent = new Intent();
            // With order coordinates the query is latitude, then longitude, for example
            // q=52.1234567,21.0123456. Otherwise the address text is appended as it is.
            if (mode2 == 0) {
                if (!TerminalSettings.listsReady || TerminalSettings.standNames == null || TerminalSettings.standNames.size() <= 0) {
                    navIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://maps.google.com/maps?q=" + this.gmapAddress));
                } else {
                    navIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://maps.google.com/maps?q=" + ((String) TerminalSettings.driverNames.get(0)) + "," + ((String) TerminalSettings.standNames.get(0))));
                }
                // Targets one specific maps activity. If it is absent, startActivity throws
                // ActivityNotFoundException and the install toast is shown.
                navIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            } else {
                if (!TerminalSettings.listsReady || TerminalSettings.standNames == null || TerminalSettings.standNames.size() <= 0) {
                    navIntent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:q=" + this.gmapAddress));
                } else {
                    navIntent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:q=" + ((String) TerminalSettings.driverNames.get(0)) + "," + ((String) TerminalSettings.standNames.get(0))));
                }
                navIntent.setPackage("com.google.android.apps.maps");
            }
            try {
                startActivity(navIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Prosz\u0119 zainstalowa\u0107 aplikacj\u0119 Google Maps.", 1).show();
            }
        }
    }

    /**
     * Registered unconditionally in onCreate. It stops the blink and hides the button when the
     * broadcast comes and this order is now among the recent ids. orderId is 0 until
     * applyHistoryItem has run.
     */
    public void registerPrrzReceiver() {
        this.prrzReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("BROADCAST_FUNKCJA_HISTORIA_PRRZ") && TerminalSettings.containsRecentId(CDialogHistoria.this.orderId)) {
                    CDialogHistoria.this.prrzButton.clearAnimation();
                    CDialogHistoria.this.prrzButton.setVisibility(View.GONE);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_FUNKCJA_HISTORIA_PRRZ");
        ContextCompat.registerReceiver(this, this.prrzReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver prrzReceiver = null;

    /**
     * Only RESULT_OK from the fast menu is handled. The screen shows the spinner and relaunches
     * itself with the same mode, the order id as its only parameter and a fresh elapsedRealtime
     * signature, so historyStore sees a new key. CLEAR_TOP brings the existing instance back for
     * the new intent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == -1 && requestCode == TerminalSettings.fastMenuRequest) {
            showLoading();
            ArrayList<String> parameters = new ArrayList();
            parameters.add(Integer.toString(this.orderId));
            Intent intentX = new Intent(getApplicationContext(), CDialogHistoria.class);
            intentX.putExtra(Constants.function, this.mode);
            intentX.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
            intentX.putStringArrayListExtra(Constants.sendParams, parameters);
            intentX.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentX);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historia);
        ImageButton previousButton = (ImageButton) findViewById(R.id.historia_button_poprzednie);
        this.gmapButton = (Button) findViewById(R.id.historia_button_gmap);
        Button menuButton = (Button) findViewById(R.id.historia_button_menu);
        this.smsButton = (Button) findViewById(R.id.historia_button_sms);
        this.phoneButton = (Button) findViewById(R.id.historia_button_tel);
        this.rbgButton = (Button) findViewById(R.id.historia_button_rbg);
        this.prrzButton = (Button) findViewById(R.id.historia_button_prrz);
        this.addressTextView = (TextView) findViewById(R.id.historia_textView);
        this.addressTextView.setTextColor(-1);
        // Text size comes from the same TerminalSettings value that the address text click
        // handlers change.
        this.addressTextView.setTextSize(TerminalSettings.currentTimeout);
        TerminalUtils.setImageButtonIcon(this, previousButton, R.drawable.menu_hamburger);
        TerminalUtils.tintImageButton(previousButton, -16737792);
        TerminalUtils.tintButton(this.gmapButton, -16737792);
        TerminalUtils.tintButton(menuButton, -16737792);
        TerminalUtils.tintButton(this.smsButton, -16737792);
        TerminalUtils.tintButton(this.phoneButton, -16737792);
        TerminalUtils.tintButton(this.rbgButton, -16737792);
        TerminalUtils.tintButton(this.prrzButton, -6684672);
        findViewById(R.id.historia_layout_all).setBackgroundColor(-16760832);
        // Action buttons start hidden and are shown by applyHistoryItem. The navigation button is
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        this.smsButton.setVisibility(View.GONE);
        this.phoneButton.setVisibility(View.GONE);
        this.prrzButton.setVisibility(View.GONE);
        this.rbgButton.setVisibility(View.GONE);
        this.gmapButton.setVisibility(View.INVISIBLE);
        setNavLabel(TerminalSettings.navApp);
        registerPrrzReceiver();
        // Order matters: the spinner goes up, then the intent is read, then the receiver is
        // registered, and only then is the cache checked or the request started.
        showLoading();
        readIntentExtras();
        registerHistoryReceiver();
        if (!applyCachedOrder(false)) {
            loadHistory();
        }
        // Only the AutoMapa setting binds to its service, with a callback object that gets this
        // activity as context.
        if (TerminalSettings.navApp == 2) {
            Log.e("ServiceConnection", "1 AutomapaApiCallbackImpl");
            this.automapaCallback = new AutomapCallbackReceiver();
            this.automapaCallback.setContext(this);
            this.serviceConnection = new ServiceConnection() {
                // Unregistering the callback is best effort. Clearing automapaApi makes
                // openNavigation show the fallback dialog, and the navigation button is disabled.
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.e("onServiceDisconnected", "roz\u0142\u0105czenie");
                    try {
                        CDialogHistoria.this.automapaApi.unregisterCallback();
                    } catch (Exception e) {
                        Log.e("onServiceDisconnected", "unregisterCallback");
                    }
                    CDialogHistoria.this.automapaApi = null;
                    CDialogHistoria.this.setNavEnabled(false);
                }

                // callbackRegistered keeps the result of registerCallback, and a RemoteException
                // leaves it false. The button is enabled only if the shared lists already describe
                // this address; otherwise a lookup is still pending.
                public void onServiceConnected(ComponentName componentName, IBinder binder) {
                    Log.e("ServiceConnection", "2 asInterface");
                    CDialogHistoria.this.automapaApi = AutomapaApi.AutomapaApiStub.asInterface(binder);
                    try {
                        Log.e("ServiceConnection", "3 registerCallback");
                        CDialogHistoria.this.callbackRegistered = CDialogHistoria.this.automapaApi.registerCallback(CDialogHistoria.this.automapaCallback);
                        Log.e("ServiceConnection", "4 koniec");
                    } catch (RemoteException e) {
                    }
                    synchronized (TerminalSettings.listsLock) {
                        if (CDialogHistoria.this.gmapAddress.equals(TerminalSettings.listText.toString())) {
                            CDialogHistoria.this.setNavEnabled(true);
                        } else {
                            CDialogHistoria.this.setNavEnabled(false);
                        }
                    }
                }
            };
            try {
                Log.e("ServiceConnection", "5 bindService");
                Intent intent = new Intent("pl.aqurat.automapa.API_V2");
                intent.setPackage("pl.aqurat.automapa");
                // bindService with flag 1 creates the service if needed; its result is kept in
                // serviceBound. A SecurityException is only logged.
                this.serviceBound = bindService(intent, this.serviceConnection, 1);
            } catch (SecurityException e) {
                Log.e("ServiceConnection", "6 bindService SecurityException");
            }
        }
        this.arrowScrollView = (ScrollView) findViewById(R.id.Arrow_scrollView);
        this.arrowLayout = (LinearLayout) findViewById(R.id.Arrow_linearLayout);
        // Arrows are recomputed on every layout, because content size changes after the text is
        // set. The scroll listener is added on the first pass only.
        this.arrowScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                ViewTreeObserver vto = CDialogHistoria.this.arrowScrollView.getViewTreeObserver();
                CDialogHistoria.this.updateArrows();
                if (!CDialogHistoria.this.arrowListenerAdded) {
                    vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        public void onScrollChanged() {
                            CDialogHistoria.this.updateArrows();
                        }
                    });
                    CDialogHistoria.this.arrowListenerAdded = true;
                }
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With mockLocation set, the dialog from MainActivity replaces the fast menu and
                // is kept for onPause.
                if (TerminalSettings.mockLocation) {
                    CDialogHistoria.this.currentDialog = MainActivity.showMockLocationDialog(CDialogHistoria.this);
                    return;
                }
                // Opened for result so that onActivityResult can reload the order after an action.
                Intent intentX = new Intent(CDialogHistoria.this.getApplicationContext(), CDialogFastMenu.class);
                intentX.putExtra(Constants.type, Constants.MODE_ORDER);
                intentX.putExtra("poprzedni_ok", CDialogHistoria.this.previousOk);
                intentX.putExtra("id_zlecenia", CDialogHistoria.this.orderId);
                CDialogHistoria.this.startActivityForResult(intentX, TerminalSettings.fastMenuRequest);
            }
        });
        this.gmapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the configured app; values 2 to 5 are routed back to openNavigation.
                CDialogHistoria.this.openGoogleNav(TerminalSettings.navApp);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While canGoBack is false the menu button asks for confirmation like the back
                // key; otherwise it simply finishes.
                if (!CDialogHistoria.this.canGoBack) {
                    CDialogHistoria.this.showCloseConfirm();
                } else {
                    CDialogHistoria.this.finish();
                }
            }
        });
        this.smsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The SMS screen receives smsText under the phoneNumber key and a new ArrayList
                // copy of routeCodes.
                Intent intentX = new Intent(TerminalSettings.appContext, CDialogListaStatyczna.class);
                intentX.putExtra(Constants.orderId, CDialogHistoria.this.orderId);
                intentX.putExtra(Constants.buttonDescription, "Powr\u00f3t");
                intentX.putExtra(Constants.function, "sms");
                intentX.putExtra(Constants.phoneNumber, CDialogHistoria.this.smsText);
                ArrayList<String> smsList = new ArrayList<>(TerminalSettings.routeCodes);
                intentX.putStringArrayListExtra(Constants.cells, smsList);
                intentX.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CDialogHistoria.this.startActivity(intentX);
            }
        });
        this.phoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                CDialogHistoria.this.showPhoneConfirm();
            }
        });
        this.rbgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentX = new Intent(TerminalSettings.appContext, CDialogRozliczeniaBezgotowkowe.class);
                intentX.putExtra("id_zlecenia", CDialogHistoria.this.orderId);
                intentX.putExtra("rbg_ok", CDialogHistoria.this.rbgFlags);
                intentX.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CDialogHistoria.this.startActivity(intentX);
            }
        });
        this.prrzButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the prrz request for this order through CDialogInformacjaSpinner with a
                // fresh time signature. onActivityResult ignores its informationRequest result.
                ArrayList<String> parameters = new ArrayList();
                parameters.add(Integer.toString(CDialogHistoria.this.orderId));
                Intent intentX = new Intent(CDialogHistoria.this.getApplicationContext(), CDialogInformacjaSpinner.class);
                intentX.putExtra(Constants.function, "prrz");
                intentX.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                intentX.putStringArrayListExtra(Constants.sendParams, parameters);
                CDialogHistoria.this.startActivityForResult(intentX, TerminalSettings.informationRequest);
            }
        });
        this.gmapButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Works only with order coordinates. It scales the strings back to 10^7 integers,
                // so "52.1234567" becomes 521234567, and opens the map at zoom 17. It returns true
                // even when nothing opens, so the long press is always consumed.
                if (TerminalSettings.listsReady && TerminalSettings.standNames != null && TerminalSettings.standNames.size() > 0) {
                    Intent intent = new Intent(CDialogHistoria.this.getApplicationContext(), CDialogMapaLokalizacja.class);
                    intent.putExtra(Constants.gpsLon, (int) (Double.parseDouble((String) TerminalSettings.standNames.get(0)) * 1.0E7d));
                    intent.putExtra(Constants.gpsLat, (int) (Double.parseDouble((String) TerminalSettings.driverNames.get(0)) * 1.0E7d));
                    intent.putExtra(Constants.gpsZoom, 17);
                    intent.putExtra(Constants.info, "Lokalizacja klienta wg GPS");
                    CDialogHistoria.this.startActivity(intent);
                }
                return true;
            }
        });
        this.addressTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap enlarges the text and a long press shrinks it, each through the shared
                // TerminalSettings value.
                CDialogHistoria.this.addressTextView.setTextSize(TerminalSettings.increaseTimeout());
            }
        });
        this.addressTextView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                CDialogHistoria.this.addressTextView.setTextSize(TerminalSettings.decreaseTimeout());
                return true;
            }
        });
    }

    /**
     * Releases what onCreate and startOsmLookup set up: the three receivers, the AutoMapa callback
     * and the service binding.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterHistoryReceiver();
        if (this.osmResponseReceiver != null) {
            unregisterReceiver(this.osmResponseReceiver);
        }
        if (this.prrzReceiver != null) {
            unregisterReceiver(this.prrzReceiver);
        }
        if (this.automapaApi != null) {
            try {
                this.automapaApi.unregisterCallback();
            } catch (Exception e) {
            }
        }
        if (this.serviceConnection != null) {
            unbindService(this.serviceConnection);
        }
        // The shared target file is removed only under the AutoMapa setting, the only one that
        // writes it.
        if (TerminalSettings.navApp == 2) {
            deleteNavFile();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While leaving is blocked, a confirmation is shown instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !canGoBack) {
            showCloseConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismissing here keeps a dialog from staying attached to a window that is going away.
     */
    public void onPause() {
        super.onPause();
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
            this.currentDialog = null;
        }
    }

    public void onResume() {
        super.onResume();
        // Each return to this screen restores the default delay and minimum time in
        // TerminalSettings.
        TerminalSettings.setDelaySeconds(TerminalSettings.defaultDelaySeconds);
        TerminalSettings.setMinTime(TerminalSettings.defaultMinTime);
    }

    /**
     * Dials directly with ACTION_CALL, and only when a number is present. A missing handler is
     * silently ignored.
     */
    void callPhone() {
        if (this.phoneNumber != null && this.phoneNumber.length() > 0) {
            try {
                Intent intent = new Intent("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + this.phoneNumber));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
