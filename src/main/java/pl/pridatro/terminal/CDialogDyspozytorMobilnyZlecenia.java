/*
 * Shows a scrollable list of dispatcher orders copied from the shared
 * TerminalSettings.orderRequests list, always under orderRequestsLock. On creation the activity
 * reads a function name, a time signature and parameters from its intent, registers a broadcast
 * receiver, and either uses a result DownloadManager already holds or starts an OrderSendTask
 * whose broadcast later fills the list and installs the scroll listener that pages in older
 * orders. Tapping a row copies that order's fields into activity fields, which the action menu and
 * its follow-up dialogs read when they open the information, detail or history activities or place
 * a call. Status-change broadcasts rewrite the selected order's status and rebuild the list.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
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

/**
 * Activity listing dispatcher orders from the shared TerminalSettings.orderRequests list.
 * Tapping a row opens an action menu for that order, and scrolling to the end pages in older
 * orders.
 */
public class CDialogDyspozytorMobilnyZlecenia extends CustomWindow
{

	/***    Zlecenie  ***/
	private static String labelCancelOrder       = "Odwołaj zlecenie";
	/**
	 * Menu texts double as action keys: the menu click handler compares the chosen item with
	 * labelCancelOrder, labelMine, labelFetchData and labelCallClient, so these strings must stay
	 * distinct. The fetch and withdraw labels are never compared and fall through to the handler's
	 * last branch.
	 */
	private static String labelWithdrawUnaccepted = "Wycofaj nieprzyjęte";
	private static String labelFetchRejected     = "Pobierz odrzucone";
	private static String labelFetchReturned     = "Pobierz zwrócone";
	private static String labelMine               = "Mina";
	private static String labelFetchData         = "Pobierz dane";
	private static String labelCallClient        = "Zadzwoń do klienta";

	ListView listView;

	/**
	 * Backed by the items field, so refreshList changes reach the list once notifyDataSetChanged
	 * runs.
	 */
	private ArrayAdapter<OrderRequest> adapter;

	/**
	 * Describe the order last tapped and are filled by Obsluz_Nacisniecie. orderStatus stays -1
	 * when the tapped id is not found, and the menu handlers read these values after the menu has
	 * closed.
	 */
	int orderId,orderStatus;
	/**
	 * standNumber comes from durationMinutes, driverNumber from amount and sourceType from
	 * details.routeId. A standNumber of 0 skips the stand prompts in showMineDialog and
	 * showStandDialog.
	 */
	int standNumber, driverNumber, sourceType;
	String clientPhone;
	/**
	 * Stays empty when the intent carries no function extra. Together with requestTime it is the
	 * key under which DownloadManager stores and returns the result.
	 */
	String requestId = "";
	/**
	 * Reset to empty each time the menu opens and set only by showCancelReasons, so non-app orders
	 * send an empty reason.
	 */
	String cancelReason;
	private DownloadManager dataStore = new DownloadManager();
	/**
	 * Null while no receiver is registered, which lets registerUpdates and unregisterUpdates run
	 * more than once without harm.
	 */
	BroadcastReceiver updateReceiver = null;
	long requestTime = 0;
	/**
	 * Replaced by the intent's list in readIntentExtras, which is null when the intent has no such
	 * extra.
	 */
	ArrayList<String> extraIds = new ArrayList<String>();
	/**
	 * The same list object handed to OrderAdapter, so clearing or filling it here changes what the
	 * rows show.
	 */
	List<OrderRequest> items = new ArrayList<OrderRequest>();
	/**
	 * Each show method overwrites this with its newest dialog, and onPause dismisses whichever one
	 * is current.
	 */
	private AlertDialog dialog = null;
	TextView emptyView = null;
	
	/**
	 * Ensures handleResult installs the scroll listener once, even when results arrive several
	 * times.
	 */
	boolean scrollListenerSet = false;
	
	View footerView = null;
	/**
	 * Set by ScrollLoader before loadMore and cleared only when the older-page broadcast arrives,
	 * so at most one older-page request is pending at a time.
	 */
	boolean loadingMore = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only RESULT_OK from an activity started with requestCodeOrder closes this list. Results
		// from the information activity (requestCodeInfo) are ignored here; its outcome comes back
		// as a status-change broadcast instead.
		if (resultCode != RESULT_OK) return;
		if (requestCode == TerminalSettings.requestCodeOrder)
		{
			finish();
		}
	}
	
	/**
	 * Maps a status code to its Polish label, and any unlisted code, e.g. 5, gives "[???]". The
	 * same codes colour the rows in getView and decide the menu items in showOrderMenu.
	 */
	public String getStatusLabel(int status)
	{
        switch (status)
        {
            case 0: return "przyjęte";
            case 1:	return "odwołane";
            case 2:	return "przekazane - inny klient";
            case 3: return "mina";
            case 7: return "wycofane po odebraniu";
            case 10: return "wycofane przed odebraniem";
            case 11: return "odrzucone";
            case 12: return "wycofane - awaria";
            case 13: return "zwrócone";
            case 20: return "do wysłania - terminal";
            case 21: return "do wysłania - wszystkie terminale";
            case 30: return "wysyłane na - terminal";
            case 31: return "wysyłane na - terminale";
            case 41: return "do pon.dysp.- zwr\u00F3cone";
            case 43: return "do pon.dysp.- odrzucone";
            default: return "[???]";
        }
	}
	
	/**
	 * 1 gives "APP" and 4 gives "SMS". Any other value returns an empty string, which getView
	 * treats as a reason to hide the source line.
	 */
	public String getSourceLabel(int source)
	{
		if (source == 1) return "APP";
		if (source == 4) return "SMS";
		return "";
	}
	
	/**
	 * Used for OrderRequest.priority in the row's selection-method field; unlisted codes give
	 * "[???]".
	 */
	public String getOrderTypeLabel(int type)
	{
		switch (type)
		{
            case 2: return "S-rejon";
            case 4: return "S-rejon miejsca";
            case 6: return "S-zamiennik miejsca";
            case 8: return "S-rejon do adresu w tabl.";
            case 11: return "S-najkr\u00f3tsza droga";
            case 13: return "L-zlecenie warto\u015bciowe";
            case 16: return "G-gie\u0142da wszyscy";
            case 18: return "W-wybrany przez dyspozytora";
            case 20: return "G-gie\u0142da wybrane rejony";
            case 22: return "T-rejestracja zlecenia przez taxi";
            case 95: return "S-zamiennik rejonu";
			default: return "[???]";
		}
	}

	public class OrderAdapter extends ArrayAdapter<OrderRequest>
	{
		/**
		 * Caches the row's text views so findViewById runs once per inflated row; the holder
		 * travels with the row through setTag and getTag.
		 */
		public class ViewHolder
		{
			TextView id, taxi, phone, address, date, term, status, requirements,
                    description, calledAt,client, district, fromStand, selectMethod,
                    districts, dispatcher, dispatcherChanged, source, cancelText;
		}

		private final List<OrderRequest> items;
		private final Context context;

		public OrderAdapter(Context context, List<OrderRequest> items) {
			super(context, R.layout.dyspozytor_lista_row_zlecenie, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = convertView;
			// Inflation, holder lookup and the click listener happen only for a new view. A
			// recycled convertView keeps them and is only rebound below.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.dyspozytor_lista_row_zlecenie, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.id = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_id);
				holder.taxi = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_taxi);
				holder.phone = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_telefon);
				holder.address = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_adres);
				holder.date = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_data);
				holder.term = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_termin);
				holder.status = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_status);
				holder.requirements = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_wymogi);
				holder.description = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_opis);
				holder.calledAt = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_kiedy_telefonowal);
				holder.client = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_kto);
				holder.district = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_rejon_dojazdu);
				holder.fromStand = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_z_postoju);
				holder.selectMethod = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_metoda_wyboru);
				holder.districts = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_w_rejony);
				holder.dispatcher = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_dyspozytor);
				holder.dispatcherChanged = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_dyspozytor_chgd);
				holder.source = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_zrodlo_zlecenia);
				holder.cancelText = (TextView)rowView.findViewById(R.id.lista_row_dyspozytor_zlecenie_przyczyna_odrzucenia);

				rowView.setClickable(true);
				rowView.setOnClickListener(new View.OnClickListener() {
					// Reads v.getId() at click time, and getView rebinds that id to the current
					// order's startIndex on every pass, so a recycled row reports the order it now
					// shows.
					public void onClick(View v) {
						Obsluz_Nacisniecie(v);
					}
				});
				rowView.setClickable(true);
				
				rowView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder)rowView.getTag();
			
			OrderRequest value = items.get(position);	        
			// The colour strip is red for statuses 41 and 43, yellow for 20 and 21 and fully
			// transparent otherwise. It is not in the holder, so it is looked up on every bind.
			if (value.statusCode == 41 || value.statusCode == 43) ((TextView)rowView.findViewById(R.id.lista_dyspozytor_mobilny_kolor)).setBackgroundColor(Color.RED);
			else if (value.statusCode == 20 || value.statusCode == 21) ((TextView)rowView.findViewById(R.id.lista_dyspozytor_mobilny_kolor)).setBackgroundColor(Color.YELLOW);
			else ((TextView)rowView.findViewById(R.id.lista_dyspozytor_mobilny_kolor)).setBackgroundColor(0x00FFFFFF);

			StringBuilder text = new StringBuilder();

			// The number shown is the order's startIndex, the same value later set as the row's
			// view id.
			holder.id.setText(Integer.toString(value.startIndex));
			// A positive amount is shown; zero or below leaves four spaces instead.
			if (value.amount > 0)
			{
				holder.taxi.setText("" + value.amount);
			}
			else
			{
				holder.taxi.setText("    ");
			}
			String line;
			int i;
			
			// The phone line is hidden when filter.phone is empty, and the same field later
			// decides whether the call action appears.
			if (value.filter.phone.length() > 0)
			{
				holder.phone.setVisibility(View.VISIBLE);
				holder.phone.setText(value.filter.phone);
			}
			else
			{
				holder.phone.setVisibility(View.GONE);
			}
			line = "";
			// When paymentStatus and paymentType are both nonzero, the text "Współrzędne GPS. " is
			// prepended. The rest builds, e.g., clientName "A", vehicle "B", city "C", firstName
			// "D" into "A, B, C D"; with vehicle empty the comma after it is skipped, giving "A, C
			// D".
			if (value.details.paymentStatus != 0 && value.details.paymentType != 0) line += "Współrzędne GPS. ";
			if (value.details.clientName.length() > 0)
			{
				line += value.details.clientName + ", ";
			}
			line += value.details.vehicle;
			if (value.details.vehicle.length() > 0 && (value.details.city.length() > 0 || value.details.firstName.length() > 0))
			{
				line += ", ";
			}
			line += value.details.city;
			if (value.details.city.length() > 0 && value.details.firstName.length() > 0)
			{
				line += " ";
			}
			line += value.details.firstName;
			
			holder.address.setText(line);
			line = "";
			// The date cell is blanked when startTime is null, because line was reset just above.
			if (value.details.startTime != null)
			{
				line = TerminalUtils.formatCalendar(value.details.startTime, "yyyy-MM-dd HH:mm");
			}
			holder.date.setText(line);
			
			if (value.details.endTime != null)
			{
				holder.term.setVisibility(View.VISIBLE);
				// The "> " is literal text in the format pattern, so an end time shows as, e.g.,
				// "> 2020-01-02 10:30".
				line = TerminalUtils.formatCalendar(value.details.endTime, "> yyyy-MM-dd HH:mm");
				holder.term.setText(line);
			}
			else
			{
				holder.term.setVisibility(View.GONE);
			}
			holder.status.setText(CDialogDyspozytorMobilnyZlecenia.this.getStatusLabel(value.statusCode));
			
			// The requirements line joins non-empty parts with ", " through joinText: taxi flags,
			// via-point names, selection text, start and end names, kind/capacity/dimension
			// labels, and viaName.
			line = value.taxiFlagsText();
			text.setLength(0);
			
			// Via-point names are comma-separated with no trailing separator, e.g. [a, b] becomes
			// "a, b".
			for (i = 0; i < value.flags.viaPoints.size(); i++)
			{
				text.append(TerminalSettings.terminalData.getLanguageName(value.flags.viaPoints.get(i)));
				if (value.flags.viaPoints.size() > i + 1) text.append(", ");
			}

			line = joinText(line, text.toString());
			line = joinText(line, value.selectionText());

			text.setLength(0);
			// Start and end names are joined by a single space, which is added only when both are
			// present.
			if (value.flags.startName.length() > 0) text.append(value.flags.startName);
            if (value.flags.endName.length() > 0)
            {
                if (text.length() > 0) text.append(" ");
                text.append(value.flags.endName);
            }

            line = joinText(line, text.toString());

            text.setLength(0);
            // The three lookups are space-joined, skipping any that return an empty string.
            String ts = TerminalSettings.terminalData.getKindLabel(value.flags.speed);
            if (ts.length() > 0) text.append(ts);
            ts = TerminalSettings.terminalData.getCapacityName(value.flags.roadClass);
            if (ts.length() > 0)
            {
                if (text.length() > 0) text.append(" ");
                text.append(ts);
            }
            ts = TerminalSettings.terminalData.getDimensionName(value.flags.roadType);
            if (ts.length() > 0)
            {
                if (text.length() > 0) text.append(" ");
                text.append(ts);
            }

            line = joinText(line, text.toString());
            line = joinText(line, value.flags.viaName);

            // Shown only if any part was non-empty; the text gets an orange bold "Wymogi:" prefix,
            // a trailing period, and is rendered as HTML.
            if (line.length() > 0)
            {
                holder.requirements.setVisibility(View.VISIBLE);
                line = "<font color=\"#FF8000\"><b>Wymogi:</b></font> " + line + ".";
                holder.requirements.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.requirements.setVisibility(View.GONE);
            }

            if (value.details.comment.length() > 0)
            {
                holder.description.setVisibility(View.VISIBLE);
                line = "<font color=\"#FF8000\"><b>Opis:</b></font> " + value.details.comment;
                holder.description.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.description.setVisibility(View.GONE);
            }
            if (value.details.pickupTime != null)
            {
                // Unlike the other dates, this one keeps seconds in its format.
                line = TerminalUtils.formatCalendar(value.details.pickupTime, "yyyy-MM-dd HH:mm:ss");
                holder.calledAt.setVisibility(View.VISIBLE);
                line = "<font color=\"#FF8000\"><b>Data tel.:</b></font> " + line;
                holder.calledAt.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.calledAt.setVisibility(View.GONE);
            }

            line = value.details.clientPhone;
            if (line.length() > 0)
            {
                holder.client.setVisibility(View.VISIBLE);
                line = "<font color=\"#FF8000\"><b>Pasażer:</b></font> " + line;
                holder.client.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.client.setVisibility(View.GONE);
            }

            // durationHours appears under the "Rejon zlecenia" label only when it is positive.
            if (value.durationHours > 0)
            {
                holder.district.setVisibility(View.VISIBLE);
                line = "<font color=\"#FF8000\"><b>Rejon zlecenia:</b></font> " + Integer.toString(value.durationHours);
                holder.district.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.district.setVisibility(View.GONE);
            }

            // durationMinutes appears here only when positive. The same value becomes standNumber
            // when the row is tapped.
            if (value.durationMinutes > 0)
            {
                holder.fromStand.setVisibility(View.VISIBLE);
                line = "<b>Z postoju:</b> " + Integer.toString(value.durationMinutes);
                holder.fromStand.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.fromStand.setVisibility(View.GONE);
            }

            line = CDialogDyspozytorMobilnyZlecenia.this.getOrderTypeLabel(value.priority);
            holder.selectMethod.setText(line);

            if (value.pickupAddress.length() > 0)
            {
                holder.districts.setVisibility(View.VISIBLE);
                line = "<b>Skierowane do rejonu:</b> " + value.pickupAddress;
                holder.districts.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.districts.setVisibility(View.GONE);
            }

            // An empty dateText hides the line. The value "0" shows as "automat", and anything
            // else is shown as it is.
            if (value.dateText.length() > 0)
            {
                holder.dispatcher.setVisibility(View.VISIBLE);
                line = "automat";
                if (!value.dateText.equals("0"))
                    line = value.dateText;
                line = "<b>Dyspozytor wysyłający:</b> " + line;
                holder.dispatcher.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.dispatcher.setVisibility(View.GONE);
            }
            Log.e("DM Historia", "id zlecenia: " + value.startIndex);
            // Statuses up to 19 get a date line taken from startTime, else details.startTime in
            // parentheses, else "brak danych". Status 0 labels it as the acceptance date. Other
            // statuses prefix the changing dispatcher (summary, with "0" shown as "automat") and
            // put the date after a line break.
            if (value.statusCode <= 19)
            {
                holder.dispatcherChanged.setVisibility(View.VISIBLE);
                if (value.startTime != null)
                {
                    line = TerminalUtils.formatCalendar(value.startTime, "yyyy-MM-dd HH:mm");
                }
                else
                {
                    if (value.details.startTime != null)
                    {
                        line = TerminalUtils.formatCalendar(value.details.startTime, "(yyyy-MM-dd HH:mm)");
                    }
                    else
                    {
                        line = "brak danych";
                    }
                }
                if (value.statusCode == 0)
                {
                    line = "<b>Data przyjęcia zlecenia:</b> " + line;
                }
                else
                {
                    String changeDate = line;
                    line = "<b>Dyspozytor zmienający status:</b> ";
                    if (!value.summary.equals("0"))
                    {
                        line += value.summary;
                    }
                    else
                    {
                        line += "automat";
                    }
                    line += "<br><b>Data zmiany statusu:</b> " + changeDate;
                }
                holder.dispatcherChanged.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.dispatcherChanged.setVisibility(View.GONE);
            }

            // The source comes from details.routeId, and an empty label from getSourceLabel hides
            // the line.
            line = CDialogDyspozytorMobilnyZlecenia.this.getSourceLabel(value.details.routeId);
            if (line.length() > 0)
            {
                holder.source.setVisibility(View.VISIBLE);
                line = "<b>Źródło zlecenia:</b> " + line;
                holder.source.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.source.setVisibility(View.GONE);
            }

            // A non-empty note is shown as the cancellation reason.
            if (value.note.length() > 0)
            {
                holder.cancelText.setVisibility(View.VISIBLE);
                line = "<b>Przyczyna anulowania:</b> " + value.note;
                holder.cancelText.setText((Html.fromHtml(line)));
            }
            else
            {
                holder.cancelText.setVisibility(View.GONE);
            }

            // Odd positions get a faint white tint (alpha 0x30) and even ones are transparent.
            // Setting it on every bind stops a recycled row from keeping its previous shade.
            rowView.setBackgroundColor((position % 2 == 1) ? 0x30FFFFFF : 0x00FFFFFF);
            // Obsluz_Nacisniecie reads this id to find the tapped order in the shared list.
            rowView.setId(value.startIndex);

            return rowView;
		}
	}	

	/**
	 * Installed by handleResult after the first successful load, and requests an older page
	 * whenever the end of the list comes into view.
	 */
	class ScrollLoader implements AbsListView.OnScrollListener
	{
		private int threshold = 10;
	 
		private int previousTotal = 0;
	 
		private int currentPage = 0;
	 
		private boolean hasMore = true;
		
		public ScrollLoader()
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// Triggers when the last item is on screen, e.g. firstVisibleItem 5 with 6 visible and
			// 11 total gives 11 >= 11.
			if (visibleItemCount + firstVisibleItem >= totalItemCount)
			{
				// onScroll fires repeatedly while the bottom stays visible, so this guard keeps a
				// second request from starting before the first one answers.
				if (!loadingMore)
				{
					footerView.setVisibility(View.VISIBLE);
					
					loadingMore = true;
					
					loadMore();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		
	}
	
	/**
	 * Copies the tapped order's fields for the menu actions. The lookup holds orderRequestsLock because
	 * the list is shared, and if several orders have the same startIndex the last one wins.
	 */
	public void Obsluz_Nacisniecie(View v)
	{
		// The row's view id is the order's startIndex, set in getView.
		orderId = v.getId();
		orderStatus = -1;
		synchronized (TerminalSettings.orderRequestsLock)
		{
			for (int i = 0; i < TerminalSettings.orderRequests.size(); i++)
			{
				OrderRequest zlecenie = TerminalSettings.orderRequests.get(i);
				if (zlecenie.startIndex == orderId)
				{
					orderStatus = zlecenie.statusCode;
					standNumber = zlecenie.durationMinutes;
					driverNumber = zlecenie.amount;
					clientPhone = zlecenie.filter.phone;
					sourceType = zlecenie.details.routeId;
				}
			}
		}
		// No menu opens when no order in the shared list carries the tapped id.
		if (orderStatus == -1) return;
		showOrderMenu();
	}

	public void showOrderMenu()
	{
		// Clears any reason left from an earlier order so only the current cancellation can set
		// one.
		cancelReason = "";
		
		String line;
		
		final List<String> items = new ArrayList<String>();
		// Cancel is offered for status 0 and for statuses above 19. For example, 41 yields cancel,
		// fetch returned and fetch data; 0 yields cancel, mine and fetch data; 7 yields only fetch
		// data. The call item is added to any of these when its conditions hold.
		if (orderStatus > 19 || orderStatus == 0)
		{
			items.add(labelCancelOrder);
			if (orderStatus == 41)
			{
				line = labelFetchReturned;
				items.add(line);
			}
			else if (orderStatus == 43)
			{
				line = labelFetchRejected;
				items.add(line);
			}
			else if (orderStatus == 20 || orderStatus == 21)
			{
				line = labelWithdrawUnaccepted;
				items.add(line);
			}
		}
		if (orderStatus == 0)
		{
			line = labelMine;
			items.add(line);
		}
		line = labelFetchData;
		items.add(line);

		// Calling is offered only when there is a phone number and connectionType is not 0.
		if (clientPhone.length() > 0 && TerminalSettings.connectionType != 0)
		{
			items.add(labelCallClient);
		}

		final CharSequence[] menuItems = items.toArray(new CharSequence[items.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle("Zlecenie");
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int item) {
				// The menu is dismissed first, because every branch below opens a new dialog or
				// activity.
				dialog.dismiss();

				if (menuItems[item].equals(labelCancelOrder)) {
					// App-sourced orders (routeId 1) ask for a cancellation reason first, and then
					// go to the stand dialog like the others.
					if (sourceType == 1) {
						showCancelReasons();
					} else {
						showStandDialog();
					}
				} else if (menuItems[item].equals(labelMine)) {
					showMineDialog();
				} else if (menuItems[item].equals(labelFetchData)) {
					openOrderHistory();
				} else if (menuItems[item].equals(labelCallClient)) {
					// Passes the application context; callPhone sets FLAG_ACTIVITY_NEW_TASK, which
					// a non-activity context needs in order to start an activity.
					callPhone(getApplicationContext(), clientPhone);
				} else if (orderStatus == 41 || orderStatus == 43 || orderStatus == 20 || orderStatus == 21) {
					openOrderDetail();
				}
			}

		});

		builder.setNegativeButton(getResources().getText(R.string.wyjscie), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	public void showMineDialog()
	{
		// With no stand recorded, the order is marked at once with an empty stand number and no
		// prompt.
		if (standNumber == 0)
		{
			sendMine("");
			return;
		}
		final String mStandNumber = Integer.toString(standNumber);
		String msg = "Proszę podać numer postoju lub nic nie wpisywać, aby kierowca został ustawiony na postoju numer " + mStandNumber + ".";
		
		Resources ress = getResources();		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Oznacz zlecenie jako MINA");
		builder.setMessage(msg);
		
		final EditText input = new EditText(this);
		// A phone-style input gives a numeric keypad. Whatever is typed, including an empty
		// string, is passed to sendMine without checks.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setSingleLine(true);
		builder.setView(input);
		
		builder.setPositiveButton(ress.getText(R.string.wykonaj), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String text = input.getText().toString();
				sendMine(text);
				dialog.cancel();
			}
		});

		builder.setNegativeButton(ress.getText(R.string.anuluj), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sends the parameters in a fixed order: server address, order id, stand number, then
	 * cancellation reason. The elapsedRealtime value is sent as the time signature with the
	 * function name.
	 */
	public void openInfo(String function, String orderId, String standNumber, String cancelReason)
	{
		ArrayList<String> sendParams = new ArrayList<String>();
		sendParams.add(TerminalSettings.serverAddress);
		sendParams.add(orderId);
		sendParams.add(standNumber);
		sendParams.add(cancelReason);

		Intent intent = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
		intent.putExtra(Constants.function, function);
		intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		intent.putStringArrayListExtra(Constants.sendParams, sendParams);
		startActivityForResult(intent, TerminalSettings.requestCodeInfo);
	}

	public void sendMine(String standNumber)
	{
		// Sends the current cancelReason too, which for this action is the empty string set when
		// the menu opened.
		openInfo(Constants.orderMine, Integer.toString(orderId), standNumber,cancelReason);
	}

	public void sendCancel(String standNumber)
	{
		openInfo(Constants.orderCancel, Integer.toString(orderId), standNumber, cancelReason);
	}

	/**
	 * Offers four reasons from resources; choosing one stores its text in cancelReason and
	 * continues to showStandDialog.
	 */
	public void showCancelReasons()
	{
		Resources ress = getResources();
		final List<String> items = new ArrayList<String>();
		items.add(ress.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_realizacji).toString());
		items.add(ress.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_brak_mozliwosci_spelnienia_wymagan).toString());
		items.add(ress.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_bledne_dane_adresowe).toString());
		items.add(ress.getText(R.string.dm_przyczyna_odwolania_zlecenia_app_anulowane_przez_klienta).toString());

		final CharSequence[] reasons = items.toArray(new CharSequence[items.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Wskaż przyczynę anulowania zlecenia z aplikacji");
		builder.setSingleChoiceItems(reasons, -1, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				cancelReason = reasons[item].toString();
				// This field holds the reasons dialog at this point because of the assignment
				// below, and showStandDialog then replaces it.
				CDialogDyspozytorMobilnyZlecenia.this.dialog.dismiss();

				showStandDialog();
			}
		});
		builder.setNegativeButton(getResources().getText(R.string.wyjscie), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	public void showStandDialog()
	{
		// With no stand recorded, the cancel is sent right away with stand "0".
		if (standNumber == 0)
		{
			sendCancel("0");
			return;
		}
		final String mStandNumber = Integer.toString(standNumber);
		String line = "Czy ustawić kierowcę " + driverNumber + " na pierwszego na postoju " + mStandNumber + "?";
		Resources ress = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Odwołanie zlecenia");
		builder.setMessage(line);
		// "Yes" sends the recorded stand number and "No" sends "0"; both cancel the order. The
		// neutral button sends nothing.
		builder.setPositiveButton(ress.getText(R.string.tak), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{        	
				sendCancel(mStandNumber);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(ress.getText(R.string.nie), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{        	
				sendCancel("0");
				dialog.cancel();
			}
		});
		builder.setNeutralButton(ress.getText(R.string.anuluj), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{        	
				dialog.cancel();
			}
		});
		
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Does nothing for a null or empty number. In connectionType 2 the call is only logged.
	 */
	public static void callPhone(Context cnt, String phoneNumber)
	{
		if (phoneNumber == null) return;
		if (phoneNumber.length() <= 0) return;

		if (TerminalSettings.connectionType == 2)
		{
			TerminalSettings.addLog("CALL:" + phoneNumber);
			return;
		}

		Intent phoneIntent;
		try
		{
			// FLAG_ACTIVITY_NEW_TASK is required because the menu passes an application context
			// rather than an activity.
			phoneIntent = new Intent(Intent.ACTION_CALL);
			phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cnt.startActivity(phoneIntent);
		}
		catch (ActivityNotFoundException e)
		{
			// no app can place the call
		}
	}

	public void openOrderDetail()
	{
		// Statuses 20 and 21, and any other that reaches here, use the withdraw function. 43 maps
		// to rejected and 41 to returned, each with its own title.
		String function = Constants.orderFetchWithdraw;
		String title = "Zlecenie wycofane";
		if (orderStatus == 43)
		{
			function = Constants.orderFetchRejected;
			title = "Zlecenie odrzucone";
		}
		else if (orderStatus == 41)
		{
			function = Constants.orderFetchReturned;
			title = "Zlecenie zwrócone";
		}

		ArrayList<String> sendParams = new ArrayList<String>();
		sendParams.add(TerminalSettings.serverAddress);
		sendParams.add(Integer.toString(orderId));
		
		Intent intent = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
		intent.putExtra(Constants.title, title);
		intent.putExtra(Constants.function, function);
		intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		intent.putStringArrayListExtra(Constants.sendParams, sendParams);
		// Started with requestCodeOrder, so a RESULT_OK from the detail screen closes this list in
		// onActivityResult.
		startActivityForResult(intent, TerminalSettings.requestCodeOrder);	
	}

	/**
	 * Sends only the order id, without the server address that openOrderDetail puts first, and
	 * also uses requestCodeOrder.
	 */
	public void openOrderHistory()
	{
		ArrayList<String> sendParams = new ArrayList<String>();
		sendParams.add(Integer.toString(orderId));

		Intent intent = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
		intent.putExtra(Constants.function, Constants.orderFetch);
		intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		intent.putStringArrayListExtra(Constants.sendParams, sendParams);
		startActivityForResult(intent, TerminalSettings.requestCodeOrder);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dyspozytor_lista_zlecenia);

		((TextView)findViewById(R.id.dm_tytul_ekranu)).setText(getResources().getText(R.string.dm_title_lista_zlecen_historia));

		listView = (ListView)findViewById(R.id.listView_lista_dyspozytor_zlecenia) ;
		final Button button_menu = (Button) findViewById(R.id.lista_dyspozytor_zlecenia_button_menu);
		TerminalUtils.tintButton(button_menu, 0xFF009A00);

		View rootView = findViewById(R.id.lista_dyspozytor_zlecenia_layout_all);
		TerminalUtils.setGradientBackground(rootView, 3);
		
		LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and kept hidden until a page load starts.
		footerView = li.inflate(R.layout.dyspozytor_f11_footer, null, false);
		footerView.setVisibility(View.GONE);
		// Added as a non-selectable footer before setAdapter, which older platform versions
		// require for footers.
		listView.addFooterView(footerView, null, false);

		adapter = new OrderAdapter(this, items);
		listView.setAdapter(adapter);
		ColorDrawable dd = new ColorDrawable(0xFF8D8D8D);
		listView.setDivider(dd);
		listView.setDividerHeight(1);

		// Set up the empty view
		emptyView = (TextView)findViewById(R.id.empty);
		listView.setEmptyView(emptyView);
		// The spinner stays until handleResult succeeds and showContent reveals the list.
		showLoading();

		// The intent extras must be read before handleResult and requestData, which key the lookup
		// by requestId and requestTime. The receiver is registered before any request so its
		// broadcast cannot be missed.
		readIntentExtras();
		registerUpdates();
		
		// handleResult returns false only when no ready result exists, and only then is a new
		// request started.
		if (!handleResult(false)) requestData();
		
		button_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	public void refresh()
	{
		refreshList();
	}
	
	/**
	 * Appends b after a comma when both are non-empty, e.g. ("a","b") gives "a, b", ("","b") gives
	 * "b" and ("a","") gives "a".
	 */
	private String joinText(String a, String b)
	{
		String out = a;
		if (b.length() > 0)
		{
			if (a.length() > 0) out += ", ";
			out += b;
		}
		return out;
	}
	
	/**
	 * With false the content appears at once and the spinner is hidden, as on creation when the
	 * result already existed. With true the content fades in while the spinner fades out and is
	 * then set to GONE.
	 */
	private void showContent(boolean contentVisible)
	{
        final View listContent = findViewById(R.id.content);
        final View loadingSpinner = findViewById(R.id.loading_spinner);

        if (!contentVisible) {
            listContent.setVisibility(View.VISIBLE);
        	loadingSpinner.setVisibility(View.GONE);
        	return;
        }
        
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        Log.e("crossfade", "animacja");
        listContent.setAlpha(0f);
        listContent.setVisibility(View.VISIBLE);

        listContent.animate()
                .alpha(1f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE.
        loadingSpinner.animate()
                .alpha(0f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() 
                {
                	@Override
                	public void onAnimationEnd(Animator animation)
                	{
                		loadingSpinner.setVisibility(View.GONE);
                	}
                });
	}
	
	private void showLoading()
	{
		findViewById(R.id.content).setVisibility(View.GONE);
		findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
	}
	
	public void clearAndReload()
	{
		// clear empties the items list the adapter wraps, and refresh then refills it from the
		// shared list.
		adapter.clear();
		refresh();
		adapter.notifyDataSetChanged();
	}

	public void loadMore()
	{
		// Starts from the startIndex of the last order in the shared list, or Integer.MAX_VALUE
		// when the list is empty. It is sent with "-1" as the second parameter.
		int startPosition = Integer.MAX_VALUE;
		
		synchronized (TerminalSettings.orderRequestsLock)
		{
			if (TerminalSettings.orderRequests.size() > 0)
			{
				OrderRequest order = TerminalSettings.orderRequests.get(TerminalSettings.orderRequests.size() - 1);
				startPosition = order.startIndex;
			}
		}
		ArrayList<String> params = new ArrayList<String>();
		params.add(Integer.toString(startPosition));
		params.add("-1");
		
		OrderSendTask task = new OrderSendTask();
		
		// Uses the older-page broadcast action and the same requestTime, so the receiver can fetch
		// this result from DownloadManager under dispatcherOrdersPrev.
		task.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA_PREV", Constants.dispatcherOrdersPrev, requestTime, params);
		
		task.execute();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Dismisses any open menu or prompt so it does not outlive the activity window.
		if (dialog != null) dialog.dismiss();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Applies the dispatcher delay while this screen is in front.
		TerminalSettings.setDelaySeconds(TerminalSettings.dispatcherDelaySeconds);
	}	

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Unregisters the receiver and restores the default event count when the screen is
		// destroyed.
		unregisterUpdates();
		TerminalSettings.setEventCountDouble(TerminalSettings.defaultEventCount);
	}

	private void readIntentExtras()
	{
		String extra = getIntent().getStringExtra(Constants.function);
		if (extra != null) requestId = extra;
		
		requestTime = getIntent().getLongExtra(Constants.timeSignature, 0);
		
		extraIds = getIntent().getStringArrayListExtra(Constants.sendParams);
	}

	private void requestData()
	{
		// Starts a request only when DownloadManager reports this key as new, so no second request
		// goes out for the same key.
		if (dataStore.checkResult(requestId, requestTime) != DownloadManager.statusNew) return;

		OrderSendTask task = new OrderSendTask();
		
		task.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA", requestId, requestTime, extraIds);
		
		task.execute();
	}

	public void registerUpdates()
	{
		// Guards against registering a second receiver.
		if (updateReceiver != null) return;

		updateReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.e(">>>> CDM", "BroadcastReceiver: START");
				if (intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA"))
				{
					// The main result goes through handleResult with reload true, so the content
					// cross-fades in.
					handleResult(true);
				}
				else if (intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA_PREV"))
				{
					// On success the list is rebuilt from the shared list. Either way loadingMore
					// is cleared and the footer hidden, so the next scroll to the end can request
					// another page.
					OrderRecord result = dataStore.getResult(Constants.dispatcherOrdersPrev, requestTime);
					if (result != null)
					{
						if (result.isSuccess())
						{
							refreshList();
						}
					}
					loadingMore = false;
					footerView.setVisibility(View.GONE);
				}
				else if (intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA_ZMIANA_STATUS_ZLECENIA"))
				{
					// Applies to the order last tapped, stored in orderId. Cancel sets status 1
					// and mine sets status 3, the codes getStatusLabel shows as "odwołane" and
					// "mina".
					String extra = intent.getStringExtra(Constants.functionAlt);
					if (extra != null)
					{
						if (extra.equals(Constants.orderCancel)) updateStatus(orderId, 1);
						if (extra.equals(Constants.orderMine)) updateStatus(orderId, 3);
					} 
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA");
		filter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA_ZMIANA_STATUS_ZLECENIA");
		filter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA_PREV");
		// Must be unregistered in onDestroy, which unregisterUpdates does.
		registerReceiver(updateReceiver, filter);
	}

	private void unregisterUpdates()
	{
		if (updateReceiver != null)
		{
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}

	private void refreshList()
	{
		OrderRequest order;
		// Copies under the lock, and notifyDataSetChanged also runs inside it, so the adapter sees
		// the full copy.
		synchronized (TerminalSettings.orderRequestsLock)
		{
			items.clear();
			for (int i = 0; i < TerminalSettings.orderRequests.size(); i++)
			{
				order = TerminalSettings.orderRequests.get(i);
				items.add(order);
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void updateStatus(int id, int status)
	{
		// clearAndReload takes orderRequestsLock again through refreshList. This works only because Java
		// monitors are reentrant.
		synchronized (TerminalSettings.orderRequestsLock)
		{
			// Every order with a matching startIndex gets the new status, and then the whole list
			// is rebuilt.
			for (int i = 0; i < TerminalSettings.orderRequests.size(); i++)
			{
				OrderRequest order = TerminalSettings.orderRequests.get(i);
				if (order.startIndex == id)
				{
					order.statusCode = status;
				}
			}
			clearAndReload();
		}
	}

	public boolean handleResult(boolean reload)
	{
		// Returns true once a result for this key is ready, whether or not it matches or
		// succeeded, and false when there is none yet.
		OrderRecord result = dataStore.getResult(requestId, requestTime);
		if (result != null)
		{
			if (result.isReady())
			{
				// Acts only when the result's function and time signature match this screen's
				// request.
				if (requestId.equals(result.getFunction()) && requestTime == result.getTimeSignature())
				{
					if (result.isSuccess())
					{
						String msg = null;

						// Fills the list and reveals it, animating only when the result arrived by
						// broadcast.
						clearAndReload();
						
						showContent(reload);
						
						// Listener dla scrolla
						if (scrollListenerSet == false)
						{
							listView.setOnScrollListener(new ScrollLoader());
							scrollListenerSet = true;
						}
						// nothing to report: the list stays open
						if (result.getResultCode() == 0) return true;

						msg = result.getDisplayText();
						// For any other code the display text and code go to the spinner activity,
						// and this list then finishes.
						Intent intent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
						if (msg != null) intent.putExtra("display", msg);
						intent.putExtra(Constants.resultCode, result.getResultCode());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					// Also reached when the matching result failed, so a failed load closes the
					// screen.
					finish();
				}
				return true;
			}
		}
		return false;
	}

}
