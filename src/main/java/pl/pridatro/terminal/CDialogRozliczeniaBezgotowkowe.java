/*
 * Collects a cashless settlement (card number or one-time code, amount, optional passenger and
 * description), checks it, and hands it to CDialogPytanieRBG for confirmation. onCreate builds the
 * form, reads the order id and a payment-option bit mask from the launching intent, and wires
 * every button. The account list and the two speech-recognition screens return their values
 * through onActivityResult, which tells them apart by request code. A broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, so another component can close this window
 * by sending the named action.
 */
package pl.pridatro.terminal;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.data.AmountWatcher;
import app.data.Constants;

import java.util.ArrayList;

public class CDialogRozliczeniaBezgotowkowe extends CustomWindow {

    /**
     * Stays null until registerCloseReceiver runs; onDestroy unregisters it only when it was set.
     */
    BroadcastReceiver closeReceiver = null;
    /**
     * Assigned in onCreate and read by the send listener through AmountWatcher.getAmountText, so
     * the listener depends on onCreate having run first.
     */
    private EditText amountField = null;
    private RadioButton radioCard;
    private RadioButton radioCode;
    /**
     * Read from the "id_zlecenia" extra (0 when absent) and passed unchanged to the confirmation
     * screen.
     */
    int orderId = 0;
    /**
     * Bit 1 allows card and bit 2 allows code, so 3 allows both. With 0, bit 1 is clear, so
     * onCreate falls back to the code option.
     */
    int paymentOptions = 0; //suma maski opcji: 1 -> karta, 2 -> kod

    /**
     * Called once from onCreate. The receiver finishes this window when an intent with the named
     * action arrives.
     */
    public void registerCloseReceiver() {
        this.closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("BROADCAST_ZAMKNIJ_ACTIVITY_RBG")) {
                    finish();
                }
            }
        };
        IntentFilter i = new IntentFilter();
        i.addAction("BROADCAST_ZAMKNIJ_ACTIVITY_RBG");
        // Registered against this window's context; onDestroy must unregister it or the receiver
        // outlives the window.
        registerReceiver(closeReceiver, i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cancelled or failed results leave every field as it was. Each request code below fills
        // exactly one field.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == TerminalSettings.accountRequest) {
            EditText textViewKonto = findViewById(R.id.editText_konto);
            // The account list returns its choice under Constants.rbgCardId. A null extra keeps
            // whatever the user already typed.
            String konto = intent.getStringExtra(Constants.rbgCardId);
            if (konto != null) {
                textViewKonto.setText(konto);
            }
        }

        if (requestCode == TerminalSettings.opisSpeechRequest) {
            // The recognizer returns candidate phrases best first, so only the first one is used.
            // An empty or missing list changes nothing.
            ArrayList<String> thingsYouSaid = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
                String etOpis = thingsYouSaid.get(0);
                EditText opisEditText = findViewById(R.id.editText_opis);
                opisEditText.setText(etOpis);
            }
        }
        // Same handling as the description branch, except the text goes into the passenger field.
        if (requestCode == TerminalSettings.pasazerSpeechRequest) {
            ArrayList<String> thingsYouSaid = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
                String etPasazer = thingsYouSaid.get(0);
                EditText pasazerEditText = findViewById(R.id.editText_pasazer);
                pasazerEditText.setText(etPasazer);
            }
        }
    }

    boolean validateCardNumber(String nrKarty) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rozliczenia_bezgotowkowe);

        Button okButton = findViewById(R.id.rbg_button_ok);
        // Colours are ARGB: green for closing, red for sending.
        TerminalUtils.tintButton(okButton, 0xff009a00);
        Button sendButton = findViewById(R.id.button_rbg_wyslij);
        TerminalUtils.tintButton(sendButton, 0xff9a0000);

        TextView textKonto = findViewById(R.id.rbg_textView_konto);
        textKonto.setTextColor(0xffffffff);
        TextView textKwota = findViewById(R.id.rbg_textView_kwota);
        textKwota.setTextColor(0xffffffff);
        TextView textView_naglowek = findViewById(R.id.rbg_textView_naglowek);
        textView_naglowek.setTextColor(0xffffffff);

        View allLayout = findViewById(R.id.rbg_layout_all);
        allLayout.setBackgroundColor(0xff004000);

        ImageButton pasazerSpeechButton = findViewById(R.id.rbg_button_mikrofon_pasazer);
        TerminalUtils.tintImageButton(pasazerSpeechButton, 0xffd0d0d0);
        ImageButton opisSpeechButton = findViewById(R.id.rbg_button_mikrofon);
        TerminalUtils.tintImageButton(opisSpeechButton, 0xffd0d0d0);
        ImageButton accountListbutton = findViewById(R.id.rbg_button_lista_klientow);
        TerminalUtils.tintImageButton(accountListbutton, 0xffd0d0d0);


        amountField = (EditText) findViewById(R.id.editText_kwota);

        registerCloseReceiver();
        Intent intent = getIntent();
        // Both extras are read after the receiver is registered. A missing extra yields 0.
        orderId = intent.getIntExtra("id_zlecenia", 0);
        paymentOptions = intent.getIntExtra("rbg_ok", 0);
        radioCard = findViewById(R.id.rbg_radioButton_karta);
        radioCode = findViewById(R.id.rbg_radioButton_kod);
        // The card/code selector is shown only when both bits are set. For example, 3 shows it,
        // while 1 or 2 hide it and leave just the allowed option preselected below.
        if (((paymentOptions & 1) == 0) || ((paymentOptions & 2) == 0)) {
            View rbg_forma_platnosci_layout = findViewById(R.id.rbg_forma_platnosci_layout);
            rbg_forma_platnosci_layout.setVisibility(View.GONE);
        }
        // Bit 1 set preselects card. Otherwise code is preselected, the label switches to the code
        // wording and the account-list button is made invisible while still keeping its space.
        if ((paymentOptions & 1) > 0) {
            radioCard.setChecked(true);
        } else {
            radioCode.setChecked(true);
            textKonto.setText(getResources().getText(R.string.rbg_opis_pola_numer_kod).toString());
            accountListbutton.setVisibility(View.INVISIBLE);
        }
        // The passenger row is hidden when TerminalSettings.delayUntilMillis is below
        // pinnedTimeoutD. The hidden field then stays empty, so no passenger line reaches the
        // confirmation text.
        if (TerminalSettings.delayUntilMillis < TerminalSettings.pinnedTimeoutD) {
            View pasazerLayout = findViewById(R.id.layout_pasazer);
            pasazerLayout.setVisibility(View.GONE);
        }
        // AmountWatcher formats the field as the user types. getAmountText later gives back the
        // text that is parsed as the integer amount.
        amountField.addTextChangedListener(new AmountWatcher(amountField));
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText nrKontaET = findViewById(R.id.editText_konto);
                EditText opisET = findViewById(R.id.editText_opis);
                EditText pasazerET = findViewById(R.id.editText_pasazer);
                String nrKonta = nrKontaET.getText().toString();
                String opis = opisET.getText().toString();
                String pasazer = pasazerET.getText().toString();
                // An empty number is rejected before any other check. The toast asks for a code or
                // a card number depending on which radio button is checked.
                if (nrKonta.length() == 0) { //karta niepodana
                    Resources res = getResources();
                    String toastText = res.getText(R.string.rbg_toast_wpisz_numer_karty).toString();
                    if (radioCode.isChecked()) {
                        toastText = res.getText(R.string.rbg_toast_wpisz_numer_kodu).toString();
                    }
                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!validateCardNumber(nrKonta)) {
                    Resources res = getResources();
                    String toastText = res.getText(R.string.rbg_toast_niewlasciwe_numer_karty).toString();
                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    int kwota = 0;
                    try {
                        // Text that is not a plain integer, including values beyond int range,
                        // throws NumberFormatException. The user gets the invalid-amount toast and
                        // nothing is sent.
                        kwota = Integer.parseInt(AmountWatcher.getAmountText(amountField));
                    } catch (NumberFormatException e) { //powyzsze wyrzuca NumberFormatException jesli np. jest enter w srodku tekstu z edittexta
                        Resources res = getResources();
                        String toastText = res.getText(R.string.rbg_toast_niewlasciwa_kwota).toString();
                        Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The amount is in hundredths. 0 gets the invalid-amount message, and 1 to 99
                    // (0.01 to 0.99) get the minimum-amount message, so 100 (1.00) is the smallest
                    // value accepted.
                    if (kwota == 0) {
                        Resources res = getResources();
                        String toastText = res.getText(R.string.rbg_toast_niewlasciwa_kwota).toString();
                        Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (kwota < 100) {
                        Resources res = getResources();
                        String toastText = res.getText(R.string.rbg_toast_minimalna_kwota).toString();
                        Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The form sent on is 0 for card and 1 for code. It is taken from the radio
                    // state, not from the option mask.
                    int paymentForm = 0; //karta
                    if (!radioCard.isChecked())
                        paymentForm = 1;  //kod
                    String paymentFormText = "karta";
                    if (paymentForm == 1)
                        paymentFormText = "kod jednorazowy";
                    // Description and passenger are trimmed before both the preview and the
                    // extras, so whitespace-only input counts as empty. The number is passed as
                    // typed.
                    opis = opis.trim();
                    pasazer = pasazer.trim();
                    //wyswietl dialog z potwierdzeniem rozliczenia
                    String question = "Czy wysłać wpisane rozliczenie do systemu:\n\n"
                            + "płatność: " + paymentFormText
                            + "\nnumer: " + nrKonta
                            + "\nkwota: " + String.format("%.2f", ((double) kwota) / 100d);
                    // Optional lines are appended only when non-empty. The amount line above
                    // divides by 100, so 1250 shows as 12.50, with the decimal separator set by
                    // the default locale.
                    if (pasazer.length() > 0)
                        question +=
                                "\npasażer: " + pasazer;
                    if (opis.length() > 0)
                        question +=
                                "\nopis: " + opis;
                    // Every value the confirmation screen needs travels as an extra.
                    // onActivityResult has no branch for rbgRequest, so its result is not acted on
                    // here.
                    Intent showQuestionIntent = new Intent(TerminalSettings.appContext, CDialogPytanieRBG.class);
                    showQuestionIntent.putExtra(Constants.displayP, question);
                    showQuestionIntent.putExtra(Constants.functionAlt, "rbg");
                    showQuestionIntent.putExtra(Constants.messageOrderIdO, orderId);
                    showQuestionIntent.putExtra(Constants.rbgAccount, nrKonta);
                    showQuestionIntent.putExtra(Constants.rbgAmount, kwota);
                    showQuestionIntent.putExtra(Constants.rbgDescription, opis);
                    showQuestionIntent.putExtra(Constants.rbgPaymentForm, paymentForm);
                    showQuestionIntent.putExtra(Constants.rbgPassenger, pasazer);
                    startActivityForResult(showQuestionIntent, TerminalSettings.rbgRequest);
                } catch (NumberFormatException e) {
                    Resources res = getResources();
                    String toastText = res.getText(R.string.rbg_toast_niewlasciwa_kwota).toString();
                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        });
        // Closes the window without sending anything.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        accountListbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the static list in its company list mode. Its result comes back under
                // accountRequest and fills the account field. The elapsedRealtime extra stamps
                // each launch with the current clock.
                Intent intent = new Intent(CDialogRozliczeniaBezgotowkowe.this, CDialogListaStatycznaSpinner_V2.class);
                intent.putExtra(Constants.function, Constants.companyRbgList);
                intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                startActivityForResult(intent, TerminalSettings.accountRequest);
            }
        });

        pasazerSpeechButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Resources res = getResources();
                try {
                    // Free-form recognition with an on-screen prompt. If no recognizer activity is
                    // installed, ActivityNotFoundException is caught and a long toast is shown
                    // instead.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, res.getText(R.string.mikrofon_instrukcja_jak_mowic));
                    startActivityForResult(intent, TerminalSettings.pasazerSpeechRequest);
                } catch (ActivityNotFoundException a) {
                    Toast t = Toast.makeText(getApplicationContext(), res.getText(R.string.mikrofon_brak_obslugi), Toast.LENGTH_LONG);
                    t.show();
                }
            }
        });

        // Identical to the passenger button except for the request code, which routes the
        // recognized text into the description field.
        opisSpeechButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Resources res = getResources();
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, res.getText(R.string.mikrofon_instrukcja_jak_mowic));
                    startActivityForResult(intent, TerminalSettings.opisSpeechRequest);
                } catch (ActivityNotFoundException a) {
                    Toast t = Toast.makeText(getApplicationContext(), res.getText(R.string.mikrofon_brak_obslugi), Toast.LENGTH_LONG);
                    t.show();
                }
            }
        });

        // Only the field label changes. The typed number and the account-list button's visibility
        // stay as they were.
        radioCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { //tutaj ustaw napis na karta
                TextView textKonto = findViewById(R.id.rbg_textView_konto);
                Resources res = getResources();
                String text = res.getText(R.string.rbg_opis_pola_numer_karta).toString();
                textKonto.setText(text);
            }
        });
        radioCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { //tutaj ustaw na kod jednorazowy
                TextView textKonto = findViewById(R.id.rbg_textView_konto);
                Resources res = getResources();
                String text = res.getText(R.string.rbg_opis_pola_numer_kod).toString();
                textKonto.setText(text);

            }
        });

        // Watches the root layout to detect when the soft keyboard appears or disappears.
        KeyboardVisibilityWatcher af = new KeyboardVisibilityWatcher(findViewById(R.id.rbg_layout_all));
        // While the keyboard is shown, the bottom bar is hidden so it does not
        // overlap the form. It is restored when the keyboard is hidden.
        af.addListener(new KeyboardVisibilityWatcher.KeyboardListener() {
            @Override
            public void onKeyboardShown(int h) {
                View linlay = findViewById(R.id.rbg_layout_bottom);
                linlay.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden() {
                View linlay = findViewById(R.id.rbg_layout_bottom);
                linlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The null check covers a window destroyed before registerCloseReceiver assigned the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.closeReceiver != null)
            unregisterReceiver(closeReceiver);
    }

    /**
     * Only delegates to the parent. No state is refreshed on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
