/*
 * Activity that turns the action bar into a status strip and redraws it every 250 ms from static
 * TerminalSettings values. onCreate inflates the custom bar and looks up its views. onResume hides
 * the indicators and starts a StatusUpdater, whose messages call updateStatus on the main thread.
 * onPause shuts the updater down and dismisses the open message dialog. updateStatus picks the
 * status text and background colour from flags, fills in counters, blinks icons on a half-second
 * cycle and plays sound 106 when the DM or network state changes.
 */
package pl.pridatro.terminal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomWindow extends Activity {
	protected TextView statusTitleView;
	protected TextView postojTitleView;
	protected TextView dmTitleView;
	protected TextView dmtTitleView;
	private View statusBarLayout;
	
	private StatusUpdater statusUpdater=null;
	
	ImageView sysIcon=null;
	ImageView gpsIcon=null;
	ImageView gieldaIcon=null;
	ImageView pingIcon=null;
	
	private AlertDialog messageDialog=null;
	
	/**
	 * Runs from startUpdates and then on every StatusUpdater tick. Between ticks it keeps the
	 * previous state in TerminalSettings.lastId3 and lastId5, so each sound plays once per change
	 * rather than on every redraw.
	 */
	private void updateStatus(){
		// ======== update status ==================
		int statusColor=TerminalSettings.statusBarNull;
		String statusDescription="";
		// The first of the flags 8000020, 1, 2, 4, 8 and 10 that is set picks the colour; later
		// ones only append lower-case text. For example, flags 1 and 8 give "Na postoju, słupek"
		// on statusBarParked.
		if( TerminalSettings.hasFlag8000020() ){
			statusColor=TerminalSettings.statusBarBreak;
			statusDescription="Przerwa";
		}
		if( TerminalSettings.hasFlag1() ){
			if( statusDescription.length()==0 ){
				statusColor=TerminalSettings.statusBarParked;
				statusDescription="Na postoju";
			}else{
				statusDescription+=", na postoju";
			}
		}
		if( TerminalSettings.hasFlag2() ){
			if( statusDescription.length()==0 ){
				statusColor=TerminalSettings.statusBarDriveFree;
				statusDescription="Wolny do rejonu";
			}else{
				statusDescription+=", wolny do rejonu";
			}
		}
		if( TerminalSettings.hasFlag4() ){
			if( statusDescription.length()==0 ){
				statusColor=TerminalSettings.statusBarDriveBusy;
				statusDescription="Zajęty do rejonu";
			}else{
				statusDescription+=", zajęty do rejonu";
			}
		}
		if( TerminalSettings.hasFlag8() ){
			if( statusDescription.length()==0 ){
				statusColor=TerminalSettings.statusBarPole;
				statusDescription="Słupek";
			}else{
				statusDescription+=", słupek";
			}
		}
		if( TerminalSettings.hasFlag10() ){
			if( statusDescription.length()==0 ){
				statusColor=TerminalSettings.statusBarLeader;
				statusDescription="Lider";
			}else{
				statusDescription+=", lider";
			}
		}
		// Replaces whatever text and colour the flags above produced.
		if( TerminalSettings.hasFlag20000000() ){
			statusColor=TerminalSettings.statusBarOrder;
			statusDescription="Zlecenie";
		}
		if( TerminalSettings.hasFlag4000() ){
			statusDescription+=" (*)";
		}
		// A lone flag 4000 leaves " (*)" as the text, so this branch is skipped and the colour
		// stays statusBarNull.
		if( TerminalSettings.isTripActive() && statusDescription.length()==0 ){
			statusDescription+="W pracy";
			statusColor=TerminalSettings.statusBarLoggedIn;
		}
		// With no active trip, everything above is overwritten, the " (*)" marker included; only
		// flag 10000000 below overrides this.
		if( !TerminalSettings.isTripActive() ){
			statusColor=TerminalSettings.statusBarLoggedOut;
			statusDescription="W domu";
		}
		
		if( TerminalSettings.hasFlag10000000() ){
			statusColor=TerminalSettings.statusBarEndOfWork;
			statusDescription="Koniec pracy";
		}
		statusBarLayout.setBackgroundColor(statusColor);
		statusTitleView.setText(statusDescription);
		// ---------------------------------------------------------
		// update postoj
		String pStatus="";
		// Example: pCount 3, pMarked 1, pSub 2, rCount 5, rSub 1 gives "P: 3*(2)  R: 5(1)". The
		// line is blank when pCount is 0 or no trip is active.
		if( TerminalSettings.pCount>0 && TerminalSettings.isTripActive() ){
			pStatus=String.format("P: %d%s(%d)  R: %d(%d)",
				TerminalSettings.pCount,
				TerminalSettings.pMarked>0?"*":"",
				TerminalSettings.pSub,
				TerminalSettings.rCount,
				TerminalSettings.rSub);
		}
		postojTitleView.setText(pStatus);
		
		// ---------------------------------------------------------
		boolean fSysOn=TerminalSettings.isTripActive();
		if( TerminalSettings.hasFlag10000000() ){
			fSysOn=false;
		}
		// True during the second half of each elapsed-realtime second. For example, 12340 ms gives
		// 340 (off) and 12760 ms gives 760 (on). Ticks every 250 ms sample each half about twice,
		// so indicators blink once per second.
		boolean fBlinkOn=(SystemClock.elapsedRealtime() % 1000)>=500;
		
		// ---------------------------------------------------------
		// - status SS
		if( fSysOn && TerminalSettings.sysValue>0 ){
			sysIcon.setVisibility(fBlinkOn?View.VISIBLE:View.INVISIBLE);
		}else{
			sysIcon.setVisibility(View.GONE);
		}
		// ---------------------------------------------------------
		// - status Giedy
		if( fSysOn && TerminalSettings.gpsValue>0 ){
			// With exchangeHidden set, the icon still blinks while the spinner dialog is in
			// dynamic mode and not resumed.
			if( !TerminalSettings.exchangeHidden
				|| (CDialogListaDynamicznaSpinner.currentMode==CDialogListaDynamicznaSpinner.modeDynamic && !CDialogListaDynamicznaSpinner.resumed)
				){
				gieldaIcon.setVisibility(fBlinkOn?View.VISIBLE:View.INVISIBLE);
			}else{
				gieldaIcon.setVisibility(View.GONE);
			}
		}else{
			gieldaIcon.setVisibility(View.GONE);
		}
		// ---------------------------------------------------------
		if( TerminalSettings.lastId2<0 && TerminalSettings.lastRegionId<0 ){
			dmTitleView.setText("");
			dmTitleView.setVisibility(View.GONE);
			TerminalSettings.lastId3=-1;
		}else if( TerminalSettings.lastId2==0 && TerminalSettings.lastRegionId==0 ){
			dmTitleView.setText("DM: - (-) ");
			dmTitleView.setVisibility(fBlinkOn?View.VISIBLE:View.INVISIBLE);
			if( TerminalSettings.lastId3!=0 ){
				TerminalUtils.playSelectedSound(106);
			}
			TerminalSettings.lastId3=0;
		}else{
			dmTitleView.setText("DM: "+
					(TerminalSettings.lastId2>0?TerminalSettings.lastId2:"-")	+"("+
					(TerminalSettings.lastRegionId>0?TerminalSettings.lastRegionId:"-")	+")"
				);
			dmTitleView.setVisibility(View.VISIBLE);
			TerminalSettings.lastId3=1;
		}
		// ---------------------------------------------------------
		// - status sieci
		if( TerminalSettings.lastId4<0 || TerminalSettings.lastId4==0 ){
			dmtTitleView.setVisibility(View.GONE);
		}else{
			dmtTitleView.setVisibility(View.VISIBLE);
			dmtTitleView.setTextColor(fBlinkOn?Color.WHITE:statusColor);
			if( TerminalSettings.lastId5!=TerminalSettings.lastId4 ){
				TerminalUtils.playSelectedSound(106);
			}
		}
		TerminalSettings.lastId5=TerminalSettings.lastId4;
	}
	
	
	/**
	 * The immediate call draws the bar before the first tick, which the StatusUpdater constructor
	 * schedules 250 ms later.
	 */
	private void startUpdates(){
		updateStatus();
		statusUpdater=new StatusUpdater();
	}

	
	/**
	 * Only the latest dialog is kept in messageDialog, for onPause to dismiss; a second call
	 * replaces the reference.
	 */
	public void showMessage(String title,String text){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);
		b.setMessage(text);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,final int id) {
				dialog.dismiss();
			}
		});
		messageDialog=b.create();
		messageDialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize status bar
		final ActionBar actionBar=getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	    View v=getLayoutInflater().inflate(R.layout.custom_window_title, null);
		actionBar.setCustomView(v);
		// The custom view fills the whole action bar.
		v.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		
		// updateStatus and onResume use these fields without null checks, so the lookups must
		// complete here before onResume runs.
		statusTitleView=(TextView)findViewById(R.id.textViewStatusTitle);
		postojTitleView=(TextView)findViewById(R.id.textViewPostojTitle);
		dmTitleView=(TextView)findViewById(R.id.textViewDMTitle);
		dmtTitleView=(TextView)findViewById(R.id.textViewDMTTitle);
		
		statusBarLayout=findViewById(R.id.status_bar_layout);

		sysIcon=(ImageView)findViewById(R.id.imageView_sys);
		gpsIcon=(ImageView)findViewById(R.id.imageView_gps);
		gieldaIcon=(ImageView)findViewById(R.id.imageView_gielda);
		pingIcon=(ImageView)findViewById(R.id.imageView_ping_show_wait);
		
		
		// Tapping the network indicator shows the current lastId4 in a dialog, with an added
		// description for two specific codes.
		dmtTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// kod błędu
				String msg="System zgłasza problem z telefonem bazowym. Nr błędu: "+TerminalSettings.lastId4;
				if( TerminalSettings.lastId4==10060 ){
					msg+="\nOpis: Próba połączenia nie powiodła się, ponieważ połączona strona nie odpowiedziała poprawnie po pewnym czasie lub nawiązane połączenie nie powiodło się, ponieważ podłączony host nie odpowiedział.";
				}else if( TerminalSettings.lastId4==10061 ){
					msg+="\nOpis: Nie można nawiązać połączenia, ponieważ komputer docelowy aktywnie je odrzuca. Zwykle wynika to z próby połączenia się z usługą, która jest nieaktywna na obcym hoście — czyli takim, na którym nie działa żadna aplikacja serwera.";
				}
				showMessage("Problem", msg);
			}
		});
		

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping the tick chain keeps updateStatus from running while the activity is paused;
		// onResume creates a fresh updater.
		if( statusUpdater!=null ){
			statusUpdater.shutdown();
			statusUpdater=null;
		}
		if( messageDialog!=null ){
			messageDialog.dismiss();
			messageDialog=null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Indicators start hidden so stale state from before the pause is not shown; startUpdates
		// redraws them at once.
		sysIcon.setVisibility(View.GONE);
		gpsIcon.setVisibility(View.GONE);
		gieldaIcon.setVisibility(View.GONE);
		pingIcon.setVisibility(View.GONE);
		dmTitleView.setVisibility(View.GONE);
		dmtTitleView.setVisibility(View.GONE);
		startUpdates();
	}

	
	
	/**
	 * Constructed in onResume on the main thread, so its messages and updateStatus run on that
	 * thread's looper.
	 */
	class StatusUpdater extends Handler{
		/**
		 * Once set, scheduleNext ignores requests, so a tick already being handled cannot queue
		 * another after stop.
		 */
		private boolean stopped=false;
		public StatusUpdater(){
			scheduleNext(250);
		}
		public void stop(){
			stopped=true;
		}
		public void shutdown(){
			stop();
			// Passing null drops every pending message and callback on this handler.
			removeCallbacksAndMessages(null);
		}
		public void scheduleNext(long interval){
			if( stopped ){
				return;
			}
			// Removing message 0 first keeps at most one tick queued.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), interval);
		}
		@Override
		public void handleMessage(Message msg) {
			long starttm=SystemClock.elapsedRealtime();
			updateStatus();
			// schedule next update
			long diff=250-(SystemClock.elapsedRealtime()-starttm);
			if( diff>0 ){
				scheduleNext(diff);
			}else{
				scheduleNext(250);
			}
		}
		
	}
	
}
