/*
 * Robolectric tests for the taxi and city map screens, the client-location map, and the GPS screen
 * and status line. The storedZones helper writes one region into default shared preferences before
 * the app starts. The taxiXml helper builds the quoted XML list the server returns in field 68 or
 * 140. The taxiMap helper walks the "Info o taxi" menu and numpad to open the map for a taxi
 * number. Coordinates in the XML are whole numbers of degrees times 1e7, so 524000000 is 52.4. The
 * markers helper finds the item overlay the tests read marker points from.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The taxi and city maps, one location, the GPS screen and the GPS status line, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MapAndGpsTest {
    /** Stand 12 (a square round 52.40 N 16.90 E) as an earlier login stored it (fields 71 and 72). */
    static void storedZones(TerminalHost host) {
        // commit writes synchronously, so the region count, region entry and points are in place
        // before MainActivity starts. The stored strings are used as they are.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putInt(TerminalSettings.keyRegionCount, 1)
                .putString(TerminalSettings.keyRegionPrefix + 0, "c|4000ff|1|2|3|4")
                .putString(TerminalSettings.keyRegionPoints,
                        "1|1f3a14600a1135a02|1f3a14600a1442e03|1f3d21a00a1442e04|1f3d21a00a1135a0")
                .commit();
    }

    /** The map's markers: the single item overlay the map shows. */
    static ItemizedIconOverlay<?> markers(MapView map) {
        // Returns the first ItemizedIconOverlay in overlay order, or null when the map has none.
        for (Overlay o : map.getOverlays()) if (o instanceof ItemizedIconOverlay) return (ItemizedIconOverlay<?>) o;
        return null;
    }

    static String taxiXml(int status, String lat, String lon) {
        // The value is wrapped in quotes with backslash-escaped inner quotes, so the scripted
        // reply keeps the XML as one field value. Longitude goes to x and latitude to y. p=12 and
        // pp=3 are what the map prints as "postój: 12 -> 3".
        return "\"<lista nr=\\\"25\\\" fn=\\\"60\\\"><taxi t=\\\"25\\\" s=\\\"" + status + "\\\" x=\\\"" + lon + "\\\" y=\\\"" + lat
                + "\\\" p=\\\"12\\\" pp=\\\"3\\\" r=\\\"0\\\" rp=\\\"0\\\"/></lista>\"";
    }

    /** MM "Info o taxi", the numpad's taxi number, and the map the menu opens with it. */
    static CDialogMapa taxiMap(TerminalHost host, String taxi) throws Exception {
        MainActivity main = host.start();
        host.login("1234");
        host.pressMenu("Info o taxi", false);
        // The menu press starts the numpad first, so this intent both opens it and later receives
        // its result.
        Intent asked = shadowOf(main).getNextStartedActivity();
        CDialogNumpad numpad = host.open(CDialogNumpad.class, asked);
        TerminalHost.type(numpad, taxi);
        TerminalHost.click(numpad, R.id.numpad_button_ok);
        TerminalHost.deliverResult(main, asked, numpad);
        // a device has been up for longer than the 15 s a map answer stays fresh
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        return host.awaitScreen(CDialogMapa.class, 10000);
    }

    @Test
    public void taxiMapShowsTheTaxiItsStandAndFollowsThePoll() throws Exception {
        // The reply to request 60 lists taxi 25 with status 1, shown as "Na postoju", at 52.4 N
        // 16.9 E.
        try (TerminalHost host = new TerminalHost(LOGIN + "60 60=0 68=" + taxiXml(1, "524000000", "169000000") + "\n")) {
            storedZones(host);
            CDialogMapa map = taxiMap(host, "25");
            assertTrue(host.server.await("request 60 ", 10000));
            // The typed taxi number travels in field 52 of request 60.
            assertTrue(host.server.requests().toString().contains("52=\"25\""));
            host.waitFor(() -> text(map, R.id.textView_mapa_linia_2).equals("Na postoju"), 10000);

            assertEquals("Taxi: 25", text(map, R.id.textView_mapa_linia_1));
            assertEquals("Na postoju", text(map, R.id.textView_mapa_linia_2));
            assertEquals("postój: 12 -> 3", text(map, R.id.textView_mapa_linia_4));
            MapView view = map.findViewById(R.id.mapa_widok);
            ItemizedIconOverlay<?> taxis = markers(view);
            assertEquals(1, taxis.size());
            IGeoPoint at = taxis.getItem(0).getPoint();
            // The marker's point is the XML y and x divided by 1e7: 524000000 gives 52.4 and
            // 169000000 gives 16.9.
            assertEquals(52.4, at.getLatitude(), 1e-6);
            assertEquals(16.9, at.getLongitude(), 1e-6);
            // the outline of the taxi's stand, filled once the option is chosen
            Polyline stand = (Polyline) view.getOverlays().get(0);
            assertEquals(5, stand.getActualPoints().size());
            TerminalHost.click(map, R.id.mapa_opcje);
            AlertDialog options = TerminalHost.latestDialog();
            ListView choices = options.getListView();
            // Clicking list item 0 checks the first option, and the positive button applies it.
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            assertTrue(options.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            // Lets the map rebuild its overlays before overlay 0 is read again.
            host.idle();
            // Once filled, overlay 0 becomes a Polygon whose fill is the stored colour 4000ff with
            // alpha 0x40, giving 0x404000ff.
            assertEquals(0x404000ff, ((Polygon) view.getOverlays().get(0)).getFillPaint().getColor());

            // the status poll brings the taxi's next position (field 140)
            host.server.replies("1999 60=0 64=2 80=" + TerminalSettings.idleState + " 140=" + taxiXml(4, "524100000", "169100000") + "\n");
            host.startPolling();
            // while the map is open the poll names what it shows (fields 210, 211)
            assertTrue(host.server.await("210=\"60\" 211=\"25\" 212=\"25\"", 20000));
            host.waitFor(() -> text(map, R.id.textView_mapa_linia_2).equals("Zajęty"), 20000);
            assertEquals("Zajęty", text(map, R.id.textView_mapa_linia_2));
            assertEquals(52.41, markers(view).getItem(0).getPoint().getLatitude(), 1e-6);
        }
    }

    @Test
    public void taxiWithoutStandOrDistrictIsShown() throws Exception {
        String taxi = "\"<lista nr=\\\"27\\\" fn=\\\"60\\\"><taxi t=\\\"27\\\" s=\\\"4\\\" x=\\\"169000000\\\" y=\\\"524000000\\\"/></lista>\"";
        try (TerminalHost host = new TerminalHost(LOGIN + "60 60=0 68=" + taxi + "\n")) {
            CDialogMapa map = taxiMap(host, "27");
            host.waitFor(() -> text(map, R.id.textView_mapa_linia_2).equals("Zajęty"), 10000);
            assertEquals("", text(map, R.id.textView_mapa_linia_3));
            assertEquals("", text(map, R.id.textView_mapa_linia_4));
            assertEquals(1, markers(map.findViewById(R.id.mapa_widok)).size());
        }
    }

    @Test
    public void refusedMapRequestClosesTheMap() throws Exception {
        // A reply with 60=3 makes the map close instead of showing anything.
        try (TerminalHost host = new TerminalHost(LOGIN + "60 60=3 61=\"Brak taxi\"\n")) {
            CDialogMapa map = taxiMap(host, "26");
            assertTrue(host.server.await("request 60 ", 10000));
            host.waitFor(map::isFinishing, 10000);
            // On failure the message lists the requests the server actually received.
            assertTrue(host.server.requests().toString(), map.isFinishing());
        }
    }

    @Test
    public void gpsFixSetsTheStatusLineAndTheGpsScreen() throws Exception {
        // The server has no replies, and nothing here needs a login.
        try (TerminalHost host = new TerminalHost("")) {
            storedZones(host);
            MainActivity main = host.start();

            // a fix less accurate than 6 x the limit (10) is rejected
            host.gpsFix(52.40, 16.90, 75f);
            host.waitFor(() -> text(main, R.id.gps_textView).startsWith("GPS ???"), 5000);
            // 75 m is above the 60 m limit, so the line reads "???" with the accuracy and turns
            // red.
            assertEquals("GPS ???    75 m\n", text(main, R.id.gps_textView));
            assertEquals(Color.RED, ((TextView) main.findViewById(R.id.gps_textView)).getCurrentTextColor());

            // the receiver's next fix, a second later
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // 12 m passes the limit. The point lies in the stored region, so the second line names
            // stand 12.
            host.gpsFix(52.4001, 16.9001, 12f);
            host.waitFor(() -> text(main, R.id.gps_textView).startsWith("GPS OK"), 5000);
            assertEquals("GPS OK    12 m\nP: 12   R: 0", text(main, R.id.gps_textView));

            host.pressMenu("GPS", false);
            CDialogGps gps = host.awaitScreen(CDialogGps.class, 5000);
            assertEquals("52.4001000", text(gps, R.id.gps_textView_latt));
            assertEquals("16.9001000", text(gps, R.id.gps_textView_long));
            assertEquals("12 m +", text(gps, R.id.gps_textView_dop));
            // The limit shown is 6 x 10, that is 60 m.
            assertEquals("60 m", text(gps, R.id.gps_textView_dop_max));
            // Two fixes were fed in, including the rejected one, and the count shows 2.
            assertEquals("2", text(gps, R.id.gps_textView_count));
            MapView view = gps.findViewById(R.id.mapa_widok);
            // The GPS screen's map is centred on the last accepted fix.
            assertEquals(52.4001, view.getMapCenter().getLatitude(), 1e-4);
        }
    }

    @Test
    public void longPressOnTheNavigationButtonShowsTheClientOnTheMap() throws Exception {
        // the current order with its target, lon 17.5 and lat 52.5 (x 1e7)
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 555\" 83=555 77=\"Dworcowa 1\""
                + " 68=\"<z><row tlo=\\\"175000000\\\" tla=\\\"525000000\\\"/></z>\"\n")) {
            CDialogHistoria order = host.openFromMenu(CDialogHistoria.class, 10000, "Historia zleceń");
            host.waitFor(() -> order.findViewById(R.id.content).isShown(), 20000);
            // The long press on the navigation button opens the client-location map rather than
            // navigation.
            assertTrue(order.findViewById(R.id.historia_button_gmap).performLongClick());

            CDialogMapaLokalizacja map = host.awaitScreen(CDialogMapaLokalizacja.class, 5000);
            assertEquals("Lokalizacja klienta wg GPS", text(map, R.id.mapa_info));
            MapView view = map.findViewById(R.id.mapa_widok);
            IGeoPoint at = markers(view).getItem(0).getPoint();
            assertEquals(52.5, at.getLatitude(), 1e-6);
            assertEquals(17.5, at.getLongitude(), 1e-6);
            // The map opens on the client's point at zoom 17.
            assertEquals(17.0, view.getZoomLevelDouble(), 1e-6);
        }
    }

    @Test
    public void cityMapFromTheStandBoardCountsTheTaxisOnIt() throws Exception {
        String city = "\"<lista nr=\\\"0\\\" fn=\\\"63\\\">"
                + "<taxi t=\\\"12\\\" s=\\\"1\\\" x=\\\"169000000\\\" y=\\\"524000000\\\"/>"
                + "<taxi t=\\\"31\\\" s=\\\"7\\\" x=\\\"169100000\\\" y=\\\"524100000\\\"/>"
                + "<taxi t=\\\"44\\\" s=\\\"6\\\" x=\\\"169200000\\\" y=\\\"524200000\\\"/></lista>\"";
        // Request 10's reply fills the stand board, and request 63's reply lists three taxis for
        // the city map.
        try (TerminalHost host = new TerminalHost(LOGIN + "10 60=0 89=\"17\\n5:12,0,95;31,1,\\n\"\n63 60=0 68=" + city + "\n")) {
            storedZones(host);
            CDialogSNP snp = host.openFromMenu(CDialogSNP.class, 5000, "Stan w rejonach");
            View board = snp.findViewById(R.id.snp_view);
            ShadowCanvas.TextHistoryEvent taxi = null;
            // The board draws asynchronously, so this polls up to 30 times, 100 ms apart, for the
            // drawn text "12 (1)". A tap then lands on that text.
            for (int n = 0; n < 30 && taxi == null; n++) {
                host.idle();
                taxi = TerminalHost.drawnAt(board, "12 (1)");
                Thread.sleep(100);
            }
            host.tap(board, taxi);
            ShadowAlertDialog menu = shadowOf(TerminalHost.latestDialog());
            assertEquals("Mapa miasta", menu.getItems()[2].toString());
            menu.clickOnItem(2);
            // Moves the clock past the freshness window, as taxiMap does, before the map asks for
            // its data.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20));

            CDialogMapa map = host.awaitScreen(CDialogMapa.class, 5000);
            assertTrue(host.server.await("request 63 ", 10000));
            host.waitFor(() -> text(map, R.id.textView_mapa_linia_2).length() > 0, 10000);
            assertEquals("Wszystkie taxi", text(map, R.id.textView_mapa_linia_1));
            // The three statuses 1, 7 and 6 fall one into each of the three counts.
            assertEquals("na postoju: 1", text(map, R.id.textView_mapa_linia_2));
            assertEquals("dojazd wolny: 1", text(map, R.id.textView_mapa_linia_3));
            assertEquals("dojazd zajęty: 1", text(map, R.id.textView_mapa_linia_4));
            MapView view = map.findViewById(R.id.mapa_widok);
            assertEquals(3, markers(view).size());
            // every stand's outline
            assertTrue(view.getOverlays().get(0) instanceof Polyline);
        }
    }
}
