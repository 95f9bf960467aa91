/*
 * Shows the terminal's last GPS fix as text and on an osmdroid map, refreshed once a second.
 * onCreate styles the views and builds the map with its tile source and location overlay. It then
 * calls startUpdates, which draws once and creates RefreshHandler, whose messages call
 * updateStatus every 1000 ms. updateStatus reads the position and the gpsHas flags from static
 * TerminalSettings fields, writes them into the text views, turns a spinner character and
 * recentres the map. The handler must be cancelled before the window goes away, and both the menu
 * button and onDestroy do so.
 */
package pl.pridatro.terminal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class CDialogGps extends CustomWindow {

    private TextView latitudeView;
    private TextView longitudeView;
    private TextView altitudeView;
    private TextView speedView;
    private TextView bearingView;
    private TextView countView;
    private TextView dopView;

    private TextView spinnerView;
    /**
     * Counts refreshes; updateStatus takes it modulo 4 to pick the spinner character.
     */
    private int tickCount = 0;

    /**
     * Null until startUpdates runs and again after cancel, so both close paths check it first.
     */
    private RefreshHandler refreshHandler = null;

    private MapView mapView;

    private IMapController mapController;

    /**
     * Added only once, from the first layout pass, because the scale bar offset needs the measured
     * map width.
     */
    private ScaleBarOverlay boundingBoxOverlay = null;
    private MyLocationNewOverlay locationOverlay = null;

    Bitmap markerBitmap = null;


    /**
     * Self-rescheduling timer bound to the thread that constructs it, here the UI thread through
     * onCreate, so updateStatus may touch views.
     */
    class RefreshHandler extends Handler {
        private boolean stopped = false;

        public RefreshHandler() {
            super();
            // The first refresh comes one second after creation, because startUpdates has just
            // drawn once itself.
            scheduleRefresh(1000);
        }

        /**
         * Only blocks future scheduling; a message already queued would still run, which is why
         * cancel also clears the queue.
         */
        public void stop() {
            stopped = true;
        }

        public void cancel() {
            stop();
            removeCallbacksAndMessages(null);
        }

        public void scheduleRefresh(long delay) {
            if (stopped)
                return;

            // Dropping any queued message first keeps at most one refresh pending, so repeated
            // calls never speed up the cycle.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        public void handleMessage(Message msg) {
            // Every message both updates and reschedules, so the loop continues until stop or
            // cancel sets the flag.
            updateStatus();
            scheduleRefresh(1000);
        }
    }

    /**
     * Aktualizacja informacji o GPS
     */
    private void updateStatus() {

        // ---------------- odczyt parametrow odbiornika GPS i wyswietlenie ---------------------------------------------------------

        String lattString, longString;

        // An exact zero prints with one decimal, so an empty position reads 0.0 instead of
        // 0.0000000, and any other value gets seven decimals. String.format uses the default
        // locale, so the separator may be a comma.
        if (TerminalSettings.posLatitude == 0)
            lattString = String.format("%.1f", TerminalSettings.posLatitude);
        else
            lattString = String.format("%.7f", TerminalSettings.posLatitude);
        latitudeView.setText(lattString);

        if (TerminalSettings.posLongitude == 0)
            longString = String.format("%.1f", TerminalSettings.posLongitude);
        else
            longString = String.format("%.7f", TerminalSettings.posLongitude);
        longitudeView.setText(longString);

        // A trailing plus marks that the matching gpsHas flag is set, and a space that it is not;
        // altitude 123.4 with the flag set shows "123.4 m +". Speed, bearing and accuracy below
        // follow the same rule.
        String altString = String.format("%.1f m", TerminalSettings.posAltitude);
        if (TerminalSettings.gpsHasAltitude)
            altString = altString + " " + "+";
        else
            altString = altString + " ";
        altitudeView.setText(altString);

        String speedString = String.format("%.1f km/h", TerminalSettings.posSpeedF);
        if (TerminalSettings.gpsHasSpeed)
            speedString = speedString + " " + "+";
        else
            speedString = speedString + " ";
        speedView.setText(speedString);

        String bearingString = String.format("%.1f", TerminalSettings.posBearing);
        if (TerminalSettings.gpsHasBearing)
            bearingString = bearingString + " " + "+";
        else
            bearingString = bearingString + " ";
        bearingView.setText(bearingString);

        // The cast drops the fraction, so an accuracy of 12.9 shows as 12 m.
        String accString = String.format("%d m", (int) TerminalSettings.posAccuracy);
        if (TerminalSettings.gpsHasAccuracy)
            accString = accString + " " + "+";
        else
            accString = accString + " ";
        dopView.setText(accString);

        countView.setText("" + TerminalSettings.fixCount);

        // ===================== spinner informacyjny =============================================

        int st = tickCount % 4;
        // The literal holds four characters: dash, backslash, bar and slash. A tickCount of 5
        // gives index 1, the backslash, so the symbol turns one step per refresh.
        String msg = "-\\|/".substring(st, st + 1);
        spinnerView.setText(msg);
        tickCount++;

        // ===================================       mapa
        GeoPoint gPt = new GeoPoint(TerminalSettings.posLatitude, TerminalSettings.posLongitude);
        // Recentres on the stored position every second, even when both values are zero.
        mapController.setCenter(gPt);
    }


    private void startUpdates() {
        // Drawing at once fills the fields before the first handler tick; it needs the views and
        // mapController, so it must run after onCreate has set them.
        updateStatus();
        refreshHandler = new RefreshHandler();
    }

    /**
     * Inicjalizacja okna / uruchomienie
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = getApplicationContext();
        // The osmdroid configuration is loaded from the default shared preferences before the
        // layout holding the MapView is inflated.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        setContentView(R.layout.gps);

        latitudeView = (TextView) findViewById(R.id.gps_textView_latt);
        longitudeView = (TextView) findViewById(R.id.gps_textView_long);

        TextView accPrecisionView = (TextView) findViewById(R.id.gps_textView_dop_max);
        dopView = (TextView) findViewById(R.id.gps_textView_dop);

        countView = (TextView) findViewById(R.id.gps_textView_count);

        speedView = (TextView) findViewById(R.id.gps_textView_speed);
        altitudeView = (TextView) findViewById(R.id.gps_textView_alt);
        bearingView = (TextView) findViewById(R.id.gps_textView_bearing);

        Button buttonMenu = (Button) findViewById(R.id.gps_button_menu);

        TextView ok_info_tw = (TextView) findViewById(R.id.gps_info_ok);
        TextView latt_info_tw = (TextView) findViewById(R.id.gps_info_latt);
        TextView long_info_tw = (TextView) findViewById(R.id.gps_info_long);

        TextView dop_info_tw = (TextView) findViewById(R.id.gps_info_dop);
        TextView mdop_info_tw = (TextView) findViewById(R.id.gps_info_max_dop);

        TextView count_info_tw = (TextView) findViewById(R.id.gps_info_count);

        TextView speed_info_tw = (TextView) findViewById(R.id.gps_info_speed);
        TextView alt_info_tw = (TextView) findViewById(R.id.gps_info_alt);
        TextView bearing_info_tw = (TextView) findViewById(R.id.gps_info_bearing);


        ok_info_tw.setTextColor(Color.WHITE);
        latt_info_tw.setTextColor(Color.WHITE);
        long_info_tw.setTextColor(Color.WHITE);
        dop_info_tw.setTextColor(Color.WHITE);
        mdop_info_tw.setTextColor(Color.WHITE);
        count_info_tw.setTextColor(Color.WHITE);
        speed_info_tw.setTextColor(Color.WHITE);
        alt_info_tw.setTextColor(Color.WHITE);
        bearing_info_tw.setTextColor(Color.WHITE);

        latitudeView.setTextColor(Color.WHITE);
        longitudeView.setTextColor(Color.WHITE);
        accPrecisionView.setTextColor(Color.WHITE);
        dopView.setTextColor(Color.WHITE);
        countView.setTextColor(Color.WHITE);
        speedView.setTextColor(Color.WHITE);
        altitudeView.setTextColor(Color.WHITE);
        bearingView.setTextColor(Color.WHITE);

        // ----------------------------------------------------------------------------------------
        spinnerView = (TextView) findViewById(R.id.gps_textView_info);
        spinnerView.setTextColor(Color.WHITE);

        TerminalUtils.tintButton(buttonMenu, 0xff009a00);

        findViewById(R.id.gps_layout_all).setBackgroundColor(0xff004000);

        /* Wyswietlenie dopustnych wartosci z ustawien GPS */

        int maxDop = TerminalSettings.gpsAccuracyLimit * 6;

        // The shown limit is six times gpsAccuracyLimit; a limit of 5 is shown as 30 m.
        accPrecisionView.setText("" + maxDop + " m");

        // The user agent sent with tile requests is taken from TerminalSettings.mapConfigValue.
        Configuration.getInstance().setUserAgentValue(TerminalSettings.mapConfigValue);

        // TERAZ MAPA
        mapView = (MapView) findViewById(R.id.mapa_widok);

        // Tiles are scaled by screen density; a density of 2.0 gives a tile size of 512.
        int tileSize = (int) (256.0f * getBaseContext().getResources().getDisplayMetrics().density);
        String[] baseUrls = new String[]{"https://a.tile.openstreetmap.org/", "https://b.tile.openstreetmap.org/", "https://c.tile.openstreetmap.org/"};

        // Tiles come as PNG from three OpenStreetMap hosts for zoom 1 to 19. The map below narrows
        // zooming to 5 through 19 and starts at 18.
        XYTileSource tileSource = new XYTileSource("Mapnik", 1, 19, tileSize, ".png", baseUrls);

        mapView.setTileSource(tileSource);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setMaxZoomLevel(19.0);
        mapView.setMinZoomLevel(5.0);
        mapController = mapView.getController();
        mapController.setZoom(18);
        Bitmap bOutside = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        locationOverlay = new MyLocationNewOverlay(mapView);
        locationOverlay.enableMyLocation();
        locationOverlay.setDrawAccuracyEnabled(true);
        locationOverlay.setPersonIcon(bOutside);
        // Follow mode keeps the view on the device location as it moves, alongside the per-second
        // setCenter in updateStatus.
        locationOverlay.enableFollowLocation();
        // The same drawable is decoded twice and passed for both bitmaps that setDirectionArrow
        // takes.
        locationOverlay.setDirectionArrow(((BitmapDrawable) mapView.getContext().getResources().getDrawable(R.drawable.round_navigation_black_48)).getBitmap(), ((BitmapDrawable) mapView.getContext().getResources().getDrawable(R.drawable.round_navigation_black_48)).getBitmap());
        mapView.getOverlays().add(locationOverlay);

        ViewTreeObserver vto = mapView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes this run on the first layout pass only.
                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.e("[onGlobalLayout]", ">>> 1");
                if (boundingBoxOverlay == null) {
                    Log.e("[onGlobalLayout]", ">>> 2 zoomToBoundingBox ================================================================");
                    boundingBoxOverlay = new ScaleBarOverlay(mapView);
                    boundingBoxOverlay.setCentred(true);
                    // The measured width is known only after layout; a width of 1080 puts the bar
                    // offset at 540 horizontally and 10 vertically.
                    int screenWidth = mapView.getMeasuredWidth();
                    boundingBoxOverlay.setScaleBarOffset(screenWidth / 2, 10);

                    mapView.getOverlays().add(boundingBoxOverlay);
                    Log.e("[onGlobalLayout]", ">>> 3");
                }
            }
        });


        startUpdates();

        /* ------------------------------------------------------------------------------------------------------------------------------------- */
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancelling before finish stops refreshes at once. onDestroy repeats the check,
                // and the null reset makes that second call do nothing.
                if (refreshHandler != null)
                    refreshHandler.cancel();
                refreshHandler = null;
                finish();
            }
        });
    }

    /**
     * Odwieszenie / ponowne wlaczenie
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, applying the GPS window's timing values from
        // TerminalSettings.
        TerminalSettings.setMinTime(TerminalSettings.defaultMinTime);
        TerminalSettings.setDelaySeconds(TerminalSettings.gpsDelay);
    }

    @Override
    public void onDestroy() {
        if (refreshHandler != null)
            refreshHandler.cancel();
        refreshHandler = null;
        super.onDestroy();
    }
}
