/*
 * Robolectric tests that drive the app from its start through a TerminalHost, whose constructor
 * takes the scripted server reply lines. Each test logs in and then presses main-menu buttons or
 * taps prompt buttons, and checks status texts, toasts, started intents and the requests the
 * server received. The child helper opens the screen a parent started for a result and keeps its
 * intent, so the test can hand the result back with TerminalHost.deliverResult. This mirrors
 * Android's start-for-result round trip step by step. The prompt helper logs in, queues a poll
 * reply that carries a prompt, and waits for that prompt screen.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.shown;
import static pl.pridatro.terminal.TerminalHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main menu's own jobs and the replies to a message prompt and to an order prompt, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    /** A screen the given one started for a result, brought up as Android would. */
    static <T extends Activity> T child(TerminalHost host, Activity parent, Class<T> type, Intent[] started) {
        // getNextStartedActivity takes the oldest intent off the parent's queue, so each call uses
        // up one start. The intent is stored in the one-slot array so the caller can later deliver
        // the child's result against that same intent.
        started[0] = shadowOf(parent).getNextStartedActivity();
        return host.open(type, started[0]);
    }

    /** Logs in and lets the poll bring a prompt of the given type (80) with text (61) and id (83). */
    static <T extends Activity> T prompt(TerminalHost host, Class<T> type, int kind, String text, String replies) throws Exception {
        host.start();
        host.login("1234");
        // Given replies come first, so they answer the request that the prompt's own buttons send
        // later. Then come two poll replies: one carrying the prompt and a plain one. For example,
        // kind messageType and text "[ALARM:23]" give `1999 60=0 64=2 80=<messageType>
        // 61="[ALARM:23]" 83=55`. Id 55 is what later tests expect back as 83="55".
        host.server.replies(replies + "1999 60=0 64=2 80=" + kind + " 61=\"" + text + "\" 83=55\n1999 60=0 64=2\n");
        host.startPolling();
        T prompt = host.awaitScreen(type, 20000);
        host.idle(); // the prompt drops taps in its first 400 ms
        return prompt;
    }

    @Test
    public void endOfShiftNeedsALongPressAndLogsOutOnTheEndFlag() throws Exception {
        // The reply to request 2 sets field 64 to 0x10000000 | 2, that is 268435458, so bit
        // 0x10000000 rides on top of value 2.
        try (TerminalHost host = new TerminalHost(LOGIN + "2 60=0 64=" + (0x10000000 | 2) + "\n")) {
            MainActivity main = host.start();
            host.login("1234");

            // A short press on this job only shows a hint toast; the null start check proves
            // nothing was opened.
            host.pressMenu("Koniec pracy", false);
            assertEquals("Naciśnij i przytrzymaj dłużej,\naby wywołać funkcję 'Koniec pracy'.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());

            // The long press on menu button 6 is what actually runs the job.
            host.menuButton(6).performLongClick();
            host.awaitScreen(CDialogInformacjaSpinner.class, 10000);
            // The trailing space keeps request 2 apart from longer codes such as 21 that start
            // with the same digit.
            assertTrue(host.server.await("request 2 ", 10000));
            host.waitFor(() -> !TerminalSettings.isTripActive(), 10000);
            assertEquals("Koniec pracy", text(main, R.id.textViewStatusTitle));
            // logged out: the next menu action asks for the password again
            host.pressMenu("Historia zleceń", false);
            // The password prompt shows up as a started numpad intent whose "opis" extra holds the
            // question.
            assertEquals("Logowanie. Podaj hasło.", shadowOf(main).getNextStartedActivity().getStringExtra("opis"));
        }
    }

    @Test
    public void breakEndsWithTheKoniecPrzerwyButton() throws Exception {
        // The login reply and the first poll both report 64=32, which the menu shows as a break.
        // The reply to request 15 reports 64=2.
        try (TerminalHost host = new TerminalHost("1 60=0 64=32\n1999 60=0 64=32\n15 60=0 64=2\n")) {
            MainActivity main = host.start();
            host.login("1234");
            // Lets queued UI work run, so the title reflects the poll before it is read.
            host.idle();
            assertEquals("Przerwa", text(main, R.id.textViewStatusTitle));

            host.pressMenu("Koniec przerwy", false);
            host.awaitScreen(CDialogInformacjaSpinner.class, 10000);
            assertTrue(host.server.await("request 15 ", 10000));
            host.waitFor(() -> !TerminalSettings.isOnBreak(), 10000);
            assertEquals("Wolny do rejonu", host.strip());
            // Passes whether button 1 is hidden or now shows another label.
            assertFalse(host.menuButton(1).isShown() && host.menuButton(1).getText().toString().equals("Koniec przerwy"));
        }
    }

    @Test
    public void exitAsksFirstAndTheQuestionComesBackOnResume() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            MainActivity main = host.start();
            host.login("1234");
            host.pressMenu("Wyjście z programu", false);
            AlertDialog ask = TerminalHost.latestDialog();
            assertEquals("Jesteś zalogowany do systemu.\n\nCzy zamknąć aplikację?",
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());

            // Pausing and resuming must show a fresh question; the check below demands a
            // different, showing dialog instance.
            host.main.pause().resume();
            host.idle();
            AlertDialog again = TerminalHost.latestDialog();
            assertTrue(again != ask && again.isShowing());
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();
            assertTrue(main.isFinishing());
            // Confirming exit clears the static initialized flag as well as finishing the
            // activity.
            assertFalse(MainActivity.initialized);
        }
    }

    @Test
    public void passwordChangeAsksThreeTimesAndSendsAllThree() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "33 60=0 61=\"Hasło zostało zmienione\"\n")) {
            MainActivity main = host.start();
            host.login("1234");
            host.pressMenu("Zmiana hasła", false);
            String[] typed = {"1234", "5678", "5678"};
            String[] asked = {"Zmiana hasła. Podaj dotychczasowe hasło.", "Zmiana hasła. Podaj nowe hasło.",
                    "Zmiana hasła. Podaj ponownie nowe hasło."};
            // Each round opens the numpad that main started after receiving the previous result.
            // The first round uses the numpad started by the menu press.
            for (int i = 0; i < 3; i++) {
                Intent[] started = new Intent[1];
                CDialogNumpad numpad = child(host, main, CDialogNumpad.class, started);
                assertEquals(asked[i], text(numpad, R.id.numpad_textView));
                TerminalHost.type(numpad, typed[i]);
                TerminalHost.click(numpad, R.id.numpad_button_ok);
                TerminalHost.deliverResult(main, started[0], numpad);
            }
            CDialogInformacjaSpinner info = host.awaitContent(CDialogInformacjaSpinner.class);
            assertEquals("Hasło zostało zmienione", text(info, R.id.informacja_textView));
            String sent = host.request(33);
            // Fields 52, 53 and 54 carry the three typed values in order, and the sent text is the
            // failure message.
            assertTrue(sent, sent.contains("52=\"1234\"") && sent.contains("53=\"5678\"") && sent.contains("54=\"5678\""));
        }
    }

    @Test
    public void screenLockButtonTogglesItsLabel() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            // No login here; the toggle is tested on its own.
            host.start();
            host.pressMenu("Włącz blok. ekranu", false);
            host.pressMenu("Wyłącz blok. ekranu", false);
            host.pressMenu("Włącz blok. ekranu", false);
            // Both toggles stay local: the server receives no request at all.
            assertTrue(host.server.requests().isEmpty());
        }
    }

    @Test
    public void alarmSendsTheAlarmThenTellsAllDrivers() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "21 60=0\n29 60=0 61=\"Wiadomość wysłana\"\n")) {
            MainActivity main = host.start();
            host.login("1234");
            // performClick returns true only when a click listener handled the tap.
            assertTrue(main.findViewById(R.id.layout_alarm).performClick());
            CDialogAlarm alarm = host.open(CDialogAlarm.class, shadowOf(main).getNextStartedActivity());

            TerminalHost.click(alarm, R.id.alarm_button_tak);
            Intent[] started = new Intent[1];
            // The first spinner sends request 21 and finishes by itself once the reply comes, so
            // the test waits for isFinishing rather than for shown content.
            CDialogInformacjaSpinnerAlarm first = child(host, alarm, CDialogInformacjaSpinnerAlarm.class, started);
            host.waitFor(first::isFinishing, 20000);
            assertTrue("the alarm answer is not shown: the screen closes by itself", first.isFinishing());
            assertTrue(host.request(21).length() > 0);
            // Handing that result back makes the alarm screen start a second spinner, which sends
            // request 29.
            TerminalHost.deliverResult(alarm, started[0], first);

            CDialogInformacjaSpinnerAlarm message = child(host, alarm, CDialogInformacjaSpinnerAlarm.class, started);
            host.waitFor(() -> shown(message, R.id.content), 20000);
            assertEquals("Wiadomość wysłana", text(message, R.id.informacja_textView));
            String sent = host.request(29);
            // Request 29 carries 52="-1", the marker "[ALARM:17]" in 53, and 54="1".
            assertTrue(sent, sent.contains("52=\"-1\"") && sent.contains("53=\"[ALARM:17]\"") && sent.contains("54=\"1\""));
            TerminalHost.click(message, R.id.informacja_button_ok);
            TerminalHost.deliverResult(alarm, started[0], message);
            // The alarm screen closes after the second result comes back.
            assertTrue(alarm.isFinishing());
        }
    }

    @Test
    public void anotherDriversAlarmIsConfirmedAndOpensTheMapOfHisTaxi() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            // No extra reply is scripted, so the reply spinner is only checked for closing, not
            // for shown content.
            CDialogPytanieWiadomosc prompt = prompt(host, CDialogPytanieWiadomosc.class, TerminalSettings.messageType, "[ALARM:23]", "");
            // The "[ALARM:23]" marker is replaced by text naming driver 23, and the confirm button
            // reads "OK".
            assertTrue(text(prompt, R.id.wiadomosc_textView).contains("Kierowca 23 włączył alarm."));
            assertEquals("OK", text(prompt, R.id.wiadomosc_button_tak));

            TerminalHost.click(prompt, R.id.wiadomosc_button_tak);
            Intent[] started = new Intent[1];
            CDialogInformacjaSpinner reply = child(host, prompt, CDialogInformacjaSpinner.class, started);
            host.waitFor(reply::isFinishing, 20000);
            String sent = host.request(99);
            assertTrue(sent, sent.contains("83=\"55\"") && sent.contains("52=\"OK\""));
            TerminalHost.deliverResult(prompt, started[0], reply);

            // After the reply result, the prompt starts CDialogMapa with extra "nr" holding the
            // driver number from the marker, then finishes.
            Intent map = shadowOf(prompt).getNextStartedActivity();
            assertEquals(CDialogMapa.class.getName(), map.getComponent().getClassName());
            assertEquals("23", map.getStringExtra("nr"));
            assertTrue(prompt.isFinishing());
        }
    }

    @Test
    public void alarmMarkerAfterAnotherBracketIsStillAnAlarm() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            // The marker is still found when another bracketed tag comes before it.
            CDialogPytanieWiadomosc prompt = prompt(host, CDialogPytanieWiadomosc.class, TerminalSettings.messageType, "[Pilne] [ALARM:23]", "");
            assertTrue(text(prompt, R.id.wiadomosc_textView).contains("Kierowca 23 włączył alarm."));
        }
    }

    @Test
    public void questionAnsweredNoSendsN() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            CDialogPytanieWiadomosc prompt = prompt(host, CDialogPytanieWiadomosc.class, TerminalSettings.messageType,
                    "Czy podjedziesz na Dworzec?", "99 60=0 61=\"Odpowiedź przyjęta\"\n");
            assertEquals("Czy podjedziesz na Dworzec?", text(prompt, R.id.wiadomosc_textView));

            TerminalHost.click(prompt, R.id.wiadomosc_button_nie);
            Intent[] started = new Intent[1];
            CDialogInformacjaSpinner reply = child(host, prompt, CDialogInformacjaSpinner.class, started);
            host.waitFor(() -> shown(reply, R.id.content), 20000);
            assertEquals("Odpowiedź przyjęta", text(reply, R.id.informacja_textView));
            String sent = host.request(99);
            // The reply echoes prompt id 83="55" and sends 80="1" with answer 52="N".
            assertTrue(sent, sent.contains("83=\"55\"") && sent.contains("80=\"1\"") && sent.contains("52=\"N\""));
            TerminalHost.click(reply, R.id.informacja_button_ok);
            TerminalHost.deliverResult(prompt, started[0], reply);
            assertTrue(prompt.isFinishing());
        }
    }

    @Test
    public void acceptedOrderOpensItsDetails() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            CDialogPytanieZlecenie prompt = prompt(host, CDialogPytanieZlecenie.class, TerminalSettings.orderType,
                    "Nowe zlecenie: Dworcowa 1", "90 60=0 61=\"Zlecenie przyjęte\" 83=55 77=\"Dworcowa 1\"\n");

            TerminalHost.click(prompt, R.id.wiadomosc_button_tak);
            Intent[] started = new Intent[1];
            CDialogHistoria order = child(host, prompt, CDialogHistoria.class, started);
            host.waitFor(() -> shown(order, R.id.content), 20000);
            assertEquals("Zlecenie przyjęte", text(order, R.id.historia_textView));
            String sent = host.request(90);
            // Accepting an order sends request 90 with 80="2" and the prompt id.
            assertTrue(sent, sent.contains("83=\"55\"") && sent.contains("80=\"2\""));
            TerminalHost.deliverResult(prompt, started[0], order);
            assertTrue(prompt.isFinishing());
        }
    }

    @Test
    public void rejectingAnOrderNeedsALongPressWhenTheSettingSaysSo() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            // commit writes synchronously, so the prompt reads the setting when it opens.
            android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putBoolean(TerminalSettings.keyLongClickOrderNo, true).commit();
            CDialogPytanieZlecenie prompt = prompt(host, CDialogPytanieZlecenie.class, TerminalSettings.orderType,
                    "Nowe zlecenie: Dworcowa 1", "92 60=0 61=\"Zlecenie odrzucone\"\n");

            TerminalHost.click(prompt, R.id.wiadomosc_button_nie);
            // With the setting on, a short tap only warns and starts nothing.
            assertEquals("Naciśnij i przytrzymaj dłużej,\naby odrzucić zlecenie.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(prompt).getNextStartedActivity());

            host.idle();
            host.idle();
            assertTrue(prompt.findViewById(R.id.wiadomosc_button_nie).performLongClick());
            // The long press opens CDialogHistoria, which sends request 92; the intent is not kept
            // since no result is delivered.
            child(host, prompt, CDialogHistoria.class, new Intent[1]);
            assertTrue(host.server.await("request 92 ", 20000));
            assertTrue(host.request(92).contains("83=\"55\""));
        }
    }
}
