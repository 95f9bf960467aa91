/*
 * Shows a searchable list of matching city locations and returns the chosen one to the caller.
 * onCreate reads the starting city text and exact-match flag from the launching intent, binds
 * CityAdapter to the shared cities list and calls reload, which fills the list from
 * TerminalSettings.terminalData.findPoints and then runs ensurePlaceholder. Pressing Enter in the
 * filter or tapping the search button copies the trimmed filter text into cityName and calls
 * refresh. hasResults is shared by the adapter and the click handlers and decides whether the rows
 * show cities or a single "no results" row. Choosing a row ends with RESULT_OK and the city's name
 * and coordinates, while the exit button ends with RESULT_CANCELED.
 */
package pl.pridatro.terminal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.data.Constants;

import java.util.ArrayList;
import java.util.List;

public class CDialogDyspozytorListaMiasta extends CustomWindow {
	private EditText cityFilter = null;
	ListView cityList;
	private ArrayAdapter<LocationItem> adapter;
	String cityName;
	boolean exactMatch;

	/**
	 * True only after ensurePlaceholder finds at least one real result. While false, the list
	 * holds one empty LocationItem that draws the "no results" row.
	 */
	boolean hasResults = false;
	
	/**
	 * This list backs the adapter and is changed in place by loadCities and ensurePlaceholder, so
	 * the adapter sees each change without being rebuilt.
	 */
	List<LocationItem> cities = new ArrayList<LocationItem>();
	
    /**
     * cityName is null when the extra is absent, and exactMatch is false when its extra is absent.
     */
    private void readIntent() {
    	cityName 	= getIntent().getStringExtra(Constants.cityLabel);
    	exactMatch	= getIntent().getBooleanExtra(Constants.identical, false);
    }
    
    /**
     * Replaces the list contents with the findPoints result for the current cityName, exactMatch
     * and the three SearchArgs values. ensurePlaceholder must run next so that an empty result
     * still shows a row.
     */
    private void loadCities() {
    	cities.clear();
		List<LocationItem> result = TerminalSettings.terminalData.findPoints(cityName, exactMatch, SearchArgs.primary, SearchArgs.secondary, SearchArgs.tertiary);
		cities.addAll(result);
		adapter.notifyDataSetChanged();

		TerminalUtils.logMemoryUsage();
    }
    
	public void Obsluz_Nacisniecie(View v)
	{
		// getView sets the row's id to its position while results exist, so the id indexes
		// straight into cities.
		int id = v.getId();
		LocationItem result = cities.get(id);
		
		Intent intent = new Intent();
		intent.putExtra("nazwa_miasta"	, result.cityName);
		intent.putExtra("coord_x"		, result.coordX);
		intent.putExtra("coord_y"		, result.coordY);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void Obsluz_Nacisniecie_Mapa(View v)
	{
    	int id = v.getId();
    	Log.e(">>>> LISTA <<<<", "Obsluz_Nacisniecie_Mapa ID: " + id);
    	LocationItem result = cities.get(id);
    	
    	Context context = getApplicationContext();
    	Intent intent = new Intent(context, CDialogMapaLokalizacja.class);
    	intent.putExtra(Constants.gpsLon	, result.coordX);
    	intent.putExtra(Constants.gpsLat	, result.coordY);
    	// coordX is sent as longitude and coordY as latitude, with a fixed zoom of 13. This list
    	// stays open underneath the map.
    	intent.putExtra(Constants.gpsZoom	, 13);
    	intent.putExtra(Constants.info, "Wybór miasta: " + result.cityName);
    	startActivity(intent);
	}
	    
    public class CityAdapter extends ArrayAdapter<LocationItem> {
		private final Context context;
		private final List<LocationItem> items;
		
		public CityAdapter(Context context, List<LocationItem> cities) {
			super(context, R.layout.dyspozytor_lista_row_zlecenie_miasta, cities);
			this.context = context;
			this.items = cities;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled while there are no results. Otherwise position 0 is disabled
			// and positions 1 and up are enabled.
			return (hasResults == false) ? false : ((position > 0) ? true : false);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
		    if (rowView == null)
		    {		    	
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.dyspozytor_lista_row_zlecenie_miasta, parent, false);
							
				CityRowHolder holder = new CityRowHolder();
				holder.row0 = rowView.findViewById(R.id.lista_miasta_wiersz_0);
				holder.row1 = rowView.findViewById(R.id.lista_miasta_wiersz_1);
				holder.nameView = (TextView)rowView.findViewById(R.id.lista_miasta_w1_k1);
				holder.gpsButton = (ImageButton)rowView.findViewById(R.id.lista_miasta_w1_k2_gps);

				// Listeners are attached when a row is first inflated and act only while results
				// exist, so recycled rows behave correctly in either state.
				rowView.setOnClickListener(new OnClickListener(){  
					public void onClick(View v) {
						if(hasResults) Obsluz_Nacisniecie(v);
					}});
				
				holder.gpsButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
				    	if(hasResults) Obsluz_Nacisniecie_Mapa(v);
					}});
				
				rowView.setClickable(true);
				rowView.setTag(holder);		
		    }
			
			CityRowHolder holder = (CityRowHolder) rowView.getTag();
			LocationItem city = items.get(position);
			
			// row0 is the "no results" layout and row1 is the city row, and only one of them is
			// visible at a time.
			if(!hasResults) {
				holder.row0.setVisibility(View.VISIBLE);
				holder.row1.setVisibility(View.GONE);
				rowView.setBackgroundColor(Color.BLACK);
			} else {
				holder.row0.setVisibility(View.GONE);
				holder.row1.setVisibility(View.VISIBLE);
				
				holder.nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				holder.nameView.setText(city.cityName);
				
				// Even positions get a translucent white tint and odd positions a fully
				// transparent colour, so positions 0, 2 and 4 are tinted.
				rowView.setBackgroundColor((position % 2 == 0) ? 0x30FFFFFF : 0xFFFFFF);	
				rowView.setId(position);
				
				holder.gpsButton.setId(position);
				
			}

			return rowView;
		}

		public class CityRowHolder {
			public View row0;
			public View row1;
			public TextView nameView;
			ImageButton gpsButton;
		}
	}
	
    /**
     * The order matters because ensurePlaceholder checks the size of the list that loadCities has
     * just filled.
     */
    public void reload() {
    	loadCities();
    	ensurePlaceholder();
    }
    
    public void refresh() {
    	// Empties the shared cities list through the adapter before the new search runs.
    	adapter.clear();
    	reload();
    	adapter.notifyDataSetChanged();
    }

    /**
     * For example, an empty search result leaves one blank item (size 1) and sets hasResults to
     * false, while three results are kept unchanged and set hasResults to true.
     */
    public void ensurePlaceholder() {
		if(cities.size() == 0) {
			LocationItem c = new LocationItem();	
			cities.add(c);	
			
			hasResults = false;
		} else {
			hasResults = true;
		}		
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.dyspozytor_lista_zlecenie_miasta);
		
		// ListView z listą miast
		cityList = (ListView) findViewById(R.id.listView_lista_ulice_miejsca_miasta);
		
		// Przycisk "Wyjście"
		Button exitButton = (Button)findViewById(R.id.lista_ulice_miejsca_miasta_button_wyjscie);
		TerminalUtils.tintButton(exitButton, 0xFF009A00);

		TerminalUtils.setGradientBackground(findViewById(R.id.lista_ulice_miejsca_miasta_layout_all), 3);
		
		// Filtr TextView
		cityFilter = (EditText)findViewById(R.id.editText_filtr_miasto);
		
		// Przycisk "Enter" dla filtru
		ImageButton cityEnterButton = (ImageButton)findViewById(R.id.lista_ulice_miejsca_miasta_button_miasto_enter);
		TerminalUtils.setImageButtonIcon(this, cityEnterButton, android.R.drawable.ic_search_category_default);
		
		readIntent();
		cityFilter.setText(cityName);
		
		// Adapter
		adapter = new CityAdapter(this, cities);
		cityList.setAdapter(adapter);
		ColorDrawable divcolor = new ColorDrawable(0xFF8D8D8D);
		cityList.setDivider(divcolor);
		cityList.setDividerHeight(1);
		
		// Runs after the adapter is attached, because loadCities notifies that adapter.
		reload();
		
		// Obsługa wydarzenia onKeyEvent() dla filtru
		cityFilter.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event of Enter starts a search, so one press searches once.
				// Returning true stops the EditText from handling that Enter.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					cityName = cityFilter.getText().toString().trim();
					refresh();
					return true;
				}
				return false;
			}
		});
		
		// Obsługa naciśnięcia cityEnterButton
		cityEnterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cityName = cityFilter.getText().toString().trim();
				refresh();
			}
		});
			
		// Obsługa naciśnięcia exitButton
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				
				// Powrót z kodem RESULT_CANCELED
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}		
}
