/*
 * Drives the app under Robolectric against TerminalHost's scripted server. Each test queues the
 * server's replies, one per line as a request number followed by numbered fields, then enables the
 * mobile dispatcher from the main menu and works its inbox and sub-screens. It checks both the
 * rows shown and the fields of the requests the app sends. The static helpers build on one
 * another: enable logs in and confirms the menu entry, openInbox also waits for the content, and
 * fromInboxMenu then picks an inbox menu entry through choose. In these replies 60=0 is a normal
 * answer, while the error test shows a non-zero 60 whose field 61 text reaches the user.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.shown;
import static pl.pridatro.terminal.TerminalHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The mobile dispatcher's inbox and its own functions, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
    // 151: vehicle kinds and languages; 152: cities and streets, each with its dictionary hash
    static final String DICTIONARIES = "300 60=0 151=\"<d md5_admin='adm1'><rodzaj id='2' opis='Bus'/><jezyk id='5' opis='angielski'/></d>\""
            + " 152=\"<d md5_mapa='map1'><miasto_osm id='1' nazwa='Gdańsk'/><taxi id='3' id_miasta='1' nazwa='Dworcowa'/></d>\"\n";

    /** Logs in and enables the dispatcher from the main menu; returns the inbox as it opens. */
    static CDialogDyspozytorMobilny enable(TerminalHost host) throws Exception {
        // the app's exit leaves these so (tests of a class share the statics)
        TerminalSettings.dispatcherActive = false;
        // With no dictionaries loaded, enabling asks for them with request 300, which the first
        // test checks right after the inbox opens.
        TerminalSettings.terminalData = null;
        host.start();
        host.login("1234");
        // The false flag is a short press; the first test passes true for the long press that
        // switches the dispatcher off.
        host.pressMenu("Dyspozytor mobilny", false);
        // Confirms the question that the menu entry raises; the inbox opens after it.
        host.press(DialogInterface.BUTTON_POSITIVE);
        // The long wait covers the server round trips that enabling starts before the inbox screen
        // comes up.
        return host.awaitScreen(CDialogDyspozytorMobilny.class, 20000);
    }

    /** The inbox that enabling the dispatcher opens, once it shows. */
    static CDialogDyspozytorMobilny openInbox(TerminalHost host) throws Exception {
        CDialogDyspozytorMobilny inbox = enable(host);
        // The screen exists before its content shows, so tests read rows only after this wait.
        host.waitFor(() -> shown(inbox, R.id.content), 10000);
        return inbox;
    }

    /** Opens the inbox and picks an entry of its menu. */
    static void fromInboxMenu(TerminalHost host, String label) throws Exception {
        CDialogDyspozytorMobilny inbox = openInbox(host);
        // The inbox's own menu button raises a list dialog whose entries choose then picks by
        // label.
        inbox.findViewById(R.id.lista_dyspozytor_mobilny_button_menu).performClick();
        choose(host, label);
    }

    /**
     * Builds the row view straight from the adapter with no recycled view, so its texts can be
     * read without laying out the list; in the inbox, position 0 is the column header.
     */
    static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /** A value quoted for the reply file. */
    static String q(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: {"dm_sms":[]} becomes "{\"dm_sms\":[]}".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The next screen of this type the app asked for (its intent, for handing a result back). */
    static Intent started(TerminalHost host, Class<?> type) {
        // Idling first lets the app run its queued work, so a start it posted is recorded before
        // it is looked up.
        host.idle();
        Intent next = host.started(type);
        // Failing here names the missing screen rather than passing null on to host.open.
        if (next == null) throw new AssertionError(type.getSimpleName() + " was not started");
        return next;
    }

    /** Picks an entry of the latest list dialog by its label. */
    static void choose(TerminalHost host, String label) {
        AlertDialog dialog = TerminalHost.latestDialog();
        // getItems gives the labels in dialog order, so the index found here is the one
        // clickOnItem expects.
        List<CharSequence> items = java.util.Arrays.asList(shadowOf(dialog).getItems());
        // A missing label fails with the labels on offer instead of clicking index -1.
        assertTrue(label + " not in " + items, items.contains(label));
        shadowOf(dialog).clickOnItem(items.indexOf(label));
        host.idle();
    }

    @Test
    public void enablingLoadsTheDictionariesAndShowsTheInboxWhichThePollRefreshes() throws Exception {
        // The script answers login, dictionaries (300) and inbox (302) in that order; inbox rows
        // carry id i, kind r, times d and p as yyyyMMddHHmmss, place t and note o.
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES
                + "302 60=0 68=\"<l><row i='7' r='TERMIN' d='20240501123000' t='Dworcowa 1' o='2 osoby'/>"
                + "<row i='8' r='ZLECENIE' d='20240501124500' p='20240501130000' t='Długa 5' o=''/></l>\"\n")) {
            CDialogDyspozytorMobilny inbox = openInbox(host);

            assertTrue(host.server.await("request 300 ", 1000));
            ListView list = inbox.findViewById(R.id.listView_lista_dyspozytor_mobilny);
            // Three adapter rows: the column header plus the two entries.
            assertEquals(3, list.getAdapter().getCount());
            View first = row(inbox, R.id.listView_lista_dyspozytor_mobilny, 1);
            assertEquals("TERMIN", text(first, R.id.lista_dyspozytor_mobilny_w1_k1));
            assertEquals("Dworcowa 1", text(first, R.id.lista_dyspozytor_mobilny_w1_k2));
            // Only the hour and minute of d are shown: a d ending in 123000 gives 12:30.
            assertEquals("12:30", text(first, R.id.lista_dyspozytor_mobilny_w1_k3));
            assertEquals("2 osoby", text(first, R.id.lista_dyspozytor_mobilny_w2_k2));
            View order = row(inbox, R.id.listView_lista_dyspozytor_mobilny, 2);
            // The kind ZLECENIE is shown cut to ZLEC, and its row gives both times, d then p:
            // 12:45 > 13:00.
            assertEquals("ZLEC", text(order, R.id.lista_dyspozytor_mobilny_w1_k1));
            assertEquals("12:45 > 13:00", text(order, R.id.lista_dyspozytor_mobilny_w1_k3));
            // The dictionaries are parsed into terminalData: city id 1 maps to Gdańsk and vehicle
            // kind 2 to Bus.
            assertEquals("Gdańsk", TerminalSettings.terminalData.getPlaceName(1));
            assertEquals("Bus", TerminalSettings.terminalData.getKindLabel(2));

            // a poll of the dispatcher's type replaces the queue on the open inbox, and later
            // polls report the queued entries
            host.server.replies("1999 60=0 64=2 80=" + TerminalSettings.dispatcherType
                    + " 68=\"<l><row i='9' r='WIAD-T' d='20240501130500' t='Taxi 12' o='Jestem'/></l>\"\n1999 60=0 64=2\n");
            host.startPolling();
            // Each queued entry is echoed in field 84 as its id and kind, each followed by |, here
            // 9|WIAD-T|.
            assertTrue(host.server.await("84=\"9|WIAD-T|\"", 20000));
            host.idle();
            // The poll's list replaced the two entries, leaving the header plus the single WIAD-T
            // row.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("WIAD-T", text(row(inbox, R.id.listView_lista_dyspozytor_mobilny, 1), R.id.lista_dyspozytor_mobilny_w1_k1));

            // a long press switches it off; after the app's exit the stored dictionaries are
            // loaded again and their hashes sent with the next enabling
            host.pressMenu("Dyspozytor\n[wyłącz]", true);
            // The switch-off is reported in an info screen whose text contains wyłączona.
            assertTrue(host.awaitScreen(CDialogInformacjaSpinner.class, 10000).getIntent().getStringExtra("display").contains("wyłączona"));
            TerminalSettings.terminalData = null;
            host.pressMenu("Dyspozytor mobilny", false);
            host.press(DialogInterface.BUTTON_POSITIVE);
            // Fields 52 and 53 carry the md5_admin and md5_mapa values of the stored dictionaries,
            // adm1 and map1.
            assertTrue(host.server.await("52=\"adm1\" 53=\"map1\"", 20000));
        }
    }

    @Test
    public void confirmingAMessageSendsItsStatusAndDropsItFromTheInbox() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES
                + "302 60=0 68=\"<l><row i='9' r='WIAD-T' d='20240501130500' t='Taxi 12' o='Jestem'/></l>\"\n350 60=0\n")) {
            CDialogDyspozytorMobilny inbox = openInbox(host);
            // Position 1 is the first entry below the header; tapping it asks for confirmation.
            row(inbox, R.id.listView_lista_dyspozytor_mobilny, 1).performClick();
            host.press(DialogInterface.BUTTON_POSITIVE);

            // The info screen's intent is kept so its result can be delivered back to the inbox.
            Intent sent = started(host, CDialogDyspozytorMobilnyInformacja.class);
            CDialogDyspozytorMobilnyInformacja info = host.open(CDialogDyspozytorMobilnyInformacja.class, sent);
            assertTrue(host.server.await("request 350 ", 20000));
            // Field 52 is the tapped entry's id, i='9'; on failure the message lists every request
            // sent.
            assertTrue(host.server.requests().toString(), host.server.await("52=\"9\" 53=\"0\"", 1000));
            host.waitFor(info::isFinishing, 10000);
            // The entry is gone from the inbox once the finished info screen's result reaches it.
            TerminalHost.deliverResult(inbox, sent, info);
            // only the column header is left
            assertEquals(1, ((ListView) inbox.findViewById(R.id.listView_lista_dyspozytor_mobilny)).getAdapter().getCount());
        }
    }

    @Test
    public void taxiBreakSendsTheTaxiNumberAndShowsTheAnswer() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n330 60=0 61=\"Taxi 12 ma przerwę\"\n")) {
            fromInboxMenu(host, "Taxi -> przerwa");
            // The menu entry asks for the taxi number in a dialog whose view is a single EditText.
            AlertDialog ask = TerminalHost.latestDialog();
            ((EditText) shadowOf(ask).getView()).setText("12");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            CDialogDyspozytorMobilnyInformacja info = host.awaitScreen(CDialogDyspozytorMobilnyInformacja.class, 10000);
            assertTrue(host.server.await("request 330 ", 20000));
            // Request 330 sends the typed number in field 54, with 52 and 53 empty.
            assertTrue(host.server.await("52=\"\" 53=\"\" 54=\"12\"", 1000));
            TextView shown = info.findViewById(R.id.informacja_textView);
            // The answer's field 61 arrives after the screen opens, hence the wait for non-empty
            // text.
            host.waitFor(() -> shown.getText().length() > 0, 10000);
            assertEquals("Taxi 12 ma przerwę", shown.getText().toString());
        }
    }

    @Test
    public void anErrorAnswerToTheInboxShowsItsTextAndClosesIt() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=5 61=\"Brak uprawnień dyspozytora\"\n")) {
            // enable returns as soon as the inbox screen is up; the refusal then closes it.
            CDialogDyspozytorMobilny inbox = enable(host);

            CDialogInformacjaSpinner info = host.awaitScreen(CDialogInformacjaSpinner.class, 20000);
            // The 60=5 reply's field 61 becomes the info text unchanged.
            assertEquals("Brak uprawnień dyspozytora", info.getIntent().getStringExtra("display"));
            assertTrue(inbox.isFinishing());
        }
    }

    @Test
    public void aMessageGoesToTheTaxiChosenOnTheNumpad() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n352 60=0\n")) {
            fromInboxMenu(host, "Wyślij wiadomość");
            CDialogDyspozytorMobilnyWiadomosc composer = host.open(CDialogDyspozytorMobilnyWiadomosc.class,
                    started(host, CDialogDyspozytorMobilnyWiadomosc.class));
            // The recipient button opens the numpad, whose result brings the chosen number back.
            TerminalHost.click(composer, R.id.nowa_wiadomosc_button_do);
            Intent toNumpad = started(host, CDialogNumpad.class);
            CDialogNumpad numpad = host.open(CDialogNumpad.class, toNumpad);
            TerminalHost.type(numpad, "12");
            TerminalHost.click(numpad, R.id.numpad_button_ok);
            // The numpad's result is handed to the composer, which then shows the taxi number.
            TerminalHost.deliverResult(composer, toNumpad, numpad);
            assertEquals("12", text(composer, R.id.nowa_wiadomosc_textView_taxi));

            ((EditText) composer.findViewById(R.id.nowa_wiadomosc_editText)).setText("Podjedź na Dworcową");
            TerminalHost.click(composer, R.id.nowa_wiadomosc_button_tak);
            Intent toInfo = started(host, CDialogDyspozytorMobilnyInformacja.class);
            CDialogDyspozytorMobilnyInformacja info = host.open(CDialogDyspozytorMobilnyInformacja.class, toInfo);
            // Request 352 carries taxi 12 in field 52, the typed text in 53, and zero in 54 and
            // 55.
            assertTrue(host.server.await("52=\"12\" 53=\"Podjedź na Dworcową\" 54=\"0\" 55=\"0\"", 20000));
            host.waitFor(info::isFinishing, 10000);
            TerminalHost.deliverResult(composer, toInfo, info);
            assertTrue("the composer stays open", composer.isFinishing());
        }
    }

    @Test
    public void theMessageListShowsTheSmsOfTheReply() throws Exception {
        // The reply's field 123 holds JSON, so q escapes its quotes for the reply line.
        String sms = "{\"dm_sms\":[{\"i\":31,\"s\":0,\"st\":\"nowa\",\"da\":\"2024-05-01 13:00\",\"o\":\"600100200\","
                + "\"d\":\"\",\"t\":\"SMSB\",\"a\":\"\",\"do\":\"\",\"dy\":\"\",\"m\":\"Proszę taxi na Długą 5\"}]}";
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n308 60=0 123=" + q(sms)
                + "\n308 60=0 123=" + q("{\"dm_sms\":[]}") + "\n")) {
            fromInboxMenu(host, "Lista wiadomości");
            CDialogDyspozytorMobilnyWiadomosci messages = host.awaitContent(CDialogDyspozytorMobilnyWiadomosci.class);

            assertTrue(host.server.await("request 308 ", 1000));
            // The first 308 request sends Integer.MAX_VALUE in field 52 and -1 in 53.
            assertTrue(host.server.await("52=\"2147483647\" 53=\"-1\"", 1000));
            // This list has no header: position 0 is the first message.
            View first = row(messages, R.id.listView_lista_dyspozytor_zlecenia, 0);
            assertEquals("Proszę taxi na Długą 5", text(first, R.id.lista_row_dyspozytor_wiadomosc_tresc));
            // Type t SMSB labels the sender as an SMS number, shown from field o.
            assertEquals("SMS z numeru:", text(first, R.id.lista_row_dyspozytor_wiadomosc_od_static));
            assertEquals("600100200", text(first, R.id.lista_row_dyspozytor_wiadomosc_od));
        }
    }

    @Test
    public void aNumberRemovedFromTheBlacklistLeavesTheReloadedList() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n"
                + "410 60=0 68=\"<l><row t='600100200' d='2024-06-30 12:00' w='Anna' i='2024-06-01 12:00' k='wyzwiska'/></l>\"\n410 60=0 68=\"<l/>\"\n"
                + "414 60=0\n")) {
            fromInboxMenu(host, "Czarna lista telefonów");
            CDialogDyspozytorMobilnyCzarnaLista blacklist = host.awaitContent(CDialogDyspozytorMobilnyCzarnaLista.class);
            ListView list = blacklist.findViewById(R.id.listView_lista_czarna_lista);
            // One entry and no header row.
            assertEquals(1, list.getAdapter().getCount());
            View entry = row(blacklist, R.id.listView_lista_czarna_lista, 0);
            assertEquals("600100200", text(entry, R.id.lista_row_telefon));
            assertEquals("wyzwiska", text(entry, R.id.lista_row_komentarz));
            assertEquals("2024-06-01 12:00", text(entry, R.id.lista_row_data_od));
            assertEquals("2024-06-30 12:00", text(entry, R.id.lista_row_data_do));

            entry.performClick();
            // Tapping an entry raises a list dialog of actions for it.
            choose(host, "Usuń z czarnej listy");
            host.press(DialogInterface.BUTTON_POSITIVE);
            Intent toInfo = started(host, CDialogDyspozytorMobilnyInformacja.class);
            CDialogDyspozytorMobilnyInformacja info = host.open(CDialogDyspozytorMobilnyInformacja.class, toInfo);
            assertTrue(host.server.await("request 414 ", 20000));
            // Request 414 sends the phone in field 53 with 52 empty.
            assertTrue(host.server.await("52=\"\" 53=\"600100200\"", 1000));
            host.waitFor(info::isFinishing, 10000);
            TerminalHost.deliverResult(blacklist, toInfo, info);
            // After the info result the list is fetched again, and the second 410 reply is empty.
            host.waitFor(() -> list.getAdapter().getCount() == 0, 20000);
            assertEquals(0, list.getAdapter().getCount());
        }
    }
}
