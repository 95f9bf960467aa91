package pl.pridatro.terminal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The app in its host: MainActivity launched as Android launches it, the services and screens it
 * starts brought up from the intents it sends, and the dispatch stand-in answering from a reply file.
 * The settings a driver makes once (licence and taxi number, the extra IP pointing at this machine,
 * the one-time navigation notice answered) are in the preferences before the start.
 */
class TerminalHost implements AutoCloseable {
    static final String LICENCE = "012345";
    static final String TAXI = "17";

    final StandIn server;
    final Application app;
    ActivityController<MainActivity> main;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<Service_msg> poll;
    private Intent pollIntent;

    TerminalHost(String replies) throws Exception {
        server = new StandIn(replies);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(TerminalSettings.keyManualIp, "127.0.0.1")
                .putString(TerminalSettings.keyLicenseNumber, LICENCE)
                .putString(TerminalSettings.keyTaxiNumber, TAXI)
                .putBoolean(TerminalSettings.keyGmapRestoreInfo, false)
                .commit();
        // each test starts the app afresh
        MainActivity.initialized = false;
    }

    MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        pollIntent = shadowOf(app).getNextStartedService();
        return main.get();
    }

    Button menuButton(int number) {
        int[] ids = {R.id.menubutton1, R.id.menubutton2, R.id.menubutton3, R.id.menubutton4, R.id.menubutton5,
                R.id.menubutton6, R.id.menubutton7, R.id.menubutton8, R.id.menubutton9};
        return main.get().findViewById(ids[number - 1]);
    }

    /** Turns the menu pages with button 9 until a button shows this label, and presses it. */
    Button pressMenu(String label, boolean longPress) {
        for (int page = 0; page < 12; page++) {
            for (int i = 1; i <= 8; i++) {
                Button b = menuButton(i);
                if (b.getText().toString().equals(label)) {
                    assertTrue(longPress ? b.performLongClick() : b.performClick());
                    idle();
                    return b;
                }
            }
            menuButton(9).performClick();
            idle();
        }
        throw new AssertionError("no menu button \"" + label + "\"");
    }

    /** Logs in as a driver does: any menu button while logged out opens the numpad for the password. */
    CDialogNumpad login(String password) throws Exception {
        menuButton(1).performClick();
        idle();
        CDialogNumpad numpad = open(CDialogNumpad.class, shadowOf(main.get()).getNextStartedActivity());
        type(numpad, password);
        click(numpad, R.id.numpad_button_ok);
        assertTrue("no login request", server.await("request 1 ", 20000));
        // the login worker ends by closing the numpad (accepted) or its progress dialog (refused)
        waitFor(() -> numpad.isFinishing() || !ShadowAlertDialog.getLatestDialog().isShowing(), 20000);
        return numpad;
    }

    static void type(Activity numpad, String digits) {
        int[] keys = {R.id.numpad_button_0, R.id.numpad_button_1, R.id.numpad_button_2, R.id.numpad_button_3,
                R.id.numpad_button_4, R.id.numpad_button_5, R.id.numpad_button_6, R.id.numpad_button_7,
                R.id.numpad_button_8, R.id.numpad_button_9};
        for (char c : digits.toCharArray()) click(numpad, keys[c - '0']);
    }

    static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the status poll the way Android runs the service MainActivity asked for. */
    void startPolling() {
        assertNotNull("MainActivity started no service", pollIntent);
        poll = Robolectric.buildService(Service_msg.class, pollIntent).create().startCommand(0, 1);
    }

    /** A fix from the GPS receiver, as the LocationManager hands it to the app's listener. */
    void gpsFix(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Brings up the screen an intent names, as Android would. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("no screen was started", intent);
        assertTrue("started " + intent.getComponent() + ", not " + type.getSimpleName(),
                intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    /** Waits for the app (any thread) to start a screen of this type, and brings it up. */
    <T extends Activity> T awaitScreen(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return open(type, next);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    static void deliverResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs what the main thread has due, with the clock moved on so its 250 ms ticks run too. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        idle();
    }

    @Override
    public void close() {
        if (poll != null) poll.destroy();
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        MainActivity.pollingActive = false;
        server.close();
    }

    /** The driver switches to another app: every screen of this one is paused and stopped. */
    void toBackground() {
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop();
            } catch (RuntimeException ignored) {
            }
        }
        main.pause().stop();
        idle();
    }

    /** A login reply and a poll reply: the driver is logged in and free to a region. */
    static final String LOGIN = "1 60=0 64=2\n1999 60=0 64=2\n";

    /** The text a view of the screen shows. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text a view inside this one (a list row) shows. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether a view of the screen is visible. */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text a list row shows in one of its cells. */
    static String cell(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** The rows of a list, -1 while it has no adapter. */
    static int rows(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The next activity intent the app started that matches, taking the ones before it; null if none. */
    private Intent started(Predicate<Intent> which) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (which.test(next)) return next;
        }
        return null;
    }

    /** The next screen of this type the app started (see started(Predicate)). */
    Intent started(Class<?> type) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
    }

    /** The next activity intent the app started with this action (see started(Predicate)). */
    Intent started(String action) {
        return started(i -> action.equals(i.getAction()));
    }

    /** Presses a button of the latest dialog. */
    void press(int which) {
        assertTrue(latestDialog().getButton(which).performClick());
        idle();
    }

    /** The main screen's status strip, once the main thread has run what it has due. */
    String strip() {
        idle();
        return text(main.get(), R.id.textViewStatusTitle);
    }

    /** The first request of this code the stand-in received, or "". */
    String request(int code) {
        for (String r : server.requests()) if (r.contains("request " + code + " ")) return r;
        return "";
    }

    /** The last request the stand-in received. */
    String lastRequest() {
        List<String> all = server.requests();
        return all.get(all.size() - 1);
    }

    /** Starts the app and logs in; the menu comes back to the front as the numpad closes. */
    void loggedIn() throws Exception {
        start();
        login("1234");
        main.pause().resume();
    }

    /** Starts the app, logs in, presses these menu buttons and waits for the screen they open. */
    <T extends Activity> T openFromMenu(Class<T> type, long millis, String... labels) throws Exception {
        start();
        login("1234");
        for (String label : labels) pressMenu(label, false);
        return awaitScreen(type, millis);
    }

    /** Waits for a screen of this type (10 s), then for its content, which shows once the server's answer is in (20 s). */
    <T extends Activity> T awaitContent(Class<T> type) throws InterruptedException {
        T screen = awaitScreen(type, 10000);
        waitFor(() -> shown(screen, R.id.content), 20000);
        return screen;
    }

    /** Where a view, drawn afresh, draws this text (the last time it does), or null. */
    static ShadowCanvas.TextHistoryEvent drawnAt(View view, String text) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas.TextHistoryEvent at = null;
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            if (shadowOf(canvas).getDrawnTextEvent(i).text.equals(text)) at = shadowOf(canvas).getDrawnTextEvent(i);
        }
        return at;
    }

    /** Taps a view on a text it drew, and runs what the tap starts. */
    void tap(View view, ShadowCanvas.TextHistoryEvent at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x + 1, at.y - 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, at.x + 1, at.y - 1, 0));
        idle();
    }

    /** A web page's text for a request (answered with status 200). */
    interface Page {
        String answer(HttpExchange request) throws IOException;
    }

    /** A web server on 127.0.0.1 at a free port, started, answering every request with the page. */
    static HttpServer web(Page page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.answer(exchange).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
