/*
 * Collects a license number, a level chosen by radio button and a password, checks their lengths,
 * and hands them as an ordered string list to CDialogAdministratorInformacja under
 * Constants.adminSetPassword. When that activity returns RESULT_OK under Constants.code1080, this
 * screen closes. Any other result leaves the form open for another try.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import app.data.Constants;

public class CDialogAdministratorZmianaHasla extends CustomWindow {
	private EditText licenseNumberField;
	private RadioButton basicLevelRadio;
	private EditText passwordField;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		
		if (requestCode == Constants.code1080)
			finish();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.administrator_zmiana_hasla);
		
		Resources resources = getResources();

		TextView tytul_ekranu = (TextView) findViewById(R.id.dm_tytul_ekranu);
		tytul_ekranu.setText(resources.getText(R.string.admin_title_zmiana_hasla));
		
		Button wyslijButton = (Button) findViewById(R.id.button_wyslij);
		Button anulujButton = (Button) findViewById(R.id.button_anuluj);
		
		TerminalUtils.tintButton(wyslijButton, 0xff009a00);
		TerminalUtils.tintButton(anulujButton, 0xff9a0000);
		
		licenseNumberField = (EditText) findViewById(R.id.editText_nr_licencji);
		basicLevelRadio = (RadioButton) findViewById(R.id.radioButton_podstawowy);
		passwordField = (EditText) findViewById(R.id.editText_haslo);
		
		wyslijButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String licenseNumber = licenseNumberField.getText().toString().trim();
				// Level is 0 when the basic radio button is checked and 1 otherwise, and it is
				// sent as the text "0" or "1".
				int level = (!basicLevelRadio.isChecked()) ? 1 : 0; 
				String password = passwordField.getText().toString().trim();
				
				// Both limits count characters of the trimmed text. The license number is checked
				// first, so only its message shows when both are too short.
				if (licenseNumber.length() < 6) {
					Toast.makeText(getApplicationContext(), "Numer licencji powinien składać się z minimum 6 cyfr.", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (password.length() < 6) {
					Toast.makeText(getApplicationContext(), "Minimalna długość hasła to 6 cyfr.", Toast.LENGTH_LONG).show();
					return;
				}

				// Positional list: server address, license number, level, password.
				ArrayList<String> params = new ArrayList<String>();
				params.add(TerminalSettings.serverAddress);
				params.add(licenseNumber);
				params.add("" + level);
				params.add(password);
				
				Intent intent = new Intent(CDialogAdministratorZmianaHasla.this, CDialogAdministratorInformacja.class);
				intent.putExtra(Constants.function, Constants.adminSetPassword);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent.putStringArrayListExtra(Constants.sendParams, params);
				
				// The outcome returns to onActivityResult, which closes this screen only on
				// success.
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
