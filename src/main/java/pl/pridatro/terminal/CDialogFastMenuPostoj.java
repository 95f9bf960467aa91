/*
 * Shows the stand quick menu, where each button either sends a status function at once or first
 * opens CDialogNumpad for a stand number, and the numpad result then drives the send. Requests go
 * through startSpinnerRequest, which starts CDialogInformacjaSpinner under request code
 * TerminalSettings.rowFour; an OK result with that code closes the menu with RESULT_OK, while a
 * non-OK result leaves it open. Each action click first calls showPendingDialog, so a set
 * mockLocation blocks every action. The break button's label and visibility come from shared
 * TerminalSettings state and are refreshed on resume and on each BROADCAST_STATUS_FUNKCJI
 * broadcast received while the menu is resumed.
 */
package pl.pridatro.terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;


import java.util.ArrayList;
import app.data.Constants;

public class CDialogFastMenuPostoj extends CustomWindow {

	/**
	 * Holds the mock-location dialog opened by showPendingDialog so onPause can dismiss it; null
	 * when none is shown.
	 */
	private AlertDialog dialog = null;
	/**
	 * Non-null only between registerStatusReceiver and the next onPause, which unregisters and
	 * clears it.
	 */
	BroadcastReceiver statusReceiver = null;

	/**
	 * Refreshes the break button on every broadcast that matches the filter in
	 * registerStatusReceiver; the intent's contents are not read.
	 */
	public class StatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			updateBreakButton();
		}
	}

	/**
	 * Sends autoQueueEnable with the resolved zone as its only parameter, or, when no zone is
	 * resolved yet, shows an information spinner and records a deferred run. Returns true only for
	 * the deferred case, which callers treat as done and close the menu on; on false the menu
	 * waits for the spinner result under rowFour. E.g. zone 7 sends params ["7"] and returns
	 * false.
	 */
	private boolean sendTaxiToStand()
	{
		// 0 oznacza brak ustalonej strefy - funkcja czeka na pozycję GPS
		final int zone = AreaRepository.resolveZoneNumber( TerminalSettings.currentStopId, TerminalSettings.preferSameZone );
		if( zone == 0 )
		{
			Intent InfoSpinner = new Intent( getApplicationContext(), CDialogInformacjaSpinner.class );
			InfoSpinner.putExtra( "display", "Taxi na postój\n\nFunkcja zostanie wykonana gdy ustalona zostanie pozycja GPS." );
			// Started without asking for a result, so this spinner never reaches onActivityResult;
			// the deferred run depends on the pending count, not on a reply.
			InfoSpinner.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( InfoSpinner );
			// Records one deferred run. For statusStand and statusStandB the count is raised to
			// Integer.MAX_VALUE instead.
			TerminalSettings.setPendingTicks( 1 );
			if( TerminalSettings.currentStatus == TerminalSettings.statusStand || TerminalSettings.currentStatus == TerminalSettings.statusStandB )
				TerminalSettings.setPendingTicks( Integer.MAX_VALUE );
			return true;
		}
		ArrayList<String> params = new ArrayList<String>();
		params.add( Integer.toString( zone ) );
		startSpinnerRequest( Constants.autoQueueEnable, params );
		return false;
	}

	/**
	 * Exit path: hands RESULT_CANCELED with an empty intent back to the caller.
	 */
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

	private void sendStatus( String function )
	{
		startSpinnerRequest( function, new ArrayList<String>() );
	}

	/**
	 * Passes the function, its parameters and a monotonic timestamp from
	 * SystemClock.elapsedRealtime to the spinner, and asks for a result under rowFour so
	 * onActivityResult can recognise the finished send and close the menu.
	 */
	private void startSpinnerRequest( String function, ArrayList<String> params )
	{
		Intent InfoSpinner = new Intent( getApplicationContext(), CDialogInformacjaSpinner.class );
		InfoSpinner.putExtra( Constants.function, function );
		InfoSpinner.putExtra( Constants.timeSignature, SystemClock.elapsedRealtime() );
		InfoSpinner.putStringArrayListExtra( Constants.sendParams, params );
		startActivityForResult( InfoSpinner, TerminalSettings.rowFour );
	}

	/**
	 * Guard at the top of every action click: when mockLocation is set it shows the mock-location
	 * dialog, keeps it for onPause, and returns true so the click does nothing else.
	 */
	public boolean showPendingDialog()
	{
		if( !TerminalSettings.mockLocation )
			return false;
		dialog = MainActivity.showMockLocationDialog( this );
		return true;
	}

	/** Odświeża tekst/widoczność przycisku "Przerwa"/"Koniec przerwy" w menu. */
	public void updateBreakButton()
	{
		Button btnPrzerwa = findViewById( R.id.fastmenupostojbutton_przerwa );
		// The button is enabled by the bit with value 2 in menuFlags. During a break it stays
		// visible regardless, so the break can always be ended.
		boolean show = (TerminalSettings.menuFlags & 2) != 0 || TerminalSettings.isOnBreak();
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
		// the flag changes.
		if( show )
		{
			btnPrzerwa.setText( TerminalSettings.isOnBreak() ? "Koniec przerwy" : "Przerwa" );
			btnPrzerwa.setVisibility( View.VISIBLE );
		}
		else
			btnPrzerwa.setVisibility( View.INVISIBLE );
	}

	// Rejestruje odbiornik statusu przycisku Przerwa.
	public void registerStatusReceiver()
	{
		// Any broadcast carrying this action string refreshes the button.
		IntentFilter intentFilter = new IntentFilter( "BROADCAST_STATUS_FUNKCJI" );
		statusReceiver = new StatusReceiver();
		registerReceiver( statusReceiver, intentFilter );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// A cancelled result, from the numpad or from the spinner, is ignored and leaves the menu
		// open.
		if( resultCode != RESULT_OK )
			return;

		if( requestCode == TerminalSettings.numpadRequest )
		{
			ArrayList<String> params = new ArrayList<String>();
			// The funkcja extra of the result selects the action and is compared with the values
			// the buttons pass in; dane is the entered text, used as the single parameter.
			String function = data.getStringExtra( "funkcja" );
			String numerPostoju = data.getStringExtra( "dane" );
			params.add( numerPostoju );

			// For statusStandA or statusStandB, an empty stand number for na_postoj falls back to
			// the zone resolved from position instead of sending an empty parameter.
			if( function.equals( "na_postoj" ) && params.get( 0 ).length() == 0 && ( TerminalSettings.currentStatus == TerminalSettings.statusStandA || TerminalSettings.currentStatus == TerminalSettings.statusStandB ) )
			{
				// A deferred run closes the menu at once; a sent request closes it later through
				// the rowFour result.
				if( sendTaxiToStand() )
					finishOk();
				return;
			}

			// Only these four functions are sent from here; a numpad result with any other
			// function is not sent.
			if( function.equals( "na_postoj_dojazd_wolny" ) ||
					function.equals( "na_postoj_dojazd_zajety" ) ||
					function.equals( "na_postoj_slupek" ) ||
					function.equals( "na_postoj" ) )
			{
				startSpinnerRequest( function, params );
				return;
			}
		}

		// The spinner finished with RESULT_OK, so the action is complete and the menu also closes
		// with RESULT_OK.
		if( requestCode == TerminalSettings.rowFour )
		{
			finishOk();
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.fast_menu_postoj );

		final Button btnNaPostoj       = (Button) findViewById( R.id.fastmenupostojbutton_na_postoj );
		final Button btnWolny          = (Button) findViewById( R.id.fastmenupostojbutton_wolny_do_rejonu );
		final Button btnZajety         = (Button) findViewById( R.id.fastmenupostojbutton_zajety_do_rejonu );
		final Button btnPrzerwa        = (Button) findViewById( R.id.fastmenupostojbutton_przerwa );
		final Button btnSlupek         = (Button) findViewById( R.id.fastmenupostojbutton_slupek );
		final Button btnZPostoju       = (Button) findViewById( R.id.fastmenupostojbutton_z_postoju );
		final Button btnExit           = (Button) findViewById( R.id.fastmenupostojbuttonexit );

		// Each button is tinted with the TerminalSettings colour of its matching status.
		TerminalUtils.tintButton( btnNaPostoj, TerminalSettings.statusBarParked );
		TerminalUtils.tintButton( btnWolny, TerminalSettings.statusBarDriveFree );
		TerminalUtils.tintButton( btnZajety, TerminalSettings.statusBarDriveBusy );
		TerminalUtils.tintButton( btnPrzerwa, TerminalSettings.statusBarBreak );
		TerminalUtils.tintButton( btnSlupek, TerminalSettings.statusBarPole );
		TerminalUtils.tintButton( btnZPostoju, TerminalSettings.statusBarLoggedIn );
		TerminalUtils.tintButton( btnExit, 0xFF009A00 );

		// With showStandAsFree only the label changes; the button's action stays the same.
		if( TerminalSettings.showStandAsFree )
			btnNaPostoj.setText( "Wolny" );

		View rootLayout = findViewById( R.id.fast_menu_postoj_layout_all );
		rootLayout.setBackgroundColor( 0xFF004000 );

		btnNaPostoj.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				// For statusStand no stand number is asked for; the flag is set before the zone
				// lookup.
				if( TerminalSettings.currentStatus == TerminalSettings.statusStand )
				{
					TerminalSettings.exchangeHidden = true;
					if( sendTaxiToStand() )
						finishOk();
					return;
				}
				Intent NumerPostoju = new Intent( getApplicationContext(), CDialogNumpad.class );
				NumerPostoju.putExtra( "opis", "Na postój. Podaj numer postoju." );
				NumerPostoju.putExtra( "funkcja", "na_postoj" );
				// When getSingleZoneNumber returns a zone, it is prefilled with a trailing space;
				// e.g. zone 12 gives the default text "12 ".
				String defaultZone = AreaRepository.getSingleZoneNumber();
				if( defaultZone != null )
					NumerPostoju.putExtra( Constants.defaultText, defaultZone + " " );
				startActivityForResult( NumerPostoju, TerminalSettings.numpadRequest );
			}
		} );

		btnWolny.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				Intent NumerPostoju = new Intent( getApplicationContext(), CDialogNumpad.class );
				NumerPostoju.putExtra( "opis", "Wolny do rejonu. Nr postoju  [_ minut]." );
				NumerPostoju.putExtra( "funkcja", "na_postoj_dojazd_wolny" );
				// Same prefill as the stand button; the space separates the stand number from the
				// optional minutes shown in the prompt's format.
				String defaultZone = AreaRepository.getSingleZoneNumber();
				if( defaultZone != null )
					NumerPostoju.putExtra( Constants.defaultText, defaultZone + " " );
				startActivityForResult( NumerPostoju, TerminalSettings.numpadRequest );
			}
		} );

		// When busyAllowed is off, the button stays hidden and never gets a listener.
		if( !TerminalSettings.busyAllowed )
			btnZajety.setVisibility( View.INVISIBLE );
		else
			btnZajety.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View view )
				{
					if( showPendingDialog() ) return;
					Intent NumerPostoju = new Intent( getApplicationContext(), CDialogNumpad.class );
					NumerPostoju.putExtra( "opis", "Zajęty do rejonu. Nr postoju  [_ minut]." );
					NumerPostoju.putExtra( "funkcja", "na_postoj_dojazd_zajety" );
					String defaultZone = AreaRepository.getSingleZoneNumber();
				if( defaultZone != null )
					NumerPostoju.putExtra( Constants.defaultText, defaultZone + " " );
					startActivityForResult( NumerPostoju, TerminalSettings.numpadRequest );
				}
			} );

		btnPrzerwa.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				// The label set by updateBreakButton and the function sent here both follow
				// isOnBreak, so a press ends a running break or starts a new one.
				sendStatus( TerminalSettings.isOnBreak() ? "przerwa_wpracy_koniec" : Constants.workBreak );
			}
		} );

		btnZPostoju.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				sendStatus( "z_postoju" );
			}
		} );

		btnSlupek.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				if( showPendingDialog() ) return;
				Intent NumerPostoju = new Intent( getApplicationContext(), CDialogNumpad.class );
				NumerPostoju.putExtra( "opis", "Słupek. Nr postoju  [_ minut]." );
				NumerPostoju.putExtra( "funkcja", "na_postoj_slupek" );
				String defaultZone = AreaRepository.getSingleZoneNumber();
				if( defaultZone != null )
					NumerPostoju.putExtra( Constants.defaultText, defaultZone + " " );
				startActivityForResult( NumerPostoju, TerminalSettings.numpadRequest );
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
	 * Dismisses any mock-location dialog and unregisters the receiver so neither outlives the
	 * visible menu; both fields are cleared, so a second pause does nothing.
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
		if( statusReceiver != null )
		{
			unregisterReceiver( statusReceiver );
			statusReceiver = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume reapplies these timing settings before the receiver is registered.
		TerminalSettings.setDelaySeconds( TerminalSettings.fastMenuDelay );
		TerminalSettings.setMinTime( TerminalSettings.color );
		// Registering here and unregistering in onPause keeps the pair balanced across resumes;
		// updateBreakButton then picks up changes made while the menu was paused.
		registerStatusReceiver();
		updateBreakButton();
	}

}
