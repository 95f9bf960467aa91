/*
 * Drives the terminal app end to end under Robolectric through the current-order screens and the
 * order messages of the main menu. Each test builds a TerminalHost from a script of server reply
 * lines and logs in. It then opens a screen from the menu or from another screen. It checks both
 * the text the app shows and the request lines the fake server logged. Screens opened for a result
 * are driven by the helpers below, and their result is handed back explicitly with deliverResult.
 * ORDER is appended to a reply line so that several tests see the same order 555 with its phone,
 * flags and target.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.shown;
import static pl.pridatro.terminal.TerminalHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import api.IAutomapCallback;
import app.data.Constants;
import automapa.AutomapaApi;

/** The current order and its actions, and the messages during an order, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    // the current order: address, client phone, sms/rbg/prrz/previous flags and its target (lon, lat x 1e7)
    static final String ORDER = " 83=555 75=1 76=1 79=1 112=1 77=\"Dworcowa 1, Gniezno\" 69=\"600100200\""
            + " 68=\"<z><row tlo=\\\"175000000\\\" tla=\\\"525000000\\\"/></z>\"";

    /** The app started and logged in, and what the main thread has due run. */
    static void loggedIn(TerminalHost host) throws Exception {
        // Shared first step of almost every test here; the reply script must begin with the login
        // lines (LOGIN or an equivalent pair) for this to succeed.
        host.loggedIn();
        // Without this run of the main looper, work the app posted while logging in could still be
        // pending when the test presses its first menu entry.
        host.idle();
    }

    /** Logs in and opens the current order from the main menu's "Historia zleceń". */
    static CDialogHistoria history(TerminalHost host) throws Exception {
        loggedIn(host);
        // The second argument chooses a long press; the history entry acts on a short press.
        host.pressMenu("Historia zleceń", false);
        // Waits for the screen's content, i.e. for the answer to request 17 to be shown, not only
        // for the activity to exist; tests that need just the activity use awaitScreen instead.
        return host.awaitContent(CDialogHistoria.class);
    }

    /** The information screen a request went to, once it shows the server's answer. */
    static CDialogInformacjaSpinner answer(TerminalHost host) throws Exception {
        return host.awaitContent(CDialogInformacjaSpinner.class);
    }

    @Test
    public void historyShowsTheCurrentOrderAndCallsAndNavigatesToTheClient() throws Exception {
        // The script answers login and then one request 17, whose reply carries the order text
        // plus every ORDER field; the test needs no further replies.
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 555: Dworcowa 1\"" + ORDER + "\n")) {
            CDialogHistoria h = history(host);

            // The history request goes out as request 17; opened from the menu, its field 52 is
            // Integer.MAX_VALUE, while reopening from an order sends that order's id instead (see
            // the previous-order test).
            assertTrue(host.server.await("request 17 ", 1000));
            assertTrue(host.server.requests().toString(), host.server.await("52=\"2147483647\"", 1000));
            assertEquals("Zlecenie 555: Dworcowa 1", text(h, R.id.historia_textView));
            // These three buttons show only because the order in the reply carries a client phone
            // and the flags in ORDER.
            assertTrue(shown(h, R.id.historia_button_tel) && shown(h, R.id.historia_button_sms)
                    && shown(h, R.id.historia_button_rbg));
            // No navigation mode is stored in the preferences here, so the button carries the
            // "GNav" label; other tests store keyGmapMode "5" and "2" to get "Waze" and "AM".
            assertEquals("GNav", text(h, R.id.historia_button_gmap));

            // the phone button asks first, then calls the client
            TerminalHost.click(h, R.id.historia_button_tel);
            // The phone button does not call at once: it opens a confirmation whose message must
            // name the number from field 69.
            AlertDialog confirm = TerminalHost.latestDialog();
            assertTrue(shadowOf(confirm).getMessage().toString().contains("600100200"));
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The call intent is started by work the positive click posts, so the looper runs
            // before the intent is looked up.
            host.idle();
            Intent call = host.started(Intent.ACTION_CALL);
            assertNotNull(call);
            assertEquals("tel:600100200", call.getDataString());

            // the order's own target goes to Google navigation
            TerminalHost.click(h, R.id.historia_button_gmap);
            Intent nav = host.started(Intent.ACTION_VIEW);
            // Worked example: ORDER's target has tlo=175000000 and tla=525000000, i.e. lon 17.5
            // and lat 52.5 times 1e7; the URI puts latitude first, with seven decimals.
            assertEquals("google.navigation:q=52.5000000,17.5000000", nav.getDataString());
            // The intent is pinned to the maps app's package rather than left to a chooser.
            assertEquals("com.google.android.apps.maps", nav.getPackage());
        }
    }

    @Test
    public void refusedHistoryRequestShowsTheServerText() throws Exception {
        // Here the request 17 reply has 60=3 instead of the 60=0 of the other tests, and its text
        // is to be shown as is.
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=3 61=\"Brak zleceń\"\n")) {
            loggedIn(host);
            host.pressMenu("Historia zleceń", false);
            // awaitScreen, not awaitContent: this history screen is expected to finish without
            // showing content, so only its creation is awaited.
            CDialogHistoria h = host.awaitScreen(CDialogHistoria.class, 10000);

            // The longer wait covers the request round trip before the information screen with the
            // server's text appears.
            CDialogInformacjaSpinner info = host.awaitScreen(CDialogInformacjaSpinner.class, 20000);
            assertEquals("Brak zleceń", text(info, R.id.informacja_textView));
            // The refused answer also closes the history screen that asked for it.
            assertTrue(h.isFinishing());
        }
    }

    @Test
    public void previousOrderReopensTheHistoryWithTheOrderId() throws Exception {
        // Two answers to request 17 in sequence: the first for the current order 555 (with ORDER),
        // the second for the previous order 554.
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 555\"" + ORDER
                + "\n17 60=0 61=\"Zlecenie 554\" 83=554\n")) {
            CDialogHistoria h = history(host);

            // The previous-order button opens a fast menu for a result; its entry is clicked and
            // its result is handed back to the history screen by hand.
            TerminalHost.click(h, R.id.historia_button_poprzednie);
            CDialogFastMenu fm = host.awaitScreen(CDialogFastMenu.class, 5000);
            assertEquals("Poprzednie zlecenie", text(fm, Constants.BUTTON_PREVIOUS_ORDER));
            fm.findViewById(Constants.BUTTON_PREVIOUS_ORDER).performClick();
            TerminalHost.deliverResult(h, fm.getIntent(), fm);

            // A new history screen is opened for the previous order, so the test waits for it and
            // then for its text, which arrives only with the second reply.
            CDialogHistoria previous = host.awaitScreen(CDialogHistoria.class, 10000);
            host.waitFor(() -> text(previous, R.id.historia_textView).equals("Zlecenie 554"), 20000);
            assertEquals("Zlecenie 554", text(previous, R.id.historia_textView));
            assertTrue(host.server.await("request 17 ", 1000));
            String second = host.lastRequest();
            // The second request asks relative to the order being left: it carries 555 in field
            // 52, although the reply describes 554.
            assertTrue(second, second.contains("request 17 ") && second.contains("52=\"555\""));
        }
    }

    @Test
    public void prrzIsAcknowledgedAndItsButtonHidden() throws Exception {
        // After the history answer, the script has a reply for request 54, the PRRZ
        // acknowledgement.
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 555\"" + ORDER + "\n54 60=0 61=\"PRRZ przyjęte\"\n")) {
            CDialogHistoria h = history(host);
            assertTrue(shown(h, R.id.historia_button_prrz));

            TerminalHost.click(h, R.id.historia_button_prrz);
            CDialogInformacjaSpinner info = answer(host);
            assertEquals("PRRZ przyjęte", text(info, R.id.informacja_textView));
            assertTrue(host.server.await("request 54 ", 1000));
            // The acknowledgement names the current order through field 52, taken from field 83 of
            // the history reply.
            assertTrue(host.server.requests().toString(), host.server.await("52=\"555\"", 1000));
            // The button is hidden only once the answer has been handled on the main thread, hence
            // the looper run before the visibility check.
            host.idle();
            assertFalse(shown(h, R.id.historia_button_prrz));
        }
    }

    /** Types into a numpad the app opened for a result and hands the result back. */
    static void numpad(TerminalHost host, Activity parent, String digits) throws Exception {
        // The numpad is a separate activity started for a result, so the test waits up to 5 s for
        // it to be created.
        CDialogNumpad pad = host.awaitScreen(CDialogNumpad.class, 5000);
        TerminalHost.type(pad, digits);
        TerminalHost.click(pad, R.id.numpad_button_ok);
        // The pad's own start intent is passed as the request, so the parent receives the typed
        // digits as the result of the call that opened the pad.
        TerminalHost.deliverResult(parent, pad.getIntent(), pad);
    }

    @Test
    public void acceptedOrderShowsItsDetailsAndTheArrivalWatchdogAlerts() throws Exception {
        // A login of its own: its field 102 holds the question the arrival watchdog later asks,
        // and fields 93, 100 and 101 come from the same login; the 1999 line answers the first
        // poll.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 93=5 100=2 101=3 102=\"Czy klient wsiadł?\"\n1999 60=0 64=2\n")) {
            loggedIn(host);
            // The fix sits exactly on ORDER's target (52.5, 17.5) with 5 m accuracy, so the taxi
            // is at the pickup point for the whole test.
            host.gpsFix(52.5, 17.5, 5f);
            // Replies queued for after login: a poll answer whose field 80 is the order type and
            // whose field 83 is 555 raises the offer, a quiet poll answer follows, and then the
            // request 90 answer carries the accepted order with ORDER.
            host.server.replies("1999 60=0 64=2 80=" + TerminalSettings.orderType + " 61=\"Nowe zlecenie\" 83=555\n1999 60=0 64=2\n"
                    + "90 60=0 61=\"Zlecenie 555 przyjęte\"" + ORDER + "\n");
            // The offer arrives only through polling, which the test starts itself after the
            // replies are queued.
            host.startPolling();
            CDialogPytanieZlecenie prompt = host.awaitScreen(CDialogPytanieZlecenie.class, 20000);
            // The looper runs before the tap so the prompt has finished setting itself up when
            // "yes" is clicked.
            host.idle();
            TerminalHost.click(prompt, R.id.wiadomosc_button_tak);

            CDialogHistoria h = host.awaitContent(CDialogHistoria.class);
            assertEquals("Zlecenie 555 przyjęte", text(h, R.id.historia_textView));
            assertTrue(shown(h, R.id.historia_button_tel));
            assertTrue(host.server.await("request 90 ", 1000));
            // Accepting sends request 90 with the offered id in field 83.
            assertTrue(host.server.await("83=\"555\"", 1000));

            // the taxi stands still at the pickup point for the checks the login set
            CDialogInformacjaSpinner alert = host.awaitScreen(CDialogInformacjaSpinner.class, 10000);
            assertEquals("Czy klient wsiadł?", text(alert, R.id.informacja_textView));
        }
    }

    /** The device's geocoder, answering two places for any address. */
    @Implements(Geocoder.class)
    public static class TwoPlacesGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The order of the two places matters: index 0 is the Gniezno one (52.53, 17.6), index
            // 1 the Poznań one (52.4, 16.9), which the Waze test picks.
            listener.onGeocode(Arrays.asList(place(name + ", Gniezno", 52.53, 17.6), place(name + ", Poznań", 52.4, 16.9)));
        }

        /**
         * Builds one result place; the locale only sets the Address's own locale and does not
         * affect the coordinates.
         */
        static Address place(String line, double lat, double lon) {
            Address a = new Address(Locale.UK);
            a.setAddressLine(0, line);
            a.setLatitude(lat);
            a.setLongitude(lon);
            return a;
        }
    }

    @Test
    @Config(shadows = TwoPlacesGeocoder.class)
    public void addressIsGeocodedAndTheChosenPlaceGoesToWaze() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 556\" 83=556 77=\"Dworcowa 1\"\n")) {
            // The mode is stored before the history opens, so the navigation button reads it when
            // it is first set up; commit writes synchronously.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(TerminalSettings.keyGmapMode, "5").commit();
            CDialogHistoria h = history(host);
            Button nav = h.findViewById(R.id.historia_button_gmap);
            assertEquals("Waze", nav.getText().toString());
            // Without target coordinates (the reply has only field 77) the button stays disabled
            // until the address has been geocoded.
            assertFalse(nav.isEnabled());

            Intent lookup;
            // Other services may be started during login, so started services are taken one by one
            // until the geocoding one is found.
            do {
                lookup = shadowOf(host.app).getNextStartedService();
            } while (!lookup.getComponent().getClassName().equals(Service_ogp.class.getName()));
            assertEquals("Dworcowa 1", lookup.getStringExtra("EXTRA_ADR"));
            // Robolectric only records started services, so the test creates and runs the service
            // itself; its lookup goes to TwoPlacesGeocoder.
            Robolectric.buildService(Service_ogp.class, lookup).create().startCommand(0, 1);
            // The button is enabled once the service's places reach the history screen.
            host.waitFor(nav::isEnabled, 10000);

            // The exact intent expected for the second place (52.4, 16.9, seven decimals) is
            // registered as resolvable, so the package manager reports the navigation app as
            // installed.
            Intent waze = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=52.4000000,16.9000000&navigate=yes")).setPackage("com.waze");
            ResolveInfo installed = new ResolveInfo();
            installed.activityInfo = new ActivityInfo();
            installed.activityInfo.packageName = "com.waze";
            installed.activityInfo.name = "com.waze.MainActivity";
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(waze, installed);
            nav.performClick();
            host.idle();
            AlertDialog choice = TerminalHost.latestDialog();
            // The chooser lists three rows; the click on row 1 must lead to the coordinates of the
            // geocoder's second place.
            assertEquals(3, choice.getListView().getCount());
            shadowOf(choice).clickOnItem(1);
            Intent started = host.started(Intent.ACTION_VIEW);
            assertEquals("waze://?ll=52.4000000,16.9000000&navigate=yes", started.getDataString());
            assertEquals("com.waze", started.getPackage());
        }
    }

    @Test
    public void orderStatusesFromTheMainMenuSendTheirRequests() throws Exception {
        // in menu order: page 1, page 2, then its "Wiadomości" branch
        String[][] jobs = {{"Zwrot zlecenia", "LP", "35"}, {"Rejestracja zlecenia", "LP", "70"}, {"Wiadomości", "", ""},
                {"Mina", "LP", "20"}, {"Telefon do klienta", "", "28"}, {"Awaria taxi", "", "45"},
                {"Klient w taxi", "", "46"}, {"Błędny adres", "", "22"}};
        // One reply line per menu job that sends a request, in the same order as the jobs are
        // pressed; each echoes its request number in the text and carries 83=901.
        StringBuilder replies = new StringBuilder(LOGIN);
        // Jobs with an empty request number ("Wiadomości") only open a submenu, so they get no
        // reply line.
        for (String[] job : jobs) if (!job[2].isEmpty()) replies.append(job[2]).append(" 60=0 61=\"Status ").append(job[2]).append("\" 83=901\n");
        try (TerminalHost host = new TerminalHost(replies.toString())) {
            loggedIn(host);
            // a long-press action only says so on a short press
            host.pressMenu("Zwrot zlecenia", false);
            // The toast names the entry and, as the 500 ms await below shows, nothing is sent.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("'Zwrot zlecenia'"));
            assertFalse(host.server.await("request 35 ", 500));

            for (String[] job : jobs) {
                // "LP" in the second column marks an entry whose action is bound to the long
                // press.
                host.pressMenu(job[0], job[1].equals("LP"));
                // Opening "Wiadomości" leads to the rest of the jobs, which are on its branch;
                // there is no answer to check.
                if (job[2].isEmpty()) continue;
                CDialogInformacjaSpinner info = answer(host);
                assertEquals(job[0], "Status " + job[2], text(info, R.id.informacja_textView));
                // lastRequest is checked against each job's number, so every entry must send
                // exactly its own request.
                assertTrue(job[0], host.lastRequest().contains("request " + job[2] + " "));
            }
            // the registered order's id is kept
            assertEquals(901, TerminalSettings.pendingId);
        }
    }

    @Test
    public void extendArrivalFromTheMainMenuSendsTheMinutes() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "49 60=0 61=\"Dojazd przedłużony\"\n")) {
            loggedIn(host);
            host.pressMenu("Wiadomości", false);
            host.pressMenu("Przedłuż dojazd", false);
            // Opened from the main menu, the numpad belongs to the main activity, which therefore
            // receives the minutes.
            numpad(host, host.main.get(), "10");

            assertEquals("Dojazd przedłużony", text(answer(host), R.id.informacja_textView));
            // Worked example: the digits "10" typed on the pad go out unchanged as field 52 of
            // request 49.
            assertTrue(host.lastRequest(), host.lastRequest().contains("request 49 ") && host.lastRequest().contains("52=\"10\""));
        }
    }

    @Test
    public void dispatcherNotificationSendsTheTaxiAndItsLongPressAsks() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "75 60=0 61=\"Zgłoszono taxi 23\"\n76 60=0 61=\"Zgłoszenia: 23\"\n")) {
            loggedIn(host);
            host.pressMenu("Zgłoszenie dyspozytora", false);
            // A short press sends request 75 with the taxi number from the numpad as field 52.
            numpad(host, host.main.get(), "23");
            assertEquals("Zgłoszono taxi 23", text(answer(host), R.id.informacja_textView));
            assertTrue(host.lastRequest(), host.lastRequest().contains("request 75 ") && host.lastRequest().contains("52=\"23\""));

            // The long press on the same entry sends request 76 with no numpad.
            host.pressMenu("Zgłoszenie dyspozytora", true);
            assertEquals("Zgłoszenia: 23", text(answer(host), R.id.informacja_textView));
            assertTrue(host.lastRequest().contains("request 76 "));
        }
    }

    @Test
    public void orderPanelShowsTheAddressAndSendsStatusesUntilOneIsAccepted() throws Exception {
        // an order without target coordinates: its address is the one the panel shows
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 557\" 83=557 77=\"Dworcowa 1, Gniezno\""
                + "\n50 60=0 61=\"Łapka przyjęta\"\n49 60=0 61=\"Dojazd +15\"\n")) {
            // The reply has field 77 but no target row, which is the case the comment above
            // describes.
            CDialogHistoria h = history(host);
            TerminalHost.click(h, R.id.historia_button_poprzednie);
            CDialogFastMenu fm = host.awaitScreen(CDialogFastMenu.class, 5000);
            // The panel is reached from the fast menu opened by the history's previous-order
            // button.
            fm.findViewById(Constants.BUTTON_MESSAGE_TO_BASE).performClick();
            CDialogFastMenuWiadomosc panel = host.awaitScreen(CDialogFastMenuWiadomosc.class, 5000);
            assertEquals("Dworcowa 1, Gniezno", text(panel, R.id.fastmenuwiadomosc_adres));

            // street-hail client, only on this panel
            TerminalHost.click(panel, R.id.fastmenuwiadomoscbutton_klient_lapka);
            assertEquals("Łapka przyjęta", text(answer(host), R.id.informacja_textView));
            assertTrue(host.lastRequest().contains("request 50 "));

            // minutes from the numpad; the accepted answer closes the panel and the menu
            TerminalHost.click(panel, R.id.fastmenuwiadomoscbutton_przedluz_dojazd);
            // Here the panel, not the main activity, started the numpad, so it receives the
            // minutes.
            numpad(host, panel, "15");
            CDialogInformacjaSpinner info = answer(host);
            assertEquals("Dojazd +15", text(info, R.id.informacja_textView));
            // Worked example: "15" from the pad goes out as field 52 of request 49, as from the
            // main menu.
            assertTrue(host.lastRequest(), host.lastRequest().contains("request 49 ") && host.lastRequest().contains("52=\"15\""));
            // Each accepted result closes one level: the information screen's result closes the
            // panel, and then the panel's result closes the fast menu.
            TerminalHost.deliverResult(panel, info.getIntent(), info);
            assertTrue(panel.isFinishing());
            TerminalHost.deliverResult(fm, panel.getIntent(), panel);
            assertTrue(fm.isFinishing());
        }
    }

    @Test
    public void messageToATaxiGoesWithTheNumberFromTheNumpad() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "29 60=0 61=\"Wiadomość wysłana\"\n")) {
            loggedIn(host);
            host.pressMenu("Wiadomości", false);
            host.pressMenu("Wiadomość", false);
            CDialogWiadomosc w = host.awaitScreen(CDialogWiadomosc.class, 5000);
            TerminalHost.click(w, R.id.nowa_wiadomosc_button_tak);
            // A message with empty text stops at a toast asking for the text and opens no
            // information screen.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Wpisz treść"));

            ((EditText) w.findViewById(R.id.nowa_wiadomosc_editText)).setText("Korek na moście");
            TerminalHost.click(w, R.id.radioButtonWiadomoscTaxi);
            // Choosing a single taxi opens the numpad; the number typed becomes the radio button's
            // label and the request's recipient.
            numpad(host, w, "23");
            assertEquals("Taxi: 23", text(w, R.id.radioButtonWiadomoscTaxi));
            TerminalHost.click(w, R.id.nowa_wiadomosc_button_tak);

            CDialogInformacjaSpinner info = answer(host);
            assertEquals("Wiadomość wysłana", text(info, R.id.informacja_textView));
            // The taxi number goes in field 52 and the text in field 53, next to each other in the
            // request line.
            assertTrue(host.lastRequest(), host.lastRequest().contains("request 29 ") && host.lastRequest().contains("52=\"23\" 53=\"Korek na moście\""));
            TerminalHost.deliverResult(w, info.getIntent(), info);
            assertTrue(w.isFinishing());
        }
    }

    @Test
    public void messageToAllDriversCarriesTheChosenValidity() throws Exception {
        // A login whose field 150 sets P1 to 9; the script then answers request 29 with "OK".
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 150=\"<u><var P1=\\\"9\\\"/></u>\"\n1999 60=0 64=2\n29 60=0 61=\"OK\"\n")) {
            loggedIn(host);
            host.pressMenu("Wiadomości", false);
            host.pressMenu("Wiadomość", false);
            CDialogWiadomosc w = host.awaitScreen(CDialogWiadomosc.class, 5000);
            // With the all-drivers choice, the validity spinner becomes visible; the single-taxi
            // choice is not checked for it here.
            TerminalHost.click(w, R.id.radioButtonWiadomoscWszyscy);
            assertTrue(shown(w, R.id.spinner_czas_waznosci));
            ((Spinner) w.findViewById(R.id.spinner_czas_waznosci)).setSelection(3);
            ((EditText) w.findViewById(R.id.nowa_wiadomosc_editText)).setText("Objazd Dworcowej");
            TerminalHost.click(w, R.id.nowa_wiadomosc_button_tak);

            answer(host);
            assertTrue(host.lastRequest(), host.lastRequest().contains("request 29 ") && host.lastRequest().contains("52=\"-1\" 53=\"Objazd Dworcowej\" 54=\"120\""));
        }
    }

    @Test
    public void smsTemplateChosenForTheClientGoesThroughTheServer() throws Exception {
        // The login's field 88 lists two SMS templates; the order reply has 76=1 so the SMS button
        // shows.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 88=[\"Będę za 5 minut\",\"Czekam pod adresem\"]\n1999 60=0 64=2\n"
                + "17 60=0 61=\"Zlecenie 555\" 83=555 76=1 77=\"Dworcowa 1\"\n53 60=0 61=\"SMS przekazany\"\n")) {
            CDialogHistoria h = history(host);
            TerminalHost.click(h, R.id.historia_button_sms);
            CDialogListaStatyczna list = host.awaitScreen(CDialogListaStatyczna.class, 5000);
            ListView rows = list.findViewById(R.id.listView_lista_statyczna);
            // The list has three rows for the two templates, so row 2 is the second template.
            assertEquals(3, rows.getAdapter().getCount());
            // The row's view is made by the adapter and clicked directly, without laying out the
            // list.
            rows.getAdapter().getView(2, null, rows).performClick();

            CDialogPytanieSMS ask = host.awaitScreen(CDialogPytanieSMS.class, 5000);
            assertTrue(text(ask, R.id.wiadomosc_textView).contains("Czekam pod adresem"));
            host.idle();
            // The looper runs before the tap so the prompt is ready to take it.
            TerminalHost.click(ask, R.id.wiadomosc_button_tak);
            CDialogInformacjaSpinnerSMS info = host.awaitContent(CDialogInformacjaSpinnerSMS.class);
            assertEquals("SMS przekazany", text(info, R.id.informacja_textView));
            // the order id and the template's index
            assertTrue(host.lastRequest(), host.lastRequest().contains("request 53 ") && host.lastRequest().contains("52=\"555\" 53=\"1\""));
            // The template list closes once the SMS has been handed on.
            assertTrue(list.isFinishing());
        }
    }

    @Test
    public void automapaGetsTheOrderTargetAsAFile() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 555\"" + ORDER + "\n")) {
            // Mode "2" chooses the navigation that gets the target as a file; it is stored before
            // the history screen opens.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(TerminalSettings.keyGmapMode, "2").commit();
            // the navigation app's service, as the app binds it
            IAutomapCallback[] callback = new IAutomapCallback[1];
            // Stands in for the navigation app's bound API: it keeps the callback the app
            // registers, so the test can tell the binding took place.
            AutomapaApi.AutomapaApiStub service = new AutomapaApi.AutomapaApiStub() {
                public boolean registerCallback(IAutomapCallback c) {
                    callback[0] = c;
                    return true;
                }

                public void unregisterCallback() {
                    callback[0] = null;
                }
            };
            // The binding works only for this action and package; Robolectric returns the stub
            // above when the app binds to it.
            shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("pl.aqurat.automapa.API_V2").setPackage("pl.aqurat.automapa"),
                    new ComponentName("pl.aqurat.automapa", "pl.aqurat.automapa.ApiService"), service);
            CDialogHistoria h = history(host);
            // The app binds and registers its callback while the history screen is set up, before
            // any click.
            assertNotNull(callback[0]);
            Button nav = h.findViewById(R.id.historia_button_gmap);
            assertEquals("AM", nav.getText().toString());
            // Unlike the geocoding case, the order has target coordinates, so the button is usable
            // at once.
            assertTrue(nav.isEnabled());

            nav.performClick();
            Intent open = host.started(Intent.ACTION_VIEW);
            assertEquals("pl.aqurat.automapa", open.getPackage());
            // The file is shared through the app's content provider, and the navigation app is
            // opened on that URI.
            assertEquals("content://pl.pridatro.terminal.provider/files/pridatro_am.atm", open.getDataString());
            String target = new String(Files.readAllBytes(new File(h.getFilesDir(), "pridatro_am.atm").toPath()));
            // Worked example: ORDER's tla 525000000 and tlo 175000000 are written as latitude then
            // longitude with seven decimals, joined by "&".
            assertTrue(target, target.contains("End::ptGeo=52.5000000&17.5000000"));
        }
    }
}
