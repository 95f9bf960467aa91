/*
 * Shows taxi positions and area outlines on an osmdroid map screen. onResume registers broadcast
 * receivers and, when TerminalSettings.getCurrentParams() is not expired, starts loadTaxiData on a
 * background thread. A successful reply is announced by a broadcast whose receiver clears paused
 * and calls refreshMap on the main thread. refreshMap rebuilds every overlay from the current
 * parameters (area fills and outlines from AreaRepository, the location overlay, then taxi
 * markers) and moves the camera. The paused and firstFix fields are shared by the lifecycle
 * methods, receivers and refreshMap, and decide whether drawing waits and whether the camera is
 * placed again; parseTaxiData separately turns an XML reply into a PendingOrderState.
 */
package pl.pridatro.terminal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import app.data.Constants;
import app.data.OrderRecord;

public class CDialogMapa extends CustomWindow {

	private final static String	Tag					= ">>>> CDM";

	private MapView				mapView;
	private IMapController		mapController;
	Resources					resources			= null;
	BroadcastReceiver			taxiReceiver		= null ;
	BroadcastReceiver			mediaReceiver		= null ;
	private TextView			infoText			= null ;
	/**
	 * Zoom level applied in onCreate before any camera fit; static, so shared by all instances.
	 */
	static int					defaultZoom			= 16 ;
	boolean						sdCardMounted		= false ;
	/**
	 * Box fitted to the markers on the first fix. It is kept so onGlobalLayout can apply it again
	 * once the view has a size, because zoomToBox does nothing while width or height is zero.
	 */
	BoundingBox					pendingBox			= null ;
	/**
	 * True while fresh data is awaited; refreshMap then only shows the loading panel. Set in
	 * onResume and onPause, cleared by the update broadcast.
	 */
	boolean						paused				= false ;
	/**
	 * True until the camera has been placed once; refreshMap uses it to choose between a jump or
	 * fit and a smooth follow, and sets it again when no taxi has a position.
	 */
	boolean						firstFix			= true ;
	/**
	 * Filled from intent extras in readIntentExtras and may become null when an extra is absent;
	 * areaId is also used as a marker label and as an area number.
	 */
	String						mode				= "" ;
	String						areaId				= "" ;
	/**
	 * Copied from loadTaxiData's arguments for the worker thread to read.
	 */
	String						dataUrl;
	String						dataParam;

	Drawable					iconDefault			= null ;
	Drawable					iconFree			= null ;
	Drawable					iconStanding		= null ;
	Drawable					iconBreak			= null ;
	Drawable					iconHome			= null ;
	Drawable					iconBusy			= null ;
	Drawable					iconBusyArea		= null ;
	Drawable					iconFreeArea		= null ;
	Drawable					iconPole			= null ;

	MyLocationNewOverlay		locationOverlay		= null;
	/**
	 * Mirrors the second options checkbox; through setFillAreas it switches location tracking of
	 * locationOverlay.
	 */
	boolean						showGpsAccuracy		= false ;

	private ImageView			optionsButton		= null;
	AlertDialog					optionsDialog		= null;
	/**
	 * Mirrors the first checkbox; when true refreshMap adds translucent filled polygons under the
	 * outlines.
	 */
	boolean						fillAreas			= false ;
	private CharSequence[]		optionLabels		= null;
	private boolean[]			optionStates		= null;
	/**
	 * Indices of the checked options while the dialog is open: 0 is area fill, 1 is GPS accuracy.
	 */
	ArrayList<Integer>			selectedOptions		= new ArrayList<Integer>();

	/**
	 * Builds a two-item checkbox dialog seeded from the current flags. Clicks only change
	 * selectedOptions; flags, stored preferences and the map change only on OK, so cancelling
	 * discards them.
	 */
	private void showOptionsDialog() {
		optionLabels = new CharSequence[2] ;
		optionLabels[0] = "Wypełnij obszary kolorem" ;
		optionLabels[1] = "Wyświetlaj dokładność GPS" ;

		optionStates = new boolean[2];
		optionStates[0] = fillAreas ;
		optionStates[1] = showGpsAccuracy ;

		// Rebuilt on each call so it starts in step with optionStates, which the dialog shows as
		// initially checked.
		selectedOptions = new ArrayList<Integer>() ;
		if( fillAreas ) selectedOptions.add(0) ;
		if( showGpsAccuracy ) selectedOptions.add(1) ;

        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        builder.setTitle("Opcje wyświetlania") ;
        builder.setMultiChoiceItems(optionLabels, optionStates, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialogInterface, int item, boolean state) {
                if(state){
                    selectedOptions.add(item) ;
                }
                else if(selectedOptions.contains(item)){
                    // Boxing the index removes by value; remove(1) with a plain int would remove
                    // the element at position 1 instead.
                    selectedOptions.remove(Integer.valueOf(item)) ;
                }
            }
        }) ;
        builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fillAreas = selectedOptions.contains(0) ;
                TerminalSettings.setPrefBoolean( TerminalSettings.keyMapFillRegions, fillAreas ) ;

                showGpsAccuracy = selectedOptions.contains(1) ;
                // The GPS flag goes through setFillAreas, which switches location tracking and
                // stores keyMapDrawAccuracy; the fill flag was stored just above.
                setFillAreas( showGpsAccuracy ) ;
                // Redraws at once so a changed fill setting shows without waiting for new data.
                refreshMap() ;

                dialog.dismiss();
            }
        }) ;
        builder.setNegativeButton(getResources().getText(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        optionsDialog = builder.create() ;
        optionsDialog.show();

	}

	/**
	 * Parses an XML reply with a pull parser. A tag named Constants.list supplies token and
	 * numeric state; each tag named Constants.taxiTag becomes a TaxiEntry. Any exception stops
	 * parsing and returns what was read so far, and a non-numeric state value is ignored.
	 */
	public static PendingOrderState parseTaxiData( String data ) {
		String tag = null ;
		int ix_attr;

		PendingOrderState result = new PendingOrderState() ;
		boolean done = false ;

		try {
			XmlPullParser parser = null ;
			try {
				parser = Xml.newPullParser();
				parser.setInput(new StringReader(data));
			}catch (XmlPullParserException e1) {
				e1.printStackTrace();
				// If the parser rejects the input, the loop is skipped and an empty result is
				// returned.
				done = true ;
			}
			while( ! done ) {
				int eventType = parser.next() ;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break ;
					case XmlPullParser.START_TAG:
						tag = parser.getName() ;
						// A fresh entry is made for every start tag, but only taxi tags fill and
						// add it.
						TaxiEntry taxi = new TaxiEntry() ;
						if( tag != null && tag.equals( Constants.list ) ) {
							for (ix_attr = 0; ix_attr < parser.getAttributeCount(); ix_attr++) {
								String name = parser.getAttributeName( ix_attr ) ;
								String value = parser.getAttributeValue( ix_attr ) ;
								if( name != null ) {
									if (name.equals(Constants.number))
										result.token = value;
									else if (name.equals(Constants.fn))
										try { result.state = Integer.parseInt(value); } catch (NumberFormatException e) {}
									// Called for each attribute with a non-null name on the list
									// tag, recognised or not.
									result.touch() ;
								}
							}
						}
						if( tag != null && tag.equals( Constants.taxiTag) ) {
							for (ix_attr = 0; ix_attr < parser.getAttributeCount(); ix_attr++) {
								String name = parser.getAttributeName( ix_attr ) ;
								String value = parser.getAttributeValue( ix_attr ) ;
								if( name != null ) {
									if (name.equals(Constants.keyT2))
										taxi.label = value ;
									else if (name.equals(Constants.keyS))
										taxi.status = value ;
									else if (name.equals(Constants.keyX))
										taxi.x = value ;
									else if (name.equals(Constants.keyY))
										taxi.y = value ;
									else if (name.equals(Constants.keyP2))
										taxi.stand = value ;
									else if (name.equals(Constants.pp))
										taxi.standTo = value ;
									else if (name.equals(Constants.keyR3))
										taxi.district = value ;
									else if (name.equals(Constants.rp))
										taxi.districtTo = value ;
									else if (name.equals(Constants.tp))
										taxi.extra1 = value ;
									else if (name.equals(Constants.tg))
										taxi.extra2 = value ;
								}
							}
							// Entries without a status attribute are dropped; other missing
							// attributes stay null, and refreshMap treats unparsable coordinates
							// as 0.
							if( taxi.status != null ) {
								result.items.add(taxi) ;
							}
						}
						break ;
					case XmlPullParser.END_TAG:
						break ;
					case XmlPullParser.END_DOCUMENT:
						done = true ;
						break ;
				} ;
			}
		}catch( Exception e ) {
		}

		// Reached after a normal end and after a swallowed exception alike.
		result.updateSelectedName() ;
		return( result ) ;
	}


	//	---------------------------------
	//	UI

	private void loadIcons() {
		// One tinted copy of the same drawable per status, built once; refreshMap picks among them
		// by status code.
		iconDefault		= createIcon( TerminalSettings.statusBarNull ) ;
		iconFree		= createIcon( TerminalSettings.statusBarLoggedIn ) ;
		iconStanding	= createIcon( TerminalSettings.statusBarParked ) ;
		iconBreak		= createIcon( TerminalSettings.statusBarBreak ) ;
		iconHome		= createIcon( TerminalSettings.statusBarLoggedOut ) ;
		iconBusy		= createIcon( TerminalSettings.statusBarOrder ) ;
		iconBusyArea	= createIcon( TerminalSettings.statusBarDriveBusy ) ;
		iconFreeArea	= createIcon( TerminalSettings.statusBarDriveFree ) ;
		iconPole		= createIcon( TerminalSettings.statusBarPole ) ;

	}

	private Drawable createIcon( int color ) {
		Drawable icon = getResources().getDrawable(R.drawable.taxi__location) ;
		// mutate gives this copy its own state so the filter does not tint other users of the
		// drawable. LightingColorFilter multiplies each channel by color and adds zero, so a white
		// pixel becomes exactly color.
		icon.mutate().setColorFilter(new LightingColorFilter( color , 0x000000 ));
		return icon ;
	}

	private void readIntentExtras() {
		Intent intent = getIntent() ;
		mode = intent.getStringExtra( Constants.functionAlt ) ;
		areaId = intent.getStringExtra( Constants.numberE ) ;

		// When either extra is null, the header line and TerminalSettings parameters are left
		// untouched.
		if( mode != null && areaId != null ) {
			TextView textView = (TextView) findViewById(R.id.textView_mapa_linia_1);
			if (mode.equals( Constants.mapTaxi ))
				textView.setText("Taxi: " + areaId);
			else if (mode.equals( Constants.mapQueue))
				textView.setText("Postój: " + areaId);
			else if (mode.equals( Constants.mapDistrict))
				textView.setText("Rejon: " + areaId);
			else
				textView.setText( "Wszystkie taxi" );

			TerminalSettings.setParams( mode , areaId ) ;
		}
	}

	/**
	 * While working, the centre message is hidden; when done only the loading panel is hidden and
	 * refreshMap decides the message's visibility.
	 */
	private void setLoading( boolean working ) {
		LinearLayout loading = (LinearLayout) findViewById(R.id.layout_info_prosze_czekac);
		if( working ) {
			infoText.setVisibility( View.GONE ) ;
			loading.setVisibility(View.VISIBLE );
		}else {
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * The top line holds the title from readIntentExtras, so it is cleared only when include_top
	 * is true.
	 */
	private void clearInfoLines( boolean include_top ) {
		TextView textView ;
		textView = (TextView) findViewById(R.id.textView_mapa_linia_1) ;
		if( include_top )
			textView.setText("");
		textView = (TextView) findViewById( R.id.textView_mapa_linia_2 ) ;
		textView.setText( "" ) ;
		textView = (TextView) findViewById( R.id.textView_mapa_linia_3 ) ;
		textView.setText( "" ) ;
		textView = (TextView) findViewById( R.id.textView_mapa_linia_4 ) ;
		textView.setText( "" ) ;
	}

	/**
	 * Rebuilds the whole map from TerminalSettings.getCurrentParams(): per-taxi markers and info
	 * lines, area shapes, then the camera. When paused it only shows the loading panel and
	 * returns. blad collects any condition that should leave infoText visible at the end.
	 */
	public void refreshMap() {
		setLoading( paused ) ;
		if( paused )
			return ;

		PendingOrderState state = TerminalSettings.getCurrentParams() ;
		boolean blad = false ;
		if( state.state == 60 ) {
			if (state.items.size() == 0) {
				infoText.setText("Brak danych o taxi.");
				clearInfoLines(false);
				blad = true;
			}
		}else {
			if( state.items.size() == 0 ){
				infoText.setText("Brak danych o taxi.");
				clearInfoLines( false ) ;
				blad = true ;
			}
		}

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>() ;
		int taxis_waiting = 0 ;
		int taxis_free = 0 ;
		int taxis_busy = 0 ;
		GeoPoint taxi_pozycja = null ;

		// Unparsable x, y or status count as 0, so a taxi with missing coordinates gets no marker
		// and a missing status is treated as status 0.
		for( int n = 0 ; n < state.items.size() ; n ++ ) {
			TaxiEntry taxi = state.items.get( n ) ;
			int x = 0 ;
			try{
				x = Integer.parseInt( taxi.x ) ;
			}catch( NumberFormatException e ){}
			int y = 0 ;
			try{
				y = Integer.parseInt( taxi.y ) ;
			}catch( NumberFormatException e ){}
			int status = 0 ;
			try{
				status = Integer.parseInt( taxi.status ) ;
			}catch( NumberFormatException e ){}
			String tekst = "" ;

			// In state 60 the three lower info lines describe a single taxi; with several entries
			// the last one's text remains.
			if( state.state == 60 ) {
				// Both coordinates zero means no usable position; the message is shown but the
				// entry is still processed.
				if( x == 0 && y == 0 ) {
					infoText.setText("Pojazd nie przekazuje danych GPS.");
					blad = true ;
				}
				if ( status == 0 )
					tekst = "W pracy";
				else if ( status == 1 )
					tekst = "Na postoju";
				else if ( status == 2 )
					tekst = "Przerwa";
				else if ( status == 3 )
					tekst = "W domu";
				else if ( status == 4 )
					tekst = "Zajęty";
				else if ( status == 6 )
					tekst = "Zajęty do rejonu";
				else if ( status == 7 )
					tekst = "Wolny do rejonu";
				else if ( status == 8 )
					tekst = "Słupek";
				TextView textView = (TextView) findViewById(R.id.textView_mapa_linia_2);
				textView.setText(tekst);
				textView = (TextView) findViewById(R.id.textView_mapa_linia_3);
				if (taxi.district == null || taxi.district.equals("0"))
					textView.setText("");
				else
					textView.setText("rejon: " + taxi.district + " -> " + taxi.districtTo);
				textView = (TextView) findViewById(R.id.textView_mapa_linia_4);
				if (taxi.stand == null || taxi.stand.equals("0"))
					textView.setText("");
				else
					textView.setText("postój: " + taxi.stand + " -> " + taxi.standTo);
			}

			// Counts feed the summary lines shown when state is not 60.
			if( status == 1 ) {
				taxis_waiting ++ ;
			}else if( status == 6 ) {
				taxis_busy ++;
			}else if( status == 7 ) {
				taxis_free ++;
			}

			// Only entries with both coordinates non-zero get a marker.
			if( y != 0 && x != 0 ) {

				Drawable icon = null ;
				if ( status == 0 )
					icon = iconFree;
				else if ( status == 1 )
					icon = iconStanding;
				else if ( status == 2 )
					icon = iconBreak;
				else if ( status == 3 )
					icon = iconHome;
				else if ( status == 4 )
					icon = iconBusy;
				else if ( status == 6 )
					icon = iconBusyArea;
				else if ( status == 7 )
					icon = iconFreeArea;
				else if ( status == 8 )
					icon = iconPole;
				else
					icon = iconDefault;

				// In state 60 the marker is labelled with areaId from the intent instead of the
				// parsed label.
				if( state.state == 60 )
					taxi.label = areaId ;

				if( taxi.label != null ) {
					// napis na ikonie rysowany na kopii bitmapy
					int textAreaSize = (int) ((double) icon.getMinimumHeight() * 0.3d);
					Paint myPaint = new Paint();
					myPaint.setAntiAlias(true);
					myPaint.setTextSize(textAreaSize);
					myPaint.setTextAlign( Paint.Align.CENTER );
					myPaint.setColor(Color.WHITE);

					int width = icon.getIntrinsicWidth();
					int height = icon.getIntrinsicHeight();
					// The icon is rendered into a new bitmap and replaced by a BitmapDrawable of
					// it, so the label goes onto this marker only.
					Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas cv = new Canvas(mutableBitmap);
					icon.setBounds(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
					icon.draw(cv);
					cv.drawText( taxi.label , width/2 , height/2 + height/10 -(textAreaSize/2) , myPaint);

					icon = new BitmapDrawable( getResources() , mutableBitmap ) ;
				}

				// Coordinates are integers in ten-millionths of a degree, y latitude and x
				// longitude; e.g. y = 521234567 gives 52.1234567.
				GeoPoint pointMap = new GeoPoint(y / 10000000.0d, x / 10000000.0d);
				OverlayItem marker = new OverlayItem("Taxi", "Opis", pointMap) ;
				marker.setMarker(icon) ;
				// Anchors the icon's bottom centre on the position.
				marker.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
				items.add( marker );
				// Holds the last placed marker; used below to centre a single taxi and as the sign
				// that at least one marker exists.
				taxi_pozycja = pointMap ;
			}
		}

		// Summary counts replace the per-taxi lines; a zero count blanks its line.
		if( state.state != 60 ) {
			TextView textView ;
			textView = (TextView) findViewById( R.id.textView_mapa_linia_2 ) ;
			if( taxis_waiting == 0 )
				textView.setText("");
			else
				textView.setText("na postoju: " + taxis_waiting);
			textView = (TextView) findViewById( R.id.textView_mapa_linia_3 ) ;
			if( taxis_free == 0 )
				textView.setText( "" ) ;
			else
				textView.setText( "dojazd wolny: " + taxis_free ) ;
			textView = (TextView) findViewById( R.id.textView_mapa_linia_4 ) ;
			if( taxis_busy == 0 )
				textView.setText("");
			else
				textView.setText("dojazd zajęty: " + taxis_busy);
		}

		ItemizedIconOverlay<OverlayItem> overlay = new ItemizedIconOverlay<OverlayItem>( this , items , null );
		// Overlays are cleared and re-added on every refresh; later ones draw on top, so fills go
		// first, then outlines, the location overlay and the markers last.
		mapView.getOverlays().clear();
		List<AreaShape> wybrana_lista = null ;
		int numer_rejonu =  0 ;
		// Chooses which areas to outline: in state 60 the area numbered by the first taxi's stand
		// value; in state 62, once delayUntilMillis has reached pinnedTimeoutC, the areas grouped
		// with areaId; otherwise all. Unparsable numbers become 0.
		if( state.state == 60 && state.items.size() > 0 ) {
			TaxiEntry taxi = state.items.get( 0 ) ;
			try {
				numer_rejonu = Integer.parseInt( taxi.stand ) ;
			}catch( NumberFormatException e ) {
				numer_rejonu = 0 ;
			}
			wybrana_lista = AreaRepository.findZoneByNumber( numer_rejonu ) ;
		}else if( state.state == 62 && TerminalSettings.delayUntilMillis >= TerminalSettings.pinnedTimeoutC ) {
			try {
				numer_rejonu = Integer.parseInt( areaId ) ;
			}catch( NumberFormatException e ) {
				numer_rejonu = 0 ;
			}
			wybrana_lista = AreaRepository.getZonesInSameZone( numer_rejonu ) ;
		}else{
			// wszystkie dostepne rejony
			wybrana_lista = AreaRepository.getAllZones() ;
		}

		if( wybrana_lista != null ) {
			int width = (int) getResources().getDimension(R.dimen.mapa_rejon_StrokeWidth) ;
			if( fillAreas ) {
				for (int ct = 0; ct < wybrana_lista.size(); ct++) {
					AreaShape zone = wybrana_lista.get(ct);
					Polygon area = new Polygon();
					// OR-ing 0x40000000 sets alpha bit 30: a code with zero alpha such as
					// 0x00FF0000 becomes 0x40FF0000, about a quarter opacity; the stroke uses the
					// code unchanged.
					area.setFillColor(zone.code | 0x40000000);
					area.setStrokeColor( zone.code );
					area.setStrokeWidth(width);
					List<GeoPoint> pts = new ArrayList<GeoPoint>();
					for (int n = 0; n < zone.longitudes.size(); n++) {
						pts.add(new GeoPoint(zone.latitudes.get(n), zone.longitudes.get(n)));

					}

					// The first vertex is repeated to close the ring; a shape with no points gives
					// an empty polygon.
					if (zone.longitudes.size() > 0)
						pts.add(new GeoPoint(zone.latitudes.get(0), zone.longitudes.get(0)));
					area.setPoints(pts);
					mapView.getOverlays().add(area);
				}
			}

			for (int ct = 0; ct < wybrana_lista.size(); ct++) {
				AreaShape zone = wybrana_lista.get(ct) ;
				Polyline line = new Polyline(mapView);
				// Outlines use one fixed half-transparent colour whatever zone.code is, and are
				// drawn whether or not fill is on.
				int COLOR = Color.argb( 128,64,64,160 );
				line.setColor(COLOR );
				line.setWidth( width );
				for (int n = 0; n < zone.longitudes.size(); n++)
					line.addPoint(new GeoPoint(((double) zone.latitudes.get(n) * 1), ((double) zone.longitudes.get(n) * 1)));
				if (zone.longitudes.size() > 0)
					line.addPoint(new GeoPoint(((double) zone.latitudes.get(0) * 1), ((double) zone.longitudes.get(0) * 1)));
				mapView.getOverlays().add(line);
			}
		}

		mapView.getOverlays().add( locationOverlay ) ;
		mapView.getOverlays().add( overlay );

		// State 60 follows one taxi: the first fix jumps to it, later ones animate.
		if( state.state  == 60 ) {
			if( taxi_pozycja != null ) {
				if( firstFix ) {
					mapController.setCenter( taxi_pozycja ) ;
					firstFix = false ;
					Log.w(Tag, "setCenter ") ;
				}else{
					mapController.animateTo( taxi_pozycja );
					Log.w(Tag, "animateTo ") ;
				}
			} else {
				Log.w( Tag , "taxi_pozycja==null ") ;
			}
		}else{
			if( taxi_pozycja != null ) {
				if( firstFix ) {

					// Starts from inverted extremes so the first marker sets all four bounds;
					// items is non-empty here because taxi_pozycja was set.
					double maxLat = -Double.MAX_VALUE ;
					double minLat = Double.MAX_VALUE ;
					double maxLon = -Double.MAX_VALUE ;
					double minLon = Double.MAX_VALUE ;
					for( OverlayItem item : items ) {
						GeoPoint pos = (GeoPoint) item.getPoint() ;
						if( pos.getLatitude() < minLat ) minLat = pos.getLatitude() ;
						if( pos.getLatitude() > maxLat ) maxLat = pos.getLatitude() ;
						if( pos.getLongitude() < minLon ) minLon = pos.getLongitude() ;
						if( pos.getLongitude() > maxLon ) maxLon = pos.getLongitude() ;
					}
					Log.w("[Ustaw_Taxi_Na_Mapie]", "zoomToBoundingBox A zoomToBoundingBox ================================================================");
					// Kept in pendingBox as well, since zoomToBox skips the call while the view
					// has no size and onGlobalLayout retries it.
					pendingBox = new BoundingBox( maxLat , maxLon , minLat , minLon ) ;
					zoomToBox( pendingBox ) ;
					Log.w("[Ustaw_Taxi_Na_Mapie]", "zoomToBoundingBox B");

					firstFix = false ;
				} else {
					Log.w( Tag , "invalidate ") ;
					// After the first fit the camera stays where the user left it; the view is
					// only redrawn.
					mapView.invalidate() ;
				}
			} else {
				// With no positions, the next refresh that has some fits the camera again.
				firstFix = true ;
				Log.w(Tag, "taxi_pozycja==null ") ;
			}
		}

		infoText.setVisibility( blad ? View.VISIBLE : View.GONE );

		// Missing external storage overrides any other message.
		if( ! sdCardMounted ) {
			infoText.setVisibility(View.VISIBLE);
			infoText.setText( "Wyświetlanie mapy nie jest możliwe. Urządzenie nie posiada pamięci zewnętrznej, np. SD Card." );
		}

	}

	/**
	 * Each reference is nulled after unregistering, so a second call does nothing and the register
	 * methods can register again.
	 */
	public void unregisterReceivers() {
		if( taxiReceiver != null ) {
			unregisterReceiver( taxiReceiver );
			taxiReceiver = null ;
		}
		if( mediaReceiver != null ) {
			unregisterReceiver( mediaReceiver ) ;
			mediaReceiver = null ;
		}
	}

	/**
	 * Returns early if already registered. onReceive runs on the main thread, so it can call
	 * refreshMap directly.
	 */
	public void registerTaxiReceiver() {
		if( taxiReceiver != null )
			return ;
		taxiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e( Tag, "BroadcastReceiver: START" ) ;
				if( intent.getAction().equals("JEST_NOWA_MAPA_TAXI") ) {
					// The toast appears only for updates arriving while not waiting for a
					// requested load; either way paused is cleared so refreshMap draws.
					if( !paused ) {
						// jesli nie ma tryby pauzy, to wyswietla info o aktualizacji
						Toast.makeText(getApplicationContext(), "aktualizacja", Toast.LENGTH_SHORT).show();
					}
					paused = false ;
					Log.e( Tag, "BroadcastReceiver: " + paused ) ;
					refreshMap() ;
				} else if( intent.getAction().equals("BROADCAST_ZAMKNIJ_ACTIVITY_MAPA_TAXI" ) ) {
					// wymuszenie zamkniecia mapy
					finish() ;
				}
			}

		} ;
		IntentFilter filter = new IntentFilter() ;
		filter.addAction( "JEST_NOWA_MAPA_TAXI" ) ;
		filter.addAction( "BROADCAST_ZAMKNIJ_ACTIVITY_MAPA_TAXI" ) ;
		registerReceiver( taxiReceiver, filter ) ;
	}

	 public void registerMediaReceiver() {
		 if( mediaReceiver != null )
			 return ;
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A storage change re-reads the mount state and redraws so the storage message
				// appears or clears.
				if( intent.getAction().equals( "android.intent.action.MEDIA_MOUNTED" ) || intent.getAction().equals( "android.intent.action.MEDIA_UNMOUNTED" ) ) {
					checkExternalStorage();
					refreshMap();
				}
			}

		} ;
		IntentFilter filter = new IntentFilter() ;
		filter.addAction( "android.intent.action.MEDIA_MOUNTED" ) ;
		// With a data scheme set, the filter matches only intents carrying file: data, which media
		// broadcasts do.
		filter.addDataScheme( "file" ) ;
		filter.addAction( "android.intent.action.MEDIA_UNMOUNTED" ) ;
		registerReceiver( mediaReceiver, filter ) ;
	 }

	 public void checkExternalStorage() {
		 String state = Environment.getExternalStorageState() ;
		 // True only when the state equals MEDIA_MOUNTED; read-only media counts as not mounted.
		 sdCardMounted = Boolean.valueOf( state.equals( Environment.MEDIA_MOUNTED ) ) ;
	 }

	 /**
	  * Turns locationOverlay's location tracking on or off and stores the value under
	  * keyMapDrawAccuracy; fillAreas is not changed here.
	  */
	 void setFillAreas( boolean fill ) {
		 if( fill )
			 locationOverlay.enableMyLocation() ;
		 else
			 locationOverlay.disableMyLocation();

		 TerminalSettings.setPrefBoolean( TerminalSettings.keyMapDrawAccuracy , fill ) ;
	 }


	/**
	 * Requests data on a new thread and returns at once. The thread passes no result back: when
	 * the reply succeeds and has taxi map data it sends the update broadcast, and the receiver
	 * redraws from TerminalSettings.getCurrentParams(). Any exception ends the thread with no
	 * broadcast.
	 */
	public void loadTaxiData(final String taxiCommand , final String taxiNumber ) {
		dataUrl = taxiCommand;
		dataParam = taxiNumber;
		new Thread(new Runnable() {
			public void run() {
				try {
					Log.e(Tag, "THREAD: START " + dataUrl);
					ServerConnection server = new ServerConnection();
					OrderRecord response = server.sendCommandWithArg( dataUrl, dataParam);
					Log.e(Tag, "THREAD: PO POBRANIU");
					if (response.isSuccess() && response.hasTaxiMap()) {
						// jest dana, o ktora prosimy - zawiadamiamy okno !!!
						Intent intent = new Intent("JEST_NOWA_MAPA_TAXI");
						sendBroadcast(intent);
						Log.e(Tag, "THREAD: WYSLANY INTENT");
					}
					Log.e(Tag, "THREAD: KONIEC");
				} catch (Exception e) {
				}
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		Context cnt = this.getApplicationContext();
		// Loads osmdroid settings before setContentView inflates the MapView that reads them.
		Configuration.getInstance().load( cnt , PreferenceManager.getDefaultSharedPreferences( cnt ));

		setContentView(R.layout.mapa_taxi);

		// Runs before readIntentExtras so the title it sets on the top line is not wiped.
		this.clearInfoLines( true ) ;

		readIntentExtras() ;
		
		TerminalSettings.mapActive = true ;

		resources = getResources() ;
		infoText = (TextView) findViewById( R.id.mapa_info_srodek) ;
		infoText.setVisibility( View.GONE );

		loadIcons() ;

		Configuration.getInstance().setUserAgentValue( TerminalSettings.mapConfigValue ) ;

		mapView = (MapView) findViewById(R.id.mapa_widok);

		// Tile size scaled by screen density, e.g. density 2 gives 512.
		int H = (int) (256* this.getBaseContext().getResources().getDisplayMetrics().density);
		String[] BASE_URL = new String[] { "http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/" };
		//prosta wersja online jednej warstwy mapy (layer)
		XYTileSource mnk = new XYTileSource( "Mapnik" , 1, 19, H, ".png", BASE_URL);
		mapView.setTileSource( mnk ) ;

		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);

		mapView.setMaxZoomLevel( 19.0 );
		mapView.setMinZoomLevel( 3.0 ) ;
		mapController = mapView.getController();
		mapController.setZoom( defaultZoom );

		// A new 1x1 bitmap is fully transparent, so using it as person icon and direction arrow
		// hides them while the accuracy circle still draws.
		Bitmap dot = Bitmap.createBitmap( 1 , 1 , Bitmap.Config.ARGB_8888 );
		locationOverlay = new MyLocationNewOverlay( mapView ) ;
		locationOverlay.setDrawAccuracyEnabled( true );
		locationOverlay.setPersonIcon( dot );
		locationOverlay.setDirectionArrow( dot , dot );

		// Restores both options from preferences; setFillAreas also writes the GPS value back.
		showGpsAccuracy = TerminalSettings.getPrefBoolean( TerminalSettings.keyMapDrawAccuracy , false ) ;
		setFillAreas( showGpsAccuracy );
		fillAreas = TerminalSettings.getPrefBoolean( TerminalSettings.keyMapFillRegions , false ) ;

		mapView.invalidate();

		// po pierwszym rozmieszczeniu widoku ustawia zapamietany zakres mapy
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
			  mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			  Log.e("[onGlobalLayout]", ">>> 1" );
			  // pendingBox is null here unless refreshMap already fitted markers before the view
			  // had a size.
			  if( pendingBox != null ) {
			  	Log.e("[onGlobalLayout]", ">>> 2 zoomToBoundingBox ================================================================");
				zoomToBox( pendingBox );
				Log.e("[onGlobalLayout]", ">>> 3");
			  }
			}
		  });

		optionsButton = (ImageView) findViewById( R.id.mapa_opcje ) ;
		optionsButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsDialog();
			}
		}) ;

	}

    @Override
    public void onDestroy() {
        super.onDestroy();

		Log.e( Tag , "onDestroy: " + paused ) ;
		Log.e( ">>>> CDM-onDestroy <<<<" , "@@@@@@@@@@@@@@" ) ;
    }

    @Override
    public void onPause() {
		super.onPause();
		// Receivers are dropped while paused and registered again in onResume, so no update
		// reaches a hidden screen.
		unregisterReceivers();
		TerminalSettings.mapActive = false;
		// Marks data as stale so any refreshMap before new data only shows loading.
		paused = true;
		if( optionsDialog != null )
			optionsDialog.dismiss() ;
		Log.e(Tag, "onPause: " + paused);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e( Tag , "onResume: START" ) ;

		TerminalSettings.setDelaySeconds( TerminalSettings.mapFlag ) ;
		registerTaxiReceiver() ;
		registerMediaReceiver() ;
		TerminalSettings.mapActive = true ;
		Log.e( Tag , "onResume: PRZED GET TAXI" ) ;
		PendingOrderState state = TerminalSettings.getCurrentParams() ;
		// When the current parameters are not expired, drawing waits: paused keeps the loading
		// panel up until the update broadcast clears it. Otherwise the map is drawn at once from
		// stored data.
		if( ! state.isExpired() ){
			paused = true ;
			setLoading( true ) ;
			Log.e( Tag , "onResume: PRZED POBIERZ DANE" ) ;
			loadTaxiData( state.stateName(), state.token) ;
		}else{
			paused = false ;
		}

		TerminalSettings.setEventCountDouble( TerminalSettings.eventFlag ) ;

		checkExternalStorage();
		// When paused this only shows the loading panel.
		refreshMap() ;

		Log.e( Tag , "onResume: KONIEC" ) ;
	}

    /**
     * Does nothing while the view has zero width or height; callers keep the box in pendingBox for
     * the one-time layout listener. Centres on the box centre, then fits it without animation.
     */
    public void zoomToBox( BoundingBox box ) {
		if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
			mapView.getController().setCenter(new GeoPoint(box.getCenter().getLatitude(), box.getCenter().getLongitude()));
			mapView.zoomToBoundingBox(box,false);
		}
	}

}
