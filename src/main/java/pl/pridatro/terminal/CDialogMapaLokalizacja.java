/*
 * Shows a single marker on an osmdroid map at the position given by intent extras, centred at the
 * requested zoom, with a notice when external storage is not mounted. onCreate loads the osmdroid
 * configuration, reads the extras and sets up the tile source and zoom limits. onResume registers
 * a media broadcast receiver, checks the storage state and rebuilds the overlay. onPause
 * unregisters the receiver. The receiver reruns the same check-and-update pair on mount or
 * unmount, so storageMounted and the notice follow the media state while the screen is visible.
 */
package pl.pridatro.terminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import app.data.Constants;

public class CDialogMapaLokalizacja extends CustomWindow {

  private MapView mapView;
  private IMapController mapController;
  
  Resources resources = null;
  BroadcastReceiver storageReceiver = null;
  private int defaultZoom = 17;
  MyLocationNewOverlay locationOverlay = null;
  MyLocationNewOverlay otherLocationOverlay = null;
  ScaleBarOverlay boundingBoxOverlay = null;
  /**
   * Written only by checkStorageState and read by updateMap to show or hide the no-storage notice.
   */
  boolean storageMounted = false;
  int zoom = 17;
  /**
   * Coordinates arrive as integer degrees scaled by 1e7, so 521234567 means 52.1234567 degrees.
   */
  int lon = 0;
  int lat = 0;
  String info = "";
  
  private void readIntentExtras() {
    lon = getIntent().getIntExtra(Constants.gpsLon, 0);
    lat = getIntent().getIntExtra(Constants.gpsLat, 0);
    // Falls back to defaultZoom (17) when the caller sends no zoom extra.
    zoom = getIntent().getIntExtra(Constants.gpsZoom, defaultZoom);
    info = getIntent().getStringExtra(Constants.info);
    if (info == null) { info = ""; }
  }

  public void updateMap() {
    TextView infoText = (TextView) findViewById(R.id.mapa_info);
    infoText.setText(info);
    infoText = (TextView) findViewById(R.id.mapa_info_srodek);
    if (!storageMounted) {
      infoText.setVisibility(View.VISIBLE);
      infoText.setText("Wyświetlanie mapy nie jest możliwe. Urządzenie nie posiada pamięci zewnętrznej, np. SD Card.");
    }
    else {
      infoText.setVisibility(View.GONE);
    }
    ArrayList<OverlayItem> list = new ArrayList<OverlayItem>();
    // Converts the scaled integers back to degrees, so a lat of 0 and lon of 0 (no extras) put the
    // marker at 0,0.
    GeoPoint point = new GeoPoint((double)lat/1E7, (double)lon/1E7);
    list.add(new OverlayItem("", "", point));
    ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(this, list, null);
    // Clearing first keeps each call to a single marker, because updateMap runs on every resume
    // and every mount event.
    mapView.getOverlays().clear();
    mapView.getOverlays().add(itemizedOverlay);
    
    mapController.setZoom(zoom);
    mapController.setCenter(point);
  }

  public void unregisterStorageReceiver() {
    if (storageReceiver != null) {
      unregisterReceiver(storageReceiver);
      // Reset to null so the guard in registerStorageReceiver lets the next onResume register
      // again.
      storageReceiver = null;
    }
  }
  
  public void registerStorageReceiver() {
    // Skips registration when a receiver is already installed, so it is never registered twice.
    if (storageReceiver != null) return;
    storageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
          checkStorageState();
          updateMap();
        }
      }
    };
    // Install a receiver to inform us when external media is availble.
    final IntentFilter sdcardFilter = new IntentFilter();
    sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    // Media mount broadcasts carry a file: URI as data, so without this scheme the filter would
    // not match them.
    sdcardFilter.addDataScheme("file");
    sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    registerReceiver(storageReceiver, sdcardFilter);
  }

  public void checkStorageState() {
    storageMounted = Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context context = getApplicationContext();
    // Loads the osmdroid configuration before the layout inflates the MapView.
    Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
    setContentView(R.layout.dyspozytor_mapa_lokalizacja);
    readIntentExtras();
    resources = this.getResources();
    Configuration.getInstance().setUserAgentValue(TerminalSettings.mapConfigValue);
    mapView = (MapView) findViewById(R.id.mapa_widok);
    // Scales the 256-pixel tile by screen density, so a density of 2.0 gives 512.
    int tileSize = (int) (256 * getBaseContext().getResources().getDisplayMetrics().density);
    String[] tileUrls = new String[] {"http://a.tile.openstreetmap.org/",  "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/"};
    // The zoom range 1 to 19 given here matches the min and max zoom set on the view below.
    XYTileSource source = new XYTileSource("Mapnik", 1, 19, tileSize, ".png", tileUrls );
    mapView.setTileSource(source);
    mapView.setBuiltInZoomControls(true);
    mapView.setMultiTouchControls(true);
    mapView.setMaxZoomLevel(19.0);
    mapView.setMinZoomLevel(1.0);
    mapController = mapView.getController();
    // Only an initial zoom; updateMap applies the zoom from the extras on each resume.
    mapController.setZoom(defaultZoom);
    mapView.invalidate();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    unregisterStorageReceiver();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    Log.e(">>>> CDM", "onResume: START");
    // The receiver is registered before the state is read, so a mount between the two steps is
    // still caught and redrawn.
    registerStorageReceiver();
    checkStorageState();
    updateMap();
    Log.e(">>>> CDM", "onResume: KONIEC");
  }
  
}
