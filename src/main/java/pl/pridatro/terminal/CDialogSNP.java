/*
 * Shows a CViewSNP screen for data that DownloadManager holds under the tag and id read from the
 * launching intent. onCreate hides the content and registers two broadcast receivers, then applies
 * data already loaded or starts an OrderSendTask whose completion broadcast calls applyLoadedData
 * again to fade the content in. While resumed, RefreshHandler redraws the view once a second, and
 * drag gestures step the public static zoomLevel and scrollIndex before redrawing. The config
 * dialog writes preview values into CViewSNP's static overrides and broadcasts an action that the
 * refresh receiver turns into a redraw.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import app.data.Constants;
import app.data.OrderRecord;
import app.data.DownloadManager;

public class CDialogSNP extends CustomWindow {

	/**
	 * Self-rescheduling ticker: the constructor queues the first message, and each handled message
	 * queues the next one a second later.
	 */
	class RefreshHandler extends Handler {
        /**
         * Once set, schedule does nothing, so the chain ends after the pending message; nothing
         * resets it, so a paused handler cannot restart.
         */
        private boolean paused = false;
        public RefreshHandler() { schedule(1000); }
        public void pause() { paused = true; }
        /**
         * Pausing first stops handleMessage from requeueing, and removing all messages drops the
         * one already waiting.
         */
        public void stop() { pause(); removeCallbacksAndMessages(null); }
        public void schedule(long delay) {
        	if (paused) return;
        	// Dropping any queued tick first keeps at most one tick pending, however often
        	// schedule is called.
        	removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
        @Override
        public void handleMessage(Message msg) {
        	// Runs on the handler's looper thread, so invalidating the view here is made on the
        	// thread the handler was created on.
        	mapView.invalidate();
        	schedule(1000);
        }
    }
	
	/**
	 * Holds download results keyed by tag and id; fetchData and applyLoadedData both query it with
	 * sourceTag and sourceId.
	 */
	private DownloadManager loader = new DownloadManager();
	/**
	 * Tag and id together form the key for the result this screen shows; readIntentExtras must set
	 * them before any lookup.
	 */
	String sourceTag = "";
	long sourceId = 0;
	ArrayList<String> pendingParams = new ArrayList<String>();
	
	/**
	 * Public and static so other classes can read them; the gesture listener steps zoomLevel
	 * through RecordStore and keeps scrollIndex between 0 and scrollLimit - 1.
	 */
	public static int zoomLevel;
	public static int scrollIndex;
	public static int scrollLimit;
	/**
	 * Drag distance gathered since the last step, reset on each touch down; only the part past a
	 * step threshold is used up.
	 */
	private static int scrollDeltaX;
	private static int scrollDeltaY;
	
	/**
	 * Shorter side of the display in pixels, set in onCreate.
	 */
	public static int screenSize;
	
	/**
	 * The single dialog currently shown, whichever method opened it, so onPause can dismiss it.
	 */
	private AlertDialog dialog    = null;
	private SeekBar     fontSizeBar;
	
	private CViewSNP mapView;
	private CheckBox formatCheckBox;
	private CheckBox orientationCheckBox;
	
	private TextView ztptView;
	private Button stockButton;
	String phone = "";
	
	BroadcastReceiver refreshReceiver;
	BroadcastReceiver downloadReceiver;
	
	/**
	 * Null whenever no ticker runs; used as the flag that keeps start and stop from acting twice.
	 */
	private RefreshHandler refreshTimer = null;

	// starts the download only if no data for this source is being loaded yet
	private void fetchData() {
		if (loader.checkResult(sourceTag, sourceId) != DownloadManager.statusNew) return;
		// The task is configured with the same broadcast action the download receiver listens for,
		// so its completion reaches applyLoadedData.
		OrderSendTask orderSendTask = new OrderSendTask();
		orderSendTask.configure(this, "BROADCAST_FUNKCJA_SNP", sourceTag, sourceId, pendingParams);
		orderSendTask.execute();
	}

	private void readIntentExtras() {
		String flavourValue = getIntent().getStringExtra(Constants.function);
		// Without the extra, sourceTag keeps its empty default; a missing id becomes 0.
		if (flavourValue != null) sourceTag = flavourValue;
		sourceId = getIntent().getLongExtra(Constants.timeSignature, 0);
	}
	
	private void startRefreshTimer() {
		// Creating the handler starts the ticks; the null check stops a second onResume from
		// adding a second ticker.
		if (refreshTimer == null) refreshTimer = new RefreshHandler();
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			// Nulling the field after stop lets the next onResume build a fresh handler, as the
			// stopped one stays paused.
			refreshTimer.stop();
			refreshTimer = null;
		}
	}

	private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
        	// Nulled after unregistering so a second call does not unregister again.
        	unregisterReceiver(downloadReceiver);
        	downloadReceiver = null;
        }
	}

	private void showConfigDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(true);
		final View dialogueView = inflater.inflate(R.layout.dialog_snp_config, null, false);
		
		// The bar runs over min_value..max_value; getWaitTimeB gives the lower end and
		// getWaitTimeA the upper one.
		final int min_value = TerminalSettings.getWaitTimeB();
		final int max_value = TerminalSettings.getWaitTimeA();
		final int value = TerminalSettings.getRegionId();
		
		((TextView)dialogueView.findViewById(R.id.min_value)).setText(Integer.toString(min_value));
		((TextView)dialogueView.findViewById(R.id.max_value)).setText(Integer.toString(max_value));
		((TextView)dialogueView.findViewById(R.id.current_value)).setText(Integer.toString(value));

		fontSizeBar = (SeekBar)dialogueView.findViewById(R.id.seek_bar);
        // Seek bar progress is the offset from the minimum: with min 10, max 30 and saved 18 the
        // bar gets max 20 and progress 8, and moving it to 12 shows and previews 22.
        fontSizeBar.setMax(max_value - min_value);
        fontSizeBar.setProgress(value - min_value);
        // The listener is attached after setProgress, so setting the start position sends no
        // preview broadcast.
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// Adds the current minimum back to the progress to get the value shown, previewed
    			// and later saved.
    			int newFontSize = progress + TerminalSettings.getWaitTimeB();
    			((TextView)dialogueView.findViewById(R.id.current_value)).setText(Integer.toString(newFontSize));
    			CViewSNP.overrideTextSize = newFontSize;
    			Intent intentBroadcast = new Intent("JEST_NOWY_FONT_SNP");
				sendBroadcast(intentBroadcast);
        	}
        	public void onStartTrackingTouch(SeekBar seekBar) {}
        	public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        formatCheckBox = (CheckBox) dialogueView.findViewById(R.id.checkBox_format);
        // A nonzero saved value checks the box; saving writes it back as exactly 1 or 0.
        formatCheckBox.setChecked(TerminalSettings.regionValue != 0);
        orientationCheckBox = (CheckBox) dialogueView.findViewById(R.id.checkBox_orientacja);
        orientationCheckBox.setChecked(TerminalSettings.regionFlag);
        
        // As with the seek bar, these listeners come after setChecked, so only user changes
        // broadcast a redraw.
        formatCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	CViewSNP.overrideMode  = isChecked ? 1 : 0;
            	Intent intentBroadcast = new Intent("JEST_NOWY_FONT_SNP");
				sendBroadcast(intentBroadcast);
            }
        });
        orientationCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	CViewSNP.overrideFlag  = isChecked;
            	Intent intentBroadcast = new Intent("JEST_NOWY_FONT_SNP");
				sendBroadcast(intentBroadcast);
            }
        });

		// Starts the preview from the saved settings; per the dismiss comment below, setting the
		// size override is what makes the view use the other two as well.
		CViewSNP.overrideTextSize = TerminalSettings.regionId;
		CViewSNP.overrideMode     = TerminalSettings.regionValue;
		CViewSNP.overrideFlag     = TerminalSettings.regionFlag;
        
		alertDialogBuilder.setView(dialogueView);
		alertDialogBuilder
			.setPositiveButton(getResources().getText(R.string.zapamietaj), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int id) {
					// Dismissing clears the preview, which hands the size back to the saved setting
					// just written.
					TerminalSettings.setSnpSettings(fontSizeBar.getProgress() + TerminalSettings.getWaitTimeB(), formatCheckBox.isChecked() ? 1 : 0, orientationCheckBox.isChecked());
					dialog.dismiss();
				}
			})
			.setNegativeButton(getResources().getText(R.string.anuluj),new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
		
		// Kept in the field so onPause can close it; closing it there also clears the preview
		// through the dismiss listener.
		dialog = alertDialogBuilder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dismissed) {
				// However the dialog closes, clearing the size override drops every preview (the
				// view reads the other overrides only while it is set), and the view redraws.
				CViewSNP.overrideTextSize = 0;
				sendBroadcast(new Intent("JEST_NOWY_FONT_SNP"));
			}
		});
		dialog.show();
	}
	
	/**
	 * With animate false the content shows at once; otherwise it fades in while the spinner fades
	 * out over the platform's short animation time.
	 */
	private void crossfadeContent(boolean animate) {
		final View content = findViewById(R.id.content);
		final View spinner = findViewById(R.id.loading_spinner);
		
		if (!animate) {
			content.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else {
		    Log.e("crossfade", "animacja");
		    
			// Make the content view transparent
		    content.setAlpha(0f);
		    // Made visible only after alpha is zero so it never flashes at full opacity; the fade
		    // below passes a null listener so none left on the same animator from an earlier run
		    // fires.
		    content.setVisibility(View.VISIBLE);
	
		    // Animate the content view to 100% opacity
		    content.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
	
		    // After animation, hide loading target
		    spinner.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
		        @Override
		        public void onAnimationEnd(Animator animation) {
		            // The spinner is removed from layout only after its fade ends, so it stays
		            // visible while fading.
		            spinner.setVisibility(View.GONE);
		        }
		    });
		}
	}

	private void hideContent() {
	    // Content stays hidden until crossfadeContent shows it for successfully loaded data.
	    findViewById(R.id.content).setVisibility(View.GONE);
	}	

    public void openDispatcher() {
    	// Uses the number stored by showMapItemMenu, which offers this action only when that
    	// number is non-empty.
    	CDialogDyspozytorMobilnyZlecenia.callPhone(this, phone);
    }
	
	/**
	 * Returns false when there is no result or it is not ready yet, which tells onCreate to start
	 * a download; returns true for any ready result, even one for another tag or id, which is then
	 * left alone.
	 */
	public boolean applyLoadedData(boolean animate) {
		OrderRecord item = loader.getResult(sourceTag, sourceId);
			
		if (item == null) return false;
		
		if (!item.isReady()) {
			return false;
		}

		// A ready result is acted on only if it still matches this screen's tag and id.
		if (sourceTag.equals(item.getFunction()) && (sourceId == item.getTimeSignature())) {
			if (item.isSuccess()) {
				// udało się
				mapView.invalidate();
				updateStockButton();
				updateZtptView();
				crossfadeContent(animate);
			} else {
				// A failed load closes the screen instead of showing empty content.
				finish();
			}
		}
		return true;
	}

	public void registerDownloadReceiver() {
	    // The guard keeps the receiver from being registered twice; it is unregistered in
	    // onDestroy.
	    if (downloadReceiver != null) return;
	    downloadReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	Log.e(">>>> CDM", "BroadcastReceiver: DOWNLOAD !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	        	// Passing true makes data arriving after the screen opened fade in rather than
	        	// appear at once.
	        	if (intent.getAction().equals("BROADCAST_FUNKCJA_SNP")) {
	        		applyLoadedData(true);
	        	}
	        }
	    };
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("BROADCAST_FUNKCJA_SNP");
	    registerReceiver(downloadReceiver, intentFilter);
	}
	
	public boolean checkLoginRequired() {
		// When TerminalSettings.mockLocation is off, the caller goes on; otherwise the shown
		// dialog is kept in the field and true tells the caller to stop.
		if (!TerminalSettings.mockLocation) return false;
    	dialog = MainActivity.showMockLocationDialog(this);
		return true;
	}	
	
	public void showMapItemMenu(MotionEvent event) {
		// Looks up the overlay under the tap; a tap on nothing opens no menu.
		final Rate miejsce = RecordStore.overlayAt((int)event.getX(), (int)event.getY());
		if (miejsce == null) return;
		final List<String> intro = new ArrayList<String>();
		// Items that carry the price are added only when the overlay's option equals Rate.step;
		// region and city items are always present.
		if (miejsce.option == Rate.step) intro.add(""+getResources().getText(R.string.snp_on_click_menu_mapa_taxi)+" "+miejsce.price);
		intro.add((miejsce.option == Rate.step ? "" : "") + getResources().getText(R.string.snp_on_click_menu_mapa_rejon)+" "+miejsce.currency);
		intro.add(""+getResources().getText(R.string.snp_on_click_menu_mapa_miasto));
		if (miejsce.option == Rate.step) intro.add(""+getResources().getText(R.string.snp_on_click_menu_wiadomosc)+" "+miejsce.price);
		// Reset on each menu so openDispatcher never uses a number from an earlier tap.
		phone = "";
		// The phone item appears only if lookup is enabled, terminal data exists and the number
		// found is non-null and non-empty.
		if (miejsce.option == Rate.step && TerminalSettings.phoneLookupEnabled && TerminalSettings.terminalData != null) {
			phone = TerminalSettings.terminalData.getPointName(miejsce.price);
			if (phone != null && phone.length() > 0) {
				intro.add(getResources().getText(R.string.snp_on_click_menu_telefon)+" "+miejsce.price);
			}
		}
		final CharSequence[] items = intro.toArray(new CharSequence[intro.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Wybierz");
		// Items are matched back by label: each action tests whether the chosen label starts with
		// its resource string, so labels and tests must use the same strings.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface whichDialogInterface, int item) {
				String which = items[item].toString();
				whichDialogInterface.dismiss();
				if (which.indexOf(""+getResources().getText(R.string.snp_on_click_menu_mapa_taxi)) == 0)      openMap(Constants.mapTaxi, ""+miejsce.price);
				if (which.indexOf(""+getResources().getText(R.string.snp_on_click_menu_mapa_rejon)) == 0)     openMap(Constants.mapDistrict, ""+miejsce.currency);
				// The city item has no suffix, so it is matched by whole-label equality.
				if (which.equals( ""+getResources().getText(R.string.snp_on_click_menu_mapa_miasto)))         openMap(Constants.mapCity, "0");
				if (which.indexOf(""+getResources().getText(R.string.snp_on_click_menu_wiadomosc)) == 0)      openMessage(miejsce);
				if (which.indexOf(""+getResources().getText(R.string.snp_on_click_menu_telefon))   == 0)      openDispatcher();
			}
		});
		builder.setNegativeButton(getResources().getText(R.string.anuluj),new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog,int id) { dialog.cancel(); } });
		dialog = builder.create();
		dialog.show();
	}
	
	public void updateZtptView() {
		// Only a positive slot count is shown; INVISIBLE keeps the view's layout space when
		// hidden.
		if (TerminalSettings.standingSlot > 0) {
			String txt = "ZTDR: "+TerminalSettings.standingSlot;
			ztptView.setText(txt);
			ztptView.setVisibility(View.VISIBLE);
		} else {
			ztptView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void updateStockButton() {
		if (TerminalSettings.stockCount > 0) {
			// When stockLevel exceeds stockAlertLevel the count is wrapped in an HTML font tag, so
			// count 3 with level 5 and alert level 4 gives G: followed by a colored 3.
			boolean highlight = (TerminalSettings.stockLevel > TerminalSettings.stockAlertLevel);
			String txt="G: ";
			if (highlight) txt += "<font color=\"#FF4040\">";
			txt+=TerminalSettings.stockCount;
			if (highlight) txt += "</font>";				
			stockButton.setText(Html.fromHtml(txt));
			stockButton.setVisibility(View.VISIBLE);
		} else {
			stockButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Maps each action to its update: new data and preview changes redraw the view, the other two
	 * refresh the stock button and the slot label.
	 */
	public void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	if (intent.getAction().equals("JEST_NOWE_SNP") || intent.getAction().equals("JEST_NOWY_FONT_SNP")) {
            		mapView.invalidate();
            	} else if (intent.getAction().equals("JEST_NOWA_STATYSTYKA_GIELDY_SNP")) {
            		updateStockButton();
            	} else if (intent.getAction().equals("JEST_NOWA_LZTPT")) {
            		updateZtptView();
            	}
            }
        };
        // filtruj tylko te, których my chcemy
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("JEST_NOWE_SNP");
        intentFilter.addAction("JEST_NOWY_FONT_SNP");
        intentFilter.addAction("JEST_NOWA_STATYSTYKA_GIELDY_SNP");
        intentFilter.addAction("JEST_NOWA_LZTPT");
        registerReceiver(refreshReceiver, intentFilter);
 }
	
	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code of -1 is handled; any other result is ignored.
		if (resultCode != -1) return;
		// The fast menu's result opens the view settings dialog.
		if (requestCode == TerminalSettings.requestFastMenu) { // czcionka!
			showConfigDialog();
		} else if (requestCode == TerminalSettings.requestMessage) { // wiadomość
			ServerConnection serverConnection = new ServerConnection();
			// Forwards the taxi and text extras returned by the message screen as arguments of the
			// wiadomosc command.
			serverConnection.sendCommandWithArgs("wiadomosc", data.getStringExtra("taxi"), data.getStringExtra("text"));			
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snp);
		// Set true here and false in onDestroy, so it stays true while this screen exists.
		TerminalSettings.snpActive = true;

		final ImageButton configButton  = (ImageButton) findViewById(R.id.snp_button_font);
		final Button      menuButton    = (Button) findViewById(R.id.snp_button_menu);
				  stockButton   = (Button) findViewById(R.id.snp_button_gielda);

		// One value tints all three buttons.
		final int btnText = -16737792;

		TerminalUtils.setImageButtonIcon(this, configButton, R.drawable.menu_hamburger);
		TerminalUtils.tintImageButton(configButton, btnText);
		
		TerminalUtils.tintButton(menuButton, btnText);
		TerminalUtils.tintButton(stockButton, btnText);
		
		stockButton.setVisibility(View.INVISIBLE);
		ztptView = (TextView) findViewById(R.id.textView_ztpt);
		ztptView.setVisibility(View.INVISIBLE);

		findViewById(R.id.snp_layout_all).setBackgroundColor(Color.BLACK);
		
		mapView = (CViewSNP) findViewById(R.id.snp_view);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The smaller of width and height, so the value does not depend on orientation.
		screenSize = (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
		
		// Content is hidden before data is checked, so only crossfadeContent can show it.
		hideContent();
		registerRefreshReceiver();
		TerminalSettings.setEventCountDouble(TerminalSettings.snpEventCount);
		readIntentExtras();

		// Both receivers are registered before the download may start, so its completion broadcast
		// cannot arrive unheard; readIntentExtras must also come first since its key drives the
		// lookup.
		registerDownloadReceiver();
		
		// Ready data for this key is shown without animation; otherwise a download starts.
		if (!applyLoadedData(false)) fetchData();
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
		
		configButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkLoginRequired()) return;
				Intent intent = new Intent(getApplicationContext(), CDialogFastMenu.class);
				intent.putExtra(Constants.type, Constants.MODE_STANDBY);
				startActivityForResult(intent, TerminalSettings.requestFastMenu);
			}
		});

		stockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkLoginRequired()) return;
            	Intent intent = new Intent(getApplicationContext(), CDialogListaGielda.class);
            	intent.putExtra(Constants.function, "podglad_gielda");
            	// A fresh elapsedRealtime value gives the opened list a new time signature on each
            	// tap.
            	intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);			}
		});
		
		// Every touch on the map goes through the gesture detector below.
		mapView.setOnTouchListener(new MapTouchListener());
	}

	@Override public void onDestroy() {
		Log.e("CDialogSNP - onDestroy", "start !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		super.onDestroy();
		// Both receivers registered in onCreate are removed here; the refresh receiver's field is
		// checked for null before unregistering.
		if (refreshReceiver != null)  unregisterReceiver(refreshReceiver);
		unregisterDownloadReceiver();
		TerminalSettings.snpActive = false;
	}

	@Override public void onPause() {
		super.onPause();
		// Closes whichever dialog is open before the activity leaves the foreground; for the
		// config dialog this also clears the preview.
		if (dialog != null) { dialog.dismiss(); dialog = null; }
		stopRefreshTimer();
	}
	
	@Override public void onResume() {
		super.onResume();
		// Applies this screen's delay and minimum time settings each time it comes to the
		// foreground.
		TerminalSettings.setDelaySeconds(TerminalSettings.snpDelaySeconds);
		TerminalSettings.setMinTime(TerminalSettings.snpMinTime);
		startRefreshTimer();
	}
	
	public void openMap(String magicword, String param) {
		// Passes the map mode and its parameter as extras; the flags start the map in a new task
		// and clear activities above an existing instance.
		Intent intent = new Intent(TerminalSettings.appContext, CDialogMapa.class);
		intent.putExtra(Constants.functionAlt, magicword);
		intent.putExtra(Constants.numberE, param);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void openMessage(Rate miejsce) {
		Intent intent = new Intent(getApplicationContext(), CDialogWiadomosc.class);
		// The chosen price goes to the message screen, whose result comes back through
		// onActivityResult.
		intent.putExtra(Constants.taxiExtra, miejsce.price);
		startActivityForResult(intent, TerminalSettings.requestMessage);
	}	

public class MapTouchListener implements View.OnTouchListener {
	/**
	 * Built from the application context with the listener below handling the recognised gestures.
	 */
	private final GestureDetector gestureDetector=new GestureDetector(getApplicationContext(), new MapGestureListener());
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private final class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
	    public boolean onDown(MotionEvent e) { scrollDeltaX = 0; scrollDeltaY = 0; return true; }
		@Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	// The platform gives distance as previous minus current position, so subtracting adds
	    	// up real finger movement: dragging right or down makes the sums positive.
	    	scrollDeltaX = scrollDeltaX - (int)distanceX;
	    	scrollDeltaY = scrollDeltaY - (int)distanceY;
	    	
			// regionFlag swaps the axes: off, horizontal drags change zoom and vertical ones
			// scroll; on, the reverse.
			if (!TerminalSettings.regionFlag) {
				// Each check fires at most once per event and subtracts only the threshold, so a
				// 120 px jump right makes one step and leaves 70 for the next event.
				if (scrollDeltaX >  50) { scrollDeltaX -= 50; zoomLevel = RecordStore.previousTime(zoomLevel); mapView.invalidate(); }
				if (scrollDeltaX < -50) { scrollDeltaX += 50; zoomLevel = RecordStore.findNextAfter(zoomLevel); mapView.invalidate(); }
				// Vertical steps use a 30 px threshold, and scrollIndex changes and redraws only
				// while it stays within 0..scrollLimit - 1.
				if (scrollDeltaY >  30) { scrollDeltaY -= 30; if (scrollIndex > 0)                 { scrollIndex--; mapView.invalidate(); } }
				if (scrollDeltaY < -30) { scrollDeltaY += 30; if (scrollIndex < (scrollLimit - 1)) { scrollIndex++; mapView.invalidate(); } }
			} else {
				if (scrollDeltaX >  50) { scrollDeltaX -= 50; if (scrollIndex > 0)                 { scrollIndex--; mapView.invalidate(); } }
				if (scrollDeltaX < -50) { scrollDeltaX += 50; if (scrollIndex < (scrollLimit - 1)) { scrollIndex++; mapView.invalidate(); } }
				if (scrollDeltaY >  30) { scrollDeltaY -= 30; zoomLevel = RecordStore.previousTime(zoomLevel); mapView.invalidate(); }
				if (scrollDeltaY < -30) { scrollDeltaY += 30; zoomLevel = RecordStore.findNextAfter(zoomLevel); mapView.invalidate(); }
			}
	        return true;
	    }
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			showMapItemMenu(e);
			// Opens the item menu for the tapped point; returning false reports the tap as not
			// consumed.
			return false;
		}
	}
	
}
	
}
