/*
 * Lets the driver send order-related messages and statuses: some buttons send a fixed function at
 * once, others first open CDialogNumpad, whose result is then turned into a request. Two buttons
 * are configured from TerminalSettings: the first sends extraText1 as a message, the second fills
 * extraText2Format with a value typed on the numpad when the pattern has a %s. Each action click
 * first passes the showPendingDialog guard, which blocks actions while mockLocation is set. The
 * target address is read once, under TerminalSettings.targetLock, when the menu is created.
 */
package pl.pridatro.terminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import app.data.Constants;

/**
 * Quick menu for messages and order statuses sent through CDialogInformacjaSpinner. The spinner
 * result, returned under TerminalSettings.index, closes it with RESULT_OK.
 */
public class CDialogFastMenuWiadomosc extends Activity
{

	/**
	 * Mock-location dialog kept so onPause can dismiss it; null when none is shown.
	 */
	private AlertDialog dialog = null;

	private void closeWithCancel()
	{
		setResult( RESULT_CANCELED, new Intent() );
		finish();
	}

	private void finishOk()
	{
		setResult( RESULT_OK, new Intent() );
		finish();
	}

	/**
	 * A zero resource id hides the button instead of setting an icon; INVISIBLE keeps its space in
	 * the layout.
	 */
	private void applyButtonIcon( Button button, int iconResId )
	{
		if( iconResId == 0 )
			button.setVisibility( View.INVISIBLE );
		else
			TerminalUtils.setButtonIcon( this, button, iconResId );
	}

	private void sendStatus( String function )
	{
		startSpinnerRequest( function, new ArrayList<String>() );
	}

	/**
	 * Sends under request code TerminalSettings.index, which onActivityResult uses to close the
	 * menu.
	 */
	private void startSpinnerRequest( String function, ArrayList<String> params )
	{
		Intent InfoSpinner = new Intent( getApplicationContext(), CDialogInformacjaSpinner.class );
		InfoSpinner.putExtra( Constants.function, function );
		InfoSpinner.putExtra( Constants.timeSignature, SystemClock.elapsedRealtime() );
		InfoSpinner.putStringArrayListExtra( Constants.sendParams, params );
		// Once delayUntilMillis reaches pinnedTimeoutD, params are padded with empty strings to
		// five entries and targetId is appended as the sixth. With targetId 42, ["3"] becomes
		// ["3","","","","","42"].
		if( TerminalSettings.delayUntilMillis >= TerminalSettings.pinnedTimeoutD )
		{
			while( params.size() < 5 )
				params.add( "" );
			params.add( "" + TerminalSettings.targetId );
		}
		startActivityForResult( InfoSpinner, TerminalSettings.index );
	}

	/**
	 * Guard at the top of every action click: with mockLocation set it shows the dialog, keeps it
	 * for onPause, and returns true so the click stops there.
	 */
	public boolean showPendingDialog()
	{
		if( !TerminalSettings.mockLocation )
			return false;
		dialog = MainActivity.showMockLocationDialog( this );
		return true;
	}

	/**
	 * Sends a wiadomosc request with parameters ["0", message]. The pattern goes through
	 * String.format only when it contains %s, so a pattern without it is sent verbatim; e.g. "Wait
	 * %s min" with "5" sends "Wait 5 min".
	 */
	protected void sendFormattedMessage( String pattern, String value )
	{
		String message = pattern;
		if( pattern.contains( "%s" ) )
			message = String.format( pattern, value );

		ArrayList<String> params = new ArrayList<String>();
		params.add( "0" );
		params.add( message );
		startSpinnerRequest( "wiadomosc", params );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Cancelled numpad or spinner results are ignored and leave the menu open.
		if( resultCode != RESULT_OK )
			return;

		if( requestCode == TerminalSettings.numpadRequest )
		{
			ArrayList<String> params = new ArrayList<String>();
			String function = data.getStringExtra( "funkcja" );
			String message = data.getStringExtra( "dane" );
			params.add( message );

			// These two send the typed value as the single parameter; the handler does not return
			// here and goes on to the checks below.
			if( function.equals( "przedluz_dojazd_do_klienta" ) || function.equals( "na_pierwszego" ) )
			{
				startSpinnerRequest( function, params );
			}

			if( function.equals( "dodatkowy_przycisk_2" ) )
			{
				// An empty value shows a toast and reopens the same numpad with the same prompt,
				// so the message is never sent without a value.
				if( params.get( 0 ).length() == 0 )
				{
					Toast.makeText( getBaseContext(), "\nNależy podać wartość.\n", Toast.LENGTH_LONG ).show();
					params.clear();
					Intent NumberOf = new Intent( getApplicationContext(), CDialogNumpad.class );
					NumberOf.putExtra( "opis", TerminalSettings.extraText2Prompt );
					NumberOf.putExtra( "funkcja", function );
					startActivityForResult( NumberOf, TerminalSettings.numpadRequest );
					return;
				}
				// E.g. format "Delay %s" with typed "10" sends ["0","Delay 10"].
				sendFormattedMessage( TerminalSettings.extraText2Format, params.get( 0 ) );
				return;
			}

		}

		// The spinner confirmed the send, so the menu closes with RESULT_OK.
		if( requestCode == TerminalSettings.index )
		{
			finishOk();
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.fast_menu_wiadomosc );

		final Button btnPrzedluzDojazd  = (Button) findViewById( R.id.fastmenuwiadomoscbutton_przedluz_dojazd );
		final Button btnTelefon         = (Button) findViewById( R.id.fastmenuwiadomoscbutton_telefon_do_klienta );
		final Button btnUstawButton1    = (Button) findViewById( R.id.fastmenuwiadomoscbutton_extra_1 );
		final Button btnUstawButton2    = (Button) findViewById( R.id.fastmenuwiadomoscbutton_extra_2 );
		final Button btnMina            = (Button) findViewById( R.id.fastmenuwiadomoscbutton_mina );
		final Button btnBledny          = (Button) findViewById( R.id.fastmenuwiadomoscbutton_bledny_adres );
		final Button btnAwaria          = (Button) findViewById( R.id.fastmenuwiadomoscbutton_awaria_taxi );
		final Button btnKlientWTaxi     = (Button) findViewById( R.id.fastmenuwiadomoscbutton_klient_w_taxi );
		final Button btnLapka           = (Button) findViewById( R.id.fastmenuwiadomoscbutton_klient_lapka );
		final Button btnNaPierwszego    = (Button) findViewById( R.id.fastmenuwiadomoscbutton_na_pierwszego );
		final Button btnExit            = (Button) findViewById( R.id.fastmenuwiadomoscbuttonexit );

		TerminalUtils.tintButton( btnExit, 0xFF009A00 );
		// Every message button gets the same light grey tint; only the exit button uses green.
		TerminalUtils.tintButton( btnPrzedluzDojazd, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnTelefon, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnUstawButton1, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnUstawButton2, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnMina, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnBledny, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnAwaria, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnKlientWTaxi, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnLapka, 0xFFD0D0D0 );
		TerminalUtils.tintButton( btnNaPierwszego, 0xFFD0D0D0 );

		View rootLayout = findViewById( R.id.fast_menu_wiadomosc_layout_all );
		rootLayout.setBackgroundColor( 0xFF004000 );

		applyButtonIcon( btnPrzedluzDojazd, R.drawable.fm_zegarek );
		applyButtonIcon( btnTelefon, R.drawable.fm_telefon );
		applyButtonIcon( btnBledny, R.drawable.fm_bledny_adres );
		applyButtonIcon( btnAwaria, R.drawable.fm_awaria );
		applyButtonIcon( btnKlientWTaxi, R.drawable.fm_klient_w_taxi );
		applyButtonIcon( btnLapka, R.drawable.fm_klient_lapka );

		// The address is read while holding targetLock and set only here, so later changes appear
		// only when the menu is created again.
		synchronized( TerminalSettings.targetLock )
		{
			TextView adresView = (TextView) findViewById( R.id.fastmenuwiadomosc_adres );
			adresView.setText( TerminalSettings.targetAddress );
		}

		btnUstawButton1.setText( TerminalSettings.extraButton1Text );
		// An empty label hides the first extra button; its listener is still attached, but a
		// hidden button cannot be pressed.
		if( TerminalSettings.extraButton1Text.length() == 0 )
			btnUstawButton1.setVisibility( View.INVISIBLE );

		btnUstawButton2.setText( TerminalSettings.extraText2Prompt );
		// An empty prompt hides the second extra button and, when the layout has that row, also
		// removes the whole row with GONE.
		if( TerminalSettings.extraText2Prompt.length() == 0 )
		{
			btnUstawButton2.setVisibility( View.INVISIBLE );
			View row4 = findViewById( R.id.fastmenuwiadomosc_row_4 );
			if( row4 != null )
				row4.setVisibility( View.GONE );
		}

		btnPrzedluzDojazd.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				Intent NumberOf = new Intent( getApplicationContext(), CDialogNumpad.class );
				NumberOf.putExtra( "opis", "Przedłuż dojazd do Klienta. Ile minut?" );
				NumberOf.putExtra( "funkcja", "przedluz_dojazd_do_klienta" );
				startActivityForResult( NumberOf, TerminalSettings.numpadRequest );
			}
		} );

		btnTelefon.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				sendStatus( Constants.clientPhone );
			}
		} );

		btnUstawButton1.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				ArrayList<String> params = new ArrayList<String>();
				params.add( "0" );
				// The label comes from extraButton1Text, but the text sent is extraText1.
				params.add( TerminalSettings.extraText1 );
				startSpinnerRequest( "wiadomosc", params );
			}
		} );

		btnUstawButton2.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				// A pattern without %s needs no input and is sent at once with an empty value;
				// otherwise the numpad asks for the value and onActivityResult formats it.
				String pattern = TerminalSettings.extraText2Format;
				if( !pattern.contains( "%s" ) )
					sendFormattedMessage( pattern, "" );
				else
				{
					Intent NumberOf = new Intent( getApplicationContext(), CDialogNumpad.class );
					NumberOf.putExtra( "opis", TerminalSettings.extraText2Prompt );
					NumberOf.putExtra( "funkcja", "dodatkowy_przycisk_2" );
					startActivityForResult( NumberOf, TerminalSettings.numpadRequest );
				}
			}
		} );

		btnMina.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				if( TerminalSettings.delayUntilMillis >= TerminalSettings.pinnedTimeoutD )
					startSpinnerRequest( Constants.mine, new ArrayList<String>() );
				else
					sendStatus( Constants.mine );
			}
		} );

		btnBledny.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				sendStatus( Constants.badAddress );
			}
		} );

		btnAwaria.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				sendStatus( "awaria_samochodu" );
			}
		} );

		btnKlientWTaxi.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				sendStatus( "klient_w_taxi" );
			}
		} );

		btnLapka.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				sendStatus( "lapka_z_postoju" );
			}
		} );

		btnNaPierwszego.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				// With a single known zone the request goes out directly with that zone as its
				// parameter; only otherwise is the stand number asked for.
				String defaultZone = AreaRepository.getSingleZoneNumber();
				if( defaultZone != null )
				{
					ArrayList<String> params = new ArrayList<String>();
					params.add( defaultZone );
					startSpinnerRequest( "na_pierwszego", params );
				}
				else
				{
					Intent NumerPostoju = new Intent( getApplicationContext(), CDialogNumpad.class );
					NumerPostoju.putExtra( "opis", "Na pierwszego. Podaj numer postoju." );
					NumerPostoju.putExtra( "funkcja", "na_pierwszego" );
					startActivityForResult( NumerPostoju, TerminalSettings.numpadRequest );
				}
			}
		} );

		btnExit.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				closeWithCancel();
			}
		} );
	}

	/**
	 * Dismisses any mock-location dialog so it does not outlive the menu, then clears the field.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if( dialog != null )
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reapplied on each resume, with the same settings the stand menu uses.
		TerminalSettings.setDelaySeconds( TerminalSettings.fastMenuDelay );
		TerminalSettings.setMinTime( TerminalSettings.color );
	}

}
