/*
 * Collects an amount, a description, a phone number and an email, and turns them into a payment
 * URI. The URI is passed to an external payment app through startActivityForResult.
 * onActivityResult reads the status query parameter from the data URI the app returns: success
 * closes the screen, and any other status shows an alert. The amount field is driven by
 * AmountWatcher, and its raw value is parsed as a whole number of grosze. While the keyboard is
 * open the bottom bar is hidden, onPause dismisses any open alert, and onDestroy resets the shared
 * event count in TerminalSettings.
 */
package pl.pridatro.terminal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;
import app.data.AmountWatcher;

public class CDialogSumUp extends CustomWindow
{
	/**
	 * Holds the alert shown after an unsuccessful payment result so that onPause can dismiss it;
	 * it is null whenever no alert is open.
	 */
	private AlertDialog errorDialog = null;

	/**
	 * Public toast texts. The first is used for unparsable input and for zero; the second for
	 * amounts from 1 to 99 grosze.
	 */
	public String invalidAmountMessage = "\nNiewłaściwa kwota\n";
	public String minAmountMessage = "\nMinimalna kwota to 1 PLN\n";

	Button startPaymentButton = null;
	Button secondaryButton = null;
	Button okButton = null;

	EditText descriptionField = null;
	EditText amountField = null;
	EditText emailField = null;
	EditText phoneField = null;
	  
	/**
	 * Only results tagged with TerminalSettings.sumUpRequestCode are handled. A result without an intent
	 * leaves the screen open and shows no message.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) 
	{
	    if (requestCode == TerminalSettings.sumUpRequestCode) // wynik płatności z aplikacji SumUp
	    {
	        // The payment result arrives as query parameters on the returned data URI, so an
	        // intent or URI that is missing carries nothing to read.
	        if (intent != null && intent.getData() != null) 
	        {
	            final Uri uri = intent.getData();

	            String uriStr = uri.toString();

	            String status = uri.getQueryParameter("smp-status");
	            String failureCause = uri.getQueryParameter("smp-failure-cause");
	            String message = uri.getQueryParameter("smp-message");
	            String receiptSent = uri.getQueryParameter("smp-receipt-sent");

	            // Only the literal value "success" closes the screen. Any other status keeps it
	            // open and shows an alert, stored in errorDialog so onPause can close it.
	            if (status.equals("success"))
	            {
	            	finish();
	            }
	            else
	            {
	            	errorDialog = TerminalUtils.showDialog(this, "Płatność kartą", "Transakcja nie została zrealizowana.", "OK", android.R.drawable.ic_dialog_alert);
	            }
	        }
	    }
	}


	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.sumup);

        
        okButton = (Button) findViewById(R.id.payleven_button_ok);
        // Tint colours are ARGB values with full alpha.
        TerminalUtils.tintButton(okButton, 0xFF009A00);

        startPaymentButton = (Button) findViewById(R.id.button_start_payment);
        TerminalUtils.tintButton(startPaymentButton, 0xFF4878FF);

        // pola wprowadzania

        ((TextView) findViewById(R.id.payleven_textView_kwota)).setTextColor(0xFFFFFFFF);
        ((TextView) findViewById(R.id.payleven_textView_email)).setTextColor(0xFFFFFFFF);
        ((TextView) findViewById(R.id.payleven_textView_phone)).setTextColor(0xFFFFFFFF);
        ((TextView) findViewById(R.id.payleven_textView_opis)).setTextColor(0xFFFFFFFF);

        findViewById(R.id.payleven_layout_all).setBackgroundColor(0xFF004000);

        descriptionField = (EditText) findViewById(R.id.editText_description);
        amountField = (EditText) findViewById(R.id.editText_amount);
        emailField = (EditText) findViewById(R.id.editText_email);
        phoneField = (EditText) findViewById(R.id.editText_phone);

        // Prefilled from the shared trip description, and still editable before paying.
        descriptionField.setText(TerminalSettings.tripDescription);

        // The click handler parses AmountWatcher.getRawAmount rather than the displayed text, so
        // the two must stay consistent.
        amountField.addTextChangedListener(new AmountWatcher(amountField));

        startPaymentButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                int amount = 0;
                try 
                {
                    // Empty or non-numeric raw text, or a value beyond int range, throws here and
                    // ends the click with the invalid-amount toast.
                    amount = Integer.parseInt(AmountWatcher.getRawAmount(amountField));

                } 
                catch (NumberFormatException e) 
                {
                    Toast.makeText(getApplicationContext(), invalidAmountMessage, Toast.LENGTH_SHORT).show();
                    return;
                }

                // kwota w groszach
                if (amount == 0) 
                {
                    // Example: 0 shows the invalid message, 99 shows the 1 PLN minimum message,
                    // and 100 goes on to payment.
                    Toast.makeText(getApplicationContext(), invalidAmountMessage, Toast.LENGTH_SHORT).show();
                } 
                else if (amount < 100) 
                {
                    Toast.makeText(getApplicationContext(), minAmountMessage, Toast.LENGTH_SHORT).show();
                } 
                else 
                {
                    String description = descriptionField.getText().toString();
                    String  phone = phoneField.getText().toString(); 
                    String email = emailField.getText().toString(); 


                    try {
                    	// Each field is encoded on its own because it is concatenated into the
                    	// query string. UTF-8 is a standard Java charset, so the catch only logs
                    	// and would leave the text unencoded.
                    	description = URLEncoder.encode(description, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        phone = URLEncoder.encode(phone, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        email = URLEncoder.encode(email, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Locale.US forces a dot decimal separator; for example, 1250 grosze becomes
                    // "12.50". A new random UUID is generated on each click, so every attempt
                    // sends a distinct foreign transaction id.
                    String uri = "sumupmerchant://pay/1.0?" +
                    		"affiliate-key=YOUR_AFFILIATE_KEY" +
                            "&app-id=YOUR_APP_ID" +
                    		"&amount=" + String.format(Locale.US, "%.2f", amount / 100.) +
                            "&currency=PLN" +
                            "&title=" + description +
                            "&receipt-mobilephone=" + phone +
                    		"&receipt-email=" + email +
                    		"&foreign-tx-id=" + UUID.randomUUID().toString() +
                    		"&callback=sumupcallbackscheme://result";

                    try
                    {
                    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    	// The request code must match the check in onActivityResult, or the
                    	// returned result is ignored.
                    	startActivityForResult(intent, TerminalSettings.sumUpRequestCode);
                    }
                    catch(ActivityNotFoundException e)
                    {
                    	// Thrown when no installed app handles the payment URI scheme; the screen
                    	// stays open so the user can retry.
                    	Toast.makeText(getApplicationContext(), "\nUruchomienie aplikacji do realizacji płatności nie udało się.\n\n", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
          
        okButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0) 
            {
            	// Closes without starting a payment.
            	finish();
            }
        });


         // The bottom bar is hidden while the keyboard watcher reports the main layout as shrunk, and
         // shown again when it is restored.
         KeyboardVisibilityWatcher transactionDataLayoutFormatter = new KeyboardVisibilityWatcher(findViewById(R.id.payleven_layout_all));
         transactionDataLayoutFormatter.addListener(new KeyboardVisibilityWatcher.KeyboardListener()
         {
             public void onKeyboardShown(int layoutHeight)
             {
                 findViewById(R.id.sumup_layout_bottom).setVisibility(View.GONE);
             }

             public void onKeyboardHidden()
             {
                 findViewById(R.id.sumup_layout_bottom).setVisibility(View.VISIBLE);
             }
         });
    }
 
    @Override
    public void onDestroy()
    {
    	super.onDestroy();

		// Restores the default event count whenever this screen is destroyed, whether or not a
		// payment completed.
		TerminalSettings.setEventCountDouble(TerminalSettings.defaultEventCount);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();	    
    	
    	// Dismissed on pause so the alert window does not outlive the activity; clearing the field
    	// makes a later pause skip it.
    	if (errorDialog != null)
    	{
    		errorDialog.dismiss();
    		errorDialog = null;
    	}
    }
}
