package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.cell;
import static pl.pridatro.terminal.TerminalHost.shown;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Values the server hands over at login or in a reply, reaching the screens that read them: the
 * server level of the settings XML (P1), the SMS templates (field 88), field 114 on the stand
 * board, and the shown order's id with the order-status commands.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromServerTest {
    // login reply whose settings XML (field 150) names server level 1
    static final String LEVEL_1 = "1 60=0 64=2 150=\"<ust><var n=\\\"0\\\" P1=\\\"1\\\"/></ust>\"\n1999 60=0 64=2\n";

    @Test
    public void serverLevelOneOpensTheRefreshingOrdersListFilledFromTheReplyXml() throws Exception {
        // The 42 reply's field 68 holds one row. The assertions expect its date in the first
        // column and its address prefixed with "[ODWOŁANE]" in the third.
        try (TerminalHost host = new TerminalHost(LEVEL_1 + "42 60=0 68=\"<z><row i=\\\"901\\\" s=\\\"1\\\""
                + " d=\\\"05.01\\\" t=\\\"12:30\\\" o=\\\"Dworcowa 1\\\"/></z>\"\n")) {
            CDialogListaOdswiezanaSpinner list = host.openFromMenu(CDialogListaOdswiezanaSpinner.class, 10000, "Podgląd zleceń");
            // Waiting for "request 42 " in the log confirms that the list asked the server before
            // its rows are checked.
            assertTrue(host.server.await("request 42 ", 10000));
            ListView view = list.findViewById(R.id.listView_lista_dynamiczna);
            // The list may carry header views, so data rows are counted past getHeaderViewsCount,
            // and the first data row sits at that index.
            host.waitFor(() -> view.getAdapter().getCount() > view.getHeaderViewsCount(), 20000);
            int first = view.getHeaderViewsCount();
            assertTrue("the list stayed empty", view.getAdapter().getCount() > first);
            assertEquals("05.01", cell(view, first, R.id.lista_k1));
            assertEquals("[ODWOŁANE]\nDworcowa 1", cell(view, first, R.id.lista_k3));
        }
    }

    @Test
    public void telefonDoKlientaSendsTheShownOrderAsSixthParameterOnLevelOne() throws Exception {
        // The 17 reply gives the history screen order 555. On level 1 the "Telefon do klienta"
        // command is expected to carry that id as field 191.
        try (TerminalHost host = new TerminalHost(LEVEL_1 + "17 60=0 61=\"Zlecenie 555\" 83=555 77=\"Dworcowa 1\"\n")) {
            CDialogHistoria h = host.openFromMenu(CDialogHistoria.class, 10000, "Historia zleceń");
            // The history content must be shown first, so the order id is known before the phone
            // command is pressed.
            host.waitFor(() -> shown(h, R.id.content), 20000);

            // Both presses are short, and "Telefon do klienta" is pressed after "Wiadomości" has
            // been pressed.
            host.pressMenu("Wiadomości", false);
            host.pressMenu("Telefon do klienta", false);
            host.awaitScreen(CDialogInformacjaSpinner.class, 10000);
            assertTrue(host.server.await("request 28 ", 20000));
            String sent = host.lastRequest();
            // The whole logged request is the failure message, so a missing or different 191 field
            // shows in the report.
            assertTrue(sent, sent.contains("request 28 ") && sent.contains("191=\"555\""));
        }
    }

    @Test
    public void smsButtonOffersTheTemplatesOfTheLoginReply() throws Exception {
        // Field 88 of the login reply lists two templates. The list shows three rows, with the
        // templates at rows 1 and 2 and row 0 not one of them.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 88=[\"Będę za 5 minut\",\"Czekam pod adresem\"]\n"
                + "1999 60=0 64=2\n17 60=0 61=\"Zlecenie 555\" 83=555 76=1\n")) {
            CDialogHistoria h = host.openFromMenu(CDialogHistoria.class, 10000, "Historia zleceń");
            host.waitFor(() -> shown(h, R.id.historia_button_sms), 20000);

            TerminalHost.click(h, R.id.historia_button_sms);
            CDialogListaStatyczna templates = host.awaitScreen(CDialogListaStatyczna.class, 10000);
            ListView view = templates.findViewById(R.id.listView_lista_statyczna);
            // Three rows for two templates puts the templates at indexes 1 and 2, which the next
            // lines read.
            assertEquals(3, view.getAdapter().getCount());
            assertEquals("Będę za 5 minut", cell(view, 1, R.id.lista_sms_w1_k1));
            assertEquals("Czekam pod adresem", cell(view, 2, R.id.lista_sms_w1_k1));
        }
    }

    @Test
    public void standBoardShowsField114AsZtdr() throws Exception {
        // LOGIN is TerminalHost's standard login script. The 10 reply adds only field 114, which
        // the board prints as "ZTDR: 3" in textView_ztpt.
        try (TerminalHost host = new TerminalHost(LOGIN + "10 60=0 114=3\n")) {
            CDialogSNP snp = host.openFromMenu(CDialogSNP.class, 10000, "Stan w rejonach");
            TextView ztdr = snp.findViewById(R.id.textView_ztpt);
            // The wait is on visibility because the view becomes visible only once the 10 reply
            // has been handled.
            host.waitFor(() -> ztdr.getVisibility() == View.VISIBLE, 20000);
            assertEquals("ZTDR: 3", ztdr.getText().toString());
        }
    }
}
