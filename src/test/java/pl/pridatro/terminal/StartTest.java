package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu pages, login and the status poll, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void menuPagesTurnWithButtonNineAndBackWithItsLongPress() throws Exception {
        // No replies are scripted, because these checks only read button labels.
        try (TerminalHost host = new TerminalHost("")) {
            host.start();
            assertEquals("Stan w rejonach", host.menuButton(1).getText().toString());
            assertEquals("Historia zleceń", host.menuButton(4).getText().toString());

            // idle() runs the main looper 300 ms ahead, so the relabelling is done before the
            // labels are read.
            host.menuButton(9).performClick();
            host.idle();
            assertEquals("Pracujący", host.menuButton(3).getText().toString());
            assertEquals("Wiadomości", host.menuButton(5).getText().toString());

            host.menuButton(9).performLongClick();
            host.idle();
            assertEquals("Stan w rejonach", host.menuButton(1).getText().toString());
        }
    }

    @Test
    public void aRotatedMainScreenHandsTheLoginBroadcastToOneReceiver() throws Exception {
        try (TerminalHost host = new TerminalHost("")) {
            host.start();
            // recreate() destroys this MainActivity and builds a new one, so exactly one matching
            // receiver means the old instance's registration is gone and the new instance has
            // registered its own.
            host.main.recreate();
            host.idle();
            assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream()
                    .filter(r -> r.intentFilter.hasAction("BROADCAST_LOGOWANIE")).count());
        }
    }

    @Test
    public void loginSendsThePasswordAndAppliesTheReply() throws Exception {
        // The first reply line starts with 1, like the login request, and carries the session
        // string. The second starts with 1999, like the poll's requests.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 62=\"SESJA001\"\n1999 60=0 64=2\n")) {
            MainActivity main = host.start();
            assertFalse(TerminalSettings.isTripActive());

            // login() presses menu button 1, types the digits on the numpad, presses OK and waits
            // up to 20 s for the login worker to finish.
            CDialogNumpad numpad = host.login("4321");

            String login = host.server.requests().get(0);
            assertTrue(login, login.contains("request 1 ") && login.contains("52=\"4321\"")
                    && login.contains("58=\"" + TerminalHost.LICENCE + "\""));
            // An accepted login ends by closing the numpad, so isFinishing() is true here.
            assertTrue("the numpad stays open", numpad.isFinishing());
            assertTrue(TerminalSettings.isTripActive());
            host.idle();
            // The reply reaches the status strip only once the main looper has run.
            assertEquals("Wolny do rejonu", ((TextView) main.findViewById(R.id.textViewStatusTitle)).getText().toString());

            // the session id of the reply names every later request
            host.startPolling();
            assertTrue(host.server.await("request 1999 title=\"SESJA001\"", 20000));
        }
    }

    @Test
    public void wrongPasswordIsRefusedByTheReply() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=2 61=\"Błędne hasło\"\n")) {
            host.start();
            CDialogNumpad numpad = host.login("1111");

            // A refused login closes the progress dialog rather than the numpad. The refusal text
            // from the reply reaches the information screen in its display extra.
            assertFalse("the numpad closed", numpad.isFinishing());
            assertFalse(TerminalSettings.isTripActive());
            CDialogInformacjaSpinner info = host.awaitScreen(CDialogInformacjaSpinner.class, 10000);
            assertTrue(info.getIntent().getStringExtra("display").contains("Błędne hasło"));
        }
    }

    @Test
    public void pollBringsTheNewOrderPrompt() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2\n1999 60=0 64=2\n")) {
            host.start();
            host.login("1234");
            host.server.replies("1999 60=0 64=2 80=" + TerminalSettings.orderType
                    + " 61=\"Nowe zlecenie: Dworcowa 1\" 83=123\n1999 60=0 64=2\n");
            host.startPolling();

            // awaitScreen keeps running the main looper and draining started activities, because
            // the prompt follows the poll's reply and not a call made here.
            CDialogPytanieZlecenie prompt = host.awaitScreen(CDialogPytanieZlecenie.class, 20000);
            assertEquals("Nowe zlecenie: Dworcowa 1",
                    ((TextView) prompt.findViewById(R.id.wiadomosc_textView)).getText().toString());
            // the next poll echoes the prompt's type and order id
            assertTrue(host.server.await("80=\"" + TerminalSettings.orderType + "\" 83=\"123\"", 10000));
        }
    }
}
