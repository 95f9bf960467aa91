/*
 * Lists driver suspensions fetched from the server and lets the user cancel one or open a screen
 * to add one. onCreate shows a spinner, reads the request key, id and params, registers a
 * receiver, and either loads a stored result or sends a request. When the broadcast arrives,
 * tryLoadMessage refills the list from ListStore and fades it in. Tapping a row stores the
 * suspension id held in its view id; a menu and a confirmation then lead to startDispatchActivity.
 * When that screen or the add screen returns RESULT_OK, the stored result is removed and the list
 * is requested again.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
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
import app.data.ListStore;
import app.data.OrderRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity built on CustomWindow; items is shared with the adapter, so refilling it and
 * notifying the adapter updates the rows.
 */
public class CDialogAdministratorZawieszeniaKierowcow extends CustomWindow {

    ListView listView;

    private ArrayAdapter<ListItem> adapter;
    /**
     * A menu label; the menu handler compares the chosen entry to this string to decide the
     * action.
     */
    private static String cancelLabel = "Anuluj zawieszenie";
    private static String addLabel = "Dodaj numer";
    /**
     * The suspension id of the last tapped row, read from the row view's id and sent by
     * sendCancelRequest.
     */
    int selectedId;

    private DownloadManager store = new DownloadManager();
    BroadcastReceiver receiver = null;

    /**
     * Together with messageKey, selects this screen's record in the store; tryLoadMessage only
     * acts on a record that matches both.
     */
    long messageId = 0;
    ArrayList<String> params = new ArrayList<>();
    String messageKey = "";
    /**
     * The backing list handed to SuspensionAdapter; it is cleared and refilled in place rather
     * than replaced, so the adapter keeps using the same list.
     */
    ArrayList<ListItem> items = new ArrayList<>();

    /**
     * Holds whichever AlertDialog was created last, the menu or the confirmation, so onPause can
     * dismiss it.
     */
    private AlertDialog dialog = null;

    /**
     * With on false, the list appears and the spinner is removed at once. With on true, the list
     * fades in while the spinner fades out and is set GONE when its fade ends.
     */
    private void crossfadeContent(boolean on) {
        final View content = findViewById(R.id.content);
        final View spinner = findViewById(R.id.loading_spinner);

        if (!on) {
            content.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        } else {
            Log.e("crossfade","animacja");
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
     * The ListView shows this view in place of rows whenever the adapter holds no items.
     */
    TextView emptyView = null;
    View spinnerView = null;

    /**
     * Resets the spinner's alpha to 1 because an earlier crossfade left it at 0; without this
     * reset, a reload after a dispatch result would show an invisible spinner.
     */
    private void showLoadingState() {
        findViewById(R.id.content).setVisibility(View.GONE);
        View spinner = findViewById(R.id.loading_spinner);
        spinner.setVisibility(View.VISIBLE);
        spinner.setAlpha(1f);
    }

    /**
     * Sends only when checkResult reports statusNew for this key and id; onActivityResult removes
     * the stored entry before calling this to reload.
     */
    private void requestList() {
        if (store.checkResult(messageKey, messageId) != DownloadManager.statusNew) return;
        OrderSendTask task = new OrderSendTask();
        task.configure(this, "BROADCAST_FUNKCJA_ADMINISTRATOR_ZAWIESZENIA_LISTA_GET", messageKey, messageId, params);
        task.execute();
    }

    /**
     * Keeps the empty key when the function extra is missing; params is replaced by the intent's
     * list, which is null when that extra is absent.
     */
    private void readIntentExtras() {

        String f = getIntent().getStringExtra(Constants.function);
        if (f != null) messageKey = f;

        messageId = getIntent().getLongExtra(Constants.timeSignature, 0);
        params = getIntent().getStringArrayListExtra(Constants.sendParams);

    }

    /**
     * Copies the current suspensions from ListStore into items one by one, so the list matches
     * what ListStore holds at this moment, then asks the adapter to redraw.
     */
    private void loadItems() {

        ArrayList<ListItem> bl = ListStore.getSuspensions();
        items.clear();

        for (int i = 0; i < bl.size(); i++) {
            ListItem it = bl.get(i);
            items.add(it);
        }

        adapter.notifyDataSetChanged();
    }

    private void unregisterMessageReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.administrator_lista_zawieszenia);

        ((TextView) findViewById(R.id.dm_tytul_ekranu)).setText(getResources().getText(R.string.dm_title_zawieszenia_lista));

        listView = (ListView) findViewById(R.id.listView_lista_czarna_lista);

        Button outputButton = (Button) findViewById(R.id.lista_administrator_zawieszenia_button_wyjscie);
        Button addButton = (Button) findViewById(R.id.lista_administrator_zawieszenia_button_dodaj);

        TerminalUtils.tintButton(outputButton, 0xff009a00);
        TerminalUtils.tintButton(addButton, 0xff009a00);

        TerminalUtils.setGradientBackground(findViewById(R.id.lista_dyspozytor_czarna_lista_layout_all), 3);
        // The adapter must exist before tryLoadMessage runs below, because a result already stored
        // refreshes the list straight away.
        adapter = new SuspensionAdapter(this, items);
        listView.setAdapter(adapter);

        ColorDrawable sage = new ColorDrawable(0xff8d8d8d);

        listView.setDivider(sage);
        listView.setDividerHeight(1);

        emptyView = (TextView) findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        showLoadingState();

        readIntentExtras();

        // The receiver is registered first, then the stored result is checked, and a request is
        // sent only when nothing ready is stored.
        registerMessageReceiver();
        if (!tryLoadMessage(false)) requestList();

        outputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT brings an existing add screen forward instead of stacking a new
                // one; its result comes back under addSuspensionRequestCode.
                Intent nextDialog = new Intent(CDialogAdministratorZawieszeniaKierowcow.this,CDialogAdministratorZawieszeniaKierowcowDodaj.class);
                nextDialog.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(nextDialog, TerminalSettings.addSuspensionRequestCode);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMessageReceiver();
        // After unregistering, records suspensionListEvent through setEventCountDouble.
        TerminalSettings.setEventCountDouble(TerminalSettings.suspensionListEvent);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Dismisses the open menu or confirmation so it does not stay attached to a paused
        // activity.
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reapplies this list's delay setting each time the screen comes back to the foreground.
        TerminalSettings.setDelaySeconds(TerminalSettings.suspensionListDelay);
    }

    /**
     * The row click handler: getView set each row's view id to its suspension id, so
     * target.getId() gives that id directly.
     */
    public void Obsluz_Nacisniecie(View target) {
        selectedId = target.getId();
        showSuspensionMenu();
    }



    public void reloadItems() {
        loadItems();
    }

    /**
     * The adapter and items share one list, so adapter.clear() empties items before loadItems
     * refills it.
     */
    public void refreshItems() {
        adapter.clear();
        reloadItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation before cancelling the suspension in selectedId; only the positive
     * button sends the request, and both buttons close the dialog.
     */
    public void showCancelDialog() {

        Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Odwołanie zawieszenia");
        builder.setMessage("Czy zakończyć wskazane zawieszenie?");

        builder.setPositiveButton(res.getText(R.string.tak), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                sendCancelRequest();
                dialog.cancel();
            }

        });

        builder.setNegativeButton(res.getText(R.string.nie), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

        });

        dialog = builder.create();
        dialog.show();

    }

    /**
     * Passes the selected id as the taxi parameter with no date or comment, so the message params
     * hold only the server address and that id.
     */
    public void sendCancelRequest() {

        startDispatchActivity(Constants.adminDeleteSuspension, (selectedId+""),null,null);

    }

    /**
     * Only RESULT_OK answers trigger a reload. For either request code, the spinner comes back,
     * the stored list result is removed and the list is requested again, so the cancelled or added
     * suspension appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        //wyniki dyspozytora mobilnego
        if (requestCode == TerminalSettings.dispatchRequestCode) {
            showLoadingState();
            store.remove(messageKey,messageId);
            requestList();
        }

        if(requestCode == TerminalSettings.addSuspensionRequestCode){
            showLoadingState();
            store.remove(messageKey,messageId);
            requestList();
        }
    }

    /**
     * Binds each ListItem to a suspension row with six text fields, alternating background and a
     * click handler.
     */
    public class SuspensionAdapter extends ArrayAdapter<ListItem> {

        private final Context context;
        private final List<ListItem> items;

        /**
         * Keeps the six row TextViews in the row's tag, so reused rows skip the findViewById
         * lookups.
         */
        public class ViewHolder {
            TextView taxiView;
            TextView fromDateView;
            TextView toDateView;
            TextView commentView;
            TextView loaderView;
            TextView loadDateView;
        }

        public SuspensionAdapter(Context context, List<ListItem> items) {
            super(context, R.layout.dyspozytor_lista_row_czarna_lista, items);
            this.context = context;
            this.items = items;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // A row is inflated only when no recycled view is offered; its click listener is
            // attached once and stays with the view when it is reused for other positions.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.administrator_lista_row_zawieszenia, parent, false);

                ViewHolder viewHolder = new ViewHolder();

                viewHolder.taxiView = (TextView) convertView.findViewById(R.id.lista_row_ttaxi);
                viewHolder.fromDateView = (TextView) convertView.findViewById(R.id.lista_row_data_od);
                viewHolder.toDateView = (TextView) convertView.findViewById(R.id.lista_row_data_do);
                viewHolder.commentView = (TextView) convertView.findViewById(R.id.lista_row_komentarz);
                viewHolder.loaderView = (TextView) convertView.findViewById(R.id.lista_row_nakladajacy);
                viewHolder.loadDateView = (TextView) convertView.findViewById(R.id.lista_row_data_nalozenia);

                convertView.setClickable(true);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Obsluz_Nacisniecie(v);
                    }
                });

                convertView.setClickable(true);

                convertView.setTag(viewHolder);
            }

            // Every field is set on each call, because a recycled row still shows the previous
            // item's texts and id.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            ListItem it = items.get(position);

            holder.taxiView.setText(it.taxi);
            holder.fromDateView.setText(it.dateFrom);
            holder.toDateView.setText(it.dateTo);
            holder.commentView.setText(it.comment);
            holder.loaderView.setText(it.imposedBy);
            holder.loadDateView.setText(it.imposedAt);

            int color1 = 0x00ffffff;
            int color2 = 0x30ffffff;

            // Alternating stripes: odd positions get color2 and even ones color1, so rows 1, 3 and
            // 5 are tinted while rows 0, 2 and 4 stay clear.
            convertView.setBackgroundColor(position % 2 == 1 ? color2 : color1);

            // the row's view id carries the suspension id used when the row is clicked
            convertView.setId(it.id);

            return convertView;

        }

        @Override
        public boolean isEnabled(int position) {
            // Every row counts as enabled.
            return true;
        }

    }

    /**
     * Returns false only when no ready record exists for this key and id; a ready record for
     * another key or id returns true and changes nothing. On success with result code 0, the list
     * is refreshed and the screen stays open. With a non-zero code, the list is still refreshed,
     * then CDialogInformacjaSpinner opens with the display text and code and this screen finishes.
     * A failed record makes the screen finish without setting a result.
     */
    public boolean tryLoadMessage(boolean animate) {
        OrderRecord d = store.getResult(messageKey,messageId);

        if (d == null) return false;
        if (!d.isReady()) return false;

        if (messageKey.equals(d.getFunction()) && messageId == d.getTimeSignature()) {
            if (d.isSuccess()) {
                refreshItems();
                crossfadeContent(animate);

                if (d.getResultCode() == 0) return true;

                String message = d.getDisplayText();

                Intent display = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                if (message != null) display.putExtra("display", message);
                display.putExtra(Constants.resultCode, d.getResultCode());

                display.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(display);
            }
            finish();
        }
        return true;
    }

    /**
     * Builds the parameters in order: server address, taxi, then fromDate and comment only when
     * they are non-null. A missing value therefore shortens the list instead of leaving a gap.
     * elapsedRealtime serves as the time signature for this request, and the answer returns under
     * dispatchRequestCode.
     */
    public void startDispatchActivity(String function, String taxi, String fromDate, String comment) {

        ArrayList<String> messageParams = new ArrayList<>();
        messageParams.add(TerminalSettings.serverAddress);
        messageParams.add(taxi);

        if (fromDate != null) messageParams.add(fromDate);
        if (comment != null) messageParams.add(comment);

        Intent nextWindow = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);

        nextWindow.putExtra(Constants.function, function);
        nextWindow.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        nextWindow.putStringArrayListExtra(Constants.sendParams, messageParams);
        startActivityForResult(nextWindow, TerminalSettings.dispatchRequestCode);
    }

    /**
     * Builds a one-entry menu from cancelLabel; the chosen entry is matched by its label text and
     * leads to the cancel confirmation. The dialog field is replaced, so onPause dismisses this
     * menu.
     */
    public void showSuspensionMenu() {

        CharSequence[] addSeq;

        final List<CharSequence> authItems = new ArrayList<>();

        authItems.add(cancelLabel);

        addSeq = authItems.toArray(new CharSequence[authItems.size()]);

        final CharSequence[] labels = addSeq;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setTitle("Zawieszenie");

        builder.setItems(addSeq, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                if (labels[item].equals(cancelLabel)) {
                    showCancelDialog();
                } else if (labels[item].equals(addLabel)) {

                }

            }
        });

        Resources res = getResources();
        builder.setNegativeButton(res.getText(R.string.wyjscie), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

        });

        dialog = builder.create();
        dialog.show();

    }

    /**
     * The early return keeps a single receiver; the list broadcast calls tryLoadMessage with
     * animation, since data arriving after creation fades in.
     */
    public void registerMessageReceiver() {

        if (receiver != null) return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(">>>> CDM", "BroadcastReceiver: START");
                if (intent.getAction().equals("BROADCAST_FUNKCJA_ADMINISTRATOR_ZAWIESZENIA_LISTA_GET"))
                    tryLoadMessage(true);
            }
        };

        IntentFilter i = new IntentFilter();

        i.addAction("BROADCAST_FUNKCJA_ADMINISTRATOR_ZAWIESZENIA_LISTA_GET");

        registerReceiver(receiver, i);
    }

}
