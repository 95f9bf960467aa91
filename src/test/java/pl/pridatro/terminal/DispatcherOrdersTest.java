/*
 * Drives the dispatcher screens against a fake server whose script answers each request code, then
 * checks both what the screens show and the fields (52 to 55 and others) the app sent. The shared
 * helpers come from DispatcherTest: openInbox and fromInboxMenu reach the screens, row, choose and
 * started work the lists, menus and launched intents, and q quotes XML for a reply. Each test
 * starts from LOGIN and DICTIONARIES and adds the replies its path needs, in the order the app
 * asks for them within one code. A finished child screen is connected back to its parent with
 * TerminalHost.deliverResult, after which the parent is expected to close.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.pridatro.terminal.DispatcherTest.DICTIONARIES;
import static pl.pridatro.terminal.DispatcherTest.choose;
import static pl.pridatro.terminal.DispatcherTest.fromInboxMenu;
import static pl.pridatro.terminal.DispatcherTest.openInbox;
import static pl.pridatro.terminal.DispatcherTest.q;
import static pl.pridatro.terminal.DispatcherTest.row;
import static pl.pridatro.terminal.DispatcherTest.started;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.shown;
import static pl.pridatro.terminal.TerminalHost.text;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dispatcher's orders, from the inbox that MainActivity's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherOrdersTest {
    /**
     * Order reply used by two tests; zzl 1 marks an order from the client app and wym is a bit
     * set, 6 being 2 plus 4.
     */
    static final String ORDER = "<zlecenia><row idx='7' tel='600100200' adr='Dworcowa 1' cty='Gdańsk' opi='2 walizki' wym='6' zzl='1'/></zlecenia>";

    static boolean checked(CDialogDyspozytorMobilnyZlecenie form, int id) {
        // Casts without checking, so id must name a CheckBox in the form's layout.
        return ((CheckBox) form.findViewById(id)).isChecked();
    }

    /** Takes the inbox's first entry; returns the order form it opens, once the order shows. */
    static CDialogDyspozytorMobilnyZlecenie takenOrder(TerminalHost host) throws Exception {
        CDialogDyspozytorMobilny inbox = openInbox(host);
        // Clicks the inbox row at position 1 and confirms with the positive button; started then
        // fetches the intent that was launched and host.open creates the form from it.
        row(inbox, R.id.listView_lista_dyspozytor_mobilny, 1).performClick();
        host.press(DialogInterface.BUTTON_POSITIVE);
        CDialogDyspozytorMobilnyZlecenie form = host.open(CDialogDyspozytorMobilnyZlecenie.class,
                started(host, CDialogDyspozytorMobilnyZlecenie.class));
        // The form's content shows only once the order reply has filled it, so later checks read
        // filled fields.
        host.waitFor(() -> shown(form, R.id.content), 20000);
        return form;
    }

    @Test
    public void aScheduledOrderTakenFromTheInboxFillsTheForm() throws Exception {
        // The inbox row's r value decides which request takes the order: "TERMIN" is answered here
        // by 374, "ZLEC NP" in the next test by 367.
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES
                + "302 60=0 68=\"<l><row i='7' r='TERMIN' d='20240501123000' t='Dworcowa 1' o=''/></l>\"\n374 60=0 68=" + q(ORDER) + "\n")) {
            CDialogDyspozytorMobilnyZlecenie form = takenOrder(host);

            assertTrue(host.server.await("request 374 ", 1000));
            // 52 stays empty and 53 carries the inbox entry's i value, 7.
            assertTrue(host.server.await("52=\"\" 53=\"7\"", 1000));
            assertEquals("600100200", text(form, R.id.editText_telefon));
            assertEquals("Dworcowa 1", text(form, R.id.editText_zlecenie_dojazd));
            assertEquals("Gdańsk", text(form, R.id.editText_zlecenie_miasto));
            assertEquals("2 walizki", text(form, R.id.editText_zlecenie_opis));
            // wym 6: named order and air conditioning
            assertTrue(checked(form, R.id.zlecenie_imienny_checkBox));
            assertTrue(checked(form, R.id.zlecenie_klimatyzacja_checkBox));
            // wym 6 holds only the 4 and 2 bits, so kombi stays unchecked.
            assertFalse(checked(form, R.id.zlecenie_kombi_checkBox));
        }
    }

    @Test
    public void leavingARejectedAppOrderCancelsItWithTheChosenReason() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES
                + "302 60=0 68=\"<l><row i='7' r='ZLEC NP' d='20240501123000' t='Dworcowa 1' o=''/></l>\"\n367 60=0 68=" + q(ORDER) + "\n360 60=0\n")) {
            CDialogDyspozytorMobilnyZlecenie form = takenOrder(host);
            assertTrue(host.server.await("request 367 ", 1000));
            // The 367 path titles the form as a rejected order.
            assertEquals("Dyspozytor - zlecenie odrzucone", text(form, R.id.dm_tytul_ekranu));

            // an order from the client app (zzl 1) needs a reason before it is dropped, also on Back
            form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            host.idle();
            // Back leaves the form open and shows a dialog, which the test cancels before using
            // the exit button instead.
            assertFalse(form.isFinishing());
            TerminalHost.latestDialog().cancel();
            TerminalHost.click(form, R.id.dyspozytor_zlecenie_button_wyjscie);
            // The reason picked here travels in field 55 of the 360 request.
            choose(host, "Anulowane przez klienta");
            host.awaitScreen(CDialogDyspozytorMobilnyInformacja.class, 10000);
            assertTrue(host.server.await("request 360 ", 20000));
            // 54 stays empty here; the scheduled cancel below sends 1 and the recall from the
            // orders list 0.
            assertTrue(host.server.await("52=\"\" 53=\"7\" 54=\"\" 55=\"Anulowane przez klienta\"", 1000));
            assertTrue(form.isFinishing());
        }
    }

    @Test
    public void aScheduledOrderCancelledForTheClientLeavesTheList() throws Exception {
        // 302 gives an empty inbox, the first 304 a page with orders 15 and 16, the second 304 an
        // empty page, and 360 answers the cancel.
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n"
                + "304 60=0 68=\"<l><row idx='15' sta='0' red='4' adr='Długa 5' cty='Gdańsk' dys='Anna' dam='2024-05-01 10:00'"
                + " ter='2024-05-02 08:00' wym='2' tel='600100200'/>"
                + "<row idx='16' sta='0' red='2' adr='Polna 7' cty='Gdańsk' dam='2024-05-01 11:00' ter='2024-05-02 09:00'"
                + " dwp='2024-05-01 11:00'/></l>\"\n304 60=0 68=\"<l/>\"\n360 60=0\n")) {
            fromInboxMenu(host, "Zlecenia terminowe");
            CDialogDyspozytorMobilnyTerminowe timed = host.awaitContent(CDialogDyspozytorMobilnyTerminowe.class);
            assertTrue(host.server.await("request 304 ", 1000));

            // position 0 is the paging header
            View order = row(timed, R.id.listView_lista_dyspozytor_mobilny_terminowe, 1);
            assertEquals("15", text(order, R.id.lista_row_dyspozytor_zlecenie_id));
            assertEquals("Długa 5", text(order, R.id.lista_row_dyspozytor_zlecenie_adres));
            // red 4 is shown as "R:4", and the ter time is turned from year-first into day-first
            // order.
            assertEquals("R:4", text(order, R.id.lista_row_dyspozytor_zlecenie_rejon_dojazdu));
            assertEquals("02.05.2024 08:00", text(order, R.id.lista_row_dyspozytor_zlecenie_termin));
            // wym 2 alone reads as air conditioning only.
            assertEquals("Wymogi: klimatyzacja.", text(order, R.id.lista_row_dyspozytor_zlecenie_wymagania));
            assertEquals("Dyspozytor wpisujący: Anna", text(order, R.id.lista_row_dyspozytor_zlecenie_dyspozytor));

            // The row's menu offers "Anuluj"; the positive button confirms it and sends 360 with
            // 54 set to 1.
            order.performClick();
            choose(host, "Anuluj");
            host.press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(host.server.await("request 360 ", 20000));
            assertTrue(host.server.await("52=\"\" 53=\"15\" 54=\"1\"", 1000));
            ListView list = timed.findViewById(R.id.listView_lista_dyspozytor_mobilny_terminowe);
            // Waits until the adapter drops from four items (header, orders 15 and 16, footer) to
            // three.
            host.waitFor(() -> list.getAdapter().getCount() == 3, 10000);
            // the other order stays between the header and the footer, also after the empty next page
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("16", text(row(timed, R.id.listView_lista_dyspozytor_mobilny_terminowe, 1), R.id.lista_row_dyspozytor_zlecenie_id));
        }
    }

    @Test
    public void anOrderCancelledFromTheOrdersListShowsItsNewStatus() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n"
                + "306 60=0 68=\"<l><row idx='21' sta='0' tax='33' tel='600100200' adr='1' cty='Gdańsk' uli='Dworcowa' mwy='18'/></l>\"\n"
                + "306 60=0 68=\"<l/>\"\n360 60=0\n")) {
            CDialogDyspozytorMobilny inbox = openInbox(host);
            TerminalHost.click(inbox, R.id.lista_dyspozytor_mobilny_button_zlecenia);
            CDialogDyspozytorMobilnyZlecenia orders = host.awaitContent(CDialogDyspozytorMobilnyZlecenia.class);
            assertTrue(host.server.await("request 306 ", 1000));
            // The first page is asked for with 52 at Integer.MAX_VALUE and 53 at -1.
            assertTrue(host.server.await("52=\"2147483647\" 53=\"-1\"", 1000));
            View order = row(orders, R.id.listView_lista_dyspozytor_zlecenia, 0);
            assertEquals("33", text(order, R.id.lista_row_dyspozytor_zlecenie_taxi));
            // sta 0 is shown as "przyjęte" and mwy 18 as the dispatcher-chosen method.
            assertEquals("przyjęte", text(order, R.id.lista_row_dyspozytor_zlecenie_status));
            assertEquals("W-wybrany przez dyspozytora", text(order, R.id.lista_row_dyspozytor_zlecenie_metoda_wyboru));

            order.performClick();
            // "Odwołaj zlecenie" sends 360 at once, with no reason in 55, and opens the info
            // screen.
            choose(host, "Odwołaj zlecenie");
            CDialogDyspozytorMobilnyInformacja info = host.open(CDialogDyspozytorMobilnyInformacja.class,
                    started(host, CDialogDyspozytorMobilnyInformacja.class));
            assertTrue(host.server.await("request 360 ", 20000));
            assertTrue(host.server.await("52=\"\" 53=\"21\" 54=\"0\" 55=\"\"", 1000));
            host.waitFor(info::isFinishing, 10000);
            // Once the info screen finishes, the same row 0 shows "odwołane".
            assertEquals("odwołane", text(row(orders, R.id.listView_lista_dyspozytor_zlecenia, 0), R.id.lista_row_dyspozytor_zlecenie_status));
        }
    }

    @Test
    public void aNewOrderForTheLookedUpClientIsSavedAndReadBackWithItsRequirements() throws Exception {
        // The script lists 378 before 320 though the lookup goes out first, so the fake server
        // hands out replies by request code.
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n378 60=0\n"
                + "320 60=0 68=\"<l><row tel='600100200' kkt='Firma X' kad='Długa 5' kmi='Gdańsk' klm='2' kko='stały klient'/></l>\"\n")) {
            CDialogDyspozytorMobilny inbox = openInbox(host);
            TerminalHost.click(inbox, R.id.lista_dyspozytor_mobilny_button_nowe);
            CDialogDyspozytorMobilnyZlecenie form = host.awaitScreen(CDialogDyspozytorMobilnyZlecenie.class, 10000);
            ((EditText) form.findViewById(R.id.editText_telefon)).setText("600100200");
            TerminalHost.click(form, R.id.zlecenie_button_telefon_enter);
            assertTrue(host.server.await("request 320 ", 20000));
            // The lookup sends the typed phone number in 52, and the 320 row fills the client
            // panel.
            assertTrue(host.server.await("52=\"600100200\"", 1000));
            host.waitFor(() -> shown(form, R.id.dyspozytor_zlecenie_textView_firma), 10000);
            assertEquals("Firma X", text(form, R.id.dyspozytor_zlecenie_textView_firma));
            // klm 2 is shown as the count 2.
            assertEquals("2", text(form, R.id.dyspozytor_zlecenie_textView_miny_ilosc));
            assertEquals("stały klient", text(form, R.id.dyspozytor_zlecenie_textView_komentarz_text));

            ((EditText) form.findViewById(R.id.editText_zlecenie_dojazd)).setText("Dworcowa 1");
            ((EditText) form.findViewById(R.id.editText_zlecenie_miasto)).setText("Gdańsk");
            // Three requirement boxes are ticked, which the orders list later reads back in this
            // order.
            form.findViewById(R.id.zlecenie_klimatyzacja_checkBox).performClick();
            form.findViewById(R.id.zlecenie_kombi_checkBox).performClick();
            form.findViewById(R.id.zlecenie_fotelik_checkBox).performClick();
            TerminalHost.click(form, R.id.dyspozytor_zlecenie_button_zlecenie);
            // "Zapisz do terminowych" is confirmed with the positive button and sends 378 while
            // the info screen shows.
            choose(host, "Zapisz do terminowych");
            host.press(DialogInterface.BUTTON_POSITIVE);
            Intent toInfo = started(host, CDialogDyspozytorMobilnyInformacja.class);
            CDialogDyspozytorMobilnyInformacja info = host.open(CDialogDyspozytorMobilnyInformacja.class, toInfo);
            assertTrue(host.server.await("request 378 ", 20000));
            host.waitFor(info::isFinishing, 10000);
            // The info screen's result goes back to the form, which then finishes.
            TerminalHost.deliverResult(form, toInfo, info);
            assertTrue(form.isFinishing());

            // the saved order, as the orders list reads it back
            String sent = host.request(378);
            // Cuts the order XML out of the logged 378 request, from just after 53=" to the last
            // quote before the " -> " that joins the request to its reply in the log.
            String xml = sent.substring(sent.indexOf(" 53=\"") + 5, sent.lastIndexOf("\"  ->  "));
            // The saved XML becomes the orders list's 306 reply, followed by an empty page.
            host.server.replies(LOGIN + "306 60=0 68=" + q(xml) + "\n306 60=0 68=\"<l/>\"\n");
            TerminalHost.click(inbox, R.id.lista_dyspozytor_mobilny_button_zlecenia);
            CDialogDyspozytorMobilnyZlecenia orders = host.awaitContent(CDialogDyspozytorMobilnyZlecenia.class);
            View order = row(orders, R.id.listView_lista_dyspozytor_zlecenia, 0);
            assertEquals("600100200", text(order, R.id.lista_row_dyspozytor_zlecenie_telefon));
            // The address reads city first, then the street and number typed into the form.
            assertEquals("Gdańsk, Dworcowa 1", text(order, R.id.lista_row_dyspozytor_zlecenie_adres));
            assertEquals("Wymogi: klimatyzacja, kombi, fotelik.", text(order, R.id.lista_row_dyspozytor_zlecenie_wymogi));
        }
    }

    @Test
    public void aSuggestedTaxiGetsTheOrderOnItsTerminal() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + DICTIONARIES + "302 60=0\n396 60=0\n"
                + "390 60=0 68=\"<l><row tax='12' ifo='Taxi 12 - dojazd 3 min.' ppx='Dworcowa' mwy='2'/></l>\"\n")) {
            CDialogDyspozytorMobilny inbox = openInbox(host);
            TerminalHost.click(inbox, R.id.lista_dyspozytor_mobilny_button_nowe);
            CDialogDyspozytorMobilnyZlecenie form = host.awaitScreen(CDialogDyspozytorMobilnyZlecenie.class, 10000);
            ((EditText) form.findViewById(R.id.editText_zlecenie_dojazd)).setText("Dworcowa 1");
            TerminalHost.click(form, R.id.dyspozytor_zlecenie_button_zlecenie);
            // "Typuj taxi" opens the F12 screen, which asks with 390 and shows the suggested row's
            // ifo text.
            choose(host, "Typuj taxi");
            Intent toF12 = started(host, CDialogDyspozytorMobilnyF12.class);
            CDialogDyspozytorMobilnyF12 f12 = host.open(CDialogDyspozytorMobilnyF12.class, toF12);
            assertTrue(host.server.await("request 390 ", 20000));
            host.waitFor(() -> text(f12, R.id.f12_textView).length() > 0, 10000);
            assertEquals("Taxi 12 - dojazd 3 min.", text(f12, R.id.f12_textView));

            // Sending to the terminal issues 396 with the row's tax value and the address typed
            // into the form.
            TerminalHost.click(f12, R.id.f12_na_terminal);
            assertTrue(host.server.await("request 396 ", 20000));
            String sent = host.request(396);
            assertTrue(sent, sent.contains(" tax=\"12\"") && sent.contains(" adr=\"Dworcowa 1\""));
            host.waitFor(f12::isFinishing, 10000);
            // After F12 finishes, its result goes back to the form, which then finishes as well.
            TerminalHost.deliverResult(form, toF12, f12);
            assertTrue(form.isFinishing());
        }
    }
}
