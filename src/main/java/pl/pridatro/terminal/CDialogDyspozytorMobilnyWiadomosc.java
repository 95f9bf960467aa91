/*
 * Lets the user compose a dispatcher message from a recipient number, free text (typed or
 * dictated), a validity choice and a repeat flag. The recipient comes from the taxiKey extra or
 * from a numpad dialog, and speech recognition fills the text field; both return through
 * onActivityResult. Confirming packs the four values into a parameter list and opens
 * CDialogDyspozytorMobilnyInformacja with the send-message function and a fresh time signature.
 * The composer closes only when that dialog returns RESULT_OK.
 */
package pl.pridatro.terminal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Constants;

import java.util.ArrayList;

public class CDialogDyspozytorMobilnyWiadomosc extends CustomWindow {

  private TextView taxiText;
  /**
   * Recipient sent as the first parameter; "0" is the default and is shown as Do wszystkich.
   */
  String targetId  = "0";
  private EditText messageEdit;
  private TextView validityText;
  private Spinner validitySpinner;
  private CheckBox repeatCheckBox;

  /**
   * Indexed by the spinner position, so it needs one entry per item of
   * czas_waznosci_msg_dyspozytor_arrays; position 3 sends "60".
   */
  int[] validityValues = {0,15,30,60,120,180,240,480,720,1440};

  private void loadTargetId()
  {
    // A missing extra gives -1, and any negative value keeps the default recipient "0".
    int tag = getIntent().getIntExtra(Constants.taxiKey, -1);
    if (tag >= 0)
    {
      targetId = "" + tag;
      taxiText.setText(targetId);
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent Data)
  {
    // activity results ------------------------------------------------------------------------

    // jeśli speech recognition result -------------------------------------------------------------
    if (requestCode == TerminalSettings.speechRequestCode && resultCode == RESULT_OK) {
      ArrayList<String> thingsYouSaid = Data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      // Sugestie będą trzymane tutaj
      if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
        final String text = thingsYouSaid.get(0);
        messageEdit.setText(text);
      }
      return;
    }

    switch(resultCode)
    {
      case RESULT_OK:
        // jeśli wpisanie numeru została zaakceptowane
        if (requestCode == TerminalSettings.numpadRequestCode) {
          // utnij resztę tekstu z wyniku numpada zostaw tylko do pierwszego białego znaku
          final String text = Data.getStringExtra("dane");

          // Only the first whitespace-separated token is kept: "123 abc" gives "123", while text
          // with a leading space yields an empty first token and falls back to all recipients.
          // Only "" and the exact "0" mean all; "00" is kept as typed.
          final String trimText = text.split("\\s+")[0];

          targetId = trimText;
          if (trimText.length() == 0 || trimText.equals("0")) {
            targetId = "0";
            taxiText.setText("Do wszystkich");
          }
          else
            taxiText.setText(targetId);

        }
        else if (requestCode == Constants.code1033)
        {
          // Closing on RESULT_OK from the information dialog ends the compose flow once the send
          // reports result code 0; any other result leaves the composer open for another try.
          finish();
        }
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dyspozytor_wiadomosc);


    Button buttonTak = (Button) findViewById(R.id.nowa_wiadomosc_button_tak);
    Button buttonNie = (Button) findViewById(R.id.nowa_wiadomosc_button_nie);
    Button buttonDo = (Button) findViewById(R.id.nowa_wiadomosc_button_do);
    ImageButton buttonMicrophone = (ImageButton) findViewById(R.id.nowa_wiadomosc_button_mikrofon);

    // colors ---------------------------------------------------------------------------------
    TerminalUtils.tintButtonWithText(buttonDo, 0xFFD0D0D0,0xFF000000);
    TerminalUtils.tintImageButton(buttonMicrophone,0xFFD0D0D0);
    TerminalUtils.tintButton(buttonTak, 0xFF009A00);
    TerminalUtils.tintButton(buttonNie, 0xFF9A0000);
    findViewById(R.id.nowa_wiadomosc_layout_all).setBackgroundColor(0xFF004000);

    taxiText = ((TextView) findViewById(R.id.nowa_wiadomosc_textView_taxi));
    messageEdit = ((EditText) findViewById(R.id.nowa_wiadomosc_editText));
    validityText = ((TextView) findViewById(R.id.textView_czas_waznosci));
    validitySpinner = ((Spinner) findViewById(R.id.spinner_czas_waznosci));

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
            R.array.czas_waznosci_msg_dyspozytor_arrays, R.layout.wiadomosc_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    validitySpinner.setAdapter(adapter);
    validitySpinner.setSelection(0);

    repeatCheckBox = (CheckBox) findViewById(R.id.checkBox_repeat);


    loadTargetId();

    // Listener for "Tak" button, "ok" for message --------------------------------------------------------
    buttonTak.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View newMsgOutTextView) {

        // new informacja dialog -----------
        ArrayList<String> msgParameters = new ArrayList<String>();
        msgParameters.add(targetId);
        msgParameters.add(messageEdit.getText().toString());
        // The four parameters are positional: recipient, text, validity value, and "1" or "0" for
        // repeat.
        msgParameters.add("" + validityValues[validitySpinner.getSelectedItemPosition()]);
        msgParameters.add((repeatCheckBox.isChecked()) ? "1": "0");

        Intent i = new Intent(CDialogDyspozytorMobilnyWiadomosc.this, CDialogDyspozytorMobilnyInformacja.class);
        i.putExtra(Constants.function, Constants.dispatcherSendMessage);
        // elapsedRealtime serves as the time signature, pairing this request with the reply the
        // information dialog waits for.
        i.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
        i.putStringArrayListExtra(Constants.sendParams, msgParameters);

        CDialogDyspozytorMobilnyWiadomosc.this.startActivityForResult(i,Constants.code1033);
      }
    });

    // Listener for "Nie" button --------------------------------------------------------------------------
    buttonNie.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();    // close the dialog
      }
    });

    // recipient button -----------------------------------------------------------------------------------
    buttonDo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // pop-up to get taxi nmr
        Intent i = new Intent(getApplicationContext(), CDialogNumpad.class);
        i.putExtra("opis","Podaj numer wywo\u0142awczy.  0->do wszystkich.");
        i.putExtra("pswd",false);
        i.putExtra("funkcja","");
        // maxLength limits the recipient number to five characters; the result arrives under
        // numpadRequestCode.
        i.putExtra("maxLength",5);
        CDialogDyspozytorMobilnyWiadomosc.this.startActivityForResult(i,TerminalSettings.numpadRequestCode);

      }
    });

    // microphone button ----------------------------------------------------------------------------------
    buttonMicrophone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        final Resources res = getResources();

        // ActivityNotFoundException means no speech recognizer handles the intent; a toast reports
        // it and the text stays unchanged.
        try {
          Intent intent_m = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
          intent_m.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
          intent_m.putExtra(RecognizerIntent.EXTRA_PROMPT, res.getText(R.string.mikrofon_instrukcja_jak_mowic));
          CDialogDyspozytorMobilnyWiadomosc.this.startActivityForResult(intent_m, TerminalSettings.speechRequestCode);
        }
        catch (ActivityNotFoundException ex) {
          Toast.makeText(getApplicationContext(), res.getText(R.string.mikrofon_brak_obslugi), Toast.LENGTH_LONG).show();
        }
      }
    });


  }

  @Override
  public void onResume() {
    super.onResume();

    // Applies this dialog's delay value to TerminalSettings on every resume.
    TerminalSettings.setDelaySeconds(TerminalSettings.wiadomoscDelay);
    TerminalSettings.setMinTime(TerminalSettings.minTimeDefault);
  }
}
