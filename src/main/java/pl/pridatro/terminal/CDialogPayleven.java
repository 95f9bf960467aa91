/*
 * Collects an amount, a description and an optional email, builds a PLN payment request and starts
 * it through PaymentAppCheck under a fresh random id. The history button opens the payment
 * history. The outcome returns in onActivityResult, which forwards the request code and the result
 * extras to CDialogPaylevenResult. A keyboard watcher hides the bottom button bar while the soft
 * keyboard is shown. onDestroy passes the event count to TerminalSettings.setEventCountDouble.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Currency;
import java.util.UUID;

import app.data.AmountWatcher;
import payment.PaymentAppCheck;
import payment.PaymentBuilder;
import payment.PaymentRequest;

public class CDialogPayleven extends CustomWindow {
  
  public String amountError = "\nNiewłaściwa kwota\n";
  public String minAmountMessage = "\nMinimalna kwota to 1 PLN\n";
  Button startPaymentButton = null;
  Button historyButton = null;
  Button okButton = null;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Intent intent = new Intent(this, CDialogPaylevenResult.class);
    // When no data comes back, only the request code is forwarded and the result screen gets no
    // "result" bundle.
    if (data != null) {
      intent.putExtra("result", data.getExtras());
    }
    intent.putExtra("request_code", requestCode);
    startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payleven);
    okButton = (Button) findViewById(R.id.payleven_button_ok);
    startPaymentButton = (Button) findViewById(R.id.button_start_payment);
    historyButton = (Button) findViewById(R.id.button_start_history);
    TerminalUtils.tintButton(okButton, 0xff009a00);
    TerminalUtils.tintButton(startPaymentButton, 0xff4878ff);
    TerminalUtils.tintButton(historyButton, 0xffff6800);
    TextView textViewKwota = (TextView) findViewById(R.id.payleven_textView_kwota);
    textViewKwota.setTextColor(Color.WHITE);
    TextView textViewEmail = (TextView) findViewById(R.id.payleven_textView_email);
    textViewEmail.setTextColor(Color.WHITE);
    TextView textViewOpis = (TextView) findViewById(R.id.payleven_textView_opis);
    textViewOpis.setTextColor(Color.WHITE);
    View view = findViewById(R.id.payleven_layout_all);
    view.setBackgroundColor(0xff004000);
    // The API key is set in onCreate, before either button can start a payment or open the
    // history.
    PaymentAppCheck.setApiKey("YOUR_PAYLEVEN_API_KEY");
    final EditText description = (EditText) findViewById(R.id.editText_description);
    final EditText amount = (EditText) findViewById(R.id.editText_amount);
    final EditText email = (EditText) findViewById(R.id.editText_email);
    // Prefills the description with the current trip description.
    description.setText(TerminalSettings.tripDescription);
    amount.addTextChangedListener(new AmountWatcher(amount));
    
    startPaymentButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) { 
        int amountN = 0;
        try {
          // A value that does not parse as an int shows the amount error and stops.
          amountN = Integer.parseInt(AmountWatcher.getAmount(amount));
        } catch (NumberFormatException nfe) {
          Toast.makeText(getApplicationContext(), amountError, Toast.LENGTH_SHORT).show();
          return;
        }
        try {
          // The amount is in hundredths of a złoty, so 100 is the 1 PLN minimum and 250 is 2.50
          // PLN. Zero shows the amount error; negative values and anything from 1 to 99 show the
          // minimum message.
          if (amountN == 0) {
            Toast.makeText(getApplicationContext(), amountError, Toast.LENGTH_SHORT).show();
            return;
          }
          if (amountN < 100) {
            Toast.makeText(getApplicationContext(), minAmountMessage, Toast.LENGTH_SHORT).show();
            return;
          }
          String descriptionVal = description.getText().toString();
          Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.fm_payleven);
          PaymentBuilder paymentBuilder = new PaymentBuilder(amountN, Currency.getInstance("PLN"));
          paymentBuilder.setDescription(descriptionVal).setImage(logo);
          String customerEmail = email.getText().toString();
          // The email is set only when the field is non-empty.
          if (!TextUtils.isEmpty(customerEmail)) {
            paymentBuilder.setEmail(customerEmail);
          }
          PaymentRequest paymentRequest = paymentBuilder.build();
          // Each tap creates a new UUID, so repeated attempts never share a payment id.
          String paymentId = UUID.randomUUID().toString();
          PaymentAppCheck.startPayment(CDialogPayleven.this, paymentId, paymentRequest);
        } catch (NumberFormatException nfe) {
          Toast.makeText(getApplicationContext(), amountError, Toast.LENGTH_SHORT).show();
        }
        }
    });
    historyButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        PaymentAppCheck.openHistory(CDialogPayleven.this);
      }
    });
    okButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closes the screen without setting a result.
        finish();
      }
    });
    // The watcher observes the root layout so it can detect when the soft keyboard appears.
    KeyboardVisibilityWatcher formatter = new KeyboardVisibilityWatcher(findViewById(R.id.payleven_layout_all));
    formatter.addListener(new KeyboardVisibilityWatcher.KeyboardListener() {

      @Override
      public void onKeyboardShown(int keyboardTop) {
        // Hiding the bottom bar frees space for the input fields while the keyboard covers the
        // screen.
        View view = findViewById(R.id.payleven_layout_bottom);
        view.setVisibility(View.GONE);
      }

      @Override
      public void onKeyboardHidden() {
        View view = findViewById(R.id.payleven_layout_bottom);
        view.setVisibility(View.VISIBLE);
      }
      
    });
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    TerminalSettings.setEventCountDouble(TerminalSettings.eventCount);
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }

}
