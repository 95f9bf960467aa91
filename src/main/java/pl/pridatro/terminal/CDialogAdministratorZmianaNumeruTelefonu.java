/*
 * Collects a call number and a phone number, checks their lengths, and hands them as an ordered
 * string list to CDialogAdministratorInformacja under Constants.adminSetPhone. A RESULT_OK under
 * Constants.code1080 closes this screen, and any other result leaves the form open.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import app.data.Constants;

public class CDialogAdministratorZmianaNumeruTelefonu extends CustomWindow {
	private EditText callNumberField;
	private EditText phoneNumberField;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel or failure from the sending activity keeps this screen open with the values
		// already entered.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == Constants.code1080)
			finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.administrator_zmiana_nr_telefonu);

		Resources resources = getResources();

		TextView tytul_ekranu = (TextView) findViewById(R.id.dm_tytul_ekranu);
		tytul_ekranu.setText(resources.getText(R.string.admin_title_zmiana_nr_tel));
		
		Button wyslijButton = (Button) findViewById(R.id.button_wyslij);
		Button anulujButton = (Button) findViewById(R.id.button_anuluj);
		
		TerminalUtils.tintButton(wyslijButton, 0xff009a00);
		TerminalUtils.tintButton(anulujButton, 0xff9a0000);
		
		callNumberField = (EditText) findViewById(R.id.editText_nr_wywolawczy);
		phoneNumberField = (EditText) findViewById(R.id.editText_nr_telefonu);

		wyslijButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String callNumber = callNumberField.getText().toString().trim();
				String phoneNumber = phoneNumberField.getText().toString().trim();
				
				// Checks run on the trimmed text and stop at the first failure: an empty call
				// number, then more than five characters, then a phone number under nine
				// characters.
				if (callNumber.length() == 0) {
					Toast.makeText(getApplicationContext(), "Podaj numer wywoławczy kierowcy.", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (callNumber.length() > 5) {
					Toast.makeText(getApplicationContext(), "Numer wywoławczy jest zbyt duży.", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (phoneNumber.length() < 9) {
					Toast.makeText(getApplicationContext(), "Minimalna długość numeru telefonu to 9 cyfr.", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Positional list: server address, call number, phone number.
				ArrayList<String> params = new ArrayList<String>();
				params.add(TerminalSettings.serverAddress);
				params.add(callNumber);
				params.add(phoneNumber);
				
				Intent intent = new Intent(CDialogAdministratorZmianaNumeruTelefonu.this, CDialogAdministratorInformacja.class);
				intent.putExtra(Constants.function, Constants.adminSetPhone);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent.putStringArrayListExtra(Constants.sendParams, params);
				
				// The result comes back to onActivityResult under code1080, the same request code
				// the password screen uses.
				startActivityForResult(intent, Constants.code1080);
			}
		});

		anulujButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
