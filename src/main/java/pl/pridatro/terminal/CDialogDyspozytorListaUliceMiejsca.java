/*
 * Shows the streets and places found for a street name and a city, and returns the chosen one to
 * the caller. onCreate fills both filters and the search state from the launching intent, attaches
 * PlaceAdapter to the shared places list and calls reload, which runs
 * TerminalSettings.terminalData.search and then ensurePlaceholder. When there are results,
 * ensurePlaceholder inserts a blank header item at position 0, so real results start at position
 * 1. hasResults tells the adapter which layout each row uses. The search button re-reads both
 * filters and calls refresh, choosing a result ends with RESULT_OK and its fields, and the exit
 * button ends with RESULT_CANCELED.
 */
package pl.pridatro.terminal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class CDialogDyspozytorListaUliceMiejsca extends CustomWindow {
	private EditText nameFilter = null;
	private EditText cityFilter = null;
	ListView placeList;
	private ArrayAdapter<LocationItem> adapter;
	String streetName;
	boolean exactMatch;
	String cityName;
	String district;
	String address;
	boolean showAll;

	boolean hasResults = false;
	
	/**
	 * The adapter shares this list and it is changed in place. After ensurePlaceholder, its first
	 * item is always a blank placeholder or header and never a search result.
	 */
	List<LocationItem> places = new ArrayList<LocationItem>();
	
    private void readIntent() {
    	cityName 		= getIntent().getStringExtra(Constants.cityLabel);
    	streetName 		= getIntent().getStringExtra(Constants.street);
    	district		= getIntent().getStringExtra(Constants.addressLabel);
    	address  		= getIntent().getStringExtra(Constants.name);
    	// exactMatch comes from the Constants.alsoPlaces extra and showAll from
    	// Constants.identical, and each is false when its extra is absent.
    	exactMatch      = getIntent().getBooleanExtra(Constants.alsoPlaces, false);
    	showAll			= getIntent().getBooleanExtra(Constants.identical, false);
    }
    
    private void loadPlaces() {
    	places.clear();
		// Only cityName, streetName and exactMatch feed the search. The two other text arguments
		// are empty and the last flag is false.
		List<LocationItem> result = TerminalSettings.terminalData.search(cityName, streetName, "", "", exactMatch, false);    		
		
		places.addAll(result);
		
		adapter.notifyDataSetChanged();
    }
    
    public void Obsluz_Nacisniecie(View v)
    {
		// The row id equals the row's list position, and the header at 0 already accounts for the
		// offset. For example, the first result has id 1.
		int id = v.getId();
		LocationItem result = places.get(id);
		
		Intent intent = new Intent();
		intent.putExtra("nazwa_miasta"	, result.cityName);
		intent.putExtra("nazwa_obiektu"	, result.objectName);
		intent.putExtra("nazwa_ulicy"	, result.streetName);
		intent.putExtra("adres"		, result.address);
		// regionId is returned under the key miejsce_rejon, together with the name, street,
		// address and coordinates.
		intent.putExtra("miejsce_rejon"	, result.regionId);
		intent.putExtra("coord_x"		, result.coordX);
		intent.putExtra("coord_y"		, result.coordY);
		setResult(RESULT_OK, intent);
		finish();    	
    }
	    
    public class PlaceAdapter extends ArrayAdapter<LocationItem> {
		private final Context context;
		private final List<LocationItem> items;

		public PlaceAdapter(Context context, List<LocationItem> places) {
			super(context, R.layout.dyspozytor_lista_row_zlecenie_ulice_miejsca, places);
			this.context = context;
			this.items = places;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disables every row while there are no results, and only the header at position 0
			// otherwise. For example, with 3 results, positions 1 to 3 are enabled.
			return (hasResults == false) ? false : ((position > 0) ? true : false);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
		    if (rowView == null)
		    {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.dyspozytor_lista_row_zlecenie_ulice_miejsca, parent, false);
							
				PlaceRowHolder holder = new PlaceRowHolder();
				holder.row0 = rowView.findViewById(R.id.lista_ulice_miejsca_wiersz_0);
				holder.row1 = rowView.findViewById(R.id.lista_ulice_miejsca_wiersz_1);
				holder.row2 = rowView.findViewById(R.id.lista_ulice_miejsca_wiersz_2);
				holder.primaryText 	 = (TextView)rowView.findViewById(R.id.lista_ulice_miejsca_w2_k1);
				holder.secondaryText = (TextView)rowView.findViewById(R.id.lista_ulice_miejsca_w2_k2);
				holder.tertiaryText  = (TextView)rowView.findViewById(R.id.lista_ulice_miejsca_w2_k3);
				
				// The click listener is set on first inflation and acts only on enabled
				// positions, so recycled rows behave the same whatever the results were then.
				rowView.setOnClickListener(new OnClickListener(){  
					public void onClick(View v) {
						// The check uses the row's id, which getView sets to the position on every
						// bind, so the placeholder and header rows never return a result.
						if(isEnabled(v.getId()))
							Obsluz_Nacisniecie(v);
					}});
				
				rowView.setClickable(true);	
				rowView.setTag(holder);				
		    }
			
			PlaceRowHolder holder = (PlaceRowHolder) rowView.getTag();
			LocationItem place = items.get(position);

			// One row holds three layouts: row0 for no results, row1 for the header at position 0
			// and row2 for a result.
			if(!hasResults) {
				holder.row0.setBackgroundColor(Color.BLACK);
				holder.row0.setVisibility(View.VISIBLE);
				holder.row1.setVisibility(View.GONE);
				holder.row2.setVisibility(View.GONE);
			} else {
				holder.row0.setVisibility(View.GONE);
				
				if(position == 0) {
					holder.row1.setVisibility(View.VISIBLE);
					holder.row2.setVisibility(View.GONE);
					holder.row1.setBackgroundColor(Color.BLACK);			
				} else {
					holder.row1.setVisibility(View.GONE);
					holder.row2.setVisibility(View.VISIBLE);
					
					// Type 1 items show the street name as the title and leave the third line
					// empty. Other types show the object name and "street address", so street
					// "Main" and address "5" give "Main 5".
					holder.primaryText.setText  (place.type == 1 ? place.streetName : place.objectName);
					holder.secondaryText.setText(place.cityName);
					
					String address = (place.type == 1 ? "" : place.streetName + " " + place.address);
					holder.tertiaryText.setText(address);
					
					// Odd positions are tinted, so the first result at position 1 gets the
					// translucent white and the next one is transparent.
					holder.row2.setBackgroundColor((position % 2 == 1) ? 0x30FFFFFF : 0xFFFFFF);
				}
			}
			
			// The id is set in every state so that the click check always sees the current
			// position.
			rowView.setId(position);
			
			return rowView;
		}

		public class PlaceRowHolder {
			public View row0;
			public View row1;
			
			public View row2;
			public TextView primaryText;
			public TextView secondaryText;
			public TextView tertiaryText;
		}
	}
	
    public void reload() {
    	loadPlaces();
    	// ensurePlaceholder must follow loadPlaces because it chooses between placeholder and
    	// header from the freshly loaded size.
    	ensurePlaceholder();
    }
    
    public void refresh() {
    	adapter.clear();
    	reload();
    	adapter.notifyDataSetChanged();
    }
        
    public void ensurePlaceholder() {
    	if(places.size() == 0) {
    		LocationItem s = new LocationItem();	
			places.add(s);	
			
			hasResults = false;
		} else {
    		LocationItem  s = new LocationItem();	
			// Inserting at index 0 moves each result down one position. getView, isEnabled and
			// Obsluz_Nacisniecie all rely on this offset.
			places.add(0, s);	
			
			hasResults = true;
		}		
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.dyspozytor_lista_zlecenie_ulice_miejsca);
		
		findViewById(R.id.dyspozytor_zlecenie_textView_naglowek).setBackgroundColor(Color.BLACK);
		
		// ListView z listą ulic oraz miejsc
		placeList = (ListView) findViewById(R.id.listView_lista_ulice_miejsca_miasta);
		
		// Przycisk "Wyjście"
		Button exitButton = (Button)findViewById(R.id.lista_ulice_miejsca_miasta_button_wyjscie);
		TerminalUtils.tintButton(exitButton, 0xFF009A00);

		TerminalUtils.setGradientBackground(findViewById(R.id.lista_ulice_miejsca_miasta_layout_all), 3);
		
		// Filtr TextView
		nameFilter = (EditText)findViewById(R.id.editText_filtr_nazwa);
		cityFilter = (EditText)findViewById(R.id.editText_filtr_miasto);
		
		// Przycisk filtrowania
		ImageButton filterButton = (ImageButton)findViewById(R.id.lista_ulice_miejsca_miasta_button_filtr_enter);
		TerminalUtils.setImageButtonIcon(this, filterButton, android.R.drawable.ic_search_category_default);
		
		readIntent();
		
		// Both filters start with the caller's values, which are also the first search terms.
		nameFilter.setText(streetName);
		cityFilter.setText(cityName);
		
		// Adapter
		adapter = new PlaceAdapter(this, places);
		placeList.setAdapter(adapter);
		ColorDrawable divcolor = new ColorDrawable(0xFF8D8D8D);
		placeList.setDivider(divcolor);
		placeList.setDividerHeight(1);
		
		reload();
		
		// Obsługa naciśnięcia filterButton
		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed and replace the search terms before refresh runs the
				// search again.
				streetName = nameFilter.getText().toString().trim();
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
