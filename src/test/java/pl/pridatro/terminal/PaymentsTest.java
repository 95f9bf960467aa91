/*
 * Drives the cashless settlements, the card-payment screens and the taximeter end to end, from the
 * app's start. Each test scripts the server's replies in a TerminalHost. Before host.start() it
 * sets what the driver would have set: the payment provider, the protection notice, and the
 * usage-access mode. It then opens a screen from the main menu or from the history screen. It
 * checks the text shown, the intents started for external apps or the request lines logged.
 * Results of external apps and of screens opened for a result are fed back by hand with
 * receiveResult or deliverResult.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.shown;
import static pl.pridatro.terminal.TerminalHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import app.data.Constants;
import payment.PaymentAppCheck;

/** Cashless settlements, card payments and the taximeter, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /** The payment provider and the one-time protection notice, as the driver set them in the settings. */
    static void provider(TerminalHost host, int paymentType, boolean noticeAnswered) {
        // The provider is stored as a string, as the settings screen stores it; the
        // protection-info flag is stored negated, so true means the notice is still due.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(TerminalSettings.keyPaymentTerminal, Integer.toString(paymentType))
                .putBoolean(TerminalSettings.keyPaymentTerminalProtectInfo, !noticeAnswered).commit();
    }

    static void usageAccess(TerminalHost host, int mode) {
        // Sets the usage-stats app op for this app's own uid and package, which the protection
        // feature looks up.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The order of the history screen with its RBG button, and the settlement form it opens. */
    static CDialogRozliczeniaBezgotowkowe settlementForm(TerminalHost host) throws Exception {
        // The history screen is awaited for its content, because the RBG button depends on the
        // order in the reply.
        CDialogHistoria h = host.openFromMenu(CDialogHistoria.class, 10000, "Historia zleceń");
        host.waitFor(() -> shown(h, R.id.content), 20000);
        assertTrue(shown(h, R.id.historia_button_rbg));
        TerminalHost.click(h, R.id.historia_button_rbg);
        return host.awaitScreen(CDialogRozliczeniaBezgotowkowe.class, 5000);
    }

    @Test
    public void cashlessSettlementIsConfirmedAndSent() throws Exception {
        // field 150 P1: the server's feature level, which adds the passenger to the settlement
        String login = "1 60=0 64=2 150=\"<u><var n=\\\"1\\\" P1=\\\"5\\\"/></u>\"\n1999 60=0 64=2\n";
        try (TerminalHost host = new TerminalHost(login + "17 60=0 61=\"Zlecenie 555\" 83=555 79=3\n"
                + "34 60=0 61=\"Rozliczenie przyjęte\"\n")) {
            CDialogRozliczeniaBezgotowkowe form = settlementForm(host);
            // both forms offered (rbg_ok 1 card + 2 code), card chosen
            assertTrue(shown(form, R.id.rbg_forma_platnosci_layout));
            assertTrue(((RadioButton) form.findViewById(R.id.rbg_radioButton_karta)).isChecked());
            assertTrue(shown(form, R.id.layout_pasazer));

            ((EditText) form.findViewById(R.id.editText_konto)).setText("4111");
            EditText amount = form.findViewById(R.id.editText_kwota);
            amount.setText("50");
            // The amount is typed in minor units and shown with two decimals: "50" becomes "0.50".
            assertEquals("0.50", amount.getText().toString());
            TerminalHost.click(form, R.id.button_rbg_wyslij);
            // 0.50 is below the minimum, so sending stops at a toast and no question screen opens.
            assertEquals(form.getString(R.string.rbg_toast_minimalna_kwota), ShadowToast.getTextOfLatestToast());

            amount.setText("2550");
            ((EditText) form.findViewById(R.id.editText_opis)).setText(" Dworzec ");
            ((EditText) form.findViewById(R.id.editText_pasazer)).setText("Jan Nowak");
            TerminalHost.click(form, R.id.button_rbg_wyslij);
            CDialogPytanieRBG question = host.awaitScreen(CDialogPytanieRBG.class, 5000);
            // Worked example: "2550" shows as 25.50, the description " Dworzec " is trimmed to
            // "Dworzec", and the passenger line appears because of the feature level set by the
            // login.
            assertEquals("Czy wysłać wpisane rozliczenie do systemu:\n\npłatność: karta\nnumer: 4111\nkwota: 25.50"
                    + "\npasażer: Jan Nowak\nopis: Dworzec", text(question, R.id.wiadomosc_textView));

            host.idle(); // the prompt ignores taps in its first 400 ms
            TerminalHost.click(question, R.id.wiadomosc_button_tak);
            CDialogInformacjaSpinnerRBG answer = host.awaitScreen(CDialogInformacjaSpinnerRBG.class, 5000);
            assertTrue(host.server.await("request 34 ", 10000));
            assertTrue(host.server.logText().contains(
                    "52=\"555\" 53=\"4111\" 54=\"2550\" 55=\"Dworzec\" 190=\"0\" 191=\"Jan Nowak\""));
            host.waitFor(() -> shown(answer, R.id.content), 10000);
            assertEquals("Rozliczenie przyjęte", text(answer, R.id.informacja_textView));
            // the accepted settlement closes the form
            assertTrue(form.isFinishing());
        }
    }

    @Test
    public void companyListFillsTheCardOfTheChosenCompany() throws Exception {
        // Field 79 is 1 here, so only the card form is offered; the request 24 reply lists one
        // company with two accounts.
        try (TerminalHost host = new TerminalHost(LOGIN + "17 60=0 61=\"Zlecenie 555\" 83=555 79=1\n"
                + "24 60=0 68=\"<firmy><firma n=\\\"Taxi Sp.\\\" a=\\\"TS\\\" m=\\\"Poznań\\\">"
                + "<konto k=\\\"7001\\\" o=\\\"2030-01\\\"/><konto k=\\\"7002\\\" o=\\\"2030-01\\\"/></firma></firmy>\"\n")) {
            CDialogRozliczeniaBezgotowkowe form = settlementForm(host);
            TerminalHost.click(form, R.id.rbg_button_lista_klientow);
            // The list is started for a result by the form, so the test takes that intent and
            // creates the list screen from it.
            Intent asked = shadowOf(form).getNextStartedActivity();
            CDialogListaStatycznaSpinner_V2 list = host.open(CDialogListaStatycznaSpinner_V2.class, asked);
            assertTrue(host.server.await("request 24 ", 10000));
            host.waitFor(() -> shown(list, R.id.content), 10000);

            ListView rows = list.findViewById(R.id.listView_lista);
            // Lays out the list's rows so getChildAt can reach them; row 1 is the company.
            shadowOf(rows).populateItems();
            View company = rows.getChildAt(1);
            assertEquals("Taxi Sp.", text(company, R.id.lista_k1));
            assertEquals("TS, Poznań", text(company, R.id.lista_k2));
            assertEquals(View.VISIBLE, company.findViewById(R.id.lista_k3).getVisibility());
            // Choosing the company fills the form's account with the first account of that
            // company, 7001, once the result is delivered.
            assertTrue(company.performClick());

            TerminalHost.deliverResult(form, asked, list);
            assertEquals("7001", text(form, R.id.editText_konto));
        }
    }

    @Test
    public void monthlySummaryListsTotalsAndOpensACompany() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN + "26 60=0 68=\"<podsumowanie m=\\\"2026-07\\\">"
                + "<rbg f=\\\"0\\\" i=\\\"3 transakcje\\\" k=\\\"150.00\\\"/><rbg s=\\\"150.00\\\"/>"
                + "<firma n=\\\"Taxi Sp.\\\" a=\\\"TS\\\" m=\\\"Poznań\\\" i=\\\"2\\\" k=\\\"100.00\\\">"
                + "<oper d=\\\"7001\\\" k=\\\"60.00\\\"/><oper d=\\\"7002\\\" k=\\\"40.00\\\"/></firma></podsumowanie>\"\n")) {
            // Starts and logs in through the host's steps rather than loggedIn, with the code
            // "1234".
            host.start();
            host.login("1234");
            host.pressMenu("RBG", false);
            AlertDialog month = TerminalHost.latestDialog();
            // The month dialog's neutral button picks the current month.
            assertEquals("Bieżący", month.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            assertTrue(month.getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
            CDialogListaStatycznaSpinner_V2 list = host.awaitScreen(CDialogListaStatycznaSpinner_V2.class, 5000);
            assertTrue(host.server.await("request 26 ", 10000));
            // The whole request line is checked, including its fixed taxi and licence fields and
            // the zero position.
            assertTrue(host.server.logText().contains("request 26 title=\"\" taxi=17 lic=12345: 50=\"0.0000000|0.0000000\" 51=\"PP;0.00;SP;0;BE;0\" 52=\"0\""));
            host.waitFor(() -> shown(list, R.id.content), 10000);

            ListView rows = list.findViewById(R.id.listView_lista);
            shadowOf(rows).populateItems();
            assertEquals("Rozliczenia bezgotówkowe\nmiesiąc: 2026-07", text(rows.getChildAt(0), R.id.lista_statystyka_rbg_w0));
            // card sum, total, separator, company
            assertEquals(5, rows.getCount());
            assertEquals("razem:", text(rows.getChildAt(2), R.id.lista_statystyka_rbg_w1_k1));
            assertEquals("150.00", text(rows.getChildAt(2), R.id.lista_statystyka_rbg_w1_k2));
            View company = rows.getChildAt(4);
            assertEquals("Taxi Sp.", text(company, R.id.lista_statystyka_rbg_w0_k4));
            // A click expands the company row; after a new layout it holds one detail view per
            // oper entry of that company, here 2.
            assertTrue(company.performClick());
            shadowOf(rows).populateItems();
            assertEquals(2, ((ViewGroup) rows.getChildAt(4).findViewById(R.id.lista_statystyka_rbg_detale)).getChildCount());
        }
    }

    @Test
    public void sumUpGetsTheAmountAndItsResultIsShown() throws Exception {
        // An empty script: these payment screens work without server replies.
        try (TerminalHost host = new TerminalHost("")) {
            provider(host, Constants.paymentSumUp, true);
            host.start();
            host.pressMenu("SumUp", false);
            CDialogSumUp form = host.awaitScreen(CDialogSumUp.class, 5000);
            assertEquals("Przejazd taxi.", text(form, R.id.editText_description));
            ((EditText) form.findViewById(R.id.editText_amount)).setText("1250");
            ((EditText) form.findViewById(R.id.editText_email)).setText("jan@example.pl");
            TerminalHost.click(form, R.id.button_start_payment);

            Intent pay = host.started(Intent.ACTION_VIEW);
            Uri uri = pay.getData();
            assertEquals("sumupmerchant", uri.getScheme());
            // Worked example: "1250" minor units leaves as amount 12.50 in PLN.
            assertEquals("12.50", uri.getQueryParameter("amount"));
            assertEquals("PLN", uri.getQueryParameter("currency"));
            assertEquals("Przejazd taxi.", uri.getQueryParameter("title"));
            assertEquals("jan@example.pl", uri.getQueryParameter("receipt-email"));
            assertEquals("sumupcallbackscheme://result", uri.getQueryParameter("callback"));

            // the SumUp app answers with the status in the callback address
            shadowOf(form).receiveResult(pay, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("sumupcallbackscheme://result?smp-status=failed")));
            assertEquals("Transakcja nie została zrealizowana.",
                    shadowOf(TerminalHost.latestDialog()).getMessage().toString());
            assertFalse(form.isFinishing());
            // a cancelled payment comes back without an address and leaves the form as it is
            shadowOf(form).receiveResult(pay, Activity.RESULT_CANCELED, new Intent());
            assertFalse(form.isFinishing());
            shadowOf(form).receiveResult(pay, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("sumupcallbackscheme://result?smp-status=success")));
            // Only the success status closes the form.
            assertTrue(form.isFinishing());

            // the callback address opens the app's own sink
            Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("sumupcallbackscheme://result?smp-status=success"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // The callback scheme must resolve, through the manifest, to the app's response
            // activity.
            assertEquals(CDialogSumUpResponse.class.getName(),
                    host.app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        }
    }

    @Test
    public void paylevenWithoutItsAppOffersTheStoreAndWithItReportsTheResult() throws Exception {
        try (TerminalHost host = new TerminalHost("")) {
            provider(host, Constants.paymentPayleven, true);
            MainActivity main = host.start();
            host.pressMenu("Payleven", false);
            Intent asked = shadowOf(main).getNextStartedActivity();
            // Without the payment app installed, the menu entry opens a yes/no offer for a result
            // instead of the payment form.
            CDialogInformacjaTakNie offer = host.open(CDialogInformacjaTakNie.class, asked);
            assertTrue(text(offer, R.id.wiadomosc_textView).startsWith("Obsługa Payleven wymaga zainstalowania"));
            host.idle(); // the prompt ignores taps in its first 400 ms
            TerminalHost.click(offer, R.id.wiadomosc_button_tak);
            TerminalHost.deliverResult(main, asked, offer);
            // "Yes" leads to a store search for the payment app.
            assertEquals("market://search?q=payleven", host.started(Intent.ACTION_VIEW).getDataString());

            // The installed flag is static, so it is reset in the finally block; otherwise it
            // would carry over into the tests that run after this one.
            PaymentAppCheck.setInstalled(true);
            try {
                host.pressMenu("Payleven", false);
                CDialogPayleven form = host.awaitScreen(CDialogPayleven.class, 5000);
                ((EditText) form.findViewById(R.id.editText_amount)).setText("1250");
                TerminalHost.click(form, R.id.button_start_payment);
                Intent pay = host.started(PaymentAppCheck.ACTION_PAYMENT);
                // Unlike the URI-based provider, the amount goes to this app as an int in minor
                // units: "1250" stays 1250.
                assertEquals(1250, pay.getIntExtra(PaymentAppCheck.EXTRA_AMOUNT, 0));
                assertEquals("Przejazd taxi.", pay.getStringExtra(PaymentAppCheck.EXTRA_DESCRIPTION));

                // the payment app comes back without a payment
                shadowOf(form).receiveResult(pay, Activity.RESULT_CANCELED, new Intent());
                // A cancelled payment still opens the result screen, which shows the same error
                // text as a failed SumUp status.
                host.awaitScreen(CDialogPaylevenResult.class, 5000);
                assertEquals("Transakcja nie została zrealizowana.",
                        shadowOf(TerminalHost.latestDialog()).getMessage().toString());
            } finally {
                PaymentAppCheck.setInstalled(false);
            }
        }
    }

    @Test
    public void withNoProviderChosenThePaymentButtonShowsTheOffer() throws Exception {
        try (TerminalHost host = new TerminalHost("")) {
            host.start();
            host.pressMenu("Terminal płatniczy", false);
            // With no provider stored, the payment button shows the providers' information screen.
            CDialogInformacjaTerminalePlatnicze info = host.awaitScreen(CDialogInformacjaTerminalePlatnicze.class, 5000);
            TerminalHost.click(info, R.id.TextViewLinkSumUp);
            assertEquals("http://fbuy.me/em9iW", host.started(Intent.ACTION_VIEW).getDataString());
        }
    }

    @Test
    public void paymentButtonFirstAsksAboutProtectingThePaymentApp() throws Exception {
        try (TerminalHost host = new TerminalHost("")) {
            // Notice not yet answered and usage access not granted: the payment button must show
            // the notice first.
            provider(host, Constants.paymentSumUp, false);
            usageAccess(host, AppOpsManager.MODE_DEFAULT);
            MainActivity main = host.start();
            host.pressMenu("SumUp", false);
            AlertDialog notice = TerminalHost.latestDialog();
            assertEquals("Ochrona aplikacji terminala płatniczego", shadowOf(notice).getTitle().toString());
            // While the notice is shown, no activity has been started yet.
            assertNull(shadowOf(main).getNextStartedActivity());

            // "OK" keeps the protection on: it needs the usage access the driver is sent to grant
            host.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
            // "OK" stores the protection preference as on.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app)
                    .getBoolean(TerminalSettings.keyPaymentTerminalProtectApp, false));
            // granted, the button goes on to the payment
            usageAccess(host, AppOpsManager.MODE_ALLOWED);
            host.pressMenu("SumUp", false);
            host.awaitScreen(CDialogSumUp.class, 5000);
        }
    }

    @Test
    public void taximeterCountsTheTariffOfTheZoneFromTheLogin() throws Exception {
        // tariff (login 300-320): minimum speed 10 km/h, start 8.00, waiting 36.00/h, default tariff 1;
        // day rates 3.00 and 4.00 per km, no reduced rates; tariff 2 in zone 12
        String login = "1 60=0 64=2 300=1 301=10 302=800 303=3600 304=0 310=[300,400] 311=[0,0] 320=[\"0\",\"12\"]\n"
                + "1999 60=0 64=2\n";
        try (TerminalHost host = new TerminalHost(login)) {
            // Loads the zones the map tests store, so the fix below falls inside zone 12.
            MapAndGpsTest.storedZones(host);
            CDialogLicznik meter = host.openFromMenu(CDialogLicznik.class, 5000, "Licznik");

            // driving at 36 km/h inside zone 12
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.40);
            fix.setLongitude(16.90);
            fix.setAccuracy(10f);
            // Location speed is in m/s: 10 m/s is the 36 km/h the meter is expected to show.
            fix.setSpeed(10f);
            fix.setTime(System.currentTimeMillis());
            // Both clocks of the fix are set to now.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

            TerminalHost.click(meter, R.id.licznik_button_start);
            // The start fee shows as soon as the meter starts, before any tick.
            assertEquals("8.00 PLN", text(meter, R.id.licznik_kwota_textView));
            // Robolectric only records the started service, so the test creates it from the
            // recorded intent and runs it; the finally block destroys it.
            ServiceController<Service_licznik> ticks = Robolectric.buildService(Service_licznik.class,
                    shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
            try {
                // The service's ticks are waited for in real time; the looper then runs twice so
                // the readings reach the screen.
                Thread.sleep(1500);
                host.idle();
                host.idle();
                String[] readings = text(meter, R.id.licznik_wskazania_textView).split("\n");
                assertEquals("36 km/h", readings[0]);
                // Worked example: the fix is in zone 12, and field 320 ["0","12"] maps zone 12 to
                // the second tariff, whose day rate 310[1]=400 shows as 4.00 PLN.
                assertEquals("12", readings[1]);
                assertTrue(readings[2], readings[2].startsWith("2"));
                assertEquals("4.00 PLN", readings[3]);
                assertEquals("przejazd", readings[4]);
                // the next ticks add the ride at 4.00 per km
                for (int i = 0; i < 4 && text(meter, R.id.licznik_kwota_textView).equals("8.00 PLN"); i++) {
                    Thread.sleep(1100);
                    host.idle();
                }
                assertTrue(text(meter, R.id.licznik_kwota_textView).startsWith("8.0"));
                assertNotEquals("8.00 PLN", text(meter, R.id.licznik_kwota_textView));

                TerminalHost.click(meter, R.id.licznik_button_stop);
                // Stopping the meter stops the ticking service.
                assertEquals(Service_licznik.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
            } finally {
                ticks.destroy();
            }
        }
    }
}
