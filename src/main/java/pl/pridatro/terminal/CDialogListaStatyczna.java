/*
 * Builds a fixed list from the cells passed in the starting Intent and shows it through
 * SmsAdapter; nothing is fetched or refreshed later. readIntentExtras turns the cells into Record2
 * rows, and onCreate then, in SMS mode only, puts a header record in front and registers a
 * broadcast receiver that closes the window. Tapping an SMS row opens CDialogPytanieSMS for a
 * result, and an OK result closes this list too. Rows are clickable only in SMS mode and only
 * below a real header.
 */
package pl.pridatro.terminal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class CDialogListaStatyczna extends CustomWindow
{
	ListView listView;
	private ArrayAdapter<Record2> adapter;
	/**
	 * Number of consecutive cells that make up one row; it also caps which Record2 fields get
	 * filled (1 gives nameValue only, 4 also shortName, description and unit).
	 */
	int itemsPerRow = 1;
	String function = "";
	String title = "";
	String sourceKey = "";

	int orderRecordId;
	String defaultText = "";
    String placeholder = "";
    private boolean smsMode = false;

    private Button menuButton;

	List<Record2> items = new ArrayList<Record2>();
	BroadcastReceiver closeReceiver = null;

	/**
	 * False only when the SMS list had no rows and got a lone blank record; getView and isEnabled
	 * read it to decide how row 0 is drawn and whether any row is clickable.
	 */
	boolean headerInserted = false;


	// odczytuje ustawienia
	private void readIntentExtras()
	{
		Intent it = getIntent();
		// id_zlec_wiad
		orderRecordId = getIntent().getIntExtra(Constants.orderId, 0);

		String callTitle = getIntent().getStringExtra(Constants.buttonDescription);
		// menuButton must already be found, so onCreate looks it up before calling this method.
		if (callTitle != null) menuButton.setText(callTitle);

		String callFunction = getIntent().getStringExtra(Constants.function);
		if (callFunction != null) function = callFunction;

		// komórki listy
		ArrayList<String> list = new ArrayList<String>();
		list = getIntent().getStringArrayListExtra(Constants.cells);

		String input = getIntent().getStringExtra(Constants.xmlData);
		if (input != null) title = input;

        // Set from function once it is known; isEnabled reads this flag instead of comparing
        // strings on every call.
        smsMode = function.equals("sms");

		if (function.equals("taxi_pracujacy")) itemsPerRow = 1;
		if (function.equals("sms")) itemsPerRow = 1;

		// generuj listę w locie z tego co uzyskuje
		int iRows = list.size() / itemsPerRow;
		int ix = 0;
		for (int i = 0; i < iRows; i++)
		{
			Record2 row = new Record2();
			row.code = 0;

			row.nameValue = list.get(ix++);
			if (itemsPerRow >= 2)
			{
				row.shortName = list.get(ix++);
				if (itemsPerRow >= 3)
				{
					row.description = list.get(ix++);
					if (itemsPerRow >= 4)
					{
						row.unit = list.get(ix++);
					}
				}
			}
			items.add(row);
		}

		// identyfikator przekazywany dalej do okna SMS
		sourceKey = it.getStringExtra(Constants.phoneNumber);

	}  // readIntentExtras

	/**
	 * The view id is the row position set in getView, so it indexes items directly, including the
	 * header at index 0.
	 */
	public void Obsluz_Nacisniecie(View view)
	{
		Intent it = null;
		int id = view.getId();

		StringBuilder buffer = new StringBuilder("");

		if (function.equals("sms"))
		{
			Record2 item = items.get(id);
			String display = "Czy wysłać ten SMS do klienta:\n\n" + item.nameValue;

			it = new Intent(TerminalSettings.appContext, CDialogPytanieSMS.class);
			it.putExtra("display", display);
			it.putExtra("funkcja", function);
			it.putExtra("id_zlec_wiad", orderRecordId);
			// Subtracts the header row, so position 2 in the list becomes SMS index 1 among the
			// passed cells.
			it.putExtra("id_sms", id - 1);
			it.putExtra(Constants.phoneNumber, sourceKey);
			it.putExtra(Constants.smsText, item.nameValue);

			startActivityForResult(it, TerminalSettings.smsRequestCode);
		}
		else
		{
			// Outside SMS mode the display text is always empty, because nothing is appended to
			// buffer.
			it = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
			it.putExtra("display", buffer.toString());
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
		}

	}

	// do wersji SMS; wstawiam do listy rekord nagłówkowy
	public void addPlaceholderItem()
	{
		// lista pusta - jest tylko wiersz nagłówka
		if (items.size() == 0)
		{
			// With no rows the blank record is the only entry and headerInserted stays false, so
			// getView draws it as an empty black bar and isEnabled keeps it unclickable.
			Record2 record = new Record2();
			items.add(record);
			headerInserted = false;
		}
		// nagłówek na początku listy, przed wierszami
		else
		{
			Record2 record = new Record2();
			items.add(0, record);
			headerInserted = true;
		}
	} // addPlaceholderItem

	// do wersji SMS; rejestruję receiver zamykający okno listy SMS
	public void registerCloseReceiver()
	{
		// Leaves closeReceiver null outside SMS mode, which is how onDestroy knows there is
		// nothing to unregister.
		if (!function.equals("sms")) return;

		closeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals("BROADCAST_ZAMKNIJ_ACTIVITY_LISTA_SMS"))
				{
					finish();
				}
			}
		};

		IntentFilter ifl = new IntentFilter();
		ifl.addAction("BROADCAST_ZAMKNIJ_ACTIVITY_LISTA_SMS");
		registerReceiver(closeReceiver, ifl);
	}  // registerCloseReceiver

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Closes the list as well once the confirmation window called with request code 1 returns
		// RESULT_OK; any other code or result keeps the list open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
			finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_rodzaj_statyczna);

		listView = (ListView) findViewById(R.id.listView_lista_statyczna);

		menuButton = (Button) findViewById(R.id.lista_statyczna_button_menu);
		TerminalUtils.tintButton(menuButton, -16737792);

		TerminalUtils.setGradientBackground(findViewById(R.id.lista_statyczna_layout_all), 3);

        // Must run after menuButton is assigned and before registerCloseReceiver and the header
        // check, since both depend on function.
        readIntentExtras();

        // dla wersji SMS rejestruję broadcast, który zamknie to okno
		registerCloseReceiver();

        // The header record has to be in items before the adapter is built, because the adapter
        // keeps this same list and positions count from it.
        if(function.equals("sms"))
        {
            addPlaceholderItem();
        }
        else
        {
        	// zaznacz że heder istnieje
        	headerInserted = true;
        }

		adapter = new SmsAdapter(this, items);
		listView.setAdapter(adapter);

		ColorDrawable sage = new ColorDrawable(0xff8d8d8d);
		listView.setDivider(sage);
		listView.setDividerHeight(1);

		menuButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CDialogListaStatyczna.this.finish();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (closeReceiver != null)
		{
			unregisterReceiver(closeReceiver);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		TerminalSettings.setDelaySeconds(TerminalSettings.resumeKey);
	}

	public class SmsAdapter extends ArrayAdapter<Record2>
	{

		private final Context context;
		private final List<Record2> items;

		public SmsAdapter(Context context, List<Record2> items)
		{
			super(context, R.layout.lista_row_sms, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row view is inflated on every call and convertView is ignored, so no holder or
			// old colours carry over between rows.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Record2 row = items.get(position);
			View rowView = inflater.inflate(R.layout.lista_row_sms, parent, false);

            if(CDialogListaStatyczna.this.function.equals("sms")) {
                // Here false means the list holds only the blank record, so that row hides its
                // second line and is drawn black.
                if(!CDialogListaStatyczna.this.headerInserted)
                {
                    rowView.setBackgroundColor(Color.BLACK); // header zawsze czarny w smsach
                    rowView.findViewById(R.id.lista_sms_wiersz_1).setVisibility(View.GONE);
                }
                else
                {
                    rowView.findViewById(R.id.lista_sms_wiersz_0).setVisibility(View.GONE);
                    TextView headerTxt = (TextView) rowView.findViewById(R.id.lista_sms_w1_k1);
                    // header zawsze czarny, z bold text
                    if (position == 0)
                    {
                        headerTxt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        rowView.setBackgroundColor(Color.BLACK); // header zawsze czarny w smsach
                    }
                    else
                    {
                        headerTxt.setText(row.nameValue);

                        // wiersze nieparzyste
                        if (position%2 == 1)
                        {
                            // Odd positions get a translucent white tint; position 0 is the bold
                            // header, so the first, third and further SMS rows are tinted.
                            rowView.setBackgroundColor(0x30ffffff); // co drugi wiersz podświetlony - dla czytelności
                        }
                    }
                }
            }

			// id wiersza = pozycja na liście, używane przy kliknięciu
			rowView.setId(position);

			// listener tylko dla wierszy klikalnych
			if (this.isEnabled(position))
			{
				// The click listener passes the row view, whose id holds the position, on to
				// Obsluz_Nacisniecie.
				rowView.setClickable(true);
				rowView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						Obsluz_Nacisniecie(view);
					}
				});
			}
			return rowView;
		}

       	/**
       	 * Outside SMS mode this is always false, and in SMS mode position 0 is always false, so
       	 * only SMS rows below a real header react to taps.
       	 */
       	@Override
    	public boolean isEnabled(int position)
    	{
    		// enablowane są tylko wiersze SMS nie-0 - dla 0 jest heder
            return CDialogListaStatyczna.this.smsMode && CDialogListaStatyczna.this.headerInserted && position > 0;
    	} // isEnabled

	}


}
