/*
 * Runs the app against a TerminalHost whose fake server answers each request code from a script (1
 * for login, 1999 for the status poll), then checks the requests it received, the screens started,
 * notifications, broadcasts and settings. polls and nextPolls keep a test in step with the polling
 * thread by counting 1999 requests in the server log. Some state is static and outlives a test,
 * such as CallHelperThread.stopped, the default ProxySelector and the foreground tracker, so tests
 * reset or restore it themselves. The script can be swapped mid-test with server.replies to change
 * what later polls see.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.text;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.PipedInputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data.CallHelperThread;
import app.data.ForegroundTracker;

/** Section M: the status poll, info notifications, the call helper, the device report and the remote config. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The trailing space in the match keeps longer codes that start with 1999 from counting as
     * polls.
     */
    static int polls(TerminalHost host) {
        int n = 0;
        for (String r : host.server.requests()) if (r.contains("request 1999 ")) n++;
        return n;
    }

    /** Waits until the poll after the current one has gone out, so the current reply has been applied. */
    static void nextPolls(TerminalHost host, int count) throws InterruptedException {
        // Waits on real time, at most 20 s, checking every 50 ms; if the polls never arrive the
        // assertion fails rather than hanging, and host.idle then processes the work the replies
        // posted before the caller checks it.
        int until = polls(host) + count;
        long end = System.currentTimeMillis() + 20000;
        while (polls(host) < until && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("no poll", polls(host) >= until);
        host.idle();
    }

    @Test
    public void pollAsksForTheWaitTheLoginSet() throws Exception {
        // Login sets state 64=2 and the wait values 130=5 and 131=60; the first poll reply
        // switches the state to 4, so the two polls that follow show which wait goes with each
        // state.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 130=5 131=60\n1999 60=0 64=4\n")) {
            host.start();
            host.login("1234");
            host.startPolling();
            // free to a region (0x2) waits the busy time, 5 raised to 15; busy to a region (0x4) the idle time
            assertTrue(host.server.await("85=\"15\" 64=\"2\"", 20000));
            // This poll follows the 64=4 reply, so it asks with 131's value, which at 60 needs no
            // raising.
            assertTrue(host.server.await("85=\"60\" 64=\"4\"", 20000));
        }
    }

    @Test
    public void alarmReplyShowsItsTextAndNinetyNineSendsTheDriverToLogin() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2\n1999 60=0 64=2 98=1 61=\"Kontrola GPS\"\n1999 60=0 64=2\n")) {
            host.start();
            host.login("1234");
            host.startPolling();
            // A 98 reply shows its 61 text on a CDialogInformacjaSpinner but, unlike 99 below,
            // leaves the trip active.
            CDialogInformacjaSpinner alarm = host.awaitScreen(CDialogInformacjaSpinner.class, 20000);
            assertEquals("Kontrola GPS", text(alarm, R.id.informacja_textView));
            nextPolls(host, 2);
            assertTrue("98 logged the driver out", TerminalSettings.isTripActive());

            // replies swaps the rest of the script; the 99 reply ends the trip as soon as its text
            // shows, before the driver presses OK, and OK then leads to the numpad login.
            host.server.replies("1999 60=0 64=2 99=1 61=\"Usunięty z postoju za brak GPS\"\n");
            CDialogInformacjaSpinner forced = host.awaitScreen(CDialogInformacjaSpinner.class, 20000);
            assertEquals("Usunięty z postoju za brak GPS", text(forced, R.id.informacja_textView));
            assertFalse(TerminalSettings.isTripActive());
            TerminalHost.click(forced, R.id.informacja_button_ok);
            host.awaitScreen(CDialogNumpadLogin.class, 5000);
        }
    }

    @Test
    public void longOutageShowsTheCannotConnectAlert() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            host.start();
            host.login("1234");
            host.startPolling();
            // Two polls first prove polling runs before the server is closed.
            nextPolls(host, 2);
            host.server.close();
            // more than four minutes without an answer, seen by a poll that cannot connect
            for (int i = 0; i < 100 && shadowOf(host.app).peekNextStartedActivity() == null; i++) {
                // Each step moves Robolectric's clock 250 s and gives the poll thread 200 ms of
                // real time; the loop ends once any screen is started, or after 100 steps.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(250));
                Thread.sleep(200);
            }
            // The short timeout is enough because the loop has already seen a started activity;
            // only the start of the alert text is compared.
            CDialogInformacjaSpinner alert = host.awaitScreen(CDialogInformacjaSpinner.class, 1000);
            assertTrue(text(alert, R.id.informacja_textView).startsWith("Od dłuższego czasu terminal nie może się połączyć z serwerem"));
        }
    }

    @Test
    public void infoNotificationOnlyWhileTheAppIsNotVisible() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "1999 60=0 64=2 80=1 61=\"Wiadomość A\" 83=7\n1999 60=0 64=2\n")) {
            // The notification setting is turned on before the app starts.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putBoolean(TerminalSettings.keyAndroidGoNotifications, true).commit();
            // the tracker of an earlier test's app is still installed
            ForegroundTracker.uninstall(host.app);
            host.start();
            host.login("1234");
            NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            host.startPolling();
            // Three polls cover the login reply, the 80=1 reply and the one after; while the app
            // is in front the message opens CDialogPytanieWiadomosc and no notification with id 10
            // is posted.
            nextPolls(host, 3);
            assertNotNull(host.started(CDialogPytanieWiadomosc.class));
            assertNull(shadowOf(nm).getNotification(10));

            // In the background the 80=2 reply shows as notification 10, whose text is the fixed
            // "Nowe zlecenie", not the 61 text.
            host.toBackground();
            host.server.replies("1999 60=0 64=2 80=2 61=\"Zlecenie B\" 83=8\n1999 60=0 64=2\n");
            host.waitFor(() -> shadowOf(nm).getNotification(10) != null, 20000);
            Notification n = shadowOf(nm).getNotification(10);
            assertEquals("Nowe zlecenie", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    static void callHelper(TerminalHost host, String type) {
        // The tests pass "1" for the phone helper and "2" for the Bluetooth one, each with the
        // same device address; both call this before host.start.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(TerminalSettings.keyCallHelper, type)
                .putString(TerminalSettings.keyCallHelperBtDevice, "00:11:22:33:44:55").commit();
    }

    static boolean ringing(TerminalHost host) {
        // Robolectric records every broadcast the app sends, so this sees the ringing broadcast
        // even after it has been handled.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) if ("JEST_NOWE_CALL_HELPER_RINGING".equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void phoneCallHelperHandsOnCallersButNotBlacklistedOnes() throws Exception {
        // the server's blacklist comes with a poll
        try (TerminalHost host = new TerminalHost(LOGIN + "1999 60=0 64=2 80=0 123=\"{\\\"dymo\\\":{\\\"bl\\\":\\\"600111222\\\",\\\"blc\\\":\\\"1\\\"}}\"\n1999 60=0 64=2\n")) {
            // The 123 reply's JSON carries the blocked list in bl and its status in blc.
            callHelper(host, "1");
            shadowOf(host.app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
            host.start();
            host.login("1234");
            host.startPolling();
            nextPolls(host, 3);
            // Taken after the blacklist has arrived, so the check below can prove the accepted
            // call adds exactly one message.
            int calls = TerminalSettings.getMessages().size();

            host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+48600111222"));
            host.idle();
            // +48600111222 is blocked although the list holds 600111222, so the helper normalizes
            // the caller's number before the lookup.
            assertFalse(ringing(host));
            host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "600333444"));
            host.idle();
            assertTrue(ringing(host));
            assertEquals(calls + 1, TerminalSettings.getMessages().size());
            // The new caller is at index 0, so the newest message comes first, and its number is
            // stored in prefix.
            assertEquals("600333444", TerminalSettings.getMessages().get(0).prefix);
        }
    }

    @Test
    public void bluetoothCallHelperAsksForBluetoothThenReadsCallersAndPings() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            callHelper(host, "2");
            MainActivity main = host.start();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With the adapter off, login asks to turn it on; the adapter is enabled before
            // RESULT_OK is fed back, so the helper can then connect.
            shadowOf(adapter).setEnabled(false);
            host.login("1234");
            Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
            shadowOf(adapter).setEnabled(true);
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
            try {
                // The socket for the helper's device address; the test writes a CLIP line into its
                // input as the device would send it.
                BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55")
                        .createRfcommSocketToServiceRecord(UUID.fromString("8f561437-3e19-46ea-803a-48145faf2f72"));
                shadowOf(socket).getInputStreamFeeder().write("CLIP:600123456\r\n".getBytes(StandardCharsets.US_ASCII));
                host.waitFor(() -> ringing(host), 10000);
                assertEquals("600123456", TerminalSettings.getMessages().get(0).prefix);
                // with nothing else to send, the helper pings after 30 s
                PipedInputStream sent = shadowOf(socket).getOutputStreamSink();
                // Waits up to about 5 s of real time for six bytes; if they never come, the
                // assertion compares 6 with 0 instead of blocking in read.
                for (int i = 0; i < 100 && sent.available() < 6; i++) Thread.sleep(50);
                byte[] ping = new byte[6];
                assertEquals(6, sent.available() < 6 ? 0 : sent.read(ping));
                assertEquals("[PING]", new String(ping, StandardCharsets.US_ASCII));
            } finally {
                // stopped is static, so it is set in finally to end the helper thread even when an
                // assertion fails.
                CallHelperThread.stopped = true;
            }
        }
    }

    @Test
    public void loginReportsTheDeviceAndFetchesTheNewestVersion() throws Exception {
        List<String> web = new CopyOnWriteArrayList<>();
        // Every request is logged as method, URI and body, and each gets the same two-line version
        // answer.
        HttpServer server = TerminalHost.web(exchange -> {
            web.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return "WERSJA=3<br>ANDROID=999<br>";
        });
        ProxySelector direct = ProxySelector.getDefault();
        // the report's placeholder domain never resolves: this web server takes its request as a proxy
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("www.fleetco.example".equals(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Field 95 of the login reply points the app at the local web server, which then receives
        // the GET for info.php.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 95=\"http://127.0.0.1:" + server.getAddress().getPort() + "\"\n")) {
            host.start();
            host.login("1234");
            // Two requests are expected, the info GET and the report POST, in either order.
            host.waitFor(() -> web.size() >= 2, 20000);
            assertTrue(web.toString(), web.contains("GET /info.php "));
            // Picks the POST from whichever of the first two entries it is.
            String report = web.get(web.get(0).startsWith("POST") ? 0 : 1);
            assertTrue(report, report.startsWith("POST http://www.fleetco.example/api/terminal_log.php ")
                    && report.contains("licencja=012345") && report.contains("taxi=17"));
            // a newer version than this one lights up the update button
            for (int page = 0; page < 12 && !host.menuButton(7).getText().toString().equals("Aktualizacja"); page++) {
                // Button 9 pages the menu, at most 12 times, until button 7 reads "Aktualizacja".
                host.menuButton(9).performClick();
                host.idle();
            }
            // The first layer of the button's background carries the highlight as a MULTIPLY
            // colour filter.
            assertEquals(new PorterDuffColorFilter(0xFFFF6800, PorterDuff.Mode.MULTIPLY),
                    ((LayerDrawable) host.menuButton(7).getBackground()).getDrawable(0).getColorFilter());
        } finally {
            // Restores the default selector and stops the server even on failure, so later tests
            // connect directly.
            ProxySelector.setDefault(direct);
            server.stop(0);
        }
    }
}
