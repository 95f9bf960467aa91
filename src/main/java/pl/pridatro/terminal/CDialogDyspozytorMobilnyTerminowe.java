/*
 * Shows a paged list of scheduled orders for a dispatcher, and lets the user cancel an order, take
 * it for execution, open its details or call the client. The first page comes from the request
 * described by the launching intent, and its result is read either at start or when its broadcast
 * arrives. Further pages are fetched as the list scrolls to either end; each result is copied from
 * the shared TerminalSettings.orderRequests into the local rows list under orderRequestsLock. The
 * requestTracker, looked up by function name plus time stamp, ties each broadcast to its stored
 * result, and the loading and pendingRefresh flags stop overlapping page requests.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

public class CDialogDyspozytorMobilnyTerminowe extends CustomWindow {
  /**
   * Menu labels are both shown and compared in showActionMenu, so the chosen action is found by
   * matching these exact strings.
   */
  private static String cancelLabel = "Anuluj";
  private static String fetchLabel = "Pobierz do realizacji";
  private static String fetchDataLabel = "Pobierz dane";
  private static String callClientLabel = "Zadzwoń do klienta";

  /**
   * Holds request results keyed by function name and time stamp; every broadcast handler here
   * reads its result through it.
   */
  private DownloadManager requestTracker = new DownloadManager();
  BroadcastReceiver dataReceiver = null;
  /**
   * Time stamp taken from the launching intent; the initial request and every next or previous
   * page request reuse it, and their results are looked up with it.
   */
  long requestStamp = 0;
  ArrayList<String> requestArgs = new ArrayList<String>();
  /**
   * Function name of the initial request; it stays empty when the intent carries none.
   */
  String requestKind = "";
  
  /**
   * Binds ListItemRef entries to row views, reusing each inflated row through a RowHolder stored
   * in its tag.
   */
  public class RowAdapter extends ArrayAdapter<ListItemRef> {
    private final Context context;
    private final List<ListItemRef> values;
    
    public RowAdapter(Context context, List<ListItemRef> values) {
      super(context, R.layout.dyspozytor_lista_row_terminowe, values);
      this.context = context;
      this.values = values;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row, not on every
     * bind.
     */
    public class RowHolder {
      TextView colorBar;
      TextView idText;
      View sendDateLayout;
      View dueDateLayout;
      TextView sendDateText;
      TextView dueDateText;
      TextView addressText;
      TextView cityText;
      TextView regionText;
      TextView descriptionText;
      View descriptionLayout;
      TextView requirementsText;
      View requirementsLayout;
      TextView phoneText;
      View phoneLayout;
      TextView statusLabel;
      View statusLayout;
      TextView enteredByText;
      TextView saveDateText;
      View executionLayout;
      TextView executedByText;
      TextView executionDateText;
      View callInfoLayout;
      TextView callDateText;
    }

    /**
     * Fills one row: the id and a colour bar, optional dates, address, region, description,
     * requirements, client data, status and dispatcher info. Each optional block is switched to
     * VISIBLE or GONE on every bind, because a recycled view may still show the previous item's
     * state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;
      
      // Only a freshly inflated row gets its holder and click listener; a recycled row keeps both
      // from its first inflation.
      if (rowView == null) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.dyspozytor_lista_row_terminowe, parent, false);
        RowHolder rowData = new RowHolder();
        
        rowData.colorBar = (TextView)rowView.findViewById(R.id.lista_dyspozytor_terminowe_kolor);
        rowData.idText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_id);

        rowData.sendDateLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_view_wyslanie);
        rowData.dueDateLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_view_termin);
        rowData.sendDateText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_data);
        rowData.dueDateText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_termin);
        rowData.addressText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_adres);
        rowData.cityText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_adres_miasto);
        rowData.regionText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_rejon_dojazdu);
        
        rowData.descriptionText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_opis);
        rowData.descriptionLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_opis_layout);

        rowData.requirementsText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_wymagania);
        rowData.requirementsLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_wymagania_layout);
        rowData.phoneText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_telefon);
        rowData.phoneLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_telefon_layout);
        rowData.statusLabel = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_status);
        rowData.statusLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_status_layout);
        rowData.enteredByText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_dyspozytor);

        rowData.saveDateText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_data_zapisu);
        rowData.executionLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_realizacja_info);
        rowData.executedByText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_realizacja_dyspozytor);
        rowData.executionDateText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_realizacja_data);
        rowData.callInfoLayout = rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_telefonowal_info);
        rowData.callDateText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_telefonowal_data);

        // The click handler finds the order through the view id, which is reset to the current
        // item's id on each bind below.
        rowView.setClickable(true);
        rowView.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { Obsluz_Nacisniecie(view);}});
        rowView.setClickable(true);
        rowView.setTag(rowData);
      }
      
      RowHolder holder = (RowHolder)rowView.getTag();
      ListItemRef item = values.get(position);
      
      StringBuilder inblock = new StringBuilder();
      String label;

      // Obsluz_Nacisniecie reads this id to find the order that was tapped.
      rowView.setId(item.id);
      // Picks one of the ten rowColors by the last decimal digit of the id, e.g. id 1234 gives
      // index 4.
      int colorSelector = item.id % 10;
      holder.colorBar.setBackgroundColor(rowColors[colorSelector]);
      holder.idText.setText(Integer.toString(item.id));

      // The send and due dates use a format from string resources, while the call date below uses
      // a fixed pattern with seconds.
      if (item.order.sendDate != null) {
        label = TerminalUtils.formatCalendar(item.order.sendDate, getResources().getText(R.string.dm_terminowe_row_format_daty).toString());
        holder.sendDateText.setText(label);
        holder.sendDateLayout.setVisibility(View.VISIBLE);
      }
      else {
        holder.sendDateLayout.setVisibility(View.GONE);
      }

      if (item.order.dueDate != null) {
        label = TerminalUtils.formatCalendar(item.order.dueDate, getResources().getText(R.string.dm_terminowe_row_format_daty).toString());
        holder.dueDateText.setText(label);
        holder.dueDateLayout.setVisibility(View.VISIBLE);
      }
      else {
        holder.dueDateLayout.setVisibility(View.GONE);
      }

      if (item.order.callDate != null) {
        label = TerminalUtils.formatCalendar(item.order.callDate, "yyyy-MM-dd HH:mm:ss");
        holder.callDateText.setText(label);
        holder.callInfoLayout.setVisibility(View.VISIBLE);
      }
      else {
        holder.callInfoLayout.setVisibility(View.GONE);
      }

      // A non-empty place name is put in front of the street address, e.g. "Depot" and "Main 5"
      // give "Depot, Main 5".
      String address = item.order.placeName.length() > 0? item.order.placeName + ", ":"";
      label = address + item.order.address;
      holder.addressText.setText(label);
      holder.cityText.setText(item.order.city);

      // Regions of 100 or more put the number on a second line, e.g. 150 shows as "R:" then "150".
      if (item.region < 100) {
        holder.regionText.setText("R:"+Integer.toString(item.region));
      }
      else {
        holder.regionText.setText("R:\n"+Integer.toString(item.region));
      }

      // The text is built as HTML so that the "Opis: " prefix can be drawn orange and bold by
      // colorLabel.
      if (item.order.description.length() > 0) {
        label = colorLabel("Opis: ") + item.order.description;
        holder.descriptionText.setText(Html.fromHtml(label));
        holder.descriptionLayout.setVisibility(View.VISIBLE);
      }
      else {
        holder.descriptionLayout.setVisibility(View.GONE);
      }

      // Collects the requirement parts into a comma-separated list; appendSeparator adds ", " only
      // when text is already present, so an empty vehicle type leaves no leading comma. For
      // example type "A", size "B" and nothing else give "A, B.".
      inblock.setLength(0);
      inblock.append(item.requirements.vehicleType);
      inblock = appendSeparator(inblock).append(item.requirements.vehicleSize);
      if (item.requirements.extras.length() > 0) {
        inblock = appendSeparator(inblock).append(item.requirements.extras);
      }
      // Each id is turned into a label by TerminalSettings.terminalData, and an empty label leaves
      // that part out.
      String city = TerminalSettings.terminalData.getKindLabel(item.requirements.cityId);
      String district = TerminalSettings.terminalData.getCapacityName(item.requirements.districtId);
      String street = TerminalSettings.terminalData.getDimensionName(item.requirements.streetId);
      if (city.length() > 0) {
        inblock = appendSeparator(inblock).append(city);
      }
      if (district.length() > 0) {
        inblock = appendSeparator(inblock).append(district);
      }
      if (street.length() > 0) {
        inblock = appendSeparator(inblock).append(street);
      }
      String features = item.featuresText();
      if (features.length() > 0) {
        inblock = appendSeparator(inblock).append(features);
      }
      features = item.optionsText();
      if (features.length() > 0) {
        inblock = appendSeparator(inblock).append(features);
      }
      // Only the label "standard obsługi: " depends on this check; the value itself is appended on
      // the next line either way.
      features = item.serviceStandard();
      if (features.length() > 0) {
        inblock = appendSeparator(inblock).append("standard obsługi: ");
      }
      inblock.append(features);
      
      // A trailing period is added and the orange "Wymogi: " prefix is placed in front; with no
      // parts at all the whole block is hidden.
      if (inblock.length() > 0) {
        inblock.append(".");
        label = colorLabel("Wymogi: ")+inblock.toString();
        holder.requirementsText.setText(Html.fromHtml(label));
        holder.requirementsLayout.setVisibility(View.VISIBLE);
      }
      else {
        holder.requirementsLayout.setVisibility(View.GONE);
      }

      // The client block is shown only when a phone number exists; name, company, e-mail and note
      // are then added after it, each preceded by ", ".
      if (item.client.phone.length() > 0) {
        holder.phoneLayout.setVisibility(View.VISIBLE);
        inblock.setLength(0);
        inblock.append(colorLabel("Klient: ") + item.client.phone);
        if (item.client.name.length() > 0) {
          inblock = appendPart(inblock, item.client.name);
        }
        if (item.client.company.length() > 0) {
          inblock = appendPart(inblock, item.client.company);
        }
        if (item.client.email.length() > 0) {
          inblock = appendPart(inblock, item.client.email);
        }
        if (item.client.note.length() > 0) {
          inblock = appendPart(inblock, item.client.note);
        }
        if (inblock.length() > item.client.phone.length()) {
          inblock.append(".");
        }
        String clientData = inblock.toString();
        holder.phoneText.setText(Html.fromHtml(clientData));
      }
      else {
        holder.phoneLayout.setVisibility(View.GONE);
      }
      // statusName() only decides whether the status line is visible, while the text shown comes
      // from statusText(item.status).
      label = item.statusName();
      if (label.length() > 0) {
        holder.statusLabel.setText(statusText(item.status));
        holder.statusLayout.setVisibility(View.VISIBLE);
      }
      else {
        holder.statusLayout.setVisibility(View.GONE);
      }
      label = "Dyspozytor wpisujący: " + item.enteredBy;
      holder.enteredByText.setText(label);
      // Statuses from 1 to 19 show who executed the order, with saveDate as the execution time.
      // Status 0 and statuses of 20 or more show only saveDate.
      if (item.status != 0 && item.status < 20) {
        holder.saveDateText.setVisibility(View.GONE);
        holder.executionLayout.setVisibility(View.VISIBLE);
        label = "Dyspozytor realizujący: " + item.executedBy;
        holder.executedByText.setText(label);
        label = TerminalUtils.formatCalendar(item.saveDate, "yyyy-MM-dd HH:mm");
        holder.executionDateText.setText(label);
      }
      else {
        label = TerminalUtils.formatCalendar(item.saveDate, "yyyy-MM-dd HH:mm");
        holder.saveDateText.setText(label);
        holder.saveDateText.setVisibility(View.VISIBLE);
        holder.executionLayout.setVisibility(View.GONE);
      }

      // Odd positions get a translucent white background (alpha 48) and even positions a fully
      // transparent one, giving alternating stripes.
      int dirIndicator = position % 2;
      int color;

      if (dirIndicator == 1) {color = Color.argb(48, 255, 255, 255);}
      else {color = Color.argb(0, 255, 255, 255);}
      rowView.setBackgroundColor(color);
      
      return rowView;
    }
    
    /**
     * Rows accept clicks only after rowsEnabled is set and never at position 0.
     */
    @Override
    public boolean isEnabled(int position) {
      return (rowsEnabled && position > 0);
    }
  }

  /**
   * Returns the same builder, so a call can be chained with append.
   */
  private StringBuilder appendSeparator(StringBuilder inblock) {
    if (inblock.length() > 0) {
      inblock.append(", ");
    }
    return inblock;
  }

  /**
   * Adds ", " and the part only after existing text; on an empty builder the part is dropped.
   * Every call here follows the "Klient: " prefix, so it always appends.
   */
  private StringBuilder appendPart(StringBuilder inblock, String part) {
    if (inblock.length() > 0) {
      inblock.append(", "+part);
    }
    return inblock;
  }

  
  /**
   * Backing list of the adapter. It is filled only from TerminalSettings.orderRequests by
   * insertRows and emptied by clearRows, removeRow and the filter button.
   */
  List<ListItemRef> rows = new ArrayList<ListItemRef>();
  
  /**
   * Never set to true in this class, so isEnabled returns false unless another class sets it.
   */
  boolean rowsEnabled = false;
  
  private ArrayAdapter<ListItemRef> adapter;
  private AlertDialog dialog = null;
  TextView emptyView = null;
  StoryListView storyList;
  Button filterButton;
  /**
   * Makes sure the scroll and touch listeners are attached only once, on the first successful
   * initial result.
   */
  boolean listenersAttached = false;
  
  View footerView = null;
  View headerView = null;

  /**
   * Ten colours indexed by the order id modulo 10 in getView.
   */
  int[] rowColors = {
      Color.argb(255, 64, 64, 64),
      Color.argb(255, 255, 0, 0),
      Color.argb(255, 255, 106, 0),
      Color.argb(255, 255, 216, 0),
      Color.argb(255, 182, 255, 0),
      Color.argb(255, 0, 255, 33),
      Color.argb(255, 0, 255, 255),
      Color.argb(255, 0, 38, 255),
      Color.argb(255, 178, 0, 255),
      Color.argb(255, 255, 0, 110)
  };
  
  /**
   * Chooses the status value sent with page requests: 33 while true, 127 while false.
   */
  boolean filterActive = true;
  /**
   * Set when a page request fails, and cleared by any touch on the list, so that a failed page is
   * not fetched again at once by the next scroll callback.
   */
  boolean pendingRefresh = false;
  /**
   * True from the start of a page request until its broadcast is handled; while it is set,
   * scrolling and the filter button do nothing.
   */
  boolean loading = false;
  ProgressBar topSpinner;
  ProgressBar bottomSpinner;

  /**
   * Wraps text in HTML that Html.fromHtml renders as bold orange, used for the row field prefixes.
   */
  private String colorLabel(String base) {
    return "<font color=\"#FF6A00\"><b>"+base+"</b></font>";
  }
  
  /**
   * Builds the list with a hidden header and footer, then reads the launching intent. It registers
   * the receiver before the initial request is sent, so the request's broadcast cannot arrive
   * before anyone listens for it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dyspozytor_lista_terminowe);

    TextView titleText = (TextView)this.findViewById(R.id.dm_tytul_ekranu);
    titleText.setText(getResources().getText(R.string.dm_title_zlecenia_terminowe));

    storyList = (StoryListView)this.findViewById(R.id.listView_lista_dyspozytor_mobilny_terminowe);
    Button exitButton = (Button)this.findViewById(R.id.lista_dyspozytor_terminowe_button_menu);
    filterButton = (Button)this.findViewById(R.id.lista_dyspozytor_terminowe_button_filtr);
    TerminalUtils.tintButton(exitButton, Color.argb(255, 0, 154, 0));
    TerminalUtils.tintButtonWithText(filterButton, Color.argb(255, 208, 208, 208), Color.BLACK);
    
    View layout = this.findViewById(R.id.lista_dyspozytor_mobilny_layout_all);
    TerminalUtils.setGradientBackground(layout, 3);

    topSpinner = (ProgressBar)this.findViewById(R.id.top_spinner);
    bottomSpinner = (ProgressBar)this.findViewById(R.id.bottom_spinner);
    topSpinner.setVisibility(View.GONE);
    bottomSpinner.setVisibility(View.GONE);
    LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The same layout is inflated twice, once as footer and once as header. Both are added as
    // non-selectable and hidden, and are shown only while a page loads. The header takes list
    // position 0, so data rows start at position 1.
    footerView = inflater.inflate(R.layout.dyspozytor_f8_header_footer, null, false);
    footerView.setVisibility(View.GONE);
    storyList.addFooterView(footerView, null, false);
    
    headerView = inflater.inflate(R.layout.dyspozytor_f8_header_footer, null, false);
    headerView.setVisibility(View.GONE);
    storyList.addHeaderView(headerView, null, false);
    
    // The adapter shares the rows list, so changes to rows take effect after notifyDataSetChanged.
    adapter = new RowAdapter(this, rows);
    storyList.setAdapter(adapter);
    
    ColorDrawable sage = new ColorDrawable(0xff8d8d8d);

    storyList.setDivider(sage);
    storyList.setDividerHeight(1);

    emptyView = (TextView)findViewById(R.id.empty);
    storyList.setEmptyView(emptyView);
    
    // The list always opens filtered to active orders.
    pendingRefresh = false;
    filterActive = true;
    updateFilterLabel();
    
    // Hides the content behind the loading spinner until the first result is shown by crossfade.
    showSpinnerOnly();
    readIntentExtras();

    registerDataReceiver();

    // handleResponse returns false when no ready result exists yet for this request; only then is
    // the request sent.
    if (!handleResponse(false)) {
      fetchInitial();
    }

    exitButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        finish();
      }
    });

    // Toggling the filter empties the list and loads from the start. The pull flag passed in is
    // true right after switching to all orders, so the request is sent with dir 0 instead of 1.
    filterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (loading) return;
        filterActive = !filterActive;
        updateFilterLabel();
        rows.clear();
        adapter.notifyDataSetChanged();
        fetchNextPage(!filterActive);
      }
    });
  }

  /**
   * Unregisters here rather than in onPause, so broadcasts are still handled while the screen is
   * paused.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterDataReceiver();
    TerminalSettings.setScreenState(TerminalSettings.screenClosed);
  }

  /**
   * Dismisses whichever dialog was built last, because the dialog field holds only that one.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (dialog != null) dialog.dismiss();
  }

  @Override
  public void onResume() {
    super.onResume();
    TerminalSettings.setScreenState(TerminalSettings.screenOpened);
  }

  /**
   * The label shows the current filter and the one a tap switches to.
   */
  private void updateFilterLabel() {
    filterButton.setText(filterActive? "Aktywne -> Wszystkie":"Wszystkie -> Aktywne");
  }

  /**
   * Starts the request only while the tracker reports statusNew for this kind and stamp; the
   * result then comes back through the BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE broadcast.
   */
  private void fetchInitial() {
    if (requestTracker.checkResult(requestKind, requestStamp) == DownloadManager.statusNew) {
      OrderSendTask task = new OrderSendTask();
      task.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE", requestKind, requestStamp, requestArgs);
      task.execute();
    }
  }

  /**
   * Copies the function name, time stamp and parameters from the intent. Missing extras leave
   * requestKind unchanged, give a stamp of 0, and give null for the parameter list.
   */
  private void readIntentExtras() {
    String tmp = getIntent().getStringExtra(Constants.function);
    if (tmp != null) {
      requestKind = tmp;
    }
    requestStamp = getIntent().getLongExtra(Constants.timeSignature, 0L);
    requestArgs = getIntent().getStringArrayListExtra(Constants.sendParams);
  }

  /**
   * Clearing the field lets registerDataReceiver register again later and makes a second call do
   * nothing.
   */
  private void unregisterDataReceiver() {
    if (dataReceiver != null) {
      unregisterReceiver(dataReceiver);
      dataReceiver = null;
    }
  }
  
  /**
   * Registers for the initial, next-page, previous-page and cancel broadcasts. The early return
   * keeps a second registration from happening.
   */
  public void registerDataReceiver() {
    if (dataReceiver != null) return;

    dataReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        Log.e(">>>> CDM", "BroadcastReceiver: START");
        
        // The initial result is shown with an animated crossfade, since it arrives after the
        // spinner is already on screen.
        if (intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE")) {
          handleResponse(true);
          footerView.setVisibility(View.GONE);
          headerView.setVisibility(View.GONE);
        }
        else if (intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_NEXT")) {
          OrderRecord tracker = requestTracker.getResult(Constants.dispatcherTimedNext, requestStamp);
          if (tracker != null) {
            if (!tracker.isSuccess()) {
              pendingRefresh = true;
            }
            else {
              insertRows(1);
            }
          }
          // The spinner and footer are hidden whether or not a result was found.
          bottomSpinner.setVisibility(View.GONE);
          footerView.setVisibility(View.GONE);
        }
        else if (intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_PREV")) {
          OrderRecord tracker = requestTracker.getResult(Constants.dispatcherTimedPrev, requestStamp);
          if (tracker != null) {
            if (!tracker.isSuccess()) {
              pendingRefresh = true;
            }
            else {
              insertRows(-1);
            }
          }
          topSpinner.setVisibility(View.GONE);
          headerView.setVisibility(View.GONE);
        }
        else {
          if (intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_ODWOLAJ")) {
            handleCancelBroadcast(intent);
          }
          return;
        }
        // Reached only after the initial or a page broadcast, so the scroll listener may request
        // the next page again.
        loading = false;
      }
    };

    IntentFilter filters = new IntentFilter();
    filters.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE");
    filters.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_ODWOLAJ");
    filters.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_NEXT");
    filters.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_PREV");
    registerReceiver(dataReceiver, filters);
  }

  /**
   * Copies the current contents of TerminalSettings.orderRequests into rows. A position of 0 or
   * more appends them. A negative position puts them in front and restores the scroll position.
   */
  private void insertRows(int position) {
    // The lock is held while rows are copied out of TerminalSettings.orderRequests.
    synchronized (TerminalSettings.orderRequestsLock) {
      int topVisible = 0;
      int currentTop = 0;
      // Appending needs no scroll fix, because rows already on screen keep their positions.
      if (position >= 0) {
        for(int index = 0; index < TerminalSettings.orderRequests.size(); index++) {
          ListItemRef item = new ListItemRef(TerminalSettings.orderRequests.get(index));
          rows.add(item);
        }
        adapter.notifyDataSetChanged();
      }
      else if (TerminalSettings.orderRequests.size() == 0) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          storyList.setSelectionFromTop(1, 0);
        }
        else {
          storyList.setSelection(1);
        }
      }
      else {
        // Remembers the first visible position and its pixel offset before the insert, so the same
        // content can be shown at the same place afterwards.
        topVisible = storyList.getFirstVisiblePosition();
        View view = storyList.getChildAt(0);
        currentTop = (view != null)? view.getTop():0;
        storyList.setBlockLayoutChildren(true);
        // Each item is put at index 0, so the order is reversed, e.g. orderRequests [a, b, c] put
        // in front of [x] gives [c, b, a, x].
        for(int index = 0; index < TerminalSettings.orderRequests.size(); index++) {
          ListItemRef item = new ListItemRef(TerminalSettings.orderRequests.get(index));
          rows.add(0, item);
        }
        // Shifts the saved position by the rows added plus one, e.g. first visible 0 with three
        // new rows gives 4.
        topVisible += TerminalSettings.orderRequests.size() + 1;
        adapter.notifyDataSetChanged();
        storyList.setBlockLayoutChildren(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          storyList.setSelectionFromTop(topVisible, currentTop);
        }
        else {
          storyList.setSelection(topVisible);
        }
      }
    }
  }
  
  /**
   * Without animation the content is shown and the spinner hidden at once; with animation both
   * views fade over the platform's short animation time.
   */
  private void crossfade(boolean animate) {
    // Set the content view to 0% opacity but visible, so that it is visible
    // (but fully transparent) during the animation.
    final View contentView = findViewById(R.id.content);
    final View spinnerView = findViewById(R.id.loading_spinner);
    if (!animate) {
      contentView.setVisibility(View.VISIBLE);
      spinnerView.setVisibility(View.GONE);
      return;
    }
    Log.e("crossfade", "animacja");
    contentView.setAlpha(0f);
    contentView.setVisibility(View.VISIBLE);
    
    // Animate the content view to 100% opacity, and clear any animation
    // listener set on the view.
    contentView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
    
    // Animate the loading view to 0% opacity. After the animation ends,
    // set its visibility to GONE as an optimization step (it won't
    // participate in layout passes, etc.)
    spinnerView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        spinnerView.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Hides the content and shows the spinner without touching alpha.
   */
  private void showSpinnerOnly() {
    final View contentView = findViewById(R.id.content);
    final View spinnerView = findViewById(R.id.loading_spinner);
    contentView.setVisibility(View.GONE);
    spinnerView.setVisibility(View.VISIBLE);
  }

  /**
   * Also restores the spinner's alpha to 1, because a previous crossfade leaves it faded out at 0.
   */
  private void showLoading() {
    final View contentView = findViewById(R.id.content);
    final View spinnerView = findViewById(R.id.loading_spinner);
    contentView.setVisibility(View.GONE);
    spinnerView.setVisibility(View.VISIBLE);
    spinnerView.setAlpha(1.0f);
  }

  /*
   * remove item with selected id from shared rows and refresh view
   */
  public void removeRow(int id) {
    // Shared entries are matched by startIndex and displayed rows by id, and at most the first
    // match in each list is removed.
    synchronized (TerminalSettings.orderRequestsLock) {
      for (int i = 0; i < TerminalSettings.orderRequests.size(); i++) {
        if (TerminalSettings.orderRequests.get(i).startIndex == id) {
          TerminalSettings.orderRequests.remove(i);
          break;
        }
      }
      // The removed order is also dropped from the displayed rows, so it disappears from the screen.
      for (int i = 0; i < rows.size(); i++) {
        if (rows.get(i).id == id) {
          rows.remove(i);
          break;
        }
      }
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Empties the list and refills it from TerminalSettings.orderRequests through insertRows(0).
   */
  public void clearRows() {
    adapter.clear();
    rows.clear();
    insertRows(0);
  }
  
  /**
   * Maps a status code to its label; 0 gives an empty string and any code not listed gives "???".
   */
  public String statusText(int status) {
    String statusText = "???"; // nieznany status
    
    if (status == 0) {
      statusText = "";
    }
    else if (status == 1) {
      statusText = "Zrealizowane";
    }
    else if (status == 2) {
      statusText = "Klient anulował";
    }
    else if (status == 3) {
      statusText = "Wygasło po terminie";
    }
    else if (status == 7) {
      statusText = "Anulowane/Odrzucone";
    }
    else if (status == 20) {
      statusText = "App do akceptacji";
    }
    else if (status == 21) {
      statusText = "Procedowane";
    }
    return statusText;
  }

  /**
   * Akcje na pozycjach listy
   */
  int selectedId;
  /**
   * Filled for the tapped row by Obsluz_Nacisniecie and read later by the menu and dialog actions.
   * selectedId stays set after a dialog closes.
   */
  int selectedStatus;
  int selectedKind;
  String selectedPhone;
  
  /**
   * Handles a row tap. Returns early when ClickThrottle.tryAcquire returns false, and opens the
   * menu only when the tapped id is found in rows.
   */
  public void Obsluz_Nacisniecie(View clickedView) {
    if (!ClickThrottle.tryAcquire()) return;
    
    selectedId = clickedView.getId();
    // -1 marks "not found", because a row's status is never set to it here.
    selectedStatus = -1;
    // The loop does not stop at a match, so with duplicate ids the last matching row wins.
    for(int index = 0; index < rows.size(); index++) {
      ListItemRef item = rows.get(index);
      if (item.id == selectedId) {
        selectedStatus = item.status;
        selectedKind = item.order.source;
        selectedPhone = item.client.phone;
      }
    }
    if (selectedStatus != -1) {
      showActionMenu();
    }
  }
  
  /**
   * Sends a request with an empty second argument, which sendRequest then leaves out.
   */
  public void sendRequestWithArg(String broadcast, String servlet, String id, String arg) {
    sendRequest(broadcast, servlet, id, arg, "");
  }
  
  /**
   * Hides the list behind the spinner and sends the request. The parameters are the server
   * address, the id, arg1, and arg2 only when it is non-empty.
   */
  public void sendRequest(String broadcast, String servlet, String id, String arg1, String arg2) {
    showLoading();
    List<String> params = new ArrayList<String>();
    params.add(TerminalSettings.serverAddress);
    params.add(id);
    params.add(arg1);
    if (arg2.length() > 0) {
      params.add(arg2);
    }
    OrderSendTask task = new OrderSendTask();
    // A local stamp that shadows the field; the broadcast handler reads the stamp back from the
    // intent extra, not from the field.
    long requestStamp = SystemClock.elapsedRealtime();
    task.configure(this, broadcast, servlet, requestStamp, params);
    task.execute();
  }


  /*
   * Konkretne akcje po wyborze na liscie
   */
  public void fetchPreviousPage() {
    // Requests the orders before the first row, sending its id and order date with dir -1. With no
    // rows it uses Integer.MAX_VALUE and a far-future date, so the request starts from the newest
    // end.
    headerView.setVisibility(View.VISIBLE);
    loading = true;
    topSpinner.setVisibility(View.VISIBLE);
    int topId = Integer.MAX_VALUE;
    String topDate = "9999-12-31 23:59:59";
    if (rows.size() > 0) {
      ListItemRef item = rows.get(0);
      topId = item.id;
      if (item.order.orderDate != null) topDate = TerminalUtils.formatCalendar(item.order.orderDate, "yyyy-MM-dd HH:mm:ss");
    }

    String params = "";
    JSONObject order = new JSONObject();
    try {
      order.put("id", topId);
      order.put("data", topDate);
      order.put("dir", -1);
      // The status value follows the active-only filter, the same way as in fetchNextPage.
      order.put("status", filterActive ? 33 : 127);
      params = order.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ArrayList<String> tmpParams = new ArrayList<String>();
    tmpParams.add(params);
    
    OrderSendTask task = new OrderSendTask();
    // Uses the screen's requestStamp so that the receiver finds this result under
    // dispatcherTimedPrev with the same stamp.
    task.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_PREV", Constants.dispatcherTimedPrev, requestStamp, tmpParams);
    task.execute();
  }
  
  /**
   * Requests the orders after the last row, sending its id and order date. With no rows it sends
   * id 0 and a date at the start of 2000, which starts from the oldest end.
   */
  public void fetchNextPage(boolean pull) {
    footerView.setVisibility(View.VISIBLE);
    loading = true;
    bottomSpinner.setVisibility(View.VISIBLE);
    int tailId = 0;
    String tailDate = "2000-01-01 00:00:00";
    if (rows.size() > 0) {
      ListItemRef item = rows.get(rows.size()-1);
      tailId = item.id;
      tailDate = TerminalUtils.formatCalendar(item.order.orderDate, "yyyy-MM-dd HH:mm:ss");
    }

    String params = "";
    JSONObject order = new JSONObject();
    try {
      order.put("id", tailId);
      order.put("data", tailDate);
      // dir is 0 for a pull, which the filter button uses after clearing the list, and 1 for a
      // normal next page.
      order.put("dir", pull? 0:1);
      order.put("status", filterActive? 33 : 127);
      params = order.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    ArrayList<String> tmpParams = new ArrayList<String>();
    tmpParams.add(params);
    
    OrderSendTask task = new OrderSendTask();
    task.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_NEXT", Constants.dispatcherTimedNext, requestStamp, tmpParams);
    task.execute();
  }
  
  /**
   * Opens the order screen in fetch mode with only the selected id as parameter.
   */
  public void openDetails() {
    ArrayList<String> params = new ArrayList<String>();
    params.add(Integer.toString(selectedId));
    Intent acceptIntent = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
    acceptIntent.putExtra(Constants.function, Constants.timedFetch);
    acceptIntent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
    acceptIntent.putStringArrayListExtra(Constants.sendParams, params);
    startActivityForResult(acceptIntent, TerminalSettings.acceptRequestCode);
  }

  /**
   * Asks for confirmation before taking the order for execution; "yes" opens the accept screen.
   */
  public void confirmFetch() {
    Resources res = getResources();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Realizacja zlecenia terminowego");
    builder.setMessage("Czy pobrać zlecenie do realizacji?");
    builder.setPositiveButton(res.getText(R.string.tak), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        openAcceptScreen();
        dialog.cancel();
      }
    });
    
    builder.setNeutralButton(res.getText(R.string.nie), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    dialog = builder.create();
    dialog.show();
  }
  
  /**
   * Opens the same order screen in execute mode with the server address and the id. Its OK result
   * closes this list through onActivityResult.
   */
  public void openAcceptScreen() {
    ArrayList<String> params = new ArrayList<String>();
    params.add(TerminalSettings.serverAddress);
    params.add(Integer.toString(selectedId));
    Intent showMapIntent = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
    showMapIntent.putExtra(Constants.function, Constants.timedExecute);
    showMapIntent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
    showMapIntent.putStringArrayListExtra(Constants.sendParams, params);
    startActivityForResult(showMapIntent, TerminalSettings.acceptRequestCode);
  }

  /**
   * Sends the cancel with "1" when the client cancelled and "0" when the dispatcher did.
   */
  public void showCancelDialog() {
    Resources res = getResources();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Anulowanie zlecenia terminowego");
    builder.setMessage("Wskaż osobę odwołującą zlecenie.");
    builder.setPositiveButton("Klient", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cancelBy("1");
        dialog.dismiss();
      }
    });
    
    builder.setNeutralButton("Dyspozytor", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cancelBy("0");
        dialog.dismiss();
      }
    });
    
    builder.setNegativeButton(res.getText(R.string.anuluj), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    dialog = builder.create();
    dialog.show();
  }
  
  /**
   * Lists four cancel reasons for orders whose source is 1. The first three are sent as "0" and
   * the last as "1", and the reason text goes along as the second argument.
   */
  public void showReasonDialog() {
    Resources res = getResources();

    List<CharSequence> reasonsSource = new ArrayList<CharSequence>();
    
    reasonsSource.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_realizacji).toString());
    reasonsSource.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_spelnienia_wymagan).toString());
    reasonsSource.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_bledne_dane_adresowe).toString());
    reasonsSource.add(res.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_anulowane_przez_klienta).toString());

    final CharSequence reasons[] = (CharSequence[])reasonsSource.toArray(new CharSequence[reasonsSource.size()]);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Wskaż przyczynę anulowania zlecenia z aplikacji");
    builder.setSingleChoiceItems(reasons, -1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // The listener's own dialog parameter shadows the field, so the outer instance is named to
        // dismiss the dialog stored in the field.
        CDialogDyspozytorMobilnyTerminowe.this.dialog.dismiss();
        switch (item) {
        case 0:
          cancelWithReason("0", reasons[item].toString());
          break;
        case 1:
          cancelWithReason("0", reasons[item].toString());
          break;
        case 2: 
          cancelWithReason("0", reasons[item].toString());
          break;
        case 3:
          cancelWithReason("1", reasons[item].toString());
          break;
        }
      }
    });
    
    builder.setNegativeButton(res.getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    dialog = builder.create();
    dialog.show();
  }
  
  /**
   * Builds the menu for the selected order. The chosen item is matched back by its label, so each
   * action follows from what was added, not from its index.
   */
  private void showActionMenu() {
    List<CharSequence> sourceChoices = new ArrayList<CharSequence>();
    // Cancel and fetch are offered only for status 0 or 20. Fetching data is always offered.
    // Calling needs a phone number and a nonzero TerminalSettings.connectionType.
    if (selectedStatus == 0 || selectedStatus == 20) {
      sourceChoices.add(cancelLabel);
      sourceChoices.add(fetchLabel);
    }
    sourceChoices.add(fetchDataLabel);
    if ((selectedPhone.length() > 0) && (TerminalSettings.connectionType != 0)) {
      sourceChoices.add(callClientLabel);
    }
    final CharSequence[] choices = (CharSequence[])sourceChoices.toArray(new CharSequence[sourceChoices.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(android.R.drawable.ic_menu_more);
    builder.setTitle("Zlecenie terminowe");
    builder.setItems(choices, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
        if (choices[item].equals(cancelLabel)) {
          // Orders whose source is 1 ask for a reason; all others ask who cancelled.
          if (selectedKind == 1) {
            showReasonDialog();
          }
          else {
            showCancelDialog();
          }
        }
        else if (choices[item].equals(fetchLabel)) {
          confirmFetch();
        }
        else if (choices[item].equals(fetchDataLabel)) {
          openDetails();
        }
        else if (choices[item].equals(callClientLabel)) {
          callClient();
        }
      }
    });
    Resources res = getResources();
    builder.setNegativeButton(res.getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    dialog = builder.create();
    dialog.show();
  }

  /**
   * Both order screens use acceptRequestCode, so an OK result from either closes this list.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode != RESULT_OK) return;
    if (requestCode == TerminalSettings.acceptRequestCode) {
      finish();
    }
  }
  
  /*
   * lokalne obsluznie zdarzen na liscie
   */
  public void cancelWithReason(String reason, String description) {
    // Sends the cancel with who cancelled and the chosen reason text, both through the cancel
    // broadcast.
    sendRequest("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_ODWOLAJ", Constants.orderCancel, Integer.toString(selectedId), reason, description);
  }
  
  public void cancelBy(String who) {
    sendRequestWithArg("BROADCAST_FUNKCJA_DYSPOZYTOR_TERMINOWE_ODWOLAJ", Constants.orderCancel, Integer.toString(selectedId), who);
  }
  
  /**
   * Calls only when the selected row has a phone number.
   */
  public void callClient() {
    if (selectedPhone.length() > 0) {
      CDialogDyspozytorMobilnyZlecenia.callPhone(this.getApplicationContext(), selectedPhone);
    }
  }
  
  /**
   * Reads the cancel result through the stamp carried in the broadcast. A result code other than 0
   * opens the information screen; a result code of 0 removes the order from both lists. After a
   * found result the content is faded back in.
   */
  public void handleCancelBroadcast(Intent intent) {
    long stamp = intent.getLongExtra(Constants.timeSignature, 0);
    OrderRecord tracker = requestTracker.getResult(Constants.orderCancel, stamp);
    if (tracker == null) return;
    if (stamp == 0) return;
    
    if (tracker.isSuccess()) {
      if (tracker.getResultCode() != 0) {    
        String display = tracker.getDisplayText();
    
        Intent intent1 = new Intent(TerminalSettings.appContext, CDialogDyspozytorMobilnyInformacja.class);
        if (display != null) {
          intent1.putExtra("display", display);
        }
        intent1.putExtra(Constants.loginRequiredExtra, tracker.getResultCode());
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent1);
      }
      else {
        removeRow(selectedId);
      }
    }
    crossfade(true);
  }
    
  /**
   * Returns false when the initial result is missing or not ready, which lets onCreate send the
   * request. Returns true when a ready result belongs to another request, and leaves the screen
   * unchanged in that case.
   */
  public boolean handleResponse(boolean animate) {
    // pobieramy rezultat
    OrderRecord tracker = requestTracker.getResult(requestKind, requestStamp);

    if (tracker == null) {
      return false;
    }
    if (!tracker.isReady()) {
      return false;
    }
    if (!requestKind.equals(tracker.getFunction()) || (requestStamp != tracker.getTimeSignature())) {
      return true;
    }

    // On success the list is refilled and the scroll and touch listeners are attached once. A
    // result code other than 0 opens the information screen and closes this one; a failed request
    // closes it at once.
    if (tracker.isSuccess()) {
      clearRows();
      crossfade(animate);
      
      if (!listenersAttached) {
        storyList.setOnScrollListener(new ScrollListener());
        storyList.setOnTouchListener(new TouchListener());
        listenersAttached = true;
      }
      if (tracker.getResultCode() == 0) {
        return true;
      }
      String display = tracker.getDisplayText();

      Intent notifyIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
      if (display != null) {
        notifyIntent.putExtra("display", display);
      }
      notifyIntent.putExtra(Constants.resultCode, tracker.getResultCode());
      notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(notifyIntent);
    }
    finish();
    
    return true;
  }

  /*
   * reactors
   */
  
  class ScrollListener implements AbsListView.OnScrollListener {
    private int pageThreshold = 10;

    public ScrollListener() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      Log.e("onScroll", "first: "+firstVisibleItem);
      if (loading) return;
      if (pendingRefresh) return;
      
      // When the last visible index reaches the total count, the footer or last row is on screen.
      if (firstVisibleItem + visibleItemCount >= totalItemCount) {
        fetchNextPage(false);
      }
      else if (firstVisibleItem < 1) {
        fetchPreviousPage();
      }
    }
  }

  /**
   * Any touch clears pendingRefresh, so scrolling may fetch pages again after a failed one.
   */
  class TouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      Log.e("onTouch", "event: "+SystemClock.elapsedRealtime());
      // Returning false leaves the touch for the list's own scrolling.
      pendingRefresh = false;
      return false;
    }

  }
}
