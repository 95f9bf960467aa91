/*
 * Exercises start-up flows that pass through Android system screens: the preferences activity and
 * its result, the self-update download over HTTP, the about and licence screens, the
 * battery-optimisation request and the location permission request. Tests drive MainActivity
 * through TerminalHost and collect started intents from Robolectric's shadows. When a screen was
 * launched for a result, they open it with host.open and hand its result back with deliverResult.
 * Preferences written before start are in place when the app launches.
 */
package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pridatro.terminal.TerminalHost.LOGIN;
import static pl.pridatro.terminal.TerminalHost.text;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Settings, self-update, about, licences, and the battery and permission gates, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void settingsTakeEffectOnReturnAndANewMenuVersionRebuildsTheMenu() throws Exception {
        try (TerminalHost host = new TerminalHost(LOGIN)) {
            // an extra IP where no server listens: nothing connects until the driver corrects it
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(TerminalSettings.keyManualIp, "127.0.0.2").commit();
            // With no menu id chosen yet, button 2 reads "Wolny do rejonu".
            MainActivity main = host.start();
            assertEquals("Wolny do rejonu", host.menuButton(2).getText().toString());

            host.pressMenu("Ustawienia", false);
            Intent started = shadowOf(main).getNextStartedActivity();
            // Settings were launched for a result, so they are opened from that started intent and
            // their preferences edited in place.
            CUstawienia settings = host.open(CUstawienia.class, started);
            ((ListPreference) settings.findPreference(TerminalSettings.keyMenuId)).setValue("2");
            ((EditTextPreference) settings.findPreference(TerminalSettings.keyManualIp)).setText("127.0.0.1 x");
            assertEquals("the IP keeps only digits and dots", "127.0.0.1",
                    ((EditTextPreference) settings.findPreference(TerminalSettings.keyManualIp)).getText());
            settings.finish();
            // Handing the finished settings screen's result to MainActivity is what makes the new
            // menu id 2 and the IP apply on return.
            TerminalHost.deliverResult(main, started, settings);

            // back on the first page, in the dispatcher layout
            assertEquals("Stan w rejonach", host.menuButton(1).getText().toString());
            assertEquals("Rejestracja zlecenia", host.menuButton(2).getText().toString());
            host.login("1234");
            assertTrue(TerminalSettings.isTripActive());
        }
    }

    @Test
    public void updateComesFromTheServersAddressAndAnUnsignedPackageIsNotInstalled() throws Exception {
        // The HTTP handler runs on the server's own threads, so the visited paths go into a
        // thread-safe list.
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer web = TerminalHost.web(exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // info.php answers "ANDROID=999<br>", from which the app takes versionCode 999. Every
            // other path gets a body that is not an APK.
            return exchange.getRequestURI().getPath().endsWith("info.php") ? "ANDROID=999<br>" : "not a package";
        });
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // Field 95 of the login reply gives the app this HTTP server as its update address.
        try (TerminalHost host = new TerminalHost("1 60=0 64=2 95=\"" + base + "\"\n1999 60=0 64=2\n")) {
            MainActivity main = host.start();
            host.login("1234");
            host.waitFor(() -> TerminalSettings.versionCode == 999, 10000);
            assertEquals("the version from info.php", 999, TerminalSettings.versionCode);

            host.pressMenu("Aktualizacja", false);
            // Confirming the update dialog starts the download, and the progress dialog it shows
            // is the latest dialog.
            TerminalHost.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog closing marks the end of the download attempt.
            host.waitFor(() -> !progress.isShowing(), 10000);
            assertTrue(asked.contains("/kursomat.apk"));
            Intent next;
            // Every started intent is drained and none may be ACTION_VIEW, so the downloaded body,
            // not being a signed package, never reaches the installer.
            while ((next = shadowOf(host.app).getNextStartedActivity()) != null) {
                assertFalse("the installer was started", Intent.ACTION_VIEW.equals(next.getAction()));
            }
            // MainActivity is not finishing, so the refused update leaves the app running.
            assertFalse(main.isFinishing());
        } finally {
            // The HTTP server is stopped in finally so it does not outlive a failing test.
            web.stop(0);
        }
    }

    @Test
    public void aboutShowsTheDriversNumbersAndOpensTheLicences() throws Exception {
        // An empty script is enough: the about and licence screens are checked without any server
        // reply.
        try (TerminalHost host = new TerminalHost("")) {
            host.start();
            host.pressMenu("Info o programie", false);
            CDialogInformacjaOProgramie about = host.awaitScreen(CDialogInformacjaOProgramie.class, 5000);
            // The licence and taxi numbers shown must equal TerminalHost's configured LICENCE and
            // TAXI values.
            assertEquals(TerminalHost.LICENCE, text(about, R.id.info_o_programie_nr_licencji_value));
            assertEquals(TerminalHost.TAXI, text(about, R.id.info_o_programie_nr_taxi_value));

            // performClick returns true only when a click listener is set, so this also checks
            // that the licences link is wired.
            assertTrue(about.findViewById(R.id.TextView_licencje_open_source).performClick());
            CDialogLicencje licences = host.awaitScreen(CDialogLicencje.class, 5000);
            assertEquals("osmdroid", text(licences, R.id.TextView_licencja_2_name));
            assertTrue(text(licences, R.id.TextView_licencja_2_opis).contains("Apache License, Version 2.0"));
        }
    }

    @Test
    public void menuActionsWaitForTheBatteryOptimisationToBeLifted() throws Exception {
        try (TerminalHost host = new TerminalHost("")) {
            // The PowerManager shadow reports that the app is not exempt from battery optimisation
            // before MainActivity starts.
            shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
            MainActivity main = host.start();
            host.pressMenu("Info o programie", false);
            // Instead of the about screen, the press launches the system request to exempt this
            // package, with the package URI as data.
            Intent asked = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
            assertEquals("package:" + host.app.getPackageName(), asked.getDataString());
            // No further intent follows, so the about screen stays held back until the exemption
            // is granted.
            assertNull("the about screen opened", shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void refusedPermissionsStopTheStartAndLeadToTheAppSettings() throws Exception {
        try (TerminalHost host = new TerminalHost("")) {
            // Fine location is denied before start, so the launch stops on the explanation dialog.
            shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            MainActivity main = host.start();
            AlertDialog info = TerminalHost.latestDialog();
            assertEquals(host.app.getString(R.string.permission_info_text),
                    ((TextView) info.findViewById(android.R.id.message)).getText().toString());
            // Confirming the explanation makes MainActivity request the permissions with request
            // code 124.
            info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();

            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(124, request.requestCode);
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
            // Each requested permission is answered as denied, and the result is passed to
            // onRequestPermissionsResult under the same code 124.
            int[] refused = new int[request.requestedPermissions.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            main.onRequestPermissionsResult(124, request.requestedPermissions, refused);
            host.idle();

            AlertDialog denied = TerminalHost.latestDialog();
            // The neutral button of the refusal dialog leads to the app's system settings page.
            denied.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            host.idle();
            Intent next;
            Intent settings = null;
            // All started intents are drained and the last app-details settings intent is kept.
            while ((next = shadowOf(host.app).getNextStartedActivity()) != null) {
                if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction())) settings = next;
            }
            assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
            // After sending the driver to the settings page, MainActivity finishes, so the start
            // does not go on without the permission.
            assertTrue(main.isFinishing());
        }
    }
}
