/*
 * Collects a text message and its recipient, then hands them to CDialogInformacjaSpinner for
 * sending. The recipient starts from the taxi number in the launching intent and changes through
 * the three radio buttons. Choosing Taxi opens CDialogNumpad for a number, and the microphone
 * button starts speech recognition; both answers come back through onActivityResult. The expiry
 * spinner is shown only for the all-drivers choice, and the dialog closes once sending reports
 * success.
 */
package pl.pridatro.terminal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import app.data.Constants;

public class CDialogWiadomosc extends CustomWindow {
    private EditText editTextWiadomosc;
    /// <summary>
    /// Wartość=-1 => wszyscy kierowcy
    /// Wartość=0 => baza
    /// Wartość>0 => numer TaXi
    /// </summary>
    String recipient = "0";

    /**
     * Indexed by the spinner position, so its order and length must match the czas_waznosci_arrays
     * resource; the default selection 2 gives 60 minutes.
     */
    int validityMinutes[] = new int[]{15, 30, 60, 2 * 60, 3 * 60, 4 * 60, 8 * 60, 12 * 60, 24 * 60};
    private TextView textViewCzasWaznosci;
    private Spinner spinnerIloscMinut;
    private RadioButton radioBaza;
    private RadioButton radioTaxi;
    private RadioButton radioWszyscy;

    /**
     * The -11111 default means that a missing extra falls into the base branch. For example, extra
     * 42 gives recipient "42" and the label "Taxi: 42". Needs the radio fields to be bound
     * already.
     */
    private void przywrocOdbiorce() {
        int noo = getIntent().getIntExtra(Constants.taxiExtra, -11111);
        if (noo > 0) {
            recipient = "" + noo;
            radioTaxi.setText("Taxi: " + recipient);
        } else {
            recipient = "0";
        }
        radioBaza.setChecked(noo <= 0);
        radioTaxi.setChecked(noo > 0);
    }

    /**
     * Visibility follows only radioWszyscy, so base and single-taxi messages never carry an expiry
     * time.
     */
    private void pokazUkryjCzasWaznosci() {
        if (radioWszyscy.isChecked()) {
            spinnerIloscMinut.setVisibility(View.VISIBLE);
            textViewCzasWaznosci.setVisibility(View.VISIBLE);
        } else {
            spinnerIloscMinut.setVisibility(View.GONE);
            textViewCzasWaznosci.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TerminalSettings.speechRequestCode && resultCode == RESULT_OK) {
            // Only the first, most likely, recognition result is used, and it replaces any text
            // already typed.
            ArrayList<String> wynikRozpoznania = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (wynikRozpoznania != null && wynikRozpoznania.size() > 0) {
                String bestResult = wynikRozpoznania.get(0);
                editTextWiadomosc.setText(bestResult);
            }
        } else if (requestCode == TerminalSettings.numpadRequestCode) {
            if (resultCode == RESULT_OK) {
                String odebrane = data.getStringExtra("dane");
                // Only the first whitespace-separated token is kept: "17 abc" gives "17". Text
                // that is not a number parses as 0 and falls back to the base.
                String wynik[] = odebrane.split("\\s+");
                recipient = wynik[0];
                long noo = 0;
                try {
                    noo = Long.parseLong(recipient);
                } catch (NumberFormatException e) {
                    noo = 0;
                }
                if (noo == 0) {
                    recipient = "0";
                    radioBaza.setChecked(true);
                    radioTaxi.setText("Taxi");
                } else {
                    radioTaxi.setText("Taxi: " + recipient);
                }
            } else {
                // A cancelled numpad resets the recipient to the base so that the Taxi label never
                // shows a stale number.
                recipient = "0";
                radioBaza.setChecked(true);
                radioTaxi.setText("Taxi");
            }

        }
        // Sits outside the else-if chain, so a successful send closes the dialog whatever branch
        // ran above.
        if (resultCode == RESULT_OK && requestCode == TerminalSettings.sendRequestCode) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wiadomosc);

        Button anulujButton = (Button) findViewById(R.id.nowa_wiadomosc_button_nie);

        Button wyslijButton = (Button) findViewById(R.id.nowa_wiadomosc_button_tak);

        ImageButton mikrofonButton = (ImageButton) findViewById(R.id.nowa_wiadomosc_button_mikrofon);
        TerminalUtils.tintImageButton(mikrofonButton, -3092272);
        TerminalUtils.tintButton(wyslijButton, -16737792);
        TerminalUtils.tintButton(anulujButton, -6684672);

        findViewById(R.id.nowa_wiadomosc_layout_all).setBackgroundColor(-16760832);

        editTextWiadomosc = (EditText) findViewById(R.id.nowa_wiadomosc_editText);
        textViewCzasWaznosci = (TextView) findViewById(R.id.textView_czas_waznosci);
        spinnerIloscMinut = (Spinner) findViewById(R.id.spinner_czas_waznosci);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.czas_waznosci_arrays,
                R.layout.wiadomosc_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerIloscMinut.setAdapter(adapter);
        // Position 2 matches the 60-minute entry of validityMinutes.
        spinnerIloscMinut.setSelection(2);
        radioBaza = (RadioButton) findViewById(R.id.radioButtonWiadomoscBaza);
        radioTaxi = (RadioButton) findViewById(R.id.radioButtonWiadomoscTaxi);
        radioWszyscy = (RadioButton) findViewById(R.id.radioButtonWiadomoscWszyscy);
        // Base is the default; przywrocOdbiorce below may switch it to Taxi.
        radioBaza.setChecked(true);

        // The all-drivers choice is offered only when delayUntilMillis has reached pinnedTimeoutA.
        if (TerminalSettings.delayUntilMillis < TerminalSettings.pinnedTimeoutA) {
            radioWszyscy.setVisibility(View.GONE);
        }

        // Must run after the radio buttons are bound, since it checks them and sets their text.
        przywrocOdbiorce();
        wyslijButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                String wiadomosc = editTextWiadomosc.getText().toString();
                if (wiadomosc.length() == 0) {
                    Toast.makeText(getApplicationContext(),
                            " \nWpisz treść wiadomości do wysłania.\n ",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Parameter order is recipient, text and then, only for all drivers, the expiry in
                // minutes, for example ["-1", "Hi", "60"].
                ArrayList<String> daneKSC = new ArrayList<>();
                daneKSC.add(recipient);
                daneKSC.add(wiadomosc);
                if (recipient.equals("-1")) {//do wszystkich kierowców - bierzemy podany czas ważności
                    int pozycja = spinnerIloscMinut.getSelectedItemPosition();
                    int minuty = validityMinutes[pozycja];
                    daneKSC.add("" + minuty);
                }
                intent = new Intent(CDialogWiadomosc.this, CDialogInformacjaSpinner.class);
                intent.putExtra(Constants.functionKey, "wiadomosc");
                // The elapsedRealtime stamp goes with the request; it is not affected by
                // wall-clock changes.
                intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                intent.putStringArrayListExtra(Constants.sendParams, daneKSC);
                // The result comes back under sendRequestCode, and onActivityResult closes this
                // dialog when it is RESULT_OK.
                startActivityForResult(intent, TerminalSettings.sendRequestCode);

            }
        });
        anulujButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mikrofonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                Resources res = getResources();
                try {
                    intent = new Intent(
                            "android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                            res.getText(R.string.mikrofon_instrukcja_jak_mowic));
                    startActivityForResult(intent, TerminalSettings.speechRequestCode);
                } catch (ActivityNotFoundException exc) {
                    Toast.makeText(
                            getApplicationContext(),
                            res.getText(R.string.mikrofon_brak_obslugi),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        radioBaza.setOnClickListener(new View.OnClickListener() {
                                         public void onClick(View v) {
                                             recipient = "0";
                                             radioTaxi.setText("Taxi");
                                             pokazUkryjCzasWaznosci();
                                         }
                                     }
        );
        radioTaxi.setOnClickListener(new View.OnClickListener() {
                                   public void onClick(View v) {
                                       //recipient zostanie ustawiony, jakiś numer taxi wprowadzi użytkownik
                                       pokazUkryjCzasWaznosci();
                                       final Context context = getApplicationContext();
                                       final Intent numpadIntent = new Intent(context, CDialogNumpad.class);

                                       numpadIntent.putExtra("opis", "Podaj numer wywoławczy.");
                                       numpadIntent.putExtra("pswd", false);
                                       numpadIntent.putExtra("funkcja", "");
                                       // The input is capped at five characters.
                                       numpadIntent.putExtra("maxLength", 5);
                                       startActivityForResult(numpadIntent, TerminalSettings.numpadRequestCode);
                                   }
                               }
        );

        radioWszyscy.setOnClickListener(new View.OnClickListener() {
                                     public void onClick(View v) {
                                         recipient = "-1";
                                         radioTaxi.setText("Taxi");
                                         pokazUkryjCzasWaznosci();
                                     }
                                 }
        );


    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the default delay and minimum time each time this dialog comes to the front.
        TerminalSettings.setDelaySeconds(TerminalSettings.defaultDelaySeconds);
        TerminalSettings.setMinTime(TerminalSettings.defaultMinTime);
        // Called again here so that the spinner matches the radio state after a return from the
        // numpad or recognizer.
        pokazUkryjCzasWaznosci();
    }


}
