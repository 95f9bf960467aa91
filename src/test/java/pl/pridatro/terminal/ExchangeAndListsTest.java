/*
 * Opens the list and table screens reachable from the main menu against TerminalHost's scripted
 * server, checking which request each sends, how its reply is laid out and what tapping a row
 * shows. Replies carry either a flat JSON array in 67, read in fixed-size groups per row, or XML
 * in 68. The lists here put a header at position 0 before the data rows. Some screens follow later
 * polls (request 1999), where field 80 names what the poll carries; 3 brings the exchange with its
 * ids in 81. The answer and table helpers drive an exchange row's question and read a table
 * screen's cells.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.cell;
import static pl.pridatro.terminal.TerminalHost.rows;
import static pl.pridatro.terminal.TerminalHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exchange, the message and order lists and the statistics, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAndListsTest {

    @Test
    public void exchangeListShowsRequest36AndFollowsThePoll() throws Exception {
        // Field 67 holds three strings per order, address and region first, and 81 holds the order
        // ids, so one triple gives the header plus one row.
        try (TerminalHost host = new TerminalHost(LOGIN + "36 60=0 67=[\"Dworcowa 1\",\"R5\",\"kombi\"] 81=[7]\n")) {
            CDialogListaGielda list = host.openFromMenu(CDialogListaGielda.class, 10000, "Zlecenia dostępne");
            assertTrue(host.server.await("request 36 ", 10000));
            // The count includes the header row.
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            assertEquals("Dworcowa 1", cell(list.listView, 1, R.id.lista_gielda_w1_k1));
            assertEquals("R5", cell(list.listView, 1, R.id.lista_gielda_w1_k2));

            // a poll of the exchange type brings the new list, whose ids the next polls echo
            host.server.replies("1999 60=0 64=2 80=3 67=[\"Dworcowa 1\",\"R5\",\"kombi\",\"Polna 2\",\"R7\",\"\"] 81=[7,9]\n"
                    + "1999 60=0 64=2\n");
            host.startPolling();
            // The six strings make two orders, so three rows with the header, and the new order
            // comes after the kept 7.
            host.waitFor(() -> rows(list.listView) == 3, 20000);
            assertEquals("Polna 2", cell(list.listView, 2, R.id.lista_gielda_w1_k1));
            // The ids come back with each followed by |: [7,9] gives 7|9|.
            assertTrue(host.server.await("81=\"7|9|\"", 10000));

            // an empty exchange starts the countdown that closes the list
            host.server.replies("1999 60=0 64=2 80=3 67=[] 81=[]\n1999 60=0 64=2\n");
            // The countdown takes a while before the list finishes, hence the 30-second wait.
            host.waitFor(list::isFinishing, 30000);
            assertTrue(list.isFinishing());
        }
    }

    @Test
    public void recentMessagesListShowsRequest43AndTheFullText() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN
                + "43 60=0 67=[\"2024-05-01 10:00\",\"wszyscy\",\"Zebranie o 12\",\"2024-05-02 08:00\",\"17\",\"Oddzwoń\"]\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Wiadomości", "Ostatnie wiadom.");
            host.waitFor(() -> rows(list.listView) == 3, 10000);
            assertEquals("Zebranie o 12", cell(list.listView, 1, R.id.lista_wiadomosci_w1_k3));
            // Row 2 is the second message, sent to 17.
            assertEquals("17", cell(list.listView, 2, R.id.lista_wiadomosci_w1_k2));

            list.listView.getAdapter().getView(2, null, list.listView).performClick();
            CDialogInformacjaSpinner info = host.awaitScreen(CDialogInformacjaSpinner.class, 5000);
            // The info text joins the tapped row's fields under fixed headings.
            assertEquals("Wiadomość archiwalna\nData wysłania:\n2024-05-02 08:00\nWysłana do: 17\n\nOddzwoń",
                    info.getIntent().getStringExtra("display"));
        }
    }

    @Test
    public void announcementsListShowsRequest52() throws Exception {
        // Two strings per announcement: validity first, then text.
        try (TerminalHost host = new TerminalHost(LOGIN + "52 60=0 67=[\"do 31.05\",\"Nowy postój przy dworcu\"]\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Wiadomości", "Ogłoszenia");
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            assertEquals("Nowy postój przy dworcu", cell(list.listView, 1, R.id.lista_ogloszenia_w1_k2));
            list.listView.getAdapter().getView(1, null, list.listView).performClick();
            CDialogInformacjaSpinner info = host.awaitScreen(CDialogInformacjaSpinner.class, 5000);
            assertEquals("Ogłoszenie\nData obowiązywania:\ndo 31.05\n\nNowy postój przy dworcu",
                    info.getIntent().getStringExtra("display"));
        }
    }

    @Test
    public void ratingsAreAveragedFromTheXmlOfRequest39() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN
                + "39 60=0 68=\"<oceny><ocena o=\\\"maj 2024\\\" k=\\\"14\\\" p=\\\"18\\\" i=\\\"4\\\"/></oceny>\"\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Oceny klientów");
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            View row = list.listView.getAdapter().getView(1, null, list.listView);
            assertEquals("maj 2024", text(row, R.id.lista_oceny_w2_k1));
            // Stars are the sums divided by the count i: k gives 14/4 = 3.5 and p gives 18/4 =
            // 4.5.
            assertEquals(3.5f, ((RatingBar) row.findViewById(R.id.lista_oceny_w2_k2)).getRating(), 0.01f);
            assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.lista_oceny_w2_k3)).getRating(), 0.01f);
        }
    }

    /** Taps an exchange row, answers the question with the button, and brings up the order screen it opens. */
    static CDialogHistoria answer(TerminalHost host, CDialogListaGielda list, int position, int button) throws Exception {
        // Tapping an order row opens the question screen CDialogPytanieGielda.
        list.listView.getAdapter().getView(position, null, list.listView).performClick();
        CDialogPytanieGielda question = host.awaitScreen(CDialogPytanieGielda.class, 5000);
        host.idle();
        host.idle();
        // The button is the question's yes or no, wiadomosc_button_tak or wiadomosc_button_nie.
        TerminalHost.click(question, button);
        // Both answers lead to a CDialogHistoria screen, which is returned for the caller to read.
        return host.awaitScreen(CDialogHistoria.class, 5000);
    }

    @Test
    public void exchangeOrderDeclinedLeavesTheListAndTakenOpensTheOrder() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "36 60=0 67=[\"Dworcowa 1\",\"R5\",\"\",\"Polna 2\",\"R7\",\"\"] 81=[7,9]\n"
                + "93 60=0 61=\"Zlecenie odrzucone\"\n91 60=0 61=\"Polna 2 - klient czeka\" 83=9 77=\"Polna 2\"\n")) {
            CDialogListaGielda list = host.openFromMenu(CDialogListaGielda.class, 10000, "Zlecenia dostępne");
            host.waitFor(() -> rows(list.listView) == 3, 10000);
            // the header row is no order to answer
            list.listView.getAdapter().getView(0, null, list.listView).performClick();
            host.idle();
            // No question screen was asked for.
            assertNull(host.started(CDialogPytanieGielda.class));

            answer(host, list, 1, R.id.wiadomosc_button_nie);
            assertTrue(host.server.await("request 93 ", 10000));
            // Declining sends request 93 with the order's id 7 in field 83 and the exchange type 3
            // in 80.
            assertTrue(host.lastRequest().contains("83=\"7\" 80=\"3\""));
            // The declined order leaves the list: the header plus Polna 2.
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            assertEquals("Polna 2", cell(list.listView, 1, R.id.lista_gielda_w1_k1));

            CDialogHistoria order = answer(host, list, 1, R.id.wiadomosc_button_tak);
            TextView text = order.findViewById(R.id.historia_textView);
            // The order screen shows the field 61 text of the 91 reply.
            host.waitFor(() -> text.getText().toString().equals("Polna 2 - klient czeka"), 10000);
            assertEquals("Polna 2 - klient czeka", text.getText().toString());
            assertTrue(host.lastRequest().contains("request 91 "));
            host.waitFor(list::isFinishing, 5000);
            assertTrue("the list stays open after the order was taken", list.isFinishing());
        }
    }

    @Test
    public void hiddenExchangeIsKeptFromTheScreenUntilShownAgain() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            // Hiding the exchange is confirmed in an info screen.
            CDialogInformacjaSpinner info = host.openFromMenu(CDialogInformacjaSpinner.class, 5000, "Giełda: nie pokazuj");
            assertTrue(info.getIntent().getStringExtra("display").startsWith("Zlecenia dostępne dla wszystkich nie będą wyświetlane"));

            // the exchange still comes and is tracked (its ids echoed), but no list opens
            host.server.replies("1999 60=0 64=2 80=3 67=[\"Dworcowa 1\",\"R5\",\"\"] 81=[7]\n1999 60=0 64=2\n");
            host.startPolling();
            assertTrue(host.server.await("81=\"7|\"", 20000));
            host.idle();
            Intent started;
            // Drains every recorded start, failing if any is the exchange list.
            while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
                assertFalse(started.getComponent().getClassName().endsWith("CDialogListaGielda"));
            }

            // Showing the exchange again makes the next exchange poll open the list.
            host.pressMenu("Giełda: pokazuj", false);
            host.server.replies("1999 60=0 64=2 80=3 67=[\"Polna 2\",\"R7\",\"\"] 81=[9]\n1999 60=0 64=2\n");
            CDialogListaGielda list = host.awaitScreen(CDialogListaGielda.class, 20000);
            assertEquals("Polna 2", cell(list.listView, 1, R.id.lista_gielda_w1_k1));
        }
    }

    @Test
    public void ordersPreviewOfAnOldServerIsTheStaticListOfRequest42() throws Exception {
        // With the plain login the preview is a static list; 67 holds time, address and region per
        // order.
        try (TerminalHost host = new TerminalHost(LOGIN + "42 60=0 67=[\"12:30\",\"Dworcowa 1\",\"R5\"]\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Podgląd zleceń");
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            assertEquals("Dworcowa 1", cell(list.listView, 1, R.id.lista_zlecenia_w1_k2));
            assertEquals("R5", cell(list.listView, 1, R.id.lista_zlecenia_w1_k3));
        }
    }

    @Test
    public void refreshingOrdersPreviewTakesTheStatusesOfPollField141() throws Exception {
        // This login's 150 settings (P1=1) make the same menu entry open the refreshed list
        // instead, answered with XML rows in 68.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 150=\"<ust><var n=\\\"0\\\" P1=\\\"1\\\"/></ust>\"\n1999 60=0 64=2\n"
                + "42 60=0 68=\"<z><row i=\\\"901\\\" s=\\\"0\\\" d=\\\"05.01\\\" t=\\\"12:30\\\" o=\\\"Dworcowa 1\\\"/></z>\"\n")) {
            CDialogListaOdswiezanaSpinner list = host.openFromMenu(CDialogListaOdswiezanaSpinner.class, 10000, "Podgląd zleceń");
            ListView view = list.listView;
            // The header plus order 901.
            host.waitFor(() -> view.getAdapter().getCount() == 2, 10000);
            assertEquals("Dworcowa 1", cell(view, 1, R.id.lista_k3));

            // the poll tells the order was cancelled and brings a newer one, which goes first
            host.server.replies("1999 60=0 64=2 80=0 141=\"<z><row i=\\\"901\\\" s=\\\"1\\\"/>"
                    + "<row i=\\\"905\\\" s=\\\"0\\\" d=\\\"05.01\\\" t=\\\"12:41\\\" o=\\\"Polna 2\\\"/></z>\"\n1999 60=0 64=2\n");
            host.startPolling();
            host.waitFor(() -> view.getAdapter().getCount() == 3, 20000);
            assertEquals("Polna 2", cell(view, 1, R.id.lista_k3));
            // Status s=1 marks order 901 cancelled, prefixing its text with [ODWOŁANE], and the
            // new 905 goes above it.
            assertEquals("[ODWOŁANE]\nDworcowa 1", cell(view, 2, R.id.lista_k3));
        }
    }

    @Test
    public void scheduledOrdersListShowsRequest47AndTheOrderText() throws Exception {
        // Three strings per order: date and time, text, region.
        try (TerminalHost host = new TerminalHost(LOGIN + "47 60=0 67=[\"06.01 07:00\",\"Lotnisko, 2 walizki\",\"R5\"]\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Terminowe");
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            assertEquals("Lotnisko, 2 walizki", cell(list.listView, 1, R.id.lista_terminowe_w1_k2));
            list.listView.getAdapter().getView(1, null, list.listView).performClick();
            CDialogInformacjaSpinner info = host.awaitScreen(CDialogInformacjaSpinner.class, 5000);
            assertEquals("Treść zlecenia terminowego:\n06.01 07:00\nRejon: R5\nLotnisko, 2 walizki",
                    info.getIntent().getStringExtra("display"));
        }
    }

    /** The texts of a table's rows, cells joined by "|", separators left out. */
    static String table(Activity screen) {
        TableLayout table = screen.findViewById(R.id.tablelayout);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Children that are not rows, the separators, are skipped.
            if (!(table.getChildAt(i) instanceof TableRow)) continue;
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder cells = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                // Hidden or empty cells are dropped, and the rest are joined by |.
                if (cell.getVisibility() == View.VISIBLE && cell.getText().length() > 0) cells.append(cells.length() > 0 ? "|" : "").append(cell.getText());
            }
            // Each row ends with a newline, even one left empty: a title row and a row of three
            // numbers give Title\n12|15|31\n.
            out.append(cells).append("\n");
        }
        return out.toString();
    }

    @Test
    public void valuableOrdersTableShowsTheXmlOfRequest25() throws Exception {
        // The taxi attribute's space-separated numbers become the cells of one row under a title
        // row.
        try (TerminalHost host = new TerminalHost(LOGIN + "25 60=0 68=\"<x><row taxi=\\\"12 15 31\\\"/></x>\"\n")) {
            CDialogTablicaStatycznaSpinner screen = host.openFromMenu(CDialogTablicaStatycznaSpinner.class, 10000, "Lista Zlec. Wartościowe");
            host.waitFor(() -> table(screen).length() > 0, 10000);
            assertEquals("Lista Zlecenia Wartościowe\n12|15|31\n", table(screen));
        }
    }

    @Test
    public void workingTaxisTableGroupsTheNumbersUnderTheirStand() throws Exception {
        // Five strings give two stands: the numbers after a stand name, including the separate
        // entry " 21", are gathered under it.
        try (TerminalHost host = new TerminalHost(LOGIN + "38 60=0 67=[\"Strefa Dworzec\",\"12 15 17\",\" 21\",\"Strefa Rynek\",\"3\"]\n")) {
            CDialogTablicaStatycznaSpinner screen = host.openFromMenu(CDialogTablicaStatycznaSpinner.class, 10000, "Pracujący");
            host.waitFor(() -> table(screen).length() > 0, 10000);
            assertEquals("Strefa Dworzec\n12|15|17|21\nStrefa Rynek\n3\n", table(screen));
        }
    }

    @Test
    public void dutyRosterListShowsRequest44() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "44 60=0 67=[\"Sobota 06.01\",\"12, 15, 31\"]\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Plan dyżurów");
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            assertEquals("Sobota 06.01", cell(list.listView, 1, R.id.lista_dyzury_w1_k1));
            assertEquals("12, 15, 31", cell(list.listView, 1, R.id.lista_dyzury_w1_k2));
        }
    }

    @Test
    public void districtStatisticsShowTheRowsAndTheTotalOfRequest32() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN
                + "32 60=0 68=\"<s><rejon r=\\\"5\\\" i=\\\"3\\\"/><rejon r=\\\"7\\\" i=\\\"4\\\"/><rejon s=\\\"7\\\"/></s>\"\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Liczba zleceń (60-min)");
            // The header, two districts and the total make four rows.
            host.waitFor(() -> rows(list.listView) == 4, 10000);
            assertEquals("7", cell(list.listView, 2, R.id.lista_statystyka_w1_k1));
            assertEquals("4", cell(list.listView, 2, R.id.lista_statystyka_w1_k2));
            // The total row's text ends with the s value.
            assertTrue(cell(list.listView, 3, R.id.lista_statystyka_w0).endsWith("razem: 7"));
        }
    }

    @Test
    public void monthlyCountAsksForTheMonthAndSendsItWithRequest48() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN
                + "48 60=0 68=\"<x><statystyka m=\\\"04.2024\\\"/><status o=\\\"12\\\" i=\\\"Gotówka\\\" t=\\\"0\\\"/></x>\"\n")) {
            host.start();
            host.login("1234");
            host.pressMenu("Liczba zleceń (mc)", false);
            AlertDialog month = TerminalHost.latestDialog();
            // The month question offers Poprzedni on its positive button.
            assertEquals("Poprzedni", month.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            month.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            CDialogListaStatycznaSpinner list = host.awaitScreen(CDialogListaStatycznaSpinner.class, 10000);
            assertTrue(host.server.await("request 48 ", 10000));
            // Choosing Poprzedni sends 52="1" with request 48.
            assertTrue(host.lastRequest().contains("52=\"1\""));
            host.waitFor(() -> rows(list.listView) == 2, 10000);
            // Row 0 titles the statistics with the month from m.
            assertEquals("Statystyka - 04.2024", cell(list.listView, 0, R.id.lista_statystyka_mc_w0));
            // The i label is shown padded with trailing spaces.
            assertEquals("Gotówka   ", cell(list.listView, 1, R.id.lista_statystyka_mc_w2_k1));
            assertEquals("12", cell(list.listView, 1, R.id.lista_statystyka_mc_w2_k2));
        }
    }

    @Test
    public void aRefusedListRequestClosesTheScreenAndShowsTheServerText() throws Exception {
        // Both requests are refused with 60=3 and a text in 61.
        try (TerminalHost host = new TerminalHost(LOGIN + "44 60=3 61=\"Brak planu dyżurów\"\n38 60=3 61=\"Brak danych\"\n")) {
            CDialogListaStatycznaSpinner list = host.openFromMenu(CDialogListaStatycznaSpinner.class, 10000, "Plan dyżurów");
            CDialogInformacjaSpinner info = host.awaitScreen(CDialogInformacjaSpinner.class, 10000);
            assertEquals("Brak planu dyżurów", info.getIntent().getStringExtra("display"));
            // The refused list closes itself.
            assertTrue(list.isFinishing());
            // the same text also comes in the app's general info window
            while (shadowOf(host.app).getNextStartedActivity() != null) { }

            host.pressMenu("Pracujący", false);
            // The table screen handles its refusal the same way: it shows the text and closes.
            CDialogTablicaStatycznaSpinner table = host.awaitScreen(CDialogTablicaStatycznaSpinner.class, 10000);
            info = host.awaitScreen(CDialogInformacjaSpinner.class, 10000);
            assertEquals("Brak danych", info.getIntent().getStringExtra("display"));
            assertTrue(table.isFinishing());
        }
    }
}
