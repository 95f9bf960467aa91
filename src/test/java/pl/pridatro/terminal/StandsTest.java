package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.cell;
import static pl.pridatro.terminal.TerminalHost.rows;
import static pl.pridatro.terminal.TerminalHost.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Stands and zones, from the menu, the stand board and the GPS. */
@RunWith(RobolectricTestRunner.class)
public class StandsTest {
    // zone 5 is the square 50.00-50.02 N, 19.00-19.02 E; the special zone 32000 (0x7D00) its southern half
    static final String ZONES = " 71=[\"5|5|1|2|3|4\",\"7D00|1|1|5|6|4\"] 72=\"1|1DCD65000B532B802|1DD072400B532B80"
            + "3|1DD072400B5638C04|1DCD65000B5638C05|1DCEEBA00B532B806|1DCEEBA00B5638C0\"";

    /** The numpad a menu button opened, given these keys and OK, its result handed back to MainActivity. */
    static void numpad(TerminalHost host, String prefill, String digits) {
        // getNextStartedActivity takes the intent off the shadow's queue, so this is the pad the
        // last menu press launched.
        Intent started = shadowOf(host.main.get()).getNextStartedActivity();
        CDialogNumpad pad = host.open(CDialogNumpad.class, started);
        // The prefill is checked before typing, and an empty digits string accepts it unchanged.
        assertEquals(prefill, text(pad, R.id.numpad_editText));
        TerminalHost.type(pad, digits);
        TerminalHost.click(pad, R.id.numpad_button_ok);
        // The pad's result goes back under the original intent, so MainActivity treats it as the
        // answer to its own request.
        TerminalHost.deliverResult(host.main.get(), started, pad);
    }

    /** Waits for a request of this code and checks that the last one carries the field. */
    static void assertSent(TerminalHost host, String code, String field) throws Exception {
        // The trailing space in "request <code> " keeps code 1 from matching 11 or 12.
        assertTrue("no request " + code, host.server.await("request " + code + " ", 10000));
        List<String> all = host.server.requests();
        String last = "";
        // Only the last request of this code is checked. An empty field makes the check pass
        // whenever such a request was sent.
        for (String r : all) if (r.contains("request " + code + " ")) last = r;
        assertTrue(last, last.contains(field));
    }

    @Test
    public void joiningAStandSendsTheNumberPrefilledWithTheOnlyZone() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2" + ZONES + "\n1999 60=0 64=2\n11 60=0 64=1\n")) {
            host.loggedIn();
            host.pressMenu("Na postój", false);
            // The pad opens prefilled with "5 ", the one ordinary zone in ZONES, and accepting it
            // sends 52="5" in request 11.
            numpad(host, "5 ", "");
            host.awaitScreen(CDialogInformacjaSpinner.class, 5000);
            assertSent(host, "11", "52=\"5\"");
            // The strip reaches "Na postoju" from the 64=1 of the 11 reply only after the
            // spinner's request completes, hence the wait before the check.
            host.waitFor(() -> host.strip().equals("Na postoju"), 10000);
            assertEquals("Na postoju", host.strip());
        }
    }

    @Test
    public void aFixInAZoneWhileWaitingOnAStandSendsTheAutomaticStand() throws Exception {
        // state 2 (active) and flag 1 (on a stand) arm the automatic stand
        try (TerminalHost host = new TerminalHost("1 60=0 64=1 70=2" + ZONES + "\n1999 60=0 64=1\n11 60=0 64=1\n")) {
            host.loggedIn();
            // 50.015 N, 19.01 E lies inside zone 5's square, so this fix alone produces request 11
            // with stand 5.
            host.gpsFix(50.015, 19.01, 5);
            assertSent(host, "11", "52=\"5\"");
        }
    }

    @Test
    public void leavingTheStandNeedsALongPress() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=1\n1999 60=0 64=1\n12 60=0 64=64\n")) {
            host.loggedIn();
            host.pressMenu("Z postoju", false);
            // A short press only shows this hint toast, and the long press that follows runs the
            // command.
            assertEquals("Naciśnij i przytrzymaj dłużej,\naby wywołać funkcję 'Z postoju'.", ShadowToast.getTextOfLatestToast());
            host.pressMenu("Z postoju", true);
            host.awaitScreen(CDialogInformacjaSpinner.class, 5000);
            // The empty field makes assertSent check only that request 12 was sent.
            assertSent(host, "12", "");
            // The 64=64 of the 12 reply appears on the strip as "W pracy".
            host.waitFor(() -> host.strip().equals("W pracy"), 10000);
            assertEquals("W pracy", host.strip());
        }
    }

    @Test
    public void freeToZoneSendsTheStandAndMinutesOfTheNumpad() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=64\n1999 60=0 64=64\n31 60=0 64=2\n")) {
            host.start();
            host.login("1234");
            host.pressMenu("Wolny do rejonu", false);
            // Free to zone opens an empty pad, and the typed 7 goes out as 52="7" in request 31.
            numpad(host, "", "7");
            host.awaitScreen(CDialogInformacjaSpinner.class, 5000);
            assertSent(host, "31", "52=\"7\"");
            host.waitFor(() -> host.strip().equals("Wolny do rejonu"), 10000);
            assertEquals("Wolny do rejonu", host.strip());
        }
    }

    @Test
    public void firstPlaceGoesToTheZoneOfTheGpsWithoutAsking() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2" + ZONES + "\n1999 60=0 64=2\n51 60=0 64=1\n")) {
            host.loggedIn();
            host.pressMenu("Wiadomości", false);
            host.pressMenu("Na pierwszego", false);
            // No numpad opens in between: the spinner follows the press, and request 51 carries
            // zone 5 unasked.
            host.awaitScreen(CDialogInformacjaSpinner.class, 5000);
            assertSent(host, "51", "52=\"5\"");
        }
    }

    /** The texts the board draws. */
    static List<String> drawn(View board) {
        // A Robolectric ShadowCanvas records each drawText call on the 800 by 800 bitmap canvas,
        // and the loop collects their texts in drawing order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void standBoardDrawsField89FollowsThePollAndOffersTheTaxiMenu() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "10 60=0 89=\"17\\n5:12,0,95;31,1,\\n7:\\n\"\n")) {
            CDialogSNP snp = host.openFromMenu(CDialogSNP.class, 5000, "Stan w rejonach");
            // The board's 10 request must carry field 73.
            assertSent(host, "10", "73=");
            View board = snp.findViewById(R.id.snp_view);
            host.waitFor(() -> drawn(board).contains("12 (1)"), 10000);
            assertTrue(drawn(board).toString(), drawn(board).containsAll(List.of("5", "12 (1)", "31", "7")));

            // The new script's poll reply carries a field 89 in which stand 5 lists taxis 12 and
            // 44, and 31 is absent.
            host.server.replies("1999 60=0 64=2 80=0 89=\"18\\n5:12,0,95;44,0,\\n\"\n1999 60=0 64=2\n");
            host.startPolling();
            host.waitFor(() -> drawn(board).contains("44"), 20000);
            // The board redraws from the poll reply alone: 44 now appears and 31 is gone.
            assertTrue(drawn(board).toString(), drawn(board).contains("44") && !drawn(board).contains("31"));

            // a tap on the taxi drawn first opens its menu
            host.tap(board, TerminalHost.drawnAt(board, "12 (1)"));
            AlertDialog menu = TerminalHost.latestDialog();
            ShadowAlertDialog items = shadowOf(menu);
            // In the taxi menu, item 0 opens the map and item 3 a message, each naming taxi 12.
            assertEquals("Mapa taxi 12", items.getItems()[0].toString());
            assertEquals("Wiadomość do taxi 12", items.getItems()[3].toString());
            items.clickOnItem(0);
            host.idle();
            Intent map = shadowOf(snp).getNextStartedActivity();
            assertEquals(CDialogMapa.class.getName(), map.getComponent().getClassName());
            // The map intent carries funkcja "mapa_taxi" and nr "12".
            assertEquals("mapa_taxi 12", map.getStringExtra("funkcja") + " " + map.getStringExtra("nr"));

            // the message screen it offers is addressed to the taxi
            host.tap(board, TerminalHost.drawnAt(board, "12 (1)"));
            shadowOf(TerminalHost.latestDialog()).clickOnItem(3);
            host.idle();
            CDialogWiadomosc message = host.open(CDialogWiadomosc.class, shadowOf(snp).getNextStartedActivity());
            // The message screen opens with the taxi radio button labelled "Taxi: 12" and already
            // checked.
            assertEquals("Taxi: 12", text(message, R.id.radioButtonWiadomoscTaxi));
            assertTrue(((RadioButton) message.findViewById(R.id.radioButtonWiadomoscTaxi)).isChecked());
        }
    }

    @Test
    public void standsInfoListShowsTheFourColumnsOfRequest37() throws Exception {
        // Request 37's field 67 is one row of four strings. The list then holds two rows, with the
        // data row at index 1.
        try (TerminalHost host = new TerminalHost(LOGIN + "37 60=0 67=[\"5 Dworzec\",\"3\",\"12, 15, 31\",\"\"]\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 5000, "Postoje info");
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            assertEquals("5 Dworzec", cell(list.listView, 1, R.id.lista_postoje_w1_k1));
            assertEquals("12, 15, 31", cell(list.listView, 1, R.id.lista_postoje_w1_k3_a));
        }
    }

    @Test
    public void crossingTheSpecialZoneBorderRaisesTheZoneChangeAlert() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2" + ZONES + "\n1999 60=0 64=2\n")) {
            host.loggedIn();
            // 50.015 N is in the northern half of zone 5, outside the special zone.
            host.gpsFix(50.015, 19.01, 5);
            // the app takes a fix a second at most
            for (int i = 0; i < 4; i++) host.idle();
            // 50.005 N falls in the southern half, the special zone 32000, so this fix crosses the
            // border.
            host.gpsFix(50.005, 19.01, 5);
            Intent alert = null;
            // Every started intent is drained, and the last CDialogInformacjaSpinnerStrefa one is
            // kept as the alert.
            for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().endsWith("CDialogInformacjaSpinnerStrefa")) alert = i;
            }
            assertEquals("Zmiana strefy:\n\n1", alert.getStringExtra("display"));
        }
    }

    @Test
    public void standQuickPanelSendsThePoleFromItsNumpadAndFollowsTheBreak() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=1\n1999 60=0 64=1\n")) {
            CDialogSNP snp = host.openFromMenu(CDialogSNP.class, 5000, "Stan w rejonach");
            // The quick stand panel is reached from the board's font button through the fast
            // menu's stand button.
            TerminalHost.click(snp, R.id.snp_button_font);
            CDialogFastMenu menu = host.awaitScreen(CDialogFastMenu.class, 5000);
            TerminalHost.click(menu, app.data.Constants.BUTTON_STAND);
            CDialogFastMenuPostoj panel = host.awaitScreen(CDialogFastMenuPostoj.class, 5000);

            Button breakButton = panel.findViewById(R.id.fastmenupostojbutton_przerwa);
            // The script is replaced before polling. The 41 reply answers the pole request, and
            // the poll reply with 64=33 shows the break button as "Koniec przerwy".
            host.server.replies("41 60=0 64=8\n1999 60=0 64=33\n");
            host.startPolling();
            host.waitFor(() -> breakButton.getVisibility() == View.VISIBLE, 20000);
            assertEquals("Koniec przerwy", breakButton.getText().toString());

            TerminalHost.click(panel, R.id.fastmenupostojbutton_slupek);
            Intent asked = shadowOf(panel).getNextStartedActivity();
            CDialogNumpad pad = host.open(CDialogNumpad.class, asked);
            TerminalHost.type(pad, "3");
            TerminalHost.click(pad, R.id.numpad_button_ok);
            // The pad's result goes back to the panel, which then starts the spinner that sends
            // request 41 with pole 3.
            TerminalHost.deliverResult(panel, asked, pad);
            Intent started = shadowOf(panel).getNextStartedActivity();
            CDialogInformacjaSpinner spinner = host.open(CDialogInformacjaSpinner.class, started);
            assertSent(host, "41", "52=\"3\"");
            // Waiting for RESULT_OK before delivering the spinner's result hands the panel a
            // completed request.
            host.waitFor(() -> shadowOf(spinner).getResultCode() == android.app.Activity.RESULT_OK, 10000);
            TerminalHost.deliverResult(panel, started, spinner);
            assertTrue("the panel stays open", panel.isFinishing());
        }
    }
}
