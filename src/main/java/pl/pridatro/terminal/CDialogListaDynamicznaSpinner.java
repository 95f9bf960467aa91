/*
 * Shows the exchange order list built from the shared TerminalSettings.gieldaItems, with a loading
 * spinner until the content is ready. onCreate reads the intent extras and registers two
 * receivers. It then asks DownloadManager for a finished result for (listType, listId). If there
 * is none, it either sends a request through OrderSendTask, whose completion broadcast calls
 * tryLoadResult again, or builds the list at once when listId is 0. Broadcasts about new exchange
 * data replay an alert and rebuild the list, and another broadcast closes the window. In preview
 * mode, an empty list starts a once-per-second countdown that closes the window. Tapping an order
 * row opens a question dialog about that order.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

import java.util.ArrayList;
import java.util.List;

public class CDialogListaDynamicznaSpinner extends CustomWindow {

    private Button menuButton;
    private Button hideButton;
    ListView listView;

    /**
     * Tracks request state and results keyed by list type and list id, as used by
     * requestStaticList and tryLoadResult.
     */
    private DownloadManager listStatus = new DownloadManager();

    BroadcastReceiver refreshReceiver = null;
    long listId = 0;
    ArrayList<String> rowIds = new ArrayList<>();
    String listType = "";
    int selectedId = -1;

    List<RouteInfo> items = new ArrayList<>();
    private ArrayAdapter<RouteInfo> adapter;

    public static boolean resumed = false;

    BroadcastReceiver statisticsReceiver = null;

    boolean clickable = false;
    boolean hasHeader = false;

    /**
     * Seconds left before the window closes by itself; it is set only in updateCountdownMode.
     */
    private int countdown = 0;
    private CloseTimer closeTimer = null;

    public static int modeStatic = 1;
    public static int modeDynamic = 2;
    /**
     * Set to modeDynamic in onResume and reset to savedMode in onDestroy; the "podglad_gielda"
     * type sets modeStatic in onCreate.
     */
    public static int currentMode = 0;
    public static int savedMode = 0;

    TextView infoTextView;

    /**
     * Handle of the alert sound currently playing; it is passed to stopSound before a new alert
     * starts and when the window is closed or a row is tapped.
     */
    long gieldaId = Constants.NO_SOUND;

    private void updateStatus() {

        // Each call shows the current value and then decrements it. Starting from 3, the button
        // shows (3), then (2) and (1) on the next ticks, and the following tick finds 0 and closes
        // the window.
        if (countdown == 0) {
            finish();
            return;
        }

        String napis = "Wyjście   (" + Integer.toString(countdown) + ")";

        menuButton.setText(napis);
        countdown--;
    }

    private void startUpdates() {
        // A second timer is never created while one exists. A later updateCountdownMode only
        // resets countdown, and the running timer continues counting from the new value.
        if ( countdown > 0 ) {
            if ( closeTimer == null ) {
                updateStatus();
                closeTimer = new CloseTimer();
            }
        }
    }

    View headerView = null;

    /**
     * Without animation the content appears and the spinner disappears at once. With animation the
     * content fades in from alpha 0 while the spinner fades out, and the spinner is set to GONE
     * only when its animation ends.
     */
    private void crossfade(boolean animate) {

        final View content = findViewById(R.id.content);
        final View loading = findViewById(R.id.loading_spinner);

        if ( animate == false ) {
            content.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            return;
        }

        Log.e("crossfade", "animacja");

        content.setAlpha(0f);
        content.setVisibility(View.VISIBLE);
        content.animate().alpha(1f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(null);

        loading.animate().alpha(0f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        loading.setVisibility(View.GONE);
                    }
        });
    }

    private void hideContent() {
        findViewById(R.id.content).setVisibility(View.GONE);
    }

    private void requestStaticList() {

        // A request is sent only while the status is statusNew, so a request already sent for this
        // (listType, listId) is not repeated.
        int status = listStatus.checkResult(listType, listId);
        if (status != DownloadManager.statusNew) return;

        OrderSendTask bt = new OrderSendTask();
        // The action name given here is the one registerRefreshReceiver listens for, which is how
        // the completion leads back to tryLoadResult.
        bt.configure(this, "BROADCAST_FUNKCJA_LISTA_STATYCZNA", listType, listId, rowIds);
        bt.execute();

    }

    /**
     * When an extra is absent the defaults apply: listType stays "", listId is 0, selectedId is -1
     * and clickable is false.
     */
    private void readIntentExtras() {
        String f1 = getIntent().getStringExtra(Constants.function);
        if (f1 != null) listType = f1;

        listId = getIntent().getLongExtra(Constants.timeSignature, 0);

        selectedId = getIntent().getIntExtra(Constants.intentMapOn, -1);

        clickable = getIntent().getBooleanExtra(Constants.clickable, false);
    }


    private void refreshItems() {

        // The shared list is copied under gieldaLock. updateHiddenCount locks the same monitor
        // again, which Java's reentrant monitors allow.
        synchronized (TerminalSettings.gieldaLock) {

            updateHiddenCount();

            items.clear();

            for (int i = 0; i < TerminalSettings.gieldaItems.size(); i++) {

                RouteInfo info = TerminalSettings.gieldaItems.get(i);
                items.add(info);

                // When delayUntilMillis has reached pinnedTimeoutE, each order's count is recorded
                // in gieldaStats. Otherwise only the largest count seen is kept in gieldaMaxId.
                if (TerminalSettings.delayUntilMillis >= TerminalSettings.pinnedTimeoutE) {
                    TerminalSettings.gieldaStats.addId(info.count);
                } else {
                    if (info.count > TerminalSettings.gieldaMaxId) TerminalSettings.gieldaMaxId = info.count;
                }

            }

            adapter.notifyDataSetChanged();
        }

        // The selection state is recomputed after the lock is released, and then listeners are
        // told that new statistics exist.
        if (TerminalSettings.delayUntilMillis >= TerminalSettings.pinnedTimeoutE) TerminalSettings.gieldaStats.updateSelectionState();

        Intent intent = new Intent("JEST_NOWA_STATYSTYKA_GIELDY_SNP");
        sendBroadcast(intent);

    }

    private void stopCountdown() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
    }

    private void updateHiddenCount() {

        synchronized (TerminalSettings.gieldaLock) {

            // Visibility is changed only when delayUntilMillis has reached pinnedTimeoutE. For
            // example, 7 hidden with 4 shown displays "Zlecenia ukryte: 3". With 1 hidden, an
            // empty list, or no more hidden than shown, the label is hidden.
            if (TerminalSettings.delayUntilMillis >= TerminalSettings.pinnedTimeoutE) {

                if (TerminalSettings.gieldaHidden > 1 && TerminalSettings.gieldaItems.size() > 0) {
                    if (TerminalSettings.gieldaHidden > TerminalSettings.gieldaItems.size()) {
                        int n = TerminalSettings.gieldaHidden - TerminalSettings.gieldaItems.size();
                        String t = "Zlecenia ukryte: " + Integer.toString(n);
                        infoTextView.setText(t);
                        infoTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                infoTextView.setVisibility(View.GONE);
            }
        }
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    /**
     * The dialog text is built from the tapped row's three columns, with CR and LF removed from
     * the first column. The row's view id, which getView sets to the order's count, is passed on
     * so the dialog knows which order was chosen.
     */
    public void Obsluz_Nacisniecie(View widok) {

        TerminalUtils.stopSound(gieldaId);
        String komunikat;

        TextView w1k1 = (TextView) widok.findViewById(R.id.lista_gielda_w1_k1);
        TextView w1k2 = (TextView) widok.findViewById(R.id.lista_gielda_w1_k2);
        TextView w1k3 = (TextView) widok.findViewById(R.id.lista_gielda_w1_k3);

        komunikat = "Treść zlecenia z giełdy:\n" + w1k1.getText().toString().replaceAll("(\\r|\\n)", "") + "\nRejon: " + w1k2.getText() + "\n" + w1k3.getText();

        Intent mojIntent = new Intent(TerminalSettings.appContext, CDialogPytanieGielda.class);
        mojIntent.putExtra(Constants.displayP, komunikat);
        mojIntent.putExtra(Constants.functionAlt, listType);
        mojIntent.putExtra(Constants.thirdButton, "Powrót");
        mojIntent.putExtra(Constants.messageOrderIdO, widok.getId());
        startActivityForResult(mojIntent, TerminalSettings.gieldaRequest);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.lista_rodzaj_dynamiczna_spinner);

        listView = (ListView) findViewById(R.id.listView_lista_dynamiczna);
        menuButton = (Button) findViewById(R.id.lista_dynamiczna_button_menu);
        hideButton = (Button) findViewById(R.id.lista_dynamiczna_button_nie_pokazuj);

        TerminalUtils.tintButton(menuButton, 0xFF009A00);

        View content = findViewById(R.id.lista_dynamiczna_layout_all);
        TerminalUtils.setGradientBackground(content, 3);

        updateHideButton();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isPoweredOn = pm.isScreenOn();

        TerminalUtils.addWindowFlags(getWindow());

        // Orientation is locked only when the screen is off. Mode 2 picks landscape for rotation 0
        // or 1 and reverse landscape otherwise. Mode 1 picks portrait for rotation 0 or 3 and
        // reverse portrait otherwise. Any other mode leaves the orientation alone.
        if ( isPoweredOn ) {
        } else {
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

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.header_lista_dynamiczna, null, false);

        infoTextView = (TextView) findViewById(R.id.info_zlecenia_oczekujace);
        infoTextView.setText("");
        infoTextView.setVisibility(View.GONE);

        // The adapter wraps the items list itself, so refreshItems and addPlaceholderRow change
        // what it shows once notifyDataSetChanged is called.
        GieldaAdapter adapt = new GieldaAdapter(this, items);
        adapter = adapt;

        listView.setAdapter(adapt);
        listView.setDivider(new ColorDrawable(0xFF8D8D8D));
        listView.setDividerHeight(1);

        registerStatisticsReceiver();

        // The content stays hidden behind the spinner until a crossfade reveals it.
        hideContent();

        readIntentExtras();

        // The receiver is registered before the first result check, so a completion broadcast sent
        // after this point still reaches tryLoadResult.
        registerRefreshReceiver();
        boolean ok = tryLoadResult(false);

        if (!ok) {
            // With listId 0 there is nothing to download, so the list is built from the shared
            // data and shown without animation.
            if (listId != 0) {
                requestStaticList();
            } else {
                resetItems();
                crossfade(false);
            }
        }

        if ( listType.equals("podglad_gielda") ) {
            currentMode = modeStatic;
        }

        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        hideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The hidden flag is toggled, and only the change to hidden raises refreshEvent.
                TerminalSettings.exchangeHidden = !TerminalSettings.exchangeHidden;
                updateHideButton();
                
                if (TerminalSettings.exchangeHidden) {
                    TerminalSettings.setEventCountDouble(TerminalSettings.refreshEvent);
                }
            }
        });
    }

    public void updateHideButton() {
        CharSequence s;
        if ( TerminalSettings.exchangeHidden ) {
            TerminalUtils.tintButton(hideButton, 0xFF009A00);
            s = getResources().getText(R.string.informacja_zlecenie_na_gieldzie_nie_pokazuj);
        }
        else {
            TerminalUtils.tintButton(hideButton, 0xFF5A5A5A);
            s = getResources().getText(R.string.informacja_zlecenie_na_gieldzie_pokazuj);
        }

        hideButton.setText(s);
    }

    /**
     * Applies only to "podglad_gielda". A list with real orders has a header, so the countdown
     * stops and the plain label returns. An empty list restarts the countdown from
     * countdownSeconds.
     */
    public void updateCountdownMode() {
        if ( listType.equals("podglad_gielda")) {
            if ( hasHeader ) {
                stopCountdown();
                menuButton.setText("Wyjście");
            }
            else {
                Log.e(">>>>>>>>>>>>>>>>>>>>>", "Wlacznik_automatycznego_zamykania");

                countdown = TerminalSettings.countdownSeconds;
                startUpdates();
            }
        }
    }

    /**
     * The order matters: addPlaceholderRow sets hasHeader, which updateCountdownMode then reads.
     */
    public void reloadList() {
        Log.e(">>>>>>>>>>>>>>>>>>>>>", "Wlacznik_automatycznego_zamykania");
        refreshItems();
        addPlaceholderRow();
        updateCountdownMode();
    }

    public void resetItems() {
        // Clearing the adapter clears the items list it wraps, before the list is rebuilt from the
        // shared data.
        adapter.clear();
        reloadList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns false only when no finished record exists. A ready record for another list type or
     * id still returns true and changes nothing. A successful record with code 0 rebuilds and
     * reveals the list. Any other code opens an information window with the record's text and
     * code, and then this window closes. A failed record closes the window without a message.
     */
    public boolean tryLoadResult(boolean animate) {

        OrderRecord order = listStatus.getResult(listType, listId);
        if (order == null) return false;
        if (!order.isReady()) return false;

        boolean listsEqual = listType.equals(order.getFunction());
        boolean idsEqual = listId == order.getTimeSignature();

        if (listsEqual && idsEqual) {

            if (order.isSuccess()) {

                int code = order.getResultCode();

                if (code == 0) {
                    resetItems();
                    crossfade(animate);
                    return true;
                }

                String text = order.getDisplayText();

                Intent intent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                if (text != null) intent.putExtra("display", text);
                intent.putExtra(Constants.resultCode,order.getResultCode());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }

            finish();
        }

        return true;
    }

    public void registerRefreshReceiver() {

        // A second call while the receiver is registered is ignored, so the same receiver is never
        // registered twice.
        if (refreshReceiver != null) return;

        refreshReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                Log.e(">>>> CDM", "BroadcastReceiver: START");

                if (intent.getAction().equals("BROADCAST_FUNKCJA_LISTA_STATYCZNA")) {
                    tryLoadResult(true);
                }
            }
        };

        IntentFilter filtrIntencji = new IntentFilter();
        filtrIntencji.addAction("BROADCAST_FUNKCJA_LISTA_STATYCZNA");

        registerReceiver(refreshReceiver, filtrIntencji);
    }

    // pusta lista dostaje jeden wiersz, niepusta - dodatkowy wiersz nagłówka na początku
    public void addPlaceholderRow() {

        if (items.size() == 0) {
            RouteInfo item = new RouteInfo();
            items.add(item);
            // An empty list gets only the placeholder row, and hasHeader false disables every row
            // in the adapter.
            hasHeader = false;
        } else {
            RouteInfo item = new RouteInfo();
            items.add(0, item);
            hasHeader = true;
        }
    }

    public void registerStatisticsReceiver() {

        // A new-exchange broadcast stops the previous alert, plays a new one and rebuilds the
        // list. A statistics broadcast updates only the hidden-orders label. The close action
        // finishes the window.
        statisticsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.e("CDialogListaDynamiczna", "otrzymałem broadcast " + intent.getAction());

                if (intent.getAction().equals("JEST_NOWA_STATYSTYKA_GIELDY_LZ")) {
                    updateHiddenCount();
                } else if (intent.getAction().equals("JEST_NOWA_GIELDA")) {
                    TerminalUtils.stopSound(gieldaId); // usun dotychczasowa melodyjke
                    gieldaId = TerminalUtils.playAlert(1);
                    resetItems();
                } else if ( intent.getAction().equals("BROADCAST_ZAMKNIJ_ACTIVITY_GIELDA")) {
                    finish();
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("JEST_NOWA_GIELDA");
        filter.addAction("BROADCAST_ZAMKNIJ_ACTIVITY_GIELDA");
        filter.addAction("JEST_NOWA_STATYSTYKA_GIELDY_LZ");

        registerReceiver(statisticsReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first, so no tick calls finish or touches the button while the
        // window is being destroyed.
        stopCountdown();

        currentMode = savedMode;

        if (statisticsReceiver != null) {
            unregisterReceiver(statisticsReceiver);
        }

        TerminalUtils.stopSound(gieldaId);

        synchronized (TerminalSettings.gieldaLock) {
            // The shared exchange text is emptied under the same lock that guards the other
            // exchange data.
            TerminalSettings.gieldaText.setLength(0);
        }

        TerminalSettings.setEventCountDouble(TerminalSettings.clearEvent);
        unregisterRefreshReceiver();

        // If a row id was passed in and the navigation app reports it as running, navigation is
        // brought back when the window closes.
        if ( selectedId != -1 ) {
            if ( TerminalUtils.isNavigationAppRunning(this, selectedId) )
                TerminalUtils.launchNavigation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume raises resumeEvent and marks the window as resumed and in dynamic mode.
        TerminalSettings.setDelaySeconds(TerminalSettings.resumeEvent);
        resumed = true;
        currentMode = modeDynamic;
    }

    public class GieldaAdapter extends ArrayAdapter<RouteInfo> {
        private final Context context;
        private final List<RouteInfo> rows;

        public GieldaAdapter(Context context, List<RouteInfo> records) {
            super(context, R.layout.lista_row_gielda, records);
            this.context = context;
            this.rows = records;
        }

        @Override
        public boolean isEnabled(int position) {
            if ( !hasHeader ) return false;
            return position > 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RouteInfo item = rows.get(position);

            View rowView;

            // Each call inflates a new row view from lista_row_gielda.
            rowView = inflater.inflate(R.layout.lista_row_gielda, parent, false);

            // The lone placeholder row of an empty list is black and shows only layout row 0. In a
            // non-empty list row 0 is hidden; position 0 shows the layout's own column texts in
            // bold, and the other positions show the order's fields.
            if (!hasHeader) {
                rowView.setBackgroundColor(0xFF000000);
                View r1 = rowView.findViewById(R.id.lista_gielda_wiersz_1);
                r1.setVisibility(View.GONE);
            } else {
                View r0 = rowView.findViewById(R.id.lista_gielda_wiersz_0);
                r0.setVisibility(View.GONE);
                if (position == 0) {
                    TextView v;
                    v = rowView.findViewById(R.id.lista_gielda_w1_k1);
                    v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    v = rowView.findViewById(R.id.lista_gielda_w1_k2);
                    v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    v = rowView.findViewById(R.id.lista_gielda_w1_k3);
                    v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                    rowView.setBackgroundColor(0xFF000000);
                } else {
                    TextView v;
                    v = rowView.findViewById(R.id.lista_gielda_w1_k1);
                    v.setText(item.label);
                    v = rowView.findViewById(R.id.lista_gielda_w1_k2);
                    v.setText(item.code);
                    v = rowView.findViewById(R.id.lista_gielda_w1_k3);
                    v.setText(item.note);

                    // Odd positions, such as 1, 3 and 5, get a translucent white background, which
                    // stripes the order rows.
                    if ((position % 2) == 1) rowView.setBackgroundColor(0x30FFFFFF);
                }
            }

            // The order's count becomes the view id, which Obsluz_Nacisniecie sends on to the
            // question dialog.
            rowView.setId(item.count);
            if (clickable) rowView.setClickable(true);

            // Only enabled rows get a click handler, so the title row and the placeholder row do
            // nothing when tapped.
            if (isEnabled(position)) rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Obsluz_Nacisniecie(v);
                };
            });

            return rowView;
        }
    }

    /**
     * Ticks once per second to drive updateStatus, following the same stop and cancel pattern as
     * the meter window's timer.
     */
    class CloseTimer extends Handler {

        private boolean stopped = false;

        public CloseTimer() {
            scheduleNext(1000);
        }

        public void stop() {
            stopped = true;
        }

        public void cancel() {
            stop();
            removeCallbacksAndMessages(null);
        }

        public void scheduleNext(long milliseconds) {
            if (stopped) return;
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), milliseconds);
        }

        @Override
        public void handleMessage(Message msg) {
            updateStatus();
            scheduleNext(1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
