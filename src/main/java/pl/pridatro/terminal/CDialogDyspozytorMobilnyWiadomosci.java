/*
 * Shows a dispatcher's message list and lets the user act on a tapped order. At creation it reads
 * a function key, time signature and parameters from the launching intent, then registers a
 * broadcast receiver. It then either uses a result already held in DownloadManager or sends the
 * request through OrderSendTask. Rows are copied from the shared TerminalSettings.messageItems
 * under its lock, and scrolling to the end asks for an older page that arrives on a second
 * broadcast. Tapping a row finds its order in TerminalSettings.orderRequests and offers actions
 * that open other screens. A successful result from an order screen closes this one.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import app.data.Constants;
import app.data.OrderRecord;
import app.data.DownloadManager;

//region Class: CDialogDyspozytorMobilnyWiadomosci
public class CDialogDyspozytorMobilnyWiadomosci extends CustomWindow {

    //---------------------------------------------------------------------------------------------
    // Constant definitions
    //---------------------------------------------------------------------------------------------
    private static String CANCEL_ORDER_LABEL = "Odwołaj zlecenie";
    /**
     * The label strings also act as action identifiers: the menu click handler compares the chosen
     * item's text with them, so each must stay distinct from the others.
     */
    private static String WITHDRAW_UNACCEPTED_LABEL = "Wycofaj nieprzyjęte";
    private static String FETCH_REJECTED_LABEL = "Pobierz odrzucone";
    private static String FETCH_RETURNED_LABEL = "Pobierz zwrócone";
    private static String MINA_LABEL = "Mina";
    private static String FETCH_DATA_LABEL = "Pobierz dane";
    private static String CALL_CLIENT_LABEL = "Zadzwoń do klienta";
    ListView listView;
    private ArrayAdapter<MessageItem> adapter;
    /**
     * Id of the tapped row's view, which getView sets to the message id; it is sent as the order
     * id by every follow-up action.
     */
    int selectedId;
    /**
     * Status code of the matched order, or -1 when no order in TerminalSettings.orderRequests
     * matched the tapped id, in which case no menu is shown.
     */
    int selectedType;
    /**
     * Copied from the order's durationMinutes; zero skips the stand prompts in markAsMina and
     * confirmCancel.
     */
    int standNumber;
    int driverNumber;
    String phoneNumber;
    /**
     * Copied from the order's details.routeId; the value 1 makes cancelling ask for a reason
     * first.
     */
    int cancelMode;
    /**
     * Reset to the empty string each time the action menu opens, and set only by
     * chooseCancelReason.
     */
    String cancelReason;

    //---------------------------------------------------------------------------------------------
    // Instance variables
    //---------------------------------------------------------------------------------------------
    private DownloadManager store = new DownloadManager();
    BroadcastReceiver receiver = null;
    /**
     * Time signature from the launching intent (0 when absent); it pairs with messageKey to
     * identify this screen's request and is reused for older-page requests.
     */
    long requestTime = 0;
    ArrayList<String> smsIds = new ArrayList<>();
    String messageKey = "";
    /**
     * Backing list handed to MessageAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    List<MessageItem> items = new ArrayList<>();
    /**
     * The dialog shown most recently; kept so onPause can dismiss it and the reason chooser can
     * close itself through it.
     */
    private AlertDialog dialog = null;
    TextView emptyView = null;
    boolean scrollListenerAttached = false;
    View footerView = null;
    /**
     * True while an older-page request is outstanding; set by the scroll listener and cleared when
     * the page broadcast arrives, success or not.
     */
    boolean loadingMore = false;


    //---------------------------------------------------------------------------------------------
    // Instance methods
    //---------------------------------------------------------------------------------------------


    private void releaseReceiver() {
        // The null check keeps a second call from unregistering twice, and clearing the field lets
        // registerListReceiver register again.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

    }

    private void crossfadeContent(boolean animate) {
        final View content = findViewById(R.id.content);
        final View spinner = findViewById(R.id.loading_spinner);

        // Without animation the two views are simply swapped, as on first load.
        if (!animate){
            // Wyłącz animację
            content.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        } else {
            // Włącz animację
            Log.e("crossfade","animacja");
            // Content starts fully transparent and fades in while the spinner fades out over the
            // system's short animation time.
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
                        // The spinner is removed from layout only once its fade has finished, so
                        // it stays visible while fading.
                        spinner.setVisibility(View.GONE);
                    }
                });
        }
    }

    private void showLoading() {
        // Loading state: the list is hidden until crossfadeContent reveals it.
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    static public void callPhone(Context context, String phone) {
        // A null or empty number does nothing.
        if (phone!=null && phone.length()>0)  {
            // When connectionType is 2 the call is only logged, not placed.
            if (TerminalSettings.connectionType == 2) {
                TerminalSettings.addLog("CALL:"+phone);
            }
            else {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    // NEW_TASK is needed because callers may pass an application context rather
                    // than an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // anuluj
                }
            }
        }
    }

    /**
     * Sprawdza, czy żądanie dla tego okna ma status nowego, i wysyła je
     */
    private void requestSmsList() {
        // Sends only when the stored status for this key and signature is new, so a request
        // already sent or answered is not repeated.
        if (store.checkResult(messageKey, requestTime) != DownloadManager.statusNew) return;

        // Wysyłamy żądanie
        OrderSendTask orderSendTask = new OrderSendTask();
        orderSendTask.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_SMSY", messageKey, requestTime, smsIds);
        orderSendTask.execute();
    }

    /**
     * Odczytuje parametry przekazane do okna
     */
    private void readIntentExtras() {
        Intent i = getIntent();

        // messageKey keeps its empty default when the intent carries no function.
        String key = i.getStringExtra(Constants.function);

        if (key != null) {
            messageKey = key;
        }

        requestTime = i.getLongExtra(Constants.timeSignature, 0);

        smsIds = i.getStringArrayListExtra(Constants.sendParams);
    }

    private void refreshList() { // Kopiuje wiadomości z ostatnio odebranej listy
        // The lock is held through the copy and the notify, so the shared list cannot change
        // mid-copy.
        synchronized (TerminalSettings.messagesLock) {
            items.clear();
            for (int i = 0; i < TerminalSettings.messageItems.size(); i++) {
                MessageItem item = TerminalSettings.messageItems.get(i);
                items.add(item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wysyła żądanie pobrania kolejnej strony danych.
     * Blokuje wspólną listę przez TerminalSettings.messagesLock
     */
    public void requestPreviousPage() {
        // With no rows yet, the request starts from Integer.MAX_VALUE; otherwise it uses the id of
        // the last row, e.g. a last id of 1234 gives parameters "1234" and "-1".
        int startId = Integer.MAX_VALUE;
        // The lock is held only while reading the last id and released before sending.
        synchronized (TerminalSettings.messagesLock) {
            if (TerminalSettings.messageItems.size() > 0)
                startId = TerminalSettings.messageItems.get(TerminalSettings.messageItems.size() - 1).id;
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(Integer.toString(startId));
        params.add(Integer.toString(-1));

        OrderSendTask orderSendTask = new OrderSendTask();
        // The reply is stored under Constants.dispatcherSmsPrev with this screen's requestTime,
        // which is how the PREV broadcast handler finds it.
        orderSendTask.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_SMSY_PREV", Constants.dispatcherSmsPrev, requestTime, params);
        orderSendTask.execute();
    }

    /**
     * Ładuje listę wiadomości, jeśli odpowiedź na żądanie jest już dostępna.
     *
     * @return true, jeśli odpowiedź została obsłużona; false, jeśli jej jeszcze
     *         nie ma albo jeszcze czeka na obsłużenie.
     */
    public boolean loadOrderMessages(boolean animation) {
        // Returning false here tells onCreate to send the request; true means the record was
        // handled or belongs to another request.
        OrderRecord record = store.getResult(messageKey, requestTime);

        // Za wcześnie, brak odpowiedzi
        if (record == null) return false;

        // Jeśli jeszcze czeka na wysłanie albo obsłużenie to nie przeszkadzać
        if (!record.isReady()) return false;

        // A record for another function or another time signature is stale; it counts as handled
        // but changes nothing.
        if (! messageKey.equals(record.getFunction())) return true;
        if (requestTime != record.getTimeSignature()) return true;

        // Dane są aktualne!

        if (record.isSuccess()) {

            // On success the list is filled and revealed; if the result code is 0 the screen stays
            // open, otherwise an info screen opens and this one finishes. A failed record skips
            // straight to finish.
            resetList();
            crossfadeContent(animation);

            // Attached once, after the first successful load, so paging cannot start before rows
            // exist.
            if (!scrollListenerAttached) {
                listView.setOnScrollListener(new CDialogDyspozytorMobilnyWiadomosci.LoadMoreScrollListener());
                scrollListenerAttached = true;
            }

            // Brak informacji do wyświetlenia
            if (record.getResultCode() == 0) return true;

            // Wiadomość obsłużona i się udało. To co dostaniemy to info,
            // więc wyświetlamy okno informacyjne
            String display = record.getDisplayText();
            // Built from the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK,
            // added below.
            Intent infoIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);

            if (display != null) infoIntent.putExtra("display", display);

            infoIntent.putExtra(Constants.resultCode, record.getResultCode());
            infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(infoIntent);
        }

        // Zamykamy okno
        finish();
        return true;
    }

    /**
     * Otwiera okno dialogowe i realizuje podane żądanie
     *
     * @param function Funkcja do wykonania na serwerze
     * @param parameter1 Parametr 1
     * @param parameter2 Parametr 2
     * @param parameter3 Parametr 3
     */
    public void openInfoScreen(String function, String parameter1, String parameter2, String parameter3) {
        ArrayList<String> params = new ArrayList<>();

        // Parameter order is server address then the three caller values, e.g. cancel sends
        // address, order id, stand, reason.
        params.add(TerminalSettings.serverAddress);
        params.add(parameter1);
        params.add(parameter2);
        params.add(parameter3);

        Intent intent = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
        intent.putExtra(Constants.function, function);
        // The elapsed-realtime stamp gives each request its own time signature.
        intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        intent.putStringArrayListExtra(Constants.sendParams, params);

        // Results under infoRequestCode do not close this screen; onActivityResult reacts only to
        // orderRequestCode.
        startActivityForResult(intent, TerminalSettings.infoRequestCode);
    }

    /**
     * Pokazuje menu akcji w zależności od tego co wybrano.
     */
    public void showActionMenu() {
        // Cleared so a reason chosen for an earlier cancel cannot be sent with a later action.
        cancelReason = "";
        // Buduj listę akcji
        final List<CharSequence> actions = new ArrayList<CharSequence>();

        // Types 0 and above 19 can be cancelled. Only type 41 adds the returned action, 43 the
        // rejected action, and 20 or 21 the withdraw action. Type 0 also gets MINA below. Types
        // 1–19 get only the data and call actions.
        if (selectedType > 19 || selectedType == 0) {
            actions.add(CANCEL_ORDER_LABEL);
            if (selectedType == 41) actions.add(FETCH_RETURNED_LABEL);
            else if (selectedType == 43) actions.add(FETCH_REJECTED_LABEL);
            else if (selectedType == 20 || selectedType == 21) actions.add(WITHDRAW_UNACCEPTED_LABEL);
        }

        if (selectedType == 0) {
            actions.add(MINA_LABEL);
        }

        // Every type gets the data action.
        actions.add(FETCH_DATA_LABEL);

        // Calling is offered only with a non-empty number and a connectionType other than 0.
        if (phoneNumber.length() > 0 && TerminalSettings.connectionType != 0) {
            actions.add(CALL_CLIENT_LABEL);
        }

        // This local array shadows the items field inside the click handler below.
        final CharSequence[] items = actions.toArray(new CharSequence[actions.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setTitle("Zlecenie");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The menu is dismissed before the chosen action opens its own dialog.
                dialog.dismiss();

                // Actions are told apart by label text, not by index, because the list's length
                // and order depend on the type.
                if (items[item].equals(CANCEL_ORDER_LABEL)) {
                    if (cancelMode == 1) {
                        chooseCancelReason();
                    } else {
                        confirmCancel();
                    }
                } else if (items[item].equals(MINA_LABEL)) {
                    markAsMina();
                } else if (items[item].equals(FETCH_DATA_LABEL)){
                    openDataScreen();
                } else if (items[item].equals(CALL_CLIENT_LABEL)) {
                    callPhone(getApplicationContext(), phoneNumber);
                } else {
                    // The remaining labels are the returned, rejected and withdraw actions;
                    // openRejectionScreen picks the function from selectedType.
                    if (selectedType == 41 || selectedType == 43 ||
                        selectedType == 20 || selectedType == 21
                        ) {
                        openRejectionScreen();
                    }
                }
            }
        });

        builder.setNegativeButton(getResources().getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Stored in the field so onPause can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Rejestruje odbiornik odpowiedzi na żądania listy wiadomości.
     */
    public void registerListReceiver() {
        // Guards against registering a second receiver for the same actions.
        if (receiver != null) return; // Już zarejestrowaliśmy

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent receiverIntent) {
                Log.e(">>>> CDM", "BroadcastReceiver: START");

                // The main list reply reveals the list with animation, since onCreate has already
                // shown the spinner.
                if (receiverIntent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_SMSY")){

                    loadOrderMessages(true);
                } else if (receiverIntent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_SMSY_PREV")) {
                    // Jest nowa strona starszych komunikatów.

                    OrderRecord record = store.getResult(Constants.dispatcherSmsPrev, requestTime);
                    // Looked up with the same key and signature requestPreviousPage used; only a
                    // successful page refreshes the rows.
                    if (record != null && record.isSuccess()) {
                        refreshList();
                    }

                    // Cleared even on failure so the scroll listener can ask again; its row count
                    // check then decides whether more pages exist.
                    loadingMore = false;
                    footerView.setVisibility(View.GONE); // Po zakończeniu ładowania ukryj stopkę

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_SMSY");
        intentFilter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_SMSY_PREV");
        // Registered before any request is sent from onCreate, so the reply broadcast is not
        // missed.
        registerReceiver(receiver, intentFilter);
    }


    public void Obsluz_Nacisniecie(View v) {
        // getView sets each row's view id to its message id, so this recovers the tapped message
        // id.
        selectedId = v.getId();
        selectedType = -1;

        // The loop has no break, so if several orders share the id, the last one's values are
        // kept.
        synchronized (TerminalSettings.orderRequestsLock) {
            for (int i = 0; i < TerminalSettings.orderRequests.size(); i++) {
                OrderRequest item = TerminalSettings.orderRequests.get(i);

                if (item.startIndex == selectedId) {
                    selectedType = item.statusCode;
                    standNumber = item.durationMinutes;
                    driverNumber = item.amount;
                    phoneNumber = item.filter.phone;

                    cancelMode = item.details.routeId;
                }
            }
        }

        // No menu when the tapped message has no matching order.
        if (selectedType != -1) showActionMenu();
    }

    /**
     * Odświeża listę z danych w TerminalSettings.
     */
    public void reloadList() {
        refreshList();
    }

    public void resetList() {
        // clear empties items, the same list the adapter wraps, and reloadList then refills it
        // from the shared list.
        adapter.clear();
        reloadList();
        adapter.notifyDataSetChanged();
    }

    //---------------------------------------------------------------------------------------------
    // Event handlers
    //---------------------------------------------------------------------------------------------

    /**
     * Obsługa wyniku z okna dialogowego
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child screens leave this one open.
        if (resultCode != RESULT_OK) return; // Obsłuż tylko te komendy które się
        // powiodły.

        if (requestCode == TerminalSettings.orderRequestCode) {
            // Only the order screens opened by openRejectionScreen and openDataScreen close this
            // list on success.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dyspozytor_lista_wiadomosci);
        ((TextView) findViewById(R.id.dm_tytul_ekranu)).setText(getResources().getText(R.string.dm_title_lista_wiadomosci));
        listView = (ListView) findViewById(R.id.listView_lista_dyspozytor_zlecenia);
        final Button menuButton = (Button) findViewById(R.id.lista_dyspozytor_zlecenia_button_menu);
        TerminalUtils.tintButton(menuButton, 0xFF009A00);

        View listLayout = findViewById(R.id.lista_dyspozytor_zlecenia_layout_all);

        TerminalUtils.setGradientBackground(listLayout, 3);

        // Dodanie stopki ładowania

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The footer shows progress while an older page loads and stays hidden otherwise.
        footerView = inflater.inflate(R.layout.dyspozytor_f11_footer, null, false);
        footerView.setVisibility(View.GONE);
        // Added before setAdapter, and as non-selectable, so the footer row does not react to
        // taps.
        listView.addFooterView(footerView, null, false);

        // The adapter wraps the items field, which refreshList refills in place.
        adapter = new MessageAdapter(this, items);

        listView.setAdapter(adapter);

        ColorDrawable divcolor = new ColorDrawable(0xFF8D8D8D);
        listView.setDivider(divcolor);
        listView.setDividerHeight(1);
        emptyView = findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        // The spinner is shown first; crossfadeContent reveals the list once data is loaded.
        showLoading();

        // Extras must be read first because the receiver and loadOrderMessages rely on messageKey
        // and requestTime.
        readIntentExtras();
        registerListReceiver();

        // A result may already exist, e.g. after the screen is recreated, in which case no new
        // request is sent.
        if (!loadOrderMessages(false)) { // Brak odpowiedzi, wysyłamy żądanie
            requestSmsList();
        }

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered here, so the receiver lives from onCreate until the screen is destroyed.
        releaseReceiver();

        TerminalSettings.setScreenState(TerminalSettings.closedScreenId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing the dialog on pause keeps it from outliving the activity window.
        if (dialog != null) dialog.dismiss();
    }


    @Override
    public void onResume() {
        super.onResume();

        TerminalSettings.setScreenState(TerminalSettings.activeScreenId);
    }

    public void openRejectionScreen() {

        String function;
        String title;

        // Type 43 fetches the rejected order, 41 the returned one, and any other type, here 20 or
        // 21, the withdrawn one.
        if (selectedType == 43) {
            function = Constants.orderFetchRejected;
            title = "Zlecenie odrzucone";
        } else if (selectedType == 41) {
            function = Constants.orderFetchReturned;
            title = "Zlecenie zwrócone";
        } else {
            function = Constants.orderFetchWithdraw;
            title = "Zlecenie wycofane";
        }

        ArrayList<String> params = new ArrayList<>();

        // Parameters are server address then order id.
        params.add(TerminalSettings.serverAddress);
        params.add(Integer.toString(selectedId));

        Intent intent = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
        intent.putExtra(Constants.title, title);
        intent.putExtra(Constants.function, function);
        intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        intent.putStringArrayListExtra(Constants.sendParams, params);

        // An OK result from this screen closes the list through onActivityResult.
        startActivityForResult(intent, TerminalSettings.orderRequestCode);
    }

    public void openDataScreen() {

        ArrayList<String> params = new ArrayList<>();

        // Unlike openRejectionScreen, only the order id is sent here, without the server address.
        params.add(Integer.toString(selectedId));

        Intent intent = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
        intent.putExtra(Constants.function, Constants.orderFetch);
        intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        intent.putStringArrayListExtra(Constants.sendParams, params);

        startActivityForResult(intent, TerminalSettings.orderRequestCode);
    }

    /**
     * Builds message rows and routes row taps to Obsluz_Nacisniecie.
     */
    public class MessageAdapter extends ArrayAdapter<MessageItem> {

        private final Context context;
        private final List<MessageItem> items;

        public MessageAdapter(Context context, List<MessageItem> items) {
            super(context, R.layout.dyspozytor_lista_row_wiadomosc, items);

            this.context = context;
            this.items = items;
        }

        /**
         * View holder kept in each row's tag so recycled rows skip the findViewById lookups.
         */
        public class RowViews {
            TextView idView;
            TextView dateView;
            TextView fromView;
            TextView toView;
            TextView fromStaticView;
            TextView toStaticView;

            TextView bodyView;
            TextView statusView;
            TextView deliveredByStaticView;
            TextView deliveredByView;
            TextView deliveryDateView;

            View deliveredRow;

            TextView colorView;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // New rows are inflated and wired once; recycled rows reuse their holder and click
            // listener.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.dyspozytor_lista_row_wiadomosc, parent, false);

                final RowViews row = new RowViews();
                row.idView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_id);
                row.dateView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_data);
                row.fromView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_od);
                row.toView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_do);
                row.fromStaticView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_od_static);
                row.toStaticView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_do_static);
                row.bodyView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_tresc);
                row.statusView = view.findViewById(R.id.lista_row_dyspozytor_wiadomosc_status);
                row.deliveredByView = view.findViewById(R.id.lista_row_dyspozytor_zlecenie_odebral);
                row.deliveredByStaticView = view.findViewById(R.id.lista_row_dyspozytor_zlecenie_odebral_static);
                row.deliveryDateView = view.findViewById(R.id.lista_row_dyspozytor_zlecenie_data_odebrania);
                row.deliveredRow = view.findViewById(R.id.lista_row_dyspozytor_zlecenie_odebral_row);
                row.colorView = view.findViewById(R.id.lista_dyspozytor_mobilny_msg_kolor);

                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Obsluz_Nacisniecie(v);
                    }
                });

                view.setClickable(true);
                view.setTag(row);
            }

            RowViews row = (RowViews) view.getTag();

            MessageItem item = items.get(position);

            row.idView.setText(item.id + "");
            row.dateView.setText(item.date);
            row.fromView.setText(item.sender);
            row.toView.setText(item.recipient);
            row.bodyView.setText(item.body);

            row.statusView.setText(item.status); // to jest tekst

            // The delivery row appears only when someone has read the message.
            if (item.readBy.length() > 0) {
                row.deliveredByView.setText(item.readBy);
                row.deliveryDateView.setText(item.readDate);
                row.deliveredRow.setVisibility(View.VISIBLE);
            } else {
                row.deliveredRow.setVisibility(View.GONE);
            }

            // Source codes choose the labels: SMSB and APPB hide the recipient, B shows the base
            // as recipient and T as sender. Each branch resets visibility because rows are
            // recycled.
            if (item.source.equals("SMSB")) { // SMS
                row.fromStaticView.setText("SMS z numeru:");
                row.toStaticView.setVisibility(View.GONE);
                row.toView.setVisibility(View.GONE);
                row.deliveredByStaticView.setText("odczytane przez:");
            } else if (item.source.equals("APPB")) { // APP
                row.fromStaticView.setText("MSG z aplikacji:");
                row.toStaticView.setVisibility(View.GONE);
                row.toView.setVisibility(View.GONE);
                row.deliveredByStaticView.setText("odczytane przez:");
            } else if (item.source.equals("B")) {
                row.fromStaticView.setText("od:");
                row.toView.setText("BAZA");
                row.toStaticView.setVisibility(View.VISIBLE);
                row.toView.setVisibility(View.VISIBLE);
                row.deliveredByStaticView.setText("wysłana przez:");
            } else if (item.source.equals("T")) {
                row.fromStaticView.setText("od:");
                row.fromView.setText("BAZA");
                row.toStaticView.setVisibility(View.VISIBLE);
                row.toView.setVisibility(View.VISIBLE);
                row.deliveredByStaticView.setText("wysłana przez:");
            } else {
                row.fromStaticView.setText("od:");
                row.toStaticView.setVisibility(View.VISIBLE);
                row.toView.setVisibility(View.VISIBLE);
            }

            // Red and yellow statuses colour the stripe, each with two accepted codes.
            if (item.statusCode == Constants.statusRed
                || item.statusCode == Constants.statusRedAlt) { // Czerwony
                row.colorView.setBackgroundColor(0xFFFF0000);
            } else if (item.statusCode == Constants.statusYellow
                || item.statusCode == Constants.statusYellowAlt) {
                row.colorView.setBackgroundColor(0xFFFFFF00);
            } else {
                // 0xFFFFFF has zero alpha, so the stripe is fully transparent.
                row.colorView.setBackgroundColor(0xFFFFFF);
            }

            // Odd rows get a faint translucent white, even rows a transparent background, giving
            // alternating shading.
            if ((position % 2) == 1) {
                view.setBackgroundColor(0x30FFFFFF);
            } else {
                view.setBackgroundColor(0xFFFFFF);
            }

            // The view id carries the message id to the click handler.
            view.setId(item.id);

            return view;
        }
    }

    /**
     * Doładowuje starsze wiadomości po przewinięciu listy do końca.
     */
    class LoadMoreScrollListener implements AbsListView.OnScrollListener {


        private int pageSize = 10;
        private int lastFirstVisible = 0;
        /**
         * Total row count when the last page was requested, or 0 when no earlier request should be
         * compared against.
         */
        private int lastTotal = 0;
        /**
         * False once a page added no rows; a touch scroll sets it back to true.
         */
        private boolean hasMore = true;

        public LoadMoreScrollListener() {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A scroll started by the user allows another page request, so a failed page can be
            // retried.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                // Resetting lastTotal to 0 also disables the no-growth check until the next
                // request is made.
                hasMore = true;
                lastTotal = 0;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // The end counts as reached when the last visible position reaches the total, footer
            // included, e.g. first 5 plus 6 visible against a total of 11.
            if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                // END has been reached

                // Prosimy o następną stronę
                if (loadingMore) return;
                if (!hasMore) return;

                // A finished request that added no rows means there are no older messages left.
                if (lastTotal > 0 && totalItemCount <= lastTotal) {
                    hasMore = false;
                    return;
                }

                footerView.setVisibility(View.VISIBLE);

                // Example: a request sent at 21 rows that adds 10 gives 31 next time and paging
                // continues; if it adds none, the total stays 21, 21 is not above 21, and paging
                // stops.
                lastTotal = totalItemCount;
                loadingMore = true;
                requestPreviousPage();
            }
        }
    }

    //region Class: CDialogDyspozytorMobilnyWiadomosci - Cancelation
    public void chooseCancelReason(){
        // Four fixed reasons from resources; the chosen text becomes cancelReason.
        Resources res = getResources();

        final List<CharSequence> reasons = new ArrayList<CharSequence>();

        reasons.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_realizacji).toString());
        reasons.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_spelnienia_wymagan).toString());
        reasons.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_bledne_dane_adresowe).toString());
        reasons.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_anulowane_przez_klienta).toString());

        final CharSequence[] items = reasons.toArray(new CharSequence[reasons.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Wskaż przyczynę anulowania zlecenia z aplikacji");
        // No item is preselected (-1), so the reason is set only by a tap.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                cancelReason = items[item].toString();

                // Closes through the field, which holds this dialog since it is assigned below
                // before being shown.
                CDialogDyspozytorMobilnyWiadomosci.this.dialog.dismiss();

                confirmCancel();
            }
        });

        builder.setNegativeButton(res.getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog = builder.create();

        dialog.show();
    }

    // endregion

    public void markAsMina() {
        // Without a stand number the MINA request is sent at once with an empty stand.
        if (standNumber == 0) {
            sendMina("");
        } else {
            // Empty input means the driver goes to standNumber; whatever is typed is sent
            // unchanged.
            String info = "Proszę podać numer postoju lub nic nie wpisywać, aby kierowca zosta" +
                "ł ustawiony na postoju numer " + standNumber + ".";

            Resources res = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(CDialogDyspozytorMobilnyWiadomosci.this);
            builder.setTitle("Oznacz zlecenie jako MINA");
            builder.setMessage(info);

            final EditText input = new EditText(this);
            // Phone input type gives a numeric keypad for the stand number.
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setSingleLine(true);
            builder.setView(input);

            builder.setPositiveButton(res.getText(R.string.wykonaj), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String value = input.getText().toString();
                    sendMina(value);
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(res.getText(R.string.anuluj), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            dialog = builder.create();
            dialog.show();
        }
    }

    public void sendMina(String stand) {
        // MINA uses the same info screen as cancel, with orderMine as the function.
        openInfoScreen(
            Constants.orderMine,
            Integer.toString(selectedId),
            stand,
            cancelReason
        );
    }

    public void confirmCancel() {
        // With stand 0 the cancel is sent with stand "0" and no question.
        if (standNumber == 0) {
            sendCancel("0");
        } else {
            final String standText = Integer.toString(standNumber);

            // Example: stand 7 and driver 12 ask whether driver 12 goes first on stand 7; Yes
            // sends "7", No sends "0", Cancel sends nothing.
            String info = "Czy ustawić kierowcę " + driverNumber + " na pierwszego na postoju " + standText + "?";

            Resources res = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Odwołanie zlecenia");
            builder.setMessage(info);

            builder.setPositiveButton(res.getText(R.string.tak), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCancel(standText);
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(res.getText(R.string.nie), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCancel("0");
                    dialog.cancel();
                }
            });

            builder.setNeutralButton(res.getText(R.string.anuluj), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            dialog = builder.create();
            dialog.show();
        }
    }

    public void sendCancel(String stand) {
        // Sends order id, stand and reason through the info screen, whose result does not close
        // this list.
        openInfoScreen(
            Constants.orderCancel,
            Integer.toString(selectedId),
            stand,
            cancelReason
        );
    }
}
//endregion
