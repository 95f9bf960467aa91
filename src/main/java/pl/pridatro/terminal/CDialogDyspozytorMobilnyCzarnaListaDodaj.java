/*
 * Lets the dispatcher enter a phone number, a reason and a block duration, then sends a
 * blacklistAdd request through CDialogDyspozytorMobilnyInformacja; once that screen reports
 * success, this one returns RESULT_OK to its caller. The phone field can be filled from the
 * intent, from the first entry TerminalSettings holds via the lookup button, or from a
 * recent-calls list on long press. The lookup button's text is refreshed whenever the
 * JEST_NOWE_CALL_HELPER_RINGING broadcast arrives. The reason can be typed or dictated through the
 * speech recognizer. The ring receiver registered in onCreate is unregistered in onDestroy, and an
 * open recent-calls dialog is dismissed in onPause.
 */
package pl.pridatro.terminal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.data.Constants;

public class CDialogDyspozytorMobilnyCzarnaListaDodaj extends CustomWindow {
	Button lookupButton;
	private EditText phoneEdit;
	private EditText reasonEdit;
	private Spinner durationSpinner;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver ringReceiver;
	
	/**
	 * Set from the Constants.function extra; the yes button sends the number read from the edit
	 * field, not this field.
	 */
	String phone = "";
	/**
	 * A non-empty mode selects the dialog title in onCreate; the list screen passes
	 * Constants.blackList here.
	 */
	String mode = "";
	
	/**
	 * Needs phoneEdit already bound, since a missing phoneNumber extra sets the field to an empty
	 * string.
	 */
	private void readIntentExtras() {

		String intentString = getIntent().getStringExtra(Constants.function);
		if (intentString != null)
			phone = intentString;

		intentString = getIntent().getStringExtra(Constants.functionExt);
		if (intentString != null)
			mode = intentString;
		
		String phoneNumber = getIntent().getStringExtra(Constants.phoneNumber);
		if (phoneNumber==null)
			phoneNumber = "";
		            
		phoneEdit.setText(phoneNumber);

	}
	
    AlertDialog recentDialog = null;
    
	/**
	 * Item positions follow TerminalSettings.getMessages(), and the click reads that same captured list,
	 * so the chosen row's prefix fills the phone field. The dialog is kept so onPause can dismiss
	 * it.
	 */
	public void showRecentCalls() {
		final List<ClockEntry> entries = TerminalSettings.getMessages();
		List<CharSequence> list = new ArrayList<CharSequence>();
		StringBuilder text = new StringBuilder();

		// Each row reads as the prefix, three spaces, then the time; the builder is reset with
		// setLength(0) and reused for every row.
		for (int i = 0; i < entries.size(); i++) {
			text.setLength(0);
			ClockEntry e = (ClockEntry) entries.get(i);
			text.append(e.prefix);
			text.append("   ");
			text.append(e.time);
			list.add(text.toString());
		}

		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle("Ostatnie połączenia");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int item) {
			  ClockEntry e = (ClockEntry) entries.get(item);
	
			  phoneEdit.setText(e.prefix);	
			  dialog.dismiss();
			 }
		});

	    Resources r = getResources();
		  builder.setNegativeButton(r.getText(R.string.wyjscie),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.cancel();
		                }
		            });

	    recentDialog = builder.create();
	    recentDialog.show();
		
	}
	
	/**
	 * Each ring broadcast refreshes the lookup button's text from TerminalSettings; onCreate calls
	 * this once, and onDestroy unregisters the receiver kept in ringReceiver.
	 */
	public void registerRingReceiver() {
		  ringReceiver= new BroadcastReceiver() { 

		        public void onReceive(Context context, Intent intent)
		        {
		        	Log.e(">> CDialogZlecenie", "status: nowy ringing");
					showCallerNumber();
		        }
		    };

		    IntentFilter filter = new IntentFilter();
		    filter.addAction("JEST_NOWE_CALL_HELPER_RINGING");
		    registerReceiver(ringReceiver, filter);
		    Log.e(">> CDialogZlecenie", "Zarejestruj_Receiver");
		  }

	  /**
	   * Puts the text of the first stored entry on the lookup button; onCreate calls it so the
	   * button is labelled before any ring arrives.
	   */
	  void showCallerNumber() {
			  
		  String s = TerminalSettings.firstClockText();
		  lookupButton.setText(s);
			  
	  }
  	
	/**
	 * Values indexed by the duration spinner's selected position and sent as text; the default
	 * position 4 sends "720". The spinner's string array must not have more items than this array
	 * has values.
	 */
	int[] durations = new int[] {60, 120, 240, 480, 720, 1440, 10080, 44640, 133920};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		  
	      // Speech results are handled first, with their own RESULT_OK check; the first
	      // recognition result, the recognizer's best match, fills the reason field.
	      if (requestCode == TerminalSettings.requestCodeSpeech && resultCode == RESULT_OK) {

		      ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		      if ( (thingsYouSaid != null) && (thingsYouSaid.size() > 0) ) {
		    	  String s = thingsYouSaid.get(0);   
		    	  reasonEdit.setText(s);
		      }
		      return;
	      }
		  
		if (resultCode != RESULT_OK)
				return;
		
		// A successful add closes this screen with RESULT_OK, so the list screen, which started it
		// under requestCodeAddNumber, downloads the list again.
		if (requestCode==Constants.requestCodeBlacklistAdd) {

			Intent retIntent = new Intent();		
			setResult(RESULT_OK, retIntent);		 
			finish();
			
		}
	}

	@Override
	  public void onCreate(Bundle icicle) {
		    super.onCreate(icicle);

		    setContentView(R.layout.dyspozytor_czarna_lista_dodaj);		    
		    lookupButton = (Button) findViewById(R.id.dm_zlecenie_button_lista_telefonow);	
		    Button button_tak = (Button) findViewById(R.id.button_tak);			
			Button button_nie = (Button) findViewById(R.id.button_nie);								   
			ImageButton button_mikrofon = (ImageButton) findViewById(R.id.nowa_wiadomosc_button_mikrofon);
			
			TerminalUtils.tintButtonWithText(lookupButton, 0xFFD0D0D0, 0xFF000000);
			TerminalUtils.tintImageButton(button_mikrofon, 0xFFD0D0D0);
			
			TerminalUtils.tintButton(button_tak, 0xFF009A00);
			TerminalUtils.tintButton(button_nie, 0xFF9A0000);	
					
			phoneEdit = (EditText) findViewById(R.id.czarna_lista_telefon_editText);
		    reasonEdit = (EditText) findViewById(R.id.przyczyna_editText);
		    durationSpinner = (Spinner) findViewById(R.id.spinner_czas_blokady);    
		    
		    // Create an ArrayAdapter using the string array and a default spinner layout
		    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.czas_waznosci_czarna_lista_arrays,
		            					R.layout.wiadomosc_spinner_item );
		    // Specify the layout to use when the list of choices appears
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    // Apply the adapter to the spinner
		    durationSpinner.setAdapter(adapter);
		    
		    // Preselects the fifth duration, which sends 720.
		    durationSpinner.setSelection(4);
		    
		    // phoneEdit is bound above this point because readIntentExtras writes to it.
		    registerRingReceiver();
			readIntentExtras();					
		    
		    TextView t = (TextView) findViewById(R.id.dm_tytul_ekranu);
			Resources r = getResources();
			
			if (mode.length()>0)
				t.setText( r.getText(R.string.dialog_title_czarna_lista_dodaj) );
			else
				t.setText( r.getText(R.string.dm_title_czarna_lista_dodaj) );
		    
			showCallerNumber();
			
			button_tak.setOnClickListener(new Button.OnClickListener() {
			              public void onClick(View v) {
			            	  // The number is trimmed before both checks; an empty number, or one
			            	  // shorter than 9 characters such as "12345678", is refused with a
			            	  // toast and nothing is sent.
			            	  String phone = phoneEdit.getText().toString().trim();
			            	  if (phone.length()==0) {
			            		  Toast.makeText(getApplicationContext(), "Wpisz numer telefonu.", Toast.LENGTH_LONG).show();
			            		  return;
			            	  }
			            	  
			            	  if (phone.length()<9) {
			            		  Toast.makeText(getApplicationContext(), "Wpisany numer telefonu jest za krótki.", Toast.LENGTH_LONG).show();
			            		  return;
			            	  }
			            	  
			            	  // The reason may be empty and is sent as it is.
			            	  String reason = reasonEdit.getText().toString().trim();
			            	  
			                  // Parameters in order: server address, phone, reason, duration; the
			                  // elapsedRealtime time signature makes each request a new one.
			                  ArrayList<String> data = new ArrayList<String>();
			        		  data.add(TerminalSettings.serverAddress);
			        		  data.add(phone);
			        		  data.add(reason);
			        		  data.add("" + durations[durationSpinner.getSelectedItemPosition()]);
			        		  
			                  Intent intent = new Intent(CDialogDyspozytorMobilnyCzarnaListaDodaj.this, CDialogDyspozytorMobilnyInformacja.class);
			                  intent.putExtra(Constants.function, Constants.blacklistAdd);
			                  intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
			                  intent.putStringArrayListExtra(Constants.sendParams, data);  	
			                  startActivityForResult(intent, Constants.requestCodeBlacklistAdd);

			              }
			});
			
			button_nie.setOnClickListener(new Button.OnClickListener() {
			              public void onClick(View v) {
			            	  CDialogDyspozytorMobilnyCzarnaListaDodaj.this.finish();
			              }
			});
			
			button_mikrofon.setOnClickListener(new ImageButton.OnClickListener() {
			              public void onClick(View v) {
			 				  final Resources r = getResources();
			 				  
				    	      // Starts free-form speech recognition; when no app handles the
				    	      // intent, the ActivityNotFoundException branch shows a toast
				    	      // instead.
				    	      try { 
				    		      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				    		      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				    		      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, r.getText(R.string.mikrofon_instrukcja_jak_mowic));
				    		      startActivityForResult(intent, TerminalSettings.requestCodeSpeech);
		      				} 
				    	    
				    	  catch (ActivityNotFoundException e) {

		    				Toast.makeText(getApplicationContext(), 
				    	              r.getText(R.string.mikrofon_brak_obslugi),
				    	              Toast.LENGTH_LONG).show();
		    				};
		  				  
			              }
			});
			
			
			lookupButton.setOnClickListener(new Button.OnClickListener() {
		          public void onClick(View v) {
		        	  // A short tap copies the first stored entry's prefix into the phone field
		        	  // and does nothing when there is no entry; a long tap opens the full list.
		        	  ClockEntry entry = TerminalSettings.firstClock();			
		        	  if (entry != null) 
		        		  phoneEdit.setText(entry.prefix);	
		          }
		        });
						   
			lookupButton.setOnLongClickListener(new View.OnLongClickListener() {
			        @Override
			        public boolean onLongClick(View v) {
			        	showRecentCalls();
			        	
						return true;
			        }
			});
		  }
	
	@Override
	public void onDestroy() { 
		super.onDestroy();
		Log.e("CDMBlackListDodaj", "onDestroy");
		
		// Unregisters only when the receiver was registered.
		if (ringReceiver != null) 
			unregisterReceiver(ringReceiver);

		
		Log.e("CDMBlackListDodaj", "onDestroy");
	}
	
	@Override
	public void onPause() { 
		super.onPause();

		// Dismissing the recent-calls dialog keeps it from outliving the paused window.
		if (recentDialog != null)
			recentDialog.dismiss();	
	}
				  
	
	
}
