/*
 * About window that shows the program name, version, status text, deviceId and menuSpec from
 * TerminalSettings, closes on OK, and opens the licence list when its text is tapped.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CDialogInformacjaOProgramie extends CustomWindow {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_o_programie);
        Button buttonOk = (Button) findViewById(R.id.informacja_button_ok);
        // Same button tint and dark green background as CDialogGps and CDialogInformacjaSpinner
        // use.
        TerminalUtils.tintButton(buttonOk, 0xff009a00);

        findViewById(R.id.info_o_programie_layout_all).setBackgroundColor(0xff004000);
        /* Wyswietlenie */
        TextView nazwaProgramu = (TextView) findViewById(R.id.info_o_programie_nazwa_programu);
        nazwaProgramu.setTextColor(Color.WHITE);
        TextView wersja = (TextView) findViewById(R.id.info_o_programie_wersja);
        String wersjaText;
        // The version line is the label from resources, a space, then
        // TerminalSettings.versionName.
        wersjaText = getResources().getText(R.string.info_o_programie_wersja).toString() + " " + TerminalSettings.versionName;
        wersja.setText(wersjaText);
        wersja.setTextColor(Color.WHITE);
        TextView copyright = (TextView) findViewById(R.id.info_o_programie_copyright);
        copyright.setTextColor(Color.WHITE);
        TextView statusTextView = (TextView) findViewById(R.id.info_o_programie_licencja_value);
        statusTextView.setText(TerminalSettings.statusText);
        statusTextView.setTextColor(Color.WHITE);

        TextView nr_licencji = (TextView) findViewById(R.id.info_o_programie_nr_licencji_value);
        nr_licencji.setText(TerminalSettings.deviceId);
        nr_licencji.setTextColor(Color.WHITE);

        TextView nr_taxi = (TextView) findViewById(R.id.info_o_programie_nr_taxi_value);
        nr_taxi.setText(TerminalSettings.menuSpec);
        nr_taxi.setTextColor(Color.WHITE);

        TextView licencje = (TextView) findViewById(R.id.TextView_licencje_open_source);

        /* Obsluga klawiszy */
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the open-source text starts CDialogLicencje without closing this window.
        licencje.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CDialogLicencje.class);
                // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
                // CLEAR_TOP closes any activities above an existing CDialogLicencje in its task
                // instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
    }
}
