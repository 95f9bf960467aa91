package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import app.data.Constants;
import app.data.OrderRecord;
import app.data.DownloadManager;

// okno z listą odświeżaną na podstawie odpowiedzi na zapytanie; do czasu otrzymania danych pokazuje wskaźnik ładowania
//
public class CDialogListaOdswiezanaSpinner extends CustomWindow
{
    ListView listView;
    private ArrayAdapter<Record2> adapter;
    private DownloadManager orderStore = new DownloadManager();

    // dane przesłane aby wywołać odświeżaną listę zbierane są z Intent
    // i potem za ich pomocą generowane jest zapytanie

    // odbiornik odpowiedzi na zapytanie o listę
    BroadcastReceiver refreshReceiver = null;

    boolean resumed;

    long orderId = 0;

    // przekazane parametry określające zapytanie
    ArrayList<String> itemIds = new ArrayList<String>();
    String listName = "";

    /**
     * Backing list of the adapter. ArrayAdapter and ItemAdapter both keep this same list, so
     * changing it directly changes what the list shows without any adapter call.
     */
    List<Record2> items = new ArrayList<>();
    BroadcastReceiver updateReceiver = null;


    /**
     * Parsuje String do int; gdy nie da się sparsować daje wartość 0
     */
    private int parseIntOrZero(String valStr) {
        int val = 0;
        try
        {
            // Integer.parseInt throws NumberFormatException for null too, so null and "ab" both
            // give 0, while "12" gives 12.
            val = Integer.parseInt(valStr);
        }
        catch (NumberFormatException ex)
        {
            // jest ok
        }
        return val;
    }

    private void showContentFaded(boolean fade)
    {
        View content = findViewById(R.id.content);
        View progress = findViewById(R.id.loading_spinner);
        if(!fade)
        {
            content.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
        else
        {
            Log.e("crossfade", "animacja");
            // Alpha drops to 0 before the view becomes visible, so the content does not flash at
            // full opacity before the fade.
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);
            // Clearing the listener stops one set by an earlier animation on this view from firing
            // again.
            content.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
            progress.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // The spinner is hidden only at the end, so it fades out instead of vanishing;
                    // GONE also frees its space.
                    progress.setVisibility(View.GONE);
                }
            });
        }
     }

    private void showLoading()
    {
        View content = findViewById(R.id.content);
        View progress = findViewById(R.id.loading_spinner);
        content.setVisibility(View.GONE);
        // An earlier fade left the spinner at alpha 0, so the alpha is reset here or the spinner
        // would stay invisible.
        progress.setAlpha(1f);
        progress.setVisibility(View.VISIBLE);
    }

    // wysyła zapytanie pobrania listy na podstawie ustawionych parametrów,
    // o ile dla tych parametrów zapytanie nie zostało już wysłane
    //
    private void loadList()
    {
        // A query is sent only while the store reports statusNew for this listName and orderId
        // pair. Repeated calls therefore do not send the same query twice.
        int status = orderStore.checkResult(listName, orderId);
        if (status != DownloadManager.statusNew) return;

        OrderSendTask task = new OrderSendTask();
        task.configure(this, "BROADCAST_FUNKCJA_LISTA_ODSWIEZANA", listName, orderId, itemIds);
        task.execute();
    }


    private void readIntentExtras()
    {
        itemIds = (ArrayList<String>) getIntent().getStringArrayListExtra(Constants.sendParams);

        String callFunction = getIntent().getStringExtra(Constants.function);
        // Without the extra, listName stays empty.
        if (callFunction != null) listName = callFunction;

        // Without the extra, orderId stays 0, which onCreate takes as showing cached data without
        // a query.
        orderId = getIntent().getLongExtra(Constants.timeSignature, 0);
    }

    private void unregisterRefreshReceiver()
    {
        if (refreshReceiver == null) return;

        unregisterReceiver(refreshReceiver);
        // Reset to null so that a second call is a no-op.
        refreshReceiver = null;
    }

    // dopasowuje zawartość adaptera do aktualnej listy danych
    public void refreshItems()
    {
        int numberOfItems = TerminalSettings.versionCode;
        List<Record2> order = StatusCache.snapshot();

        if (adapter.getCount() == 0)
        {
            // This goes straight into the backing list and bypasses the adapter, so the rows
            // appear only through the notifyDataSetChanged at the end.
            items.addAll(order);
        }
        else
        {
            // Keeps the rows in descending priority. Each snapshot entry goes before the first row
            // with lower priority. It replaces the first row with equal priority and a different
            // label, and it leaves a row with equal priority and label unchanged. It is appended
            // when every row is higher. For example, rows 5,3 and a new 4 give 5,4,3. Rows absent
            // from the snapshot stay in the list.
            for (int ip = 0; ip < order.size(); ip++)
            {
                // dla każdego elementu nowej listy przeglądnij aktualną listę adaptera
                Record2 itemP = order.get(ip);
                boolean pChecked = false;
                for (int ia = 0; ia < adapter.getCount(); ia++)
                {
                    // pobierz obecny element adaptera
                    Record2 itemA = adapter.getItem(ia);

                    // porównanie klucza priority:
                    // - jeżeli nowy > obecny - wstaw nowy element przed obecnym i zakończ dla tego elementu
                    // - jeżeli równe, a etykiety różne - zastąp obecny nowym i zakończ dla tego elementu
                    // - w pozostałych przypadkach sprawdzaj dalej
                    if (parseIntOrZero(itemP.extra) > parseIntOrZero(itemA.extra))
                    {
                        // wstaw nowy element
                        adapter.insert(itemP, ia);  // wstawi nowy element i przesunie dotychczasowy za niego
                        pChecked = true;
                        break;
                    }
                    else if (parseIntOrZero(itemP.extra) == parseIntOrZero(itemA.extra))
                    {
                        // różna etykieta - zastąp element
                        if (!itemP.unit.equals(itemA.unit))
                        {
                            adapter.insert(itemP, ia);
                            // The insert pushed the old row to ia+1, so that is the one removed.
                            adapter.remove(adapter.getItem(ia+1));
                        }
                        pChecked = true;
                        break;
                    }
                } // for i - elementów adaptera

                // jeżeli element nie został dopasowany do żadnego elementu adaptera - dopisz go
                if (!pChecked) adapter.add(itemP);

            } // for i - listy danych aktualizacyjnych

        } // else - lista adaptera nie pusta

        // teraz powiadomienie o zmianach
        adapter.notifyDataSetChanged();

    } // refreshItems

    // rejestruje odbieranie informacji o nowych danych listy
    // tu aktualizujemy zawartość listy
    public void registerUpdateReceiver()
    {
        // Registered once from onCreate and unregistered in onDestroy.
        updateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.e("CDialogListaDynamiczna", "otrzymałem broadcast "+intent.getAction());
                if (intent.getAction().equals("BROADCAST_FUNKCJA_LISTA_ODSWIEZANA_NEW"))
                {
                    refreshItems();
                }
            }

        };

        IntentFilter ifl = new IntentFilter();
        ifl.addAction("BROADCAST_FUNKCJA_LISTA_ODSWIEZANA_NEW");
        registerReceiver(updateReceiver, ifl);
    }

    /**
     * Obsługuje wynik zapytania o listę
     * @param animate czy przy pokazaniu listy ma być stosowana animacja przejścia
     * @return true jeżeli dostępny jest ważny wynik zapytania
     */
    public boolean handleOrderStatus(boolean animate)
    {
        // sprawdź podawany listName i orderId
        OrderRecord record = orderStore.getResult(listName,orderId);
        // This returns false only when there is no usable result. The caller then sends a query or
        // shows cached data.
        if (record == null) return false;
        if (!record.isReady()) return false;

        // The result belongs to another list or id, so nothing is shown. Returning true still
        // keeps onCreate from sending a new query.
        if (!listName.equals(record.getFunction()) || (orderId != record.getTimeSignature())) return true;
        if (record.isSuccess())
        {
            if (record.getResultCode() == 0)
            {
                // ok - dopisz dane
                TerminalSettings.statusCache.mergeEntries(record.getXml());
                refreshItems();
                showContentFaded(animate);
                return true;
            }
            else
            {
                // błąd - pokaż komunikat
                String msg = record.getDisplayText();
                Intent it = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                if (msg != null) it.putExtra("display", msg);
                it.putExtra(Constants.resultCode, record.getResultCode());
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // On error the info window replaces this one and carries the message and the
                // record data.
                finish();
                // i po sprawie
                return true;
            }
        }
        else
        {
            // A result that is not ready closes the window.
            finish();
        }

        return true;
    }

    // rejestruje odbieranie odpowiedzi na zapytanie o listę
    public void registerRefreshReceiver()
    {
        // Guards against registering a second receiver for the same action.
        if (refreshReceiver != null) return;

        refreshReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.e(">>>> CDM", "BroadcastReceiver: START");
                if (intent.getAction().equals("BROADCAST_FUNKCJA_LISTA_ODSWIEZANA"))
                {
                    handleOrderStatus(true);
                }
                return;
            } // onReceive
        };

        IntentFilter ifl = new IntentFilter();
        ifl.addAction("BROADCAST_FUNKCJA_LISTA_ODSWIEZANA");
        registerReceiver(refreshReceiver, ifl);
    }


    public class ItemAdapter extends ArrayAdapter<Record2>
    {
        private final Context context;
        private final List<Record2> items;

        public ItemAdapter(Context context, List<Record2> items)
        {
            super(context, R.layout.lista_row_podglad_zlecen , items);
            this.context = context;
            this.items = items;
        }

        public class ItemViewHolder
        {
            TextView colorView;    // kwadracik koloru zlecenia
            TextView firstLine;
            TextView secondLine;
            TextView detailText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ItemViewHolder holder = null;

            // Rows are recycled. A view is inflated only when none is passed in, and its holder is
            // kept in the tag so the id lookups run once per view.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.lista_row_podglad_zlecen, parent, false);
                holder = new ItemViewHolder();
                holder.colorView = (TextView) convertView.findViewById(R.id.lista_k0);
                holder.firstLine = (TextView) convertView.findViewById(R.id.lista_k1);
                holder.secondLine = (TextView) convertView.findViewById(R.id.lista_k2);
                holder.detailText = (TextView) convertView.findViewById(R.id.lista_k3);
                convertView.setClickable(true);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ItemViewHolder) convertView.getTag();
            }

            Record2 item = items.get(position);
            holder.firstLine.setText(item.nameValue);
            holder.secondLine.setText(item.shortName);
            // label must not be null. An empty label shows only the details; otherwise "[label]"
            // sits on its own line above them.
            if (item.unit.length() == 0) holder.detailText.setText(item.description);
            else holder.detailText.setText("[" + item.unit + "]" + "\n" + item.description);
            convertView.setClickable(false);

            // For a non-negative priority this gives an index from 0 to 9, e.g. "23" gives 3.
            // Unparsable text gives 0.
            int marker = parseIntOrZero(item.extra) % 10;
            int color = TerminalSettings.listColors[marker];
            holder.colorView.setBackgroundColor(color);

            return convertView;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lista_rodzaj_odswiezana_spinner);

        listView = (ListView)findViewById(R.id.listView_lista_dynamiczna);

        Button button = (Button) findViewById(R.id.lista_dynamiczna_button_menu);
        TerminalUtils.tintButton(button, -16737792);

        TerminalUtils.setGradientBackground(findViewById(R.id.lista_dynamiczna_layout_all), 3);

        TextView empty = (TextView) findViewById(R.id.empty);
        listView.setEmptyView(empty);

        // Set here so the first onResume after creation does not reload what onCreate has just
        // requested.
        resumed = true;

        adapter = new ItemAdapter(this,  items);

        ViewGroup v = (ViewGroup) this.getLayoutInflater().inflate(R.layout.lista_row_podglad_zlecen_header, listView, false);
        // The header cannot be selected. Because of it, ListView positions are one higher than
        // adapter positions.
        listView.addHeaderView(v, null, false);

        listView.setAdapter(adapter);

        registerUpdateReceiver();

        // wyświetla wstęgę "proszę czekać..."
        showLoading();

        // uzupełnia sobie pola z parametrów odpalających stronę
        readIntentExtras();

        // tworzy receiver odbierający broadcast po uzyskaniu odpowiedzi
        // na żądanie wysłane przez funkcję tego okna
        registerRefreshReceiver();

        // The reply receiver is already registered at this point, so a reply to a query sent from
        // here is not missed.
        if (!handleOrderStatus(false))
        {
            if (orderId != 0)
            {
                loadList();
            }
            else
            {
                // po prostu pokaż dane
                refreshItems();
                showContentFaded(false);
            }
        }

        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CDialogListaOdswiezanaSpinner.this.finish();
            }
        });

    } // onCreate

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }

        unregisterRefreshReceiver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        TerminalSettings.screenActive = false;
        // Cleared so onResume can tell that the window came back from the background and should
        // reload.
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TerminalSettings.setDelaySeconds(TerminalSettings.resumeKey);

        // po powrocie do okna odśwież dane
        if (!resumed && TerminalSettings.statusCache.isStale())
        {
            // wyświetla wstęgę "proszę czekać..."
            showLoading();

            // zapomnij wynik starego requesta - ważne dla obsługi odpowiedzi
            orderStore.remove(listName,orderId);

            // This runs after the old result is removed, so the status check in loadList no longer
            // sees that result.
            loadList();
        }
        TerminalSettings.screenActive = true;
    }

}
