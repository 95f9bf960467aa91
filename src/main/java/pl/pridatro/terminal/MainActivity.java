/*
 * Drives the main menu screen of a driver terminal. Nine buttons are filled from a menu tree in
 * TerminalSettings, and each press is routed by its action string to a dialog activity, a numpad
 * prompt or a local toggle. Startup runs a permission chain (runtime permissions, then background
 * location) before starting GPS updates and the message service. GpsListener writes each fix into
 * shared static fields under TerminalSettings.gpsLock and bumps fixCount, which PollingThread
 * watches to run the automatic stand check. Numpad answers return through onActivityResult, where
 * menuArgs gathers them across repeated prompts before they are forwarded as send parameters.
 * Static flags such as initialized outlive activity recreation, so one-time setup runs once per
 * process, and a background task downloads an update package, compares its signers with the
 * installed app and hands it to the system installer.
 */
package pl.pridatro.terminal;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.data.Constants;
import app.data.DialogStateStore;
import app.data.DownloadManager;
import app.data.ForegroundTracker;
import app.data.MenuItem;
import app.data.OrderRecord;
import app.data.SmsStatusTracker;
import payment.PaymentAppCheck;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class MainActivity extends CustomWindow {

    /**
     * Static so it survives activity recreation. onCreate sets it after the one-time setup, and
     * both confirmExit and the permission-denied dialog clear it, which is what makes onDestroy
     * stop the services and remove the GPS listener instead of leaving them running across a
     * rotation.
     */
    public static volatile boolean initialized;
    /**
     * Region counter that the menu was last built for. onActivityResult compares it with the value
     * reloaded from preferences and rebuilds the menu only when the two differ.
     */
    public static int savedSetting;
    /**
     * Cleared by either button of the GPS prompt, so that prompt appears at most once until the
     * next one-time initialization sets it back to true.
     */
    public static boolean gpsPromptEnabled = true;
    /**
     * Static so one GPS registration outlives any single activity instance; startGps registers
     * only while this is null, and onDestroy removes the updates only on a real exit.
     */
    public static GpsListener locationListener;
    public static LocationManager locationManager;
    /**
     * Loop condition of PollingThread. onCreate starts a new thread only while it is false, the
     * thread sets it true itself when it begins running, and confirmExit clears it to end the
     * loop.
     */
    public static boolean pollingActive;
    /**
     * Trail of onMenuButton's progress: it is set to 1 on entry and raised through 2 to 7 as the
     * handler passes the visibility filter, picks the action, takes its prefix and decides between
     * submenu and function.
     */
    public static int clickStage;
    /**
     * Index (0 to 8) of the button last handled by onMenuButton, written together with
     * lastLongPress, lastMenuName and lastItemName before any branch can return.
     */
    public static int lastButtonIndex;
    public static boolean lastLongPress;
    /**
     * Copies of the current menu name and the chosen action string; a null action is recorded as
     * the text "null".
     */
    public static StringBuffer lastMenuName = new StringBuffer();
    public static StringBuffer lastItemName = new StringBuffer();

    private TextView gpsText;
 	/**
 	 * Created only during the first-time setup in onCreate, and only while still null.
 	 */
 	TerminalSettings appState = null;
	/**
	 * Slots 0 to 8 map to menu positions 1 to 9 in findItem. Slot 8 is special throughout: its
	 * long-click listener is set once in onCreate and never cleared by refreshMenu, it gets a
	 * fixed tint, and only its long press selects the item's longAction.
	 */
	private Button[] menuButtons = new Button[9];

	/**
	 * statusReceiver is registered in onResume and unregistered in onPause; actionReceiver and
	 * screenOffReceiver live from onCreate to onDestroy.
	 */
	BroadcastReceiver statusReceiver = null;
	BroadcastReceiver actionReceiver = null;
	BroadcastReceiver screenOffReceiver = null;

    /**
     * Exists only between onResume (startRefresh) and onPause, so the GPS text is refreshed only
     * while the screen is visible.
     */
    private RefreshHandler refreshHandler = null;

    Resources resources = null;
    /**
     * Most recent spinner and dialog, kept so onPause can dismiss them; every new dialog
     * overwrites alertDialog, so only the latest one is dismissed there.
     */
    private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog = null;
	/**
	 * onResume calls removeAll on it every time the screen returns.
	 */
	private DownloadManager eventDispatcher = new DownloadManager();

	String pendingValue = null;
    /**
     * Argument list shared by most actions and forwarded as Constants.sendParams. onMenuButton
     * clears it before a function runs; the numpad flow then appends one answer per round, so a
     * password change holds up to three entries.
     */
    ArrayList<String> menuArgs = new ArrayList<>();

	String smsSentAction = "SMS_SENT";
	String smsDeliveredAction = "SMS_DELIVERED";

    // Periodically refreshes the GPS status text while the activity is visible.
    class RefreshHandler extends Handler {
        /**
         * Once set, scheduleRefresh refuses to queue anything, so a tick that is already being
         * handled cannot re-arm the loop after stop.
         */
        private boolean stopped = false;

        public RefreshHandler() {
            // The first tick is queued one second out; startRefresh has already drawn the text
            // once before creating the handler.
            scheduleRefresh(1000);
        }

        public void markStopped() {
            stopped = true;
        }

        public void stop() {
            markStopped();
            // Marking stopped first and then dropping every pending message (null matches all)
            // leaves the handler idle for good; a new one is created on the next resume.
            removeCallbacksAndMessages(null);
        }

        public void scheduleRefresh(long delayMillis) {
            if (stopped) return;
            // Removing any queued message of what 0 before sending keeps at most one tick pending,
            // so repeated calls do not stack refreshes.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each tick redraws and re-arms for one more second, giving a 1 s loop that runs until
            // stop.
            refreshGpsText();
            scheduleRefresh(1000);
        }
    }

    // Watches the GPS update counter and runs the automatic stand check on every new fix.
    class PollingThread extends Thread {
        /**
         * Starts at 0, so if fixCount has already moved on when the thread starts, the first pass
         * runs a stand check at once.
         */
        int lastCounter = 0;

        @Override
        public void run() {
            MainActivity.pollingActive = true;
            // A new fix is noticed within about 250 ms. If several fixes arrive during one
            // checkAutoStand call, lastCounter jumps straight to the latest count, so they trigger
            // one extra check rather than one per fix.
            while (MainActivity.pollingActive) {
                int current = TerminalSettings.fixCount;
                if (lastCounter != current) {
                    lastCounter = current;
                    // Runs on this background thread, not the UI thread, after each change of the
                    // counter; the loop goes round again without sleeping so a quick run of fixes
                    // is handled back to back.
                    AreaRepository.checkAutoStand();
                } else {
                    try { Thread.sleep(250); } catch (InterruptedException ignored) {}
                }
            }
            // Reached only after something else cleared the flag; setting it false again keeps the
            // "no thread running" state that onCreate tests.
            MainActivity.pollingActive = false;
        }
    }


	/**
	 * Order matters here: the tracker is installed before super.onCreate and removed in onDestroy,
	 * and appContext is set before the one-time setup because the static helpers (sendSms,
	 * smsStatusIntent, GpsListener, toasts) all use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ForegroundTracker.install(getApplication());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// When a launcher start lands on a task that already contains this app below the top, this
		// extra instance finishes at once so the running screen is shown instead of a second main
		// menu.
		if (!isTaskRoot()) {
		    final Intent intent = getIntent();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
			    finish();
		        return;
		    }
		}
		
		resources = getResources();

		TerminalSettings.appContext = getApplicationContext();

		// First half of the one-time setup: display info, the larger screen side (a 1080 x 2340
		// display gives 2340) and all saved preferences.
		if (!initialized) {
			if (appState == null) appState = new TerminalSettings();
			TerminalSettings.loadDisplayInfo();
            TerminalSettings.screenMaxPixels = Math.max(getWindowManager().getDefaultDisplay().getWidth(),
                    getWindowManager().getDefaultDisplay().getHeight());

            loadPreferences();
		}
		
		// Removes any update package left behind by an earlier download; deleting a missing file
		// is harmless.
		deleteUpdateFile();
		
	   	menuButtons[0] = (Button)findViewById(R.id.menubutton1);
	   	menuButtons[1] = (Button)findViewById(R.id.menubutton2);
	   	menuButtons[2] = (Button)findViewById(R.id.menubutton3);
	   	menuButtons[3] = (Button)findViewById(R.id.menubutton4);
	   	menuButtons[4] = (Button)findViewById(R.id.menubutton5);
	   	menuButtons[5] = (Button)findViewById(R.id.menubutton6);
	   	menuButtons[6] = (Button)findViewById(R.id.menubutton7);
	   	menuButtons[7] = (Button)findViewById(R.id.menubutton8);
	   	menuButtons[8] = (Button)findViewById(R.id.menubutton9);
        gpsText = (TextView)findViewById(R.id.gps_textView);
        gpsText.setTextColor(Color.WHITE);

		// The alarm area opens the alarm dialog only while a trip is active; taps at other times
		// do nothing.
		final View f__b = findViewById(R.id.layout_alarm);
        View rootLayout = findViewById(R.id.activity_main_layout_all);
		rootLayout.setBackgroundColor(0xFF004000);

   		// Second half of the one-time setup. nextInt(60) gives a jitter of 0 to 59; initialized is
   		// set here, after loadPreferences above, and the static GPS and polling state is reset
   		// because these fields can still hold values from an earlier activity in the same process.
   		if (!initialized) {
			TerminalSettings.startupJitter = new Random().nextInt(60);
		 	initialized = true;
            locationListener = null;
            locationManager = null;
            gpsPromptEnabled = true;
            pollingActive = false;
		}
				
		// May stop at a permission dialog; when it does, GPS start continues later from
		// onRequestPermissionsResult.
		checkPermissionsAndStart();
		registerScreenOffReceiver();

		registerActionReceiver();
		
		// The menu is built for the loaded region counter and current orientation, and
		// savedSetting records that counter for the later comparison in onActivityResult.
		savedSetting = TerminalSettings.regionCounter;
		TerminalSettings.menuBuilder.buildMenu(TerminalSettings.regionCounter, getResources().getConfiguration().orientation);
		refreshMenu();

        // One polling thread per process: the flag stays true while the thread runs, so recreated
        // activities do not start another.
        if (!MainActivity.pollingActive) {
            new PollingThread().start();
        }
		

    	// Short presses on all nine buttons go through onMenuButton with longPushed false.
    	menuButtons[0].setOnClickListener(new View.OnClickListener( ) {
	      public void onClick(View v) {
	    	   onMenuButton(0, false);
	    	}
	    });
    	
    	menuButtons[1].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	   onMenuButton(1, false);
  	    	}
  	    });
    
    	menuButtons[2].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	   onMenuButton(2, false);
  	    	}
  	    });
    
    	menuButtons[3].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	   onMenuButton(3, false);
  	    	}
  	    });

    	menuButtons[4].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	   onMenuButton(4, false);
  	    	}
  	    });

    	menuButtons[5].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	   onMenuButton(5, false);
  	    	}
  	    });
    	
    	menuButtons[6].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	   onMenuButton(6, false);
  	    	}
  	    });
    	
    	menuButtons[7].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	   onMenuButton(7, false);
  	    	}
  	    });
    	
    	menuButtons[8].setOnClickListener(new View.OnClickListener( ) {
  	      public void onClick(View v) {
  	    	    onMenuButton(8, false);
  	    	}
  	    });
    	
    	// Only slot 8 gets a permanent long-click listener; its long press makes onMenuButton use
    	// the item's longAction.
    	menuButtons[8].setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				onMenuButton(8, true);
				return true;
			}
		});
    	
		// The alarm area is wired once here; its listener checks the trip state on every tap
		// rather than being added or removed as the state changes.
		f__b.setOnClickListener(new View.OnClickListener( ) {
			public void onClick(View v) {
				if (TerminalSettings.isTripActive()) {
					Intent intent_a = new Intent(getApplicationContext(), CDialogAlarm.class);
					startActivity(intent_a);
				}
			}
		});

	} 

    /**
     * Undoes what onResume set up: stops the refresh loop, closes open dialogs so they do not leak
     * with the window, and unregisters the status receiver, which onResume registers again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (refreshHandler != null) {
            refreshHandler.stop();
            refreshHandler = null;
        }

        Dialog progress = progressDialog;
        if (progress != null) progress.dismiss();
        if (alertDialog != null) { alertDialog.dismiss(); alertDialog = null; }
        if (statusReceiver != null) { unregisterReceiver(statusReceiver); statusReceiver = null; }
    }

    /**
     * The menu is rebuilt on every return because trip state, flags and labels may have changed
     * while another screen was shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshMenu();
        TerminalSettings.setScreenState(TerminalSettings.resumeSetting);
    	startRefresh();

        // A marker saved by confirmExit, askEnableDispatcher or showDispatcherLoading brings that
        // dialog back after the activity was paused or recreated; restore must return a non-null
        // string since it is compared with equals.
        String restoreAction = DialogStateStore.restore(this);
        if (restoreAction.equals("ma_close_app")) confirmExit();
        else if (restoreAction.equals("ma_dm_on")) askEnableDispatcher();
        else if (restoreAction.equals("ma_dm_pd")) showDispatcherLoading();

        eventDispatcher.removeAll();
        registerStatusReceiver();
    }

    @Override
    public void onDestroy() {
        // The screen-off receiver is always released, but services and GPS updates stop only when
        // initialized is false, which happens after the exit confirmation or the permission-denied
        // dialog; a plain recreation keeps them running.
        super.onDestroy();

        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }

        if (!initialized) {
            stopServices();

            if (locationListener != null && locationManager != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
                locationManager = null;
            }
        }

        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        ForegroundTracker.uninstall(getApplication());
    }

    /**
     * Code 124 answers the main batch from requestMissingPermissions; all granted moves on to the
     * background-location step. Code 125 answers that step; all granted starts GPS. Any single
     * denial in either batch shows the denied dialog, which closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 124:
                granted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) granted = false;
                }
                if (granted) { checkBackgroundLocation(); return; }
                showPermissionDeniedDialog();
                return;
            case 125:
                granted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) granted = false;
                }
                if (granted) { startGps(); return; }
                showPermissionDeniedDialog();
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Settings results are handled first and regardless of resultCode; the later branches need
     * RESULT_OK. The numpad branches return as soon as they have handled the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String fTest;

        // After the settings screen the connection is reset and preferences reloaded; the menu is
        // rebuilt and reset to the root "menu1" only if the region counter changed, since other
        // settings do not affect menu layout.
        if (requestCode == TerminalSettings.settingsRequestCode) {

            TerminalSettings.resetConnection();
            loadPreferences();
            if (savedSetting != TerminalSettings.regionCounter) {
                savedSetting = TerminalSettings.regionCounter;
                TerminalSettings.menuBuilder.buildMenu(TerminalSettings.regionCounter, getResources().getConfiguration().orientation);
                TerminalSettings.menuName = "menu1";
                refreshMenu();
            }
        }

        // These two request codes need no follow-up, so they stop here before the resultCode
        // check.
        if (requestCode == TerminalSettings.requestCodeIgnored) {
            return;
        } else if (requestCode == TerminalSettings.requestCodeSkipped) {
            return;
        }

        // A cancelled dialog or numpad drops its input here.
        if (resultCode != RESULT_OK) {
            return;
        }

        // The yes/no window shown when the payment app is missing returns OK when the user agreed,
        // and PaymentAppCheck then opens the store page.
        if (requestCode == TerminalSettings.requestCodePayleven) {
            PaymentAppCheck.openStorePage(this);
            return;
        }

        // "funkcja" names the action the numpad was opened for and "dane" is the typed text; the
        // text is appended, so answers from repeated prompts accumulate in menuArgs.
        if (requestCode == TerminalSettings.requestCodeNumpad) {

            fTest = data.getStringExtra("funkcja");
            menuArgs.add(data.getStringExtra("dane"));

            // Password change takes three numpad rounds: after the old password menuArgs has size
            // 1 and the new one is asked; at size 2 the repeat is asked; at size 3 this test fails
            // and the later branch sends all three.
            if (fTest.equals("zmiana_hasla") && menuArgs.size() < 3) {

                Intent intent = new Intent(this, CDialogNumpad.class);
                if (menuArgs.size() == 1) intent.putExtra("opis", "Zmiana hasła. Podaj nowe hasło.");
                else intent.putExtra("opis", "Zmiana hasła. Podaj ponownie nowe hasło.");
                intent.putExtra("funkcja", fTest);
                startActivityForResult(intent, TerminalSettings.requestCodeNumpad);
                return;
            }
            else if (fTest.equals("na_postoj")
                    && menuArgs.get(0).length() == 0
                    && (TerminalSettings.currentStatus == TerminalSettings.statusStandA || TerminalSettings.currentStatus == TerminalSettings.statusStandB)
                    ) {
                // An empty stand number while the status is statusStandA or statusStandB falls
                // back to the nearest stand found from the current stop.
                sendToNearestStand();
                return;
            }
            else if (fTest.equals("na_postoj_dojazd_wolny") || fTest.equals("na_postoj_dojazd_zajety")
            		|| fTest.equals("na_postoj_slupek") || fTest.equals("na_postoj") || fTest.equals(Constants.registerDispatcherSet)
					|| fTest.equals("na_pierwszego")
            		) {

				// The spinner window performs the send; elapsedRealtime serves as the request's
				// time signature and menuArgs carries the typed values.
				Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
				intent.putExtra(Constants.function, fTest);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
				startActivity(intent);
				return;
			}
            else if (fTest.equals("przedluz_dojazd_do_klienta") || fTest.equals("zmiana_hasla")) {

                // Same forwarding as above; for password change menuArgs holds old, new and
                // repeated password in that order.
                Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
                intent.putExtra(Constants.function, fTest);
                intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
                startActivity(intent);
                return;
            }
            else if (fTest.equals("dodatkowy_przycisk_2")) {
				// An empty answer shows a toast, clears the arguments and reopens the same prompt,
				// so the loop continues until a value is entered or the numpad is cancelled.
				if (menuArgs.get(0).length() == 0) {
					Toast.makeText(getBaseContext(), "\nNależy podać wartość.\n", Toast.LENGTH_LONG).show();
					menuArgs.clear();
                    Intent intent = new Intent(this, CDialogNumpad.class);
                    intent.putExtra("opis", TerminalSettings.extraText2Prompt);
                    intent.putExtra("funkcja", fTest);                    	
                    startActivityForResult(intent, TerminalSettings.requestCodeNumpad);                    	
				} 
				else {
					// A non-empty value is inserted into the configured format and sent as a
					// message.
					sendExtraMessage(TerminalSettings.extraText2Format, menuArgs.get(0));
				}
				return;
			}
            else if (fTest.equals("info_o_taxi")) {
                // An empty taxi number defaults to this terminal's own number (menuSpec).
                if (menuArgs.get(0).length() == 0) menuArgs.set(0, TerminalSettings.menuSpec);
                
                Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
                intent.putExtra(Constants.function, fTest);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
                startActivity(intent);
                return;
            }
            else if (fTest.equals(Constants.mapTaxi)) {
                // Reached from the "info_o_taxi" menu entry, which opens the numpad with
                // Constants.mapTaxi as its function; an empty entry again means this terminal's
                // own number.
                if (menuArgs.get(0).length() == 0) menuArgs.set(0, TerminalSettings.menuSpec);

                Intent intent = new Intent(this, CDialogMapa.class);
                intent.putExtra(Constants.functionAlt, Constants.mapTaxi);
                intent.putExtra(Constants.numberE, menuArgs.get(0));
                startActivity(intent);
                return;
            }
		}
        // Result of the Bluetooth enable request made by startCallHelper; the adapter state is
        // read again, and the helper starts only when Bluetooth is actually on.
        if (requestCode == Constants.requestEnableBluetooth) {
        	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	if (mBluetoothAdapter.isEnabled()) {
        		Toast.makeText(this,"Bluetooth Status: Enabled",Toast.LENGTH_LONG).show();
        		TerminalSettings.startTaxiHelper();
        	}
        	else {
        		Toast.makeText(this,"Bluetooth Status: Disabled",Toast.LENGTH_LONG).show();
        	}
        }
    }


	/**
	 * Rebuilds the menu whenever a "BROADCAST_STATUS_FUNKCJI" broadcast arrives while the screen
	 * is resumed.
	 */
	public class StatusReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			refreshMenu();
		}
	}
	   
	/**
	 * Records the display rotation and orientation at the moment the screen turns off.
	 */
	public class ScreenOffReceiver extends BroadcastReceiver {
	    public void onReceive(Context context, Intent intent) {
	    	TerminalSettings.screenRotation = getWindowManager().getDefaultDisplay().getRotation();
	    	TerminalSettings.orientationMode = getResources().getConfiguration().orientation;
	    }
	}
   
	/**
	 * Called from each onResume and paired with the unregister in onPause, so at most one status
	 * receiver is registered at a time.
	 */
	public void registerStatusReceiver() {
		IntentFilter intentFilter_a = new IntentFilter("BROADCAST_STATUS_FUNKCJI");
		statusReceiver = new StatusReceiver();
		registerReceiver(statusReceiver, intentFilter_a);	
	}  

	public void registerScreenOffReceiver() {
       IntentFilter intentFilter_a = new IntentFilter(Intent.ACTION_SCREEN_OFF);
       screenOffReceiver = new ScreenOffReceiver();
       registerReceiver(screenOffReceiver, intentFilter_a);
   }

	/**
	 * Guard against registering a second receiver; the field is cleared only in onDestroy.
	 */
	public void registerActionReceiver() {
		if (actionReceiver != null) {
			return;
		}

		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(">>>> CDM", "BroadcastReceiver: START");
				// The SMS broadcasts come from the PendingIntents built in smsStatusIntent; status
				// 1 records sent and 2 delivered for the request whose time signature is in the
				// extra. The defaults 1L and 2L apply only when the extra is absent.
				if (intent.getAction().equals("BROADCAST_SMS_SENT")) {
					long timeSignature = intent.getLongExtra("time_signature", 1L);
					SmsStatusTracker.setStatus(timeSignature, 1);
				}
				if (intent.getAction().equals("BROADCAST_SMS_DELIVERED")) {
					long timeSignature = intent.getLongExtra("time_signature", 2L);
					SmsStatusTracker.setStatus(timeSignature, 2);
				}
				// Login starts the call helper; logout stops it and resets the connection.
				if (intent.getAction().equals("BROADCAST_LOGOWANIE")) {
					startCallHelper();
				}
				if (intent.getAction().equals("BROADCAST_WYLOGOWANIE")) {
					if (TerminalSettings.debugToasts) {
						Toast.makeText(TerminalSettings.appContext, "Stop call helper", Toast.LENGTH_SHORT).show();
					}
					TerminalSettings.stopTaxiHelper();
					TerminalSettings.resetConnection();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_SMS_SENT");
		filter.addAction("BROADCAST_SMS_DELIVERED");
		filter.addAction("BROADCAST_LOGOWANIE");
		filter.addAction("BROADCAST_WYLOGOWANIE");
		registerReceiver(actionReceiver, filter);
	}

	/**
	 * connectionType 1 starts the helper straight away; 2 needs Bluetooth, and when it is off the
	 * enable request is launched and onActivityResult starts the helper later; any other value
	 * returns without starting it.
	 */
	public void startCallHelper() {
		int helperType = TerminalSettings.connectionType;
		if (helperType == 1) {
			if (TerminalSettings.debugToasts) {
				Toast.makeText(TerminalSettings.appContext, "Run call helper local", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (helperType != 2) {
				return;
			}
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Constants.requestEnableBluetooth);
				Toast.makeText(this, "Bluetooth turned on", Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, "Bluetooth is already on", Toast.LENGTH_LONG).show();
		}
		TerminalSettings.startTaxiHelper();
	}

	/**
	 * Called only from onDestroy on a real exit.
	 */
	private void stopServices() {
	    stopService(new Intent(this, Service_msg.class));
	    stopService(new Intent(this, Service_licznik.class));
	}  
		   
	/**
	 * Shown when any requested permission is refused. Both buttons clear initialized and leave the
	 * screen, so onDestroy stops the services; the second button also opens this app's system
	 * details page in a separate task that stays out of recents.
	 */
	public void showPermissionDeniedDialog() {
        AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);

        dialog_a.setTitle(R.string.permission_title);
        dialog_a.setMessage(R.string.permission_aplikacja);
        dialog_a.setIcon(android.R.drawable.ic_dialog_info);
        dialog_a.setCancelable(false);
		dialog_a.setPositiveButton(resources.getText(R.string.ok),
			new DialogInterface.OnClickListener() {
		        public void onClick( DialogInterface dialog, int which ) {
		        	initialized = false;
		        	onBackPressed();
		        	dialog.cancel();
		        }
		      });

     	dialog_a.setNeutralButton(R.string.permission_button_ustawienia,
   			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	initialized = false;
				onBackPressed();
				dialog.cancel();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
		});

		alertDialog = dialog_a.create();
		alertDialog.show();
    }	
	
	
	/**
	 * With a mock location the real status is replaced by a placeholder. Otherwise the status text
	 * and colour are read under gpsLock so they match the values written with them. Landscape puts
	 * both parts on one line separated by three spaces; portrait uses two lines.
	 */
	private void refreshGpsText() {		
		TextView textView = this.gpsText;
        {
            int o = this.getResources().getConfiguration().orientation;
            if(TerminalSettings.mockLocation) {
                String a = o == Configuration.ORIENTATION_LANDSCAPE ? "GPS ???   (pozorowane położenie)" : "GPS ???\npozorowane położenie";
                textView.setText(a);
                textView.setTextColor(Color.WHITE);
            }
            else
            {
                synchronized (TerminalSettings.gpsLock)
                {
                    String a = o == Configuration.ORIENTATION_LANDSCAPE ? TerminalSettings.gpsStatusText + "   " + TerminalSettings.gpsDetailText : TerminalSettings.gpsStatusText + "\n" + TerminalSettings.gpsDetailText;
                    textView.setText(a);
                    textView.setTextColor(TerminalSettings.gpsStatusColor);
                }
            }
        }

        // The background colour is set again on every tick, so it is restored each second.
        View f__b = findViewById(R.id.activity_main_layout_all);
		f__b.setBackgroundColor(0xFF004000);
	}

    /**
     * Saving "ma_dm_pd" makes onResume show this spinner again if the activity is recreated while
     * the dispatcher data loads; the spinner cannot be cancelled by the user.
     */
    private void showDispatcherLoading()
    {
        Log.i(">>>> TEST","info_dyspozytor_mobilny_pobieranie_danych");
        String message = "Pobieranie danych";
        progressDialog = ProgressDialog.show(this, "Proszę czekać...", message, true);
        progressDialog.setCancelable(false);
        DialogStateStore.save(this, "ma_dm_pd");
    }

	/**
	 * resolveZoneNumber returns 0 when no stand can be found yet. In that case an info window says
	 * the function will run once the GPS position is known and pending ticks are set, raised to
	 * Integer.MAX_VALUE when the status is statusStand or statusStandB; otherwise the stand number
	 * alone is sent as the auto-queue argument.
	 */
	private void sendToNearestStand() {
		int stand = AreaRepository.resolveZoneNumber(TerminalSettings.currentStopId, TerminalSettings.preferSameZone);

		if (stand == 0) {
			Intent intent_a = new Intent(this, CDialogInformacjaSpinner.class);
			intent_a.putExtra("display", "Taxi na postój\n\nFunkcja zostanie wykonana gdy ustalona zostanie pozycja GPS.");
			startActivity(intent_a);
			TerminalSettings.setPendingTicks(1);
			if (TerminalSettings.currentStatus == TerminalSettings.statusStand || TerminalSettings.currentStatus == TerminalSettings.statusStandB) {
				TerminalSettings.setPendingTicks(Integer.MAX_VALUE);
			}
			return;
		}

		menuArgs.clear();
		menuArgs.add(Integer.toString(stand));

		Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
		intent.putExtra(Constants.function, Constants.autoQueue);
		intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
		startActivity(intent);
	}
	
	/**
	 * Month choice is passed as the only argument: "1" for the previous month, "0" for the current
	 * one.
	 */
	private void showOrderCountDialog() {
		final String action = "statystyka_mc";

		AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("Liczba zleceń kierowcy");
		dialog_a.setMessage("Który miesiąc podsumować?");
		dialog_a.setPositiveButton("Poprzedni", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				menuArgs.clear();
				menuArgs.add("1");

				Intent intent = new Intent(getApplicationContext(), CDialogListaStatycznaSpinner.class);
				intent.putExtra(Constants.function, action);
				intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				startActivity(intent);
			}
		});
		dialog_a.setNeutralButton("Bieżący", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				menuArgs.clear();
				menuArgs.add("0");

				Intent intent = new Intent(getApplicationContext(), CDialogListaStatycznaSpinner.class);
				intent.putExtra(Constants.function, action);
				intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				startActivity(intent);
			}
		});        
		dialog_a.setNegativeButton("Wyjście", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		alertDialog = dialog_a.create();
		alertDialog.show();
	}
	
	/**
	 * Same month choice as the order count; this window is started through the application
	 * context, which is why FLAG_ACTIVITY_NEW_TASK is added.
	 */
	private void showCashlessSummaryDialog() {
		final String action = Constants.summaryRbg;
		
		AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("Rozliczenia bezgotówkowe");
		dialog_a.setMessage("Który miesiąc podsumować?");
		dialog_a.setPositiveButton("Poprzedni", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
					
                menuArgs.clear();
                menuArgs.add("1");

				Intent intent = new Intent(getApplicationContext(), CDialogListaStatycznaSpinner_V2.class);
				intent.putExtra(Constants.function, action);
				intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getApplicationContext().startActivity(intent);					
			}
		});
		dialog_a.setNeutralButton("Bieżący", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();	
					
                menuArgs.clear();
                menuArgs.add("0");

				Intent intent = new Intent(getApplicationContext(), CDialogListaStatycznaSpinner_V2.class);
				intent.putExtra(Constants.function, action);
				intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
				intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getApplicationContext().startActivity(intent);					
			}
		});
		dialog_a.setNegativeButton("Wyjście", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		alertDialog = dialog_a.create();
		alertDialog.show();
	}  
	
	/**
	 * Collects only the missing permissions for this API level: storage write below 33, call log
	 * and call answering only with the local call helper (answering from 26), Bluetooth connect
	 * from 31, media and notifications from 33. Returns true when nothing is missing; otherwise
	 * the request goes out with code 124 and false is returned.
	 */
	private boolean requestMissingPermissions() {
    	List<String> permissionRequests = new ArrayList<>();
    	int f = Build.VERSION.SDK_INT;

        if (f < 33) addIfNotGranted(permissionRequests, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addIfNotGranted(permissionRequests, Manifest.permission.READ_PHONE_STATE);
        addIfNotGranted(permissionRequests, Manifest.permission.ACCESS_FINE_LOCATION);
        addIfNotGranted(permissionRequests, Manifest.permission.CALL_PHONE);
        addIfNotGranted(permissionRequests, Manifest.permission.SEND_SMS);

        if (TerminalSettings.connectionType == 1) {
        	addIfNotGranted(permissionRequests, Manifest.permission.READ_CALL_LOG);
        	if (f >= 26) addIfNotGranted(permissionRequests, Manifest.permission.ANSWER_PHONE_CALLS);
        }

        if (f >= 31) addIfNotGranted(permissionRequests, Manifest.permission.BLUETOOTH_CONNECT);
        if (f >= 33) {
            addIfNotGranted(permissionRequests, Manifest.permission.READ_MEDIA_IMAGES);
            addIfNotGranted(permissionRequests, Manifest.permission.READ_MEDIA_AUDIO);
            addIfNotGranted(permissionRequests, Manifest.permission.READ_MEDIA_VIDEO);
            addIfNotGranted(permissionRequests, Manifest.permission.POST_NOTIFICATIONS);
        }
    	
        if (permissionRequests.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionRequests.toArray(new String[permissionRequests.size()]), 124);
            return false;
        }
		
		return true;
	}

	/**
	 * Adds the permission to the list only when it is not granted yet.
	 */
	private void addIfNotGranted(List<String> permissionRequests, String permission) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionRequests.add(permission);
		}		
	}

	/**
	 * Background location is requested only after fine location is granted; the request uses code
	 * 125.
	 */
	private boolean requestBackgroundLocation() {
    	List<String> permissionRequests = new ArrayList<>();

    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    		addIfNotGranted(permissionRequests, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    	}
		
    	if (permissionRequests.size() > 0) {
    		ActivityCompat.requestPermissions(this, permissionRequests.toArray(new String[permissionRequests.size()]), 125);
            return false;
    	}

		return true;
	}
	
	/**
	 * Must test the same set as requestMissingPermissions; if the two lists differ,
	 * checkPermissions can keep requesting nothing or report success too early.
	 */
	private boolean hasAllPermissions() {
    	int f = Build.VERSION.SDK_INT;

		if (f < 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return false;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return false;

        if (TerminalSettings.connectionType == 1) {
        	if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return false;
        	if (f >= 26
        			) if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) return false;
		}

        if (f >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return false;

        if (f >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) return false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) return false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) return false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        }

		return true;
	}

	/**
	 * Below API 29 background location is not a separate permission, so it counts as granted.
	 */
	private boolean hasBackgroundLocation() {
    	if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		return true;
	}

	/**
	 * While permissionInfoShown is false the missing permissions are requested directly. When it
	 * is true an explanation dialog comes first, and its OK button clears the flag before
	 * requesting. Returns false whenever the flow has to wait for the user.
	 */
	private boolean checkPermissions() {
		if (hasAllPermissions()) return true;

		if (!TerminalSettings.permissionInfoShown) {
			requestMissingPermissions();
			return false;
		}

		final AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle(R.string.permission_info_title);
		dialog_a.setMessage(R.string.permission_info_text);
		dialog_a.setIcon(android.R.drawable.ic_dialog_info);
        dialog_a.setCancelable(false);
        dialog_a.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TerminalSettings.permissionInfoShown = false;
					requestMissingPermissions();
					dialog.cancel();
				}
			});
        alertDialog = dialog_a.create();
        alertDialog.show();

        return false;
	}

	/**
	 * With background location granted, GPS starts here. Otherwise an explanation is shown and its
	 * OK button makes the code 125 request.
	 */
	private boolean checkBackgroundLocation() {
		if (hasBackgroundLocation()) {
			startGps();
			return true;
		}

		final AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle(R.string.permission_info_title);
		dialog_a.setMessage(resources.getText(R.string.permission_info_text_GPS));
		dialog_a.setIcon(android.R.drawable.ic_dialog_info);
        dialog_a.setCancelable(false);
        dialog_a.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					requestBackgroundLocation();
				}
			});
        alertDialog = dialog_a.create();
        alertDialog.show();

        return false;
	}

	/**
	 * Runtime checks run only from API 23 and background location only from 29. GPS and the
	 * message service start here only when both checks already pass; when a dialog is pending, the
	 * permission callbacks continue with startGps.
	 */
	boolean checkPermissionsAndStart() {
		int f = Build.VERSION.SDK_INT;

		if (f >= 23 && !checkPermissions()) return false;

		if (f >= 29 && !checkBackgroundLocation()) return false;

		startGps();
		startMessageService();

		return true;
	}

	/**
	 * Service_msg.running keeps a second start from being sent while the service already runs.
	 */
	private void startMessageService() {
		if (!Service_msg.running) {
			final Intent intent = new Intent(this, Service_msg.class);
			startService(intent);
		}
	}

	/**
	 * Registers the listener once per process for GPS updates at most every 1000 ms and 0.5 m. A
	 * SecurityException means the location permission is missing; an IllegalArgumentException
	 * means the device has no GPS provider. Each case only shows a toast.
	 */
	public void startGps() {
        promptEnableGps();

		if (locationListener == null) {
			locationListener = new GpsListener();
			locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, (float) 0.5, locationListener);
			} catch(SecurityException ex) {
				Toast.makeText(getApplicationContext(), "Aplikacja nie ma zgody na odczytywanie danych GPS.\nSprawdź ustawienia urządzenia.", Toast.LENGTH_LONG).show();
			} catch(IllegalArgumentException ex) {
				Toast.makeText(getBaseContext(), "Urządzenie nie dostarcza danych GPS lub nie posiada odbiornika GPS.", Toast.LENGTH_LONG).show();
			}
		}
    }

	/**
	 * Returns false only when the SMS manager throws. With an empty number or text nothing is sent
	 * and true is still returned.
	 */
	public static boolean sendSms(long requestId, String number, String text) {
		boolean sent = true;

		// Normalize the number to the international form expected by the SMS manager.
		if (number.length() >= 12 && number.startsWith("00")) {
			// "0048500000000" (13 characters, leading 00) becomes "+48500000000".
			number = "+" + number.substring(2);
		} else if (number.length() == 10 && number.startsWith("0")) {
			// "0500000000" (ten characters, leading 0) becomes "500000000"; nine-digit numbers
			// skip all three branches and stay as they are.
			number = number.substring(1);
		} else if (number.length() > 9) {
			// Any other number longer than nine characters gets a plus: "48500000000" becomes
			// "+48500000000".
			number = "+" + number;
		}

		if (number.length() != 0 && text.length() != 0) {
			try {
				SmsManager manager = SmsManager.getDefault();
				// divideMessage splits text that does not fit one SMS; one sent and one delivery
				// intent is built for each part, all carrying the same requestId.
				ArrayList<String> parts = manager.divideMessage(text);
				// Each part reports through the broadcasts that actionReceiver and the information
				// window handle, tagged with requestId as the time signature.
				ArrayList<PendingIntent> sentIntents = new ArrayList<>();
				ArrayList<PendingIntent> deliveredIntents = new ArrayList<>();
				for (int i = 0; i < parts.size(); i++) {
					sentIntents.add(smsStatusIntent("BROADCAST_SMS_SENT", requestId));
					deliveredIntents.add(smsStatusIntent("BROADCAST_SMS_DELIVERED", requestId));
				}
				// Any exception, including a malformed number, is turned into a false result.
				manager.sendMultipartTextMessage(number, null, parts, sentIntents, deliveredIntents);
			} catch (Exception ex) {
				sent = false;
			}
		}

		return sent;
	}

	/**
	 * The package restriction keeps the broadcast inside this app. The request code is the low 32
	 * bits of requestId (5000000000 becomes 705032704), so different requests get different
	 * PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
	 * FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
	 */
	private static PendingIntent smsStatusIntent(String action, long requestId) {
		Intent intent = new Intent(action);
		intent.setPackage(TerminalSettings.appContext.getPackageName());
		intent.putExtra("time_signature", requestId);
		return PendingIntent.getBroadcast(TerminalSettings.appContext, (int) requestId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static class GpsListener implements LocationListener {
		/**
		 * Mock fixes only set mockLocation and never update the position. Real fixes write all
		 * fields as one group under gpsLock; speed is converted from m/s to km/h (10 m/s gives
		 * 36). fixCount is raised after the lock is released, which PollingThread picks up as a
		 * new fix.
		 */
		@Override
		public void onLocationChanged(Location location) {
			if(location != null) {
				TerminalSettings.mockLocation = TerminalUtils.isMockLocation(TerminalSettings.appContext, location);
				if (!TerminalSettings.mockLocation) {
					synchronized (TerminalSettings.gpsLock) {
						TerminalSettings.posLongitude = location.getLongitude();
						TerminalSettings.posLatitude = location.getLatitude();
						TerminalSettings.posAltitude = (float) location.getAltitude();
						TerminalSettings.posAccuracy = location.getAccuracy();
						TerminalSettings.posSpeedF = location.getSpeed() * 3.6f;
						TerminalSettings.posBearing = location.getBearing();
						TerminalSettings.fixTimeMs = SystemClock.elapsedRealtime();
						TerminalSettings.gpsHasAltitude = location.hasAltitude();
						TerminalSettings.gpsHasAccuracy = location.hasAccuracy();
						TerminalSettings.gpsHasSpeed = location.hasSpeed();
						TerminalSettings.gpsHasBearing = location.hasBearing();
					}

					TerminalSettings.fixCount++;
					AreaRepository.updateGpsStatus();
				}
			}
		}

		/**
		 * Status changes are ignored; only provider off and on are reported, each with a toast.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(TerminalSettings.appContext, "PridaTro Terminal:\nGPS jest wyłączony.", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(TerminalSettings.appContext, "PridaTro Terminal:\nGPS został włączony.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Asks only while gpsPromptEnabled is set and the GPS provider is off. Both buttons clear the
	 * flag, so the question is not repeated in this process; the local locationManager is a
	 * separate lookup from the static field.
	 */
	private void promptEnableGps() {
		if (!gpsPromptEnabled) {
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}

		AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("GPS");
		dialog_a.setMessage("GPS jest wyłączony.\nCzy chcesz go włączyć?");

		dialog_a.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				gpsPromptEnabled = false;
				dialog.cancel();

				Intent location = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				try {
					startActivity(location);
				} catch(ActivityNotFoundException ex) {
					Toast.makeText(getApplicationContext(), "Nie jest możliwe otworzenie wymaganej strony ustawień tego urządzenia.", Toast.LENGTH_LONG).show();
				}
			}
		});

		dialog_a.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				gpsPromptEnabled = false;
				dialog.cancel();
			}
		});
		alertDialog = dialog_a.create();
		alertDialog.show();
    }
	   
	/**
	 * Draws the text at once and creates the handler only if none exists, so a second call does
	 * not start a second loop.
	 */
	private void startRefresh() {
   		refreshGpsText();
   		if (refreshHandler == null) refreshHandler = new RefreshHandler();
   	}
  
 
	/**
	 * The "ma_dm_on" marker is saved before the dialog appears and removed by either button or the
	 * back key, so onResume reshows the question only when it was still open.
	 */
	private void askEnableDispatcher() {
		DialogStateStore.save(this, "ma_dm_on");

        final AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("Dyspozytor mobilny");
		dialog_a.setMessage("Czy włączyć funkcję?");

		dialog_a.setCancelable(true);
		dialog_a.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i(">>>> DM", "positive");
				DialogStateStore.remove(MainActivity.this);
				dialog.cancel();
				startDispatcher();
			}
		});

		dialog_a.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i(">>>> DM", "negative");
				DialogStateStore.remove(MainActivity.this);
				dialog.cancel();
			}
		});
        dialog_a.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
					DialogStateStore.remove(MainActivity.this);
                }
                return false;
            }
        });
		alertDialog = dialog_a.create();
		alertDialog.show();
	}  

	/**
	 * With dispatcher data already initialised the function turns on and its window opens.
	 * Otherwise a spinner is shown and a background thread sends the mobile-dispatcher command
	 * with the two TerminalData buffers; only a successful reply with result code 0 turns the
	 * function on. Errors are swallowed, and the marker and spinner are cleared in every case.
	 */
	private void startDispatcher() {
        if (TerminalSettings.terminalData != null && TerminalData.nizainicjalizowana) {
            TerminalSettings.dispatcherActive = true;
            Intent intent = new Intent(this, CDialogDyspozytorMobilny.class);
            intent.putExtra(Constants.function, Constants.dispatcherInfo);
            intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
            startActivity(intent);
        }
        else {
			showDispatcherLoading();
			Log.i(">>>> TEST", "przed Thread");

			Thread thread = new Thread(new Runnable() {
				public void run() {
					Log.i(">>>> TEST", "Thread uruchomiony");

					try {
						if (TerminalSettings.terminalData == null) {
							TerminalSettings.terminalData = new TerminalData();
						}
						OrderRecord data = new ServerConnection().sendCommandWithArgs(Constants.mobileDispatcher, TerminalData.bufor_do_tekstow.toString(), TerminalData.bufor_do_nazw.toString());
						if (data.isSuccess() && data.getResultCode() == 0) {
							TerminalSettings.dispatcherActive = true;
						}
					} catch (Exception ex) { }

					Log.i(">>>> TEST", "Thread końcówka");

					DialogStateStore.remove(MainActivity.this);

					progressDialog.dismiss();
				}
			});

			thread.start();
        }
	}

	/**
	 * Static so other screens can show it; the dialog is returned so the caller can keep it for
	 * dismissal. The settings button opens developer options, falls back to the general
	 * application settings, and shows a toast when neither page exists.
	 */
	public static AlertDialog showMockLocationDialog(final Context context) {
		final AlertDialog.Builder dialog_a = new AlertDialog.Builder(context);

		dialog_a.setTitle("Pozorowane położenie");
		dialog_a.setMessage("Wykryto włączone pozorowanie lokalizacji.\nKorzystanie z systemu PridaTro nie jest możliwe.\n\n"
			+"Przejdź do Ustawień, wyłącz pozorowanie położenia, zamknij i ponownie uruchom PridaTro Terminal.");
		dialog_a.setCancelable(false);

		dialog_a.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
	
		dialog_a.setPositiveButton("Ustawienia", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	        		Intent mock = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
	        		try {
	        			context.startActivity(mock);
	        		} catch(ActivityNotFoundException ex) {
	        			try {
	        				Intent set = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
	        				context.startActivity(set);
	        			} catch(ActivityNotFoundException ex1) {
	        				Toast.makeText(context, "Nie jest możliwe otworzenie wymaganej strony ustawień tego urządzenia.", Toast.LENGTH_LONG).show();
	        			}
	        		}
		        	dialog.cancel();
				}
			});
		
        AlertDialog alert_a = dialog_a.create();
		alert_a.show();
        
        return alert_a;
	}

	/**
	 * Preferences are saved before the settings screen opens so it reads the current selection and
	 * menu id; its result comes back to onActivityResult under settingsRequestCode.
	 */
	protected void openSettings() {
		TerminalSettings.settingsPending = false;
		TerminalSettings.setEventCountDouble(TerminalSettings.settingsEventId);

		savePreferences();

		Intent intent = new Intent(this, CUstawienia.class);
		startActivityForResult(intent, TerminalSettings.settingsRequestCode);
	}

	/**
	 * A format containing %s gets the value inserted ("Late %s min" with "15" gives "Late 15
	 * min"); otherwise the text is sent unchanged. Arguments go out as ["0", text] under the
	 * "wiadomosc" function.
	 */
	protected void sendExtraMessage(String fGetParm3, String fGetParm) {
		String go = fGetParm3.contains("%s") ? String.format(fGetParm3, fGetParm) : fGetParm3;

		menuArgs.clear();
		menuArgs.add("0");
		menuArgs.add(go);

		Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
		intent.putExtra(Constants.function, "wiadomosc");
		intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
		startActivity(intent);
	}

    /**
     * Explains the draw-over-other-apps permission needed at login and opens this app's overlay
     * settings page.
     */
    void showOverlayPermissionDialog() {
		final AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);

		dialog_a.setTitle("Wyświetlanie aplikacji na wierzchu");
		dialog_a.setMessage("Terminal do prawidłowego działania musi posiadać uprawnienia do wyświetlania powiadomień "
				+"nawet w przypadku gdy korzystasz z innej aplikacji.\n\nNaciśnij 'OK' i włącz to uprawnienie dla 'PridaTro Terminal'.\n\n"
				+"(W starszej wersji systemu Android zostaniesz przeniesiony bezpośrednio do ustawień aplikacji gdzie wystarczy włączyć tę opcję. "
				+"W nowszej wersji konieczne będzie najpierw odszukanie aplikacji na liście.)\n\n"
				+"Jeżeli nie możesz przydzielić tego uprawnienia przejdź do ustawień terminala i zaznacz "
				+"opcję 'Android GO powiadomienia'.)");

		dialog_a.setCancelable(true);
		dialog_a.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
		});

		alertDialog = dialog_a.create();
		alertDialog.show();
	}

	/**
	 * The "ma_close_app" marker lets onResume reopen this question after recreation. "Yes" stops
	 * sounds, polling and the call helper, drops dispatcher data, deletes the update file, saves
	 * preferences and clears initialized before finish, so onDestroy stops the services and GPS;
	 * "No" and the back key only remove the marker.
	 */
	public void confirmExit() {
		DialogStateStore.save(this, "ma_close_app");

		String addText = TerminalSettings.isTripActive() ? "Jesteś zalogowany do systemu.\n\n" : "";
		addText += "Czy zamknąć aplikację?";

		final AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("Wyjście");
		dialog_a.setMessage(addText);

		dialog_a.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				TerminalUtils.stopSound(Constants.ANY_SOUND);
				DialogStateStore.remove(MainActivity.this);
				pollingActive = false;
				TerminalSettings.stopTaxiHelper();
				TerminalSettings.dispatcherActive = false;
				TerminalSettings.terminalData = null;
				deleteUpdateFile();
				savePreferences();
				initialized = false;
				dialog.cancel();
				finish();
			}
		});

		dialog_a.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DialogStateStore.remove(MainActivity.this);
				dialog.cancel();
			}
		});
		dialog_a.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
					DialogStateStore.remove(MainActivity.this);
                }
                return false;
            }
        });

		alertDialog = dialog_a.create();
		alertDialog.show();
	}

	/**
	 * commit writes synchronously, so the values are stored before the settings screen, opened
	 * right after this call, reads them.
	 */
	public void savePreferences() {
	    SharedPreferences.Editor preferencesEditor_b = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

		int i = new CToolsCpp().getselectrip();
		preferencesEditor_b.putString(TerminalSettings.prefSelectedRip, Integer.toString(i));

		preferencesEditor_b.putString(TerminalSettings.keyMenuId, Integer.toString(TerminalSettings.regionCounter));

		preferencesEditor_b.commit();

		updateIdentifiers();
	}

	/**
	 * licenseSuffix is "1" plus the last four characters of deviceId ("123456" gives "13456");
	 * shorter ids get "19999". taxiTag is "-" plus the taxi number, e.g. "-17".
	 */
	public void updateIdentifiers() {
		if (TerminalSettings.deviceId.length() < 4) {
			TerminalSettings.licenseSuffix = "19999";
		} else {
			TerminalSettings.licenseSuffix = "1" + TerminalSettings.deviceId.substring(TerminalSettings.deviceId.length() - 4);
		}
		TerminalSettings.taxiTag = "-" + TerminalSettings.menuSpec;
	}

	/**
	 * Copies every stored setting into TerminalSettings. Most reads pass the current field as
	 * default, so a missing key keeps the value already in memory; number fields stored as strings
	 * are parsed, and a parse failure keeps the earlier value.
	 */
	public void loadPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (preferences != null) {
			TerminalSettings.appTitle = preferences.getString(TerminalSettings.prefAppTitle, "");
			TerminalSettings.deviceId = preferences.getString(TerminalSettings.keyLicenseNumber, "");
			TerminalSettings.menuSpec = preferences.getString(TerminalSettings.keyTaxiNumber, "");

			TerminalSettings.alertVibrate = preferences.getBoolean(TerminalSettings.keyVibration, false);
			TerminalSettings.alertUri = preferences.getString(TerminalSettings.keyMelody, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
			TerminalSettings.messageVibrate = preferences.getBoolean(TerminalSettings.keyVibrationExchange, false);
			TerminalSettings.messageUri = preferences.getString(TerminalSettings.keyMelodyExchange, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
			TerminalSettings.extraSoundOption = preferences.getBoolean(TerminalSettings.prefExtraSoundOption, false);

			TerminalSettings.currentTimeout = preferences.getInt(TerminalSettings.keyFontInfo, TerminalSettings.currentTimeout);
			TerminalSettings.regionId = preferences.getInt(TerminalSettings.keyFontSnp, TerminalSettings.regionId);
			TerminalSettings.regionValue = preferences.getInt(TerminalSettings.keySnpVersion, TerminalSettings.regionValue);
			TerminalSettings.regionFlag = preferences.getBoolean(TerminalSettings.keySnpOrientation, TerminalSettings.regionFlag);

			TerminalSettings.soundUri101 = new StringBuffer(preferences.getString(TerminalSettings.keyMelodyPosition, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			TerminalSettings.soundUri102 = new StringBuffer(preferences.getString(TerminalSettings.keyMelodyFirst, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			TerminalSettings.soundUri103 = new StringBuffer(preferences.getString(TerminalSettings.keyMelodyNoGps, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			TerminalSettings.soundUri104 = new StringBuffer(preferences.getString(TerminalSettings.keyMelodyNoLink, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			TerminalSettings.soundUri105 = new StringBuffer(preferences.getString(TerminalSettings.keyMelodyZone, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			TerminalSettings.soundUri106 = new StringBuffer(preferences.getString(TerminalSettings.keyMelodyNoRedirect, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));

			TerminalSettings.preferenceFlag = preferences.getBoolean(TerminalSettings.prefPreferenceFlag, false);

			// Reset to 0 first so a licence number that is not numeric leaves 0 rather than the
			// previous value; regionSize below follows the same pattern with the taxi number.
			try {
				TerminalSettings.minTimeFlag = 0;
				TerminalSettings.minTimeFlag = Integer.parseInt(TerminalSettings.deviceId);
			}
			catch(NumberFormatException ex) { }

			try {
				TerminalSettings.regionSize = 0;
				TerminalSettings.regionSize = Integer.parseInt(TerminalSettings.menuSpec);
			}
			catch(NumberFormatException ex) { }

			// Region lines are stored under the prefix plus an index 0..count-1; they are appended
			// to stopRecords and the points string is loaded only when at least one line exists.
			int count = preferences.getInt(TerminalSettings.keyRegionCount, 0);

			if (count > 0) {
				for (int index = 0; index < count; index++) {
					String key = TerminalSettings.keyRegionPrefix + index;
					String line = preferences.getString(key, "");
					AreaRepository.stopRecords.add(line);
				}

				AreaRepository.stopData = preferences.getString(TerminalSettings.keyRegionPoints, "");
				AreaRepository.clearAll();
			}

			// Stand and scheme XML are loaded even when empty and the area configuration is
			// rebuilt from them.
			AreaRepository.scheduleXml = preferences.getString(TerminalSettings.keyMapStands, "");
			AreaRepository.routesXml = preferences.getString(TerminalSettings.keyMapSchemes, "");
			AreaRepository.reloadConfig();

			// The manual address is passed to the native helper before the saved index is
			// selected; a non-numeric index skips the selection.
			try {
				new CToolsCpp().setrips(2, preferences.getString(TerminalSettings.keyManualIp, ""));
				String ripsString = preferences.getString(TerminalSettings.prefSelectedRip, "0");
				new CToolsCpp().selectrip(Integer.parseInt(ripsString));
			} catch (NumberFormatException ex) {
			}

			try {
				TerminalSettings.regionCounter = Integer.parseInt(preferences.getString(TerminalSettings.keyMenuId, "0"));
			} catch (NumberFormatException ex) {
			}

			TerminalSettings.paylevenEnabled = preferences.getBoolean(TerminalSettings.keyPaylevenOn, TerminalSettings.paylevenEnabled);
			TerminalSettings.paylevenKey = preferences.getString(TerminalSettings.prefPaylevenKey, TerminalSettings.paylevenKey);
			try {
				// When no payment type has been chosen yet but the older enable flag is set, the
				// provider type matching that flag is used.
				TerminalSettings.paymentType = Integer.parseInt(preferences.getString(TerminalSettings.keyPaymentTerminal, Integer.toString(Constants.paymentNotSelected)));
			}
			catch (NumberFormatException ex) { }
			if (TerminalSettings.paymentType == Constants.paymentNotSelected && TerminalSettings.paylevenEnabled) TerminalSettings.paymentType = Constants.paymentPayleven;

			TerminalSettings.zoneLimit = preferences.getInt(TerminalSettings.prefZoneLimit, TerminalSettings.zoneLimit);
			TerminalSettings.zoneDelay = preferences.getInt(TerminalSettings.prefZoneDelay, TerminalSettings.zoneDelay);
			TerminalSettings.zoneInterval = preferences.getInt(TerminalSettings.prefZoneInterval, TerminalSettings.zoneInterval);
			TerminalSettings.zoneTimeout = preferences.getInt(TerminalSettings.prefZoneTimeout, TerminalSettings.zoneTimeout);
			TerminalSettings.zoneTimeoutCurrent = TerminalSettings.zoneTimeout;
			TerminalSettings.zoneRetry = preferences.getInt(TerminalSettings.prefZoneRetry, TerminalSettings.zoneRetry);
			// Runs after all zone timing values are read.
			AreaRepository.removeDuplicateSchedules();

			try {
				TerminalSettings.navApp = Integer.parseInt(preferences.getString(TerminalSettings.keyGmapMode, "1"));
			}
			catch (NumberFormatException ex) { }

			TerminalSettings.routeLimit = preferences.getInt(TerminalSettings.prefRouteLimit, TerminalSettings.routeLimit);
			TerminalSettings.routeInterval = preferences.getInt(TerminalSettings.prefRouteInterval, TerminalSettings.routeInterval);
			TerminalSettings.statusBuffer = new StringBuffer(preferences.getString(TerminalSettings.keyForegroundApps, ""));

            // Reset to 0 first so an unparsable value means no call helper, which also drops the
            // call-log and call-answer permissions from the request list.
            TerminalSettings.connectionType = 0;
            try {
                TerminalSettings.connectionType = Integer.parseInt(preferences.getString(TerminalSettings.keyCallHelper, "0"));
            } catch (NumberFormatException ex) { }
		    TerminalSettings.bluetoothAddress = preferences.getString(TerminalSettings.keyCallHelperBtDevice, "");

			TerminalSettings.navRestore = preferences.getBoolean(TerminalSettings.keyGmapRestore, TerminalSettings.navRestore);
			TerminalSettings.paymentProtect = preferences.getBoolean(TerminalSettings.keyPaymentTerminalProtectApp, TerminalSettings.paymentProtect);
			TerminalSettings.navRestoreLegacy = preferences.getBoolean(TerminalSettings.keyGmapRestoreInfo, TerminalSettings.navRestoreLegacy);
			TerminalSettings.paymentProtectLegacy = preferences.getBoolean(TerminalSettings.keyPaymentTerminalProtectInfo, TerminalSettings.paymentProtectLegacy);
			TerminalSettings.overlayNotRequired = preferences.getBoolean(TerminalSettings.keyAndroidGoNotifications, TerminalSettings.overlayNotRequired);

			TerminalSettings.secondaryOption = preferences.getBoolean(TerminalSettings.prefSecondaryOption, TerminalSettings.secondaryOption);
			TerminalSettings.alternateNumpadLayout = preferences.getBoolean(TerminalSettings.keyNumpadLand, TerminalSettings.alternateNumpadLayout);
			TerminalSettings.longPressReject = preferences.getBoolean(TerminalSettings.keyLongClickOrderNo, TerminalSettings.longPressReject);
			TerminalSettings.stopDelay = preferences.getInt(TerminalSettings.keyStandInfoAutoClose, TerminalSettings.stopDelay);
			TerminalSettings.countdownSeconds = preferences.getInt(TerminalSettings.keyExchangeAutoClose, TerminalSettings.countdownSeconds);

			// updateIdentifiers, called right after, recomputes the suffix from the same deviceId.
			if (TerminalSettings.deviceId.length() < 4) {
				TerminalSettings.licenseSuffix = "10001";
			} else {
				TerminalSettings.licenseSuffix = "1" + TerminalSettings.deviceId.substring(TerminalSettings.deviceId.length() - 4);
			}

			updateIdentifiers();
		}
	}

	/**
	 * Deletes the downloaded package from the app's private files directory.
	 */
	public void deleteUpdateFile() {
    	File localApk = new File(getFilesDir().getAbsolutePath()+"/"+TerminalSettings.apkFileName);
    	localApk.delete();
	}

   /**
    * onPreExecute shows a 0 to 100 progress bar; doInBackground downloads the package into the
    * files directory and accepts it only when the length matches and the signers equal those of
    * the installed app; onPostExecute then opens the installer and closes this screen.
    */
   private class UpdateDownloadTask extends AsyncTask<String,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
        	Boolean result = false;

            try {
            	boolean checkCode = true;

                URL url = new URL(params[0]);
                URLConnection ucon = url.openConnection();
                ucon.connect();

                // When the server sends no length (-1), updateCode is used as the progress divisor
                // and the length check at the end is skipped.
                int lenghtOfFile = ucon.getContentLength();
                if(lenghtOfFile == -1) {
                	checkCode = false;
                	lenghtOfFile = TerminalSettings.updateCode;
                }

                InputStream input = new BufferedInputStream(url.openStream());

                String internal_msg_fnp = getFilesDir().getAbsolutePath()+"/"+TerminalSettings.apkFileName;

                File internal_msg_file = new File(internal_msg_fnp);
                internal_msg_file.createNewFile();

                OutputStream output = new FileOutputStream(internal_msg_file, false);

                byte data[] = new byte[8192];
                long total = 0;
                int count_a;
                while((count_a=input.read(data))!=-1) {
                    total += count_a;
                    // Percentage is computed in long arithmetic: 4 194 304 bytes of 8 388 608
                    // gives 50.
                    publishProgress((int) (total*100/lenghtOfFile));
                    output.write(data, 0, count_a);
                }

                output.flush();
                output.close();
                input.close();

                // A known length that differs from the bytes read rejects the file; the signature
                // check follows.
                if(checkCode) if(lenghtOfFile != total) return result;
                if (!isSignedAsThisApp(internal_msg_file)) return result;
                result = true;

            } catch (Exception e) {
               // Any I/O or URL error closes the progress bar and returns false, so no installer
               // is opened.
               if(MainActivity.this.progressDialog!=null) MainActivity.this.progressDialog.dismiss();
               e.printStackTrace();
            }

            return result;
        }

        /**
         * The archive must parse, carry at least one signature and use this app's package name;
         * its signer set must equal the installed app's. Comparing sets ignores order and
         * duplicates, so one signer in each gives a single comparison.
         */
        private boolean isSignedAsThisApp(File apk) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || !getPackageName().equals(archive.packageName)) return false;
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null) return false;
                return new HashSet<Signature>(Arrays.asList(archive.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress bar is closed whether or not the download succeeded; nothing is shown
            // on failure.
            if(MainActivity.this.progressDialog!=null) MainActivity.this.progressDialog.dismiss();

            String apkLocalName_a = getFilesDir().getAbsolutePath() + "/" + TerminalSettings.apkFileName;
            File f = new File(apkLocalName_a);

            if (result) {
                Intent i;
                // Below API 24 a world-readable file URI is passed; from 24 a content URI from
                // FileProvider is used with read permission granted, and the authority string must
                // match the provider declared for the app.
                if (Build.VERSION.SDK_INT < 24) {
                    f.setReadable(true, false);
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                    getApplicationContext().startActivity(i);
                }
                else {
                    String strAuth = "pl.pridatro.terminal.provider";
                    Context co = TerminalSettings.appContext;
                    Uri uriForFile = FileProvider.getUriForFile(co, strAuth, f);
                    i = new Intent(Intent.ACTION_VIEW, uriForFile);
                    i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    i.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                }

                // The screen closes once the installer has been launched.
                finish();
            }
            super.onPostExecute(result);
        }
  
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress values come from publishProgress in doInBackground, already scaled to
            // 0..100.
            if(MainActivity.this.progressDialog!=null) MainActivity.this.progressDialog.setProgress(values[0]);
        }
  
        @Override
        protected void onPreExecute() {
            MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
            MainActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            MainActivity.this.progressDialog.setTitle("Pobieranie danych...");
            MainActivity.this.progressDialog.setMessage("Pobieranie aktualizacji dla programu 'PridaTro Terminal', proszę czekać...");
			MainActivity.this.progressDialog.setCancelable(false);
            MainActivity.this.progressDialog.setIndeterminate(false);
            MainActivity.this.progressDialog.setMax(100);
            MainActivity.this.progressDialog.setProgress(0);
            MainActivity.this.progressDialog.show();
        }
    }

	private void updateApp() {
		showUpdateDialog();
	}

	private void showUpdateDialog() {
		final AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle(R.string.czy_pobrac_aktualizacje_title);
		dialog_a.setMessage(resources.getText(R.string.czy_pobrac_aktualizacje));
        dialog_a.setPositiveButton(resources.getText(R.string.tak), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					new UpdateDownloadTask().execute(TerminalSettings.updateUrl);
				}
			});
        dialog_a.setNegativeButton(resources.getText(R.string.nie), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		alertDialog = dialog_a.create();
		alertDialog.show();
	}

	/**
	 * Below API 23 there is no battery optimisation, so true. Otherwise, when the app is not
	 * exempt, the system exemption request opens and false is returned, and onMenuButton then
	 * drops the pressed action.
	 */
	public boolean checkBatteryOptimization() {
		if(Build.VERSION.SDK_INT < 23) return true;
		Intent i_a = new Intent();
		String packageName_a = getPackageName();
		PowerManager pm_a = (PowerManager) getSystemService(POWER_SERVICE);
		if (!pm_a.isIgnoringBatteryOptimizations(packageName_a))	{
			try {
				i_a.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				i_a.setData(Uri.parse("package:" + packageName_a));
				startActivity(i_a);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}
 	
	/**
	 * Only MODE_ALLOWED counts; the default mode and any denial count as no access. Below API 21
	 * it always returns false.
	 */
	private boolean hasUsageStatsAccess() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppOpsManager appOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.getPackageName());
			return mode == AppOpsManager.MODE_ALLOWED;
		}
		return false;
	}

	/**
	 * Variant for API 21 and later: OK turns the feature on and, if usage access is still missing,
	 * opens the usage access settings page.
	 */
	void showNavRestoreUsageDialog() {
		AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("Przywracanie ekranu nawigacji");
		dialog_a.setMessage("Dostępna jest funkcja umożliwiająca powrót do ekranu nawigacji po "
				+"zamknięciu okna 'Giełda' lub 'Wiadomość'.\n\n"
				+"Naciśnij 'OK' "
				+(TerminalSettings.navRestore?"aby pozostawić ją włączoną":"aby ją włączyć")
				+" (i w 'Dostęp do danych użycia' włączyć 'Zezwól na ślecenie użycia' dla tej aplikacji) lub naciśnij 'Wyłącz' w celu jej wyłączenia.\n\n"
				+"W przyszłości swoją decyzję możesz zmienić wchodząc w 'Ustawienia' i zmieniając opcję "
				+"'Przywracaj ekran nawigacji'.");

		dialog_a.setCancelable(true);
		dialog_a.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setNavRestore(true);

				if (!hasUsageStatsAccess()) {
					Intent settings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					startActivity(settings);
				}
			}
		});
		dialog_a.setNegativeButton("Wyłącz", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setNavRestore(false);
			}
		});

		alertDialog = dialog_a.create();
		alertDialog.show();
	}

	/**
	 * Variant for API levels below 21: OK only turns the feature on.
	 */
	void showNavRestoreDialog() {
		AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("Przywracanie ekranu nawigacji");
		dialog_a.setMessage("Dostępna jest funkcja umożliwiająca powrót do ekranu nawigacji po "
				+"zamknięciu okna 'Giełda' lub 'Wiadomość'.\n\n"
				+(TerminalSettings.navRestore?"Naciśnij 'OK' aby pozostawić ją włączoną":"Naciśnij 'OK' aby ją włączyć")
				+" lub naciśnij 'Wyłącz' w celu jej wyłączenia.\n\n"
				+"W przyszłości swoją decyzję możesz zmienić wchodząc w 'Ustawienia' i zmieniając opcję "
				+"'Przywracaj ekran nawigacji'.");

		dialog_a.setCancelable(true);
		dialog_a.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setNavRestore(true);
			}
		});
		dialog_a.setNegativeButton("Wyłącz", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setNavRestore(false);
			}
		});

		alertDialog = dialog_a.create();
		alertDialog.show();
	}

	/**
	 * Clearing the legacy flag stops login from halting at the navigation dialogs again; both
	 * values are persisted.
	 */
	void setNavRestore(boolean enabled) {
		TerminalSettings.navRestore = enabled;
		TerminalSettings.navRestoreLegacy = false;

		TerminalSettings.setPrefBoolean(TerminalSettings.keyGmapRestore, TerminalSettings.navRestore);
		TerminalSettings.setPrefBoolean(TerminalSettings.keyGmapRestoreInfo, TerminalSettings.navRestoreLegacy);
	}

	void showAdminOnly() {
		String message = "\n\nFunkcja dostępna dla administratora.";

		Intent intent_a = new Intent(this, CDialogInformacjaSpinner.class);
		intent_a.putExtra("display", message);
		startActivity(intent_a);
	}

    /**
     * Usage-access variant of the payment-protection question; OK also opens the usage access page
     * when access is missing.
     */
    void showPaymentProtectUsageDialog() {
        AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
        dialog_a.setTitle("Ochrona aplikacji terminala płatniczego");
        dialog_a.setMessage("Dostępna jest funkcja blokująca wyświetlanie zleceń i wiadomości w "
                +"czasie realizowania płatności.\n\n"
                +"Naciśnij 'OK' "
                +(TerminalSettings.paymentProtect?"aby pozostawić ją włączoną":"aby ją włączyć")
                +" (i w 'Dostęp do danych użycia' włączyć 'Zezwól na ślecenie użycia' dla tej aplikacji) lub naciśnij 'Wyłącz' w celu jej wyłączenia.\n\n"
                +"W przyszłości swoją decyzję możesz zmienić wchodząc w 'Ustawienia' i zmieniając opcję "
                +"'Chroń aplikację płatności'.");

        dialog_a.setCancelable(true);
        dialog_a.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                setPaymentProtection(true);

                if (!hasUsageStatsAccess()) {
                    Intent settings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(settings);
                }
            }
        });
        dialog_a.setNegativeButton("Wyłącz", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                setPaymentProtection(false);
            }
        });

        alertDialog = dialog_a.create();
        alertDialog.show();
    }

	void showPaymentProtectDialog() {
		AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
		dialog_a.setTitle("Ochrona aplikacji terminala płatniczego");
		dialog_a.setMessage("Dostępna jest funkcja blokująca wyświetlanie zleceń i wiadomości w "
				+"czasie realizowania płatności.\n\n"
				+(TerminalSettings.paymentProtect?"Naciśnij 'OK' aby pozostawić ją włączoną":"Naciśnij 'OK' aby ją włączyć")
				+" lub naciśnij 'Wyłącz' w celu jej wyłączenia.\n\n"
				+"W przyszłości swoją decyzję możesz zmienić wchodząc w 'Ustawienia' i zmieniając opcję "
				+"'Chroń aplikację płatności'.");

		dialog_a.setCancelable(true);
		dialog_a.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setPaymentProtection(true);
			}
		});
		dialog_a.setNegativeButton("Wyłącz", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setPaymentProtection(false);
			}
		});

		alertDialog = dialog_a.create();
		alertDialog.show();
	}

	/**
	 * Same pattern as setNavRestore for the payment-app protection flags.
	 */
	void setPaymentProtection(boolean enabled) {
		TerminalSettings.paymentProtect = enabled;
		TerminalSettings.paymentProtectLegacy = false;

		TerminalSettings.setPrefBoolean(TerminalSettings.keyPaymentTerminalProtectApp, TerminalSettings.paymentProtect);
        TerminalSettings.setPrefBoolean(TerminalSettings.keyPaymentTerminalProtectInfo, TerminalSettings.paymentProtectLegacy);
    }

	/**
	 * Uses request id 0, so its status broadcasts carry time signature 0.
	 */
	public void sendTestSms() {
		sendSms(0, "500000000", "Test");
	}

	/**
	 * For each of the nine slots the item of the current menu is looked up and filtered. Bit 1 of
	 * menuFlags enables the stand-post item, bit 2 enables work break (kept while on break so it
	 * can be ended); the other entries hide on missing configuration or, for dispatcher functions,
	 * while settings are pending and the feature is not allowed. onMenuButton repeats the first
	 * seven conditions.
	 */
	public void refreshMenu() {
		for (int idx = 0; idx < 9; idx++) {
			Button button = menuButtons[idx];
			MenuItem item2 = TerminalSettings.menuBuilder.findItem(TerminalSettings.menuName, idx + 1);
			
			if (item2 != null
                && !(item2.action.equals("na_postoj_slupek") && (TerminalSettings.menuFlags & 1) == 0)
				&& !(item2.action.equals(Constants.workBreak) && (TerminalSettings.menuFlags & 2) == 0 && !TerminalSettings.isOnBreak())
				&& !(item2.action.equals("payleven") && TerminalSettings.paymentType == Constants.paymentDisabled)
				&& !(item2.action.equals("licznik") && !TerminalSettings.tariffCalculator.active)
				&& !(item2.action.equals("lapka_z_postoju") && TerminalSettings.lapkaCount == 0)
				&& !(item2.action.equals("dodatkowy_przycisk_1") && TerminalSettings.extraButton1Text.length() == 0)
				&& !(item2.action.equals("dodatkowy_przycisk_2") && TerminalSettings.extraText2Prompt.length() == 0)
				&& !(item2.action.equals(Constants.registerOrder) && !TerminalSettings.dispatcherAllowed && TerminalSettings.settingsPending)
				&& !(item2.action.equals(Constants.registerDispatcherSet) && !TerminalSettings.dispatcherAllowed && TerminalSettings.settingsPending)
				&& !(item2.action.equals(Constants.mobileDispatcher) && !TerminalSettings.dispatcherAllowed && TerminalSettings.settingsPending)
				&& !(item2.action.equals(Constants.dispatcherQueueArrivalBusy) && !TerminalSettings.busyAllowed && TerminalSettings.settingsPending)
                ) {
				String text = item2.label;
                int iconId = 0;
                boolean longPress = false;

                // Some actions replace the menu label and icon according to current state; the
                // chosen icon is stored back into the item.
                if (item2.action.equals("podglad_gielda_off")) {
                    if (TerminalSettings.exchangeHidden) {
                        text = resources.getText(R.string.informacja_zlecenie_na_gieldzie_nie_pokazuj).toString();
                        iconId = R.drawable.ic_menu_gielda_nie_wyswietlaj;
                    } else {
                        text = resources.getText(R.string.informacja_zlecenie_na_gieldzie_pokazuj).toString();
                        iconId = R.drawable.ic_menu_gielda_wyswietlaj;
                    }
                    item2.iconRes = iconId;
                }
                else if (item2.action.equals("dodatkowy_przycisk_1")) {
                    text = TerminalSettings.extraButton1Text;
                }
                else if (item2.action.equals("dodatkowy_przycisk_2")) {
                    text = TerminalSettings.extraText2Prompt;
                }
                else if (item2.action.equals("payleven")) {
                    text = getString(TerminalSettings.paymentType == Constants.paymentPayleven ? R.string.terminal_dostawca_payleven
                            : TerminalSettings.paymentType == Constants.paymentSumUp ? R.string.terminal_dostawca_sumup
                            : R.string.terminal_platniczy_wybierz_opis_przycisku);
                }
                else if (item2.action.equals(Constants.workBreak)) {
	            	// While on break the button reads "end of break" and is marked for long press.
	            	if (TerminalSettings.isOnBreak()) {
		            	longPress = true;
		                iconId = R.drawable.ic_menu_przerwa_koniec;
		                item2.iconRes = iconId;
		                text = "Koniec przerwy";
	            	}
	            	else {
		                iconId = R.drawable.ic_menu_przerwa;
		                item2.iconRes = iconId;
				    }
                }
                else if (item2.action.equals(Constants.screenLock)) {
                	if (TerminalSettings.screenLocked) {
		                iconId = R.drawable.ic_menu_screen_unlock;
		                item2.iconRes = iconId;
		                text = "Wyłącz blok. ekranu";
                	}
                	else {
                        iconId = R.drawable.ic_menu_screen_lock;
                        item2.iconRes = iconId;
		                text = "Włącz blok. ekranu";                		
                	}
                }
                else if (item2.action.equals(Constants.mobileDispatcher)) {
                	if (TerminalSettings.dispatcherActive) {
		                text = "Dyspozytor\n[wyłącz]";
                	}
                }

                // These actions run only on a long press; onMenuButton answers a short press with
                // a toast.
                if (item2.action.equals(Constants.fromQueue)
						|| item2.action.equals(Constants.dispatcherOrderReturn)
						|| item2.action.equals(Constants.mine)
						|| item2.action.equals(Constants.shiftEnd)
						|| item2.action.equals(Constants.registerOrder)
						|| item2.action.equals(Constants.registerDispatcherSet)
						|| item2.action.equals(Constants.mobileDispatcher) && TerminalSettings.dispatcherActive
						) {
	            	longPress = true;
                }

                button.setText(text);
                button.setVisibility(View.VISIBLE);

            	// The long-click listener is attached only while a trip is active and cleared
            	// otherwise; slot 8 keeps its own listener from onCreate.
            	if (longPress && TerminalSettings.isTripActive() && idx != 8) {
                	final int f__idx = idx;
                	button.setOnLongClickListener(new View.OnLongClickListener() {
            			public boolean onLongClick(View v) {
            				onMenuButton(f__idx, true);
            				return true;
            			}
            		});
                }
                else {
                	if (idx != 8) button.setOnLongClickListener(null);
                }

                int color;
                // Slots 0 to 7 get the scaled font, icon and item colour. The size is 0.9 of the
                // dimension converted to dp (20 px at density 2.0 gives 9).
                if (idx < 8) {
                	button.setTextSize((int)(0.9 * (getResources().getDimension(R.dimen.main_activity_button_font_size) / getResources().getDisplayMetrics().density)));
                	
	                if (item2.iconRes != 0) {
	                	getResources().getDisplayMetrics();
	                	getResources().getDimension(R.dimen.main_menu_image_size); getResources().getInteger(R.integer.res_id);
	                	// Below API 23 the icon bitmap is scaled to the image size dimension; from
	                	// 23 the icon replaces the icon_image layer of a shared layered
	                	// background.
	                	if (Build.VERSION.SDK_INT < 23) {
	                    	int buttons_size = (int)(getResources().getDimension(R.dimen.main_menu_image_size) / getResources().getDisplayMetrics().density);
	        				Bitmap bitmap_b = ((BitmapDrawable)getResources().getDrawable(item2.iconRes)).getBitmap();
	        				Drawable ikona_a = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap_b, buttons_size, buttons_size, true));
	        				button.setCompoundDrawablesWithIntrinsicBounds(ikona_a, null, null, null);
	                	}
	                	else {
		                    LayerDrawable ld;
	                    	ld = (LayerDrawable)getResources().getDrawable(R.drawable.icon_menu);
		                    ld.setDrawableByLayerId(R.id.icon_image, getResources().getDrawable(item2.iconRes));
		                    button.setCompoundDrawablesWithIntrinsicBounds(ld, null, null, null);
	                	}
	                }
	                else button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	                
	            	color = item2.color;
	            	
	                // Items without their own colour get the default tint, and the update item is
	                // highlighted when versionCode is higher than versionCodeValue.
	                if (color == 0) {
	                    if (TerminalSettings.versionCode > TerminalSettings.versionCodeValue && item2.action.equals("aktualizacja")) {
	                        color = 0xFFFF6800;
	                    } else {
	                        color = 0xFFA03808;
	                    }
	                }
                }
                else {
                	// Slot 8 always gets its own fixed colour.
                	color = 0xFFFF9800;
				}
                TerminalUtils.tintButton(button, color);
			}
			else {
                // INVISIBLE keeps the button's space in the layout, so the remaining buttons stay
                // in place.
                button.setVisibility(View.INVISIBLE);
                button.setOnLongClickListener(null);
            }
		}
	}

	/**
	 * Opening settings resets the connection, so during an active trip the user must confirm
	 * first.
	 */
	protected void confirmSettings() {
		if (!TerminalSettings.isTripActive()) {
            openSettings();
        }
		else {
			final AlertDialog.Builder dialog_a = new AlertDialog.Builder(this);
			
			dialog_a.setTitle("Uwaga");
			dialog_a.setMessage("Jesteś zalogowany do systemu. Przejście do Ustawień spowoduje utratę połączenia z systemem.\n\nCzy chcesz kontynuować?");
			dialog_a.setCancelable(true);
			
			dialog_a.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					openSettings();
				}
			});
				
			dialog_a.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			alertDialog = dialog_a.create();
			alertDialog.show();
		}
	}

   /**
    * Runs for both short and long presses. Entries that refreshMenu would hide are ignored,
    * "menu…" actions switch submenu, and every other action passes the battery, payment and
    * mock-location checks before reaching the function table.
    */
   public void onMenuButton(int button, boolean longPushed) {
	    clickStage = 1;
	    
		lastButtonIndex = button;
	    lastLongPress = longPushed;
		lastMenuName = new StringBuffer(TerminalSettings.menuName);
		MenuItem item2 = TerminalSettings.menuBuilder.findItem(TerminalSettings.menuName, button+1);
	    
		if (item2 != null
	                && !(item2.action.equals("na_postoj_slupek") && (TerminalSettings.menuFlags & 1) == 0)
					&& !(item2.action.equals(Constants.workBreak) && (TerminalSettings.menuFlags & 2) == 0 && !TerminalSettings.isOnBreak())
					&& !(item2.action.equals("payleven") && TerminalSettings.paymentType == Constants.paymentDisabled)
					&& !(item2.action.equals("licznik") && !TerminalSettings.tariffCalculator.active)
					&& !(item2.action.equals("lapka_z_postoju") && TerminalSettings.lapkaCount == 0)
					&& !(item2.action.equals("dodatkowy_przycisk_1") && TerminalSettings.extraButton1Text.length() == 0)
					&& !(item2.action.equals("dodatkowy_przycisk_2") && TerminalSettings.extraText2Prompt.length() == 0)
                ) {
		    clickStage = 2;

			// Only a long press on slot 8 uses longAction; other slots use action even on long
			// press.
			String action = longPushed && button == 8 ? item2.longAction : item2.action;
			lastItemName = action == null ? new StringBuffer("null") : new StringBuffer(action);
            
            clickStage = 3;

            // Precondition: action has at least four characters; any action starting with "menu"
            // names a submenu.
            String menu = action.substring(0, 4);
			clickStage = 4;

			if (menu.equals("menu")) {
		        clickStage = 5;

				TerminalSettings.menuName = action;
				refreshMenu();
		        clickStage = 6;
		        return;
			}

			clickStage = 7;

			// TEST and exit run before the battery check; every later action first needs the
			// battery optimisation exemption.
			if (action.equals("TEST")) {
				sendTestSms();
			}
			else if (action.equals("exit")) {
				confirmExit();
			}
			else if (!checkBatteryOptimization()) {
		    	return;
			}
			else if (action.equals("settings")) {
				confirmSettings();
	        }
			else if (action.equals("gps_satelity")) {
				Intent intent_a = new Intent(this, CDialogGps.class);
				startActivity(intent_a);
			}
			else if (action.equals("o_programie")) {
				Intent intent_a = new Intent(this, CDialogInformacjaOProgramie.class);
				startActivity(intent_a);
			}
			else if (action.equals("tlo_dzien_noc")) {
				if (TerminalSettings.themeIndex == 0) TerminalSettings.themeIndex = 1;
				else TerminalSettings.themeIndex = 0;
				View f__b = findViewById(R.id.activity_main_layout_all);
				TerminalUtils.setGradientBackground(f__b, 1);
			}
			else if (action.equals(Constants.screenLock)) {
				TerminalSettings.screenLocked = !TerminalSettings.screenLocked;
				refreshMenu();
			}
			else if (action.equals("payleven")) {
				// With no payment type chosen yet, the window for choosing one opens instead.
				if (TerminalSettings.paymentType == Constants.paymentNotSelected){
                	Intent intent_a = new Intent(this, CDialogInformacjaTerminalePlatnicze.class);
				    startActivity(intent_a);
				    return;
				}
                if (TerminalSettings.paymentType == Constants.paymentPayleven && !PaymentAppCheck.isInstalled(this)) {
                	Intent intent_a = new Intent(this, CDialogInformacjaTakNie.class);
                	intent_a.putExtra("display", "<HTML>Obsługa Payleven wymaga zainstalowania na urządzeniu aplikacji do autoryzacji płatności."
                			+"<br /><br />Naciśnij 'TAK', aby przejść na stronę Google Play w celu pobrania tej aplikacji.");
                	intent_a.putExtra("funkcja", Constants.isWwwPayleven);
                	startActivityForResult(intent_a, TerminalSettings.requestCodePayleven);
                	return;
                }

                int f = Build.VERSION.SDK_INT;

            	// Payment protection needs its dialog while the legacy flag is set, or from API 21
            	// while protection is on without usage access.
            	if (f < 21 && TerminalSettings.paymentProtectLegacy) {
            		showPaymentProtectDialog();
            		return;
            	}
            	if (f >= 21) {
                	if (TerminalSettings.paymentProtectLegacy) {
                		showPaymentProtectUsageDialog();
                		return;
                	}
                	if (TerminalSettings.paymentProtect && !hasUsageStatsAccess()) {
                		showPaymentProtectUsageDialog();
                		return;
                	}
            	}

            	if (TerminalSettings.paymentType == Constants.paymentSumUp) {
                	Intent intent_a = new Intent(this, CDialogSumUp.class);
                	startActivity(intent_a);
            	}
            	else {
                	Intent intent_a = new Intent(this, CDialogPayleven.class);
                	startActivity(intent_a);
            	}
            }
			else if (TerminalSettings.mockLocation) {
				// A mock location blocks every remaining action; the dialog is kept so onPause can
				// dismiss it.
				alertDialog = showMockLocationDialog(this);
            }
			else {
				// menuArgs is cleared only here, so the functions below start with an empty
				// argument list.
				menuArgs.clear();

                // A long press turns "set dispatcher registration" into its "get" variant.
                if (longPushed && action.equals(Constants.registerDispatcherSet)) {
                    action = Constants.registerDispatcherGet;
                }
				
				// With no active trip every remaining action becomes login, but only once the
				// permission chain has passed.
				if (!TerminalSettings.isTripActive()) {
		            if (!checkPermissionsAndStart()) {
						return;
		            }
					else action = "logowanie";
				}
				
				if (action.equals("logowanie")) {
					boolean failed = false;

					// The licence must have at least six characters, a '1' fifth from the end, and
					// any leading part before the last five must parse as 0. "012345" passes
					// (index 1 is '1', prefix "0"); "123456" fails ('2'); "5012345" fails (prefix
					// 5).
					if (TerminalSettings.deviceId.length() < 6 || TerminalSettings.deviceId.charAt(TerminalSettings.deviceId.length() - 5) != '1') failed = true;

					if (TerminalSettings.deviceId.length() >= 6) {
						int prefix = 0;
						String number = TerminalSettings.deviceId.substring(0, TerminalSettings.deviceId.length() - 5);
						try { prefix = Integer.parseInt(number); } catch (NumberFormatException ex) { }
						if (prefix != 0) failed = true;
					}

					if (failed) {
						Intent intent_a = new Intent(this, CDialogInformacjaSpinner.class);
						intent_a.putExtra("display", "\nNumer licencji wpisany w konfiguracji terminala nie jest prawidłowy.\n\nNależy go poprawić lub uzupełnić.");
						startActivity(intent_a);
		            	return;
					}

					int f = Build.VERSION.SDK_INT;

					// From API 23 login requires the draw-over-other-apps permission unless
					// overlayNotRequired is set.
					if (f >= 23 && !TerminalSettings.overlayNotRequired) {
						if (!Settings.canDrawOverlays(this)) {
				        	showOverlayPermissionDialog();
				        	return;
						}
					}

					if (f < 21 && TerminalSettings.navRestoreLegacy) {
						showNavRestoreDialog();
						return;
					}
					if (f >= 21) {
						if (TerminalSettings.navRestoreLegacy) {
							showNavRestoreUsageDialog();
							return;
						}
						if (TerminalSettings.navRestore && !hasUsageStatsAccess()) {
							showNavRestoreUsageDialog();
							return;
						}
					}

				    // Login continues in the numpad with function "logowanie".
				    Intent intent_a = new Intent(this, CDialogNumpad.class);
				    intent_a.putExtra("opis", "Logowanie. Podaj hasło.");
				    intent_a.putExtra("funkcja", action);                    	
				    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);
				    return;
				}
				else if (action.equals("stan_na_postojach")) {
					Intent intent = new Intent(this, CDialogSNP.class);
					intent.putExtra(Constants.function, action);
					intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					startActivity(intent);
					return;
				}
				else if (action.equals("podglad_gielda")) {
					Intent intent = new Intent(this, CDialogListaGielda.class);
					intent.putExtra(Constants.function, action);
					intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					startActivity(intent);
					return;
				}
                else if (action.equals(Constants.fromQueue)
						|| action.equals(Constants.dispatcherOrderReturn)
						|| action.equals(Constants.shiftEnd)
						|| action.equals(Constants.registerOrder)
						|| action.equals(Constants.registerDispatcherGet)
						) {
					// Short presses only show a toast naming the function; long presses send the
					// function without arguments.
					String item = "";

                	if (longPushed) {
    					Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
    					intent.putExtra(Constants.function, action);
    					intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
    					startActivity(intent);
    					return;
                	}
                	else if (action.equals(Constants.fromQueue)) item = "Z postoju";
                	else if (action.equals(Constants.dispatcherOrderReturn)) item = "Zwrot zlecenia";
                	else if (action.equals(Constants.registerOrder)) item = "Rejestracja zlecenia";
                	else if (action.equals(Constants.shiftEnd)) item = "Koniec pracy";
					
					Toast.makeText(getBaseContext(), "Naciśnij i przytrzymaj dłużej,\naby wywołać funkcję '" + item + "'.", Toast.LENGTH_SHORT).show();
				}
				// Starts a new if chain rather than continuing the else-if above, so every action
				// is checked again here after the block above.
				if (action.equals("awaria_samochodu") || action.equals("klient_w_taxi") || action.equals("lapka_z_postoju")
						|| action.equals(Constants.workBreak) || action.equals(Constants.badAddress)
						|| action.equals("przerwa_wpracy_koniec")
						) {
					// A short press on work break while already on break sends end-of-break
					// instead.
					if (!longPushed && action.equals(Constants.workBreak) && TerminalSettings.isOnBreak()) action = "przerwa_wpracy_koniec";

					Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
					intent.putExtra(Constants.function, action);
					intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					startActivity(intent);
				}
				else if (action.equals(Constants.clientPhone)) {
					// With a delay at or above phoneDataThreshold, indices 0 to 4 are padded with
					// empty strings and targetId is added at index 5; the list is empty
					// beforehand.
					if (TerminalSettings.delayUntilMillis >= TerminalSettings.phoneDataThreshold) {
						for (; menuArgs.size() < 5;) menuArgs.add("");
						menuArgs.add("" + TerminalSettings.targetId);
					}
					Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
					intent.putExtra(Constants.function, action);
					intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
					startActivity(intent);
				}
				else if (action.equals(Constants.mine)) {
                    // Like the other confirmed functions, this one runs only on a long press and
                    // uses the same argument padding as the client phone.
                    if (longPushed) {
                        if (TerminalSettings.delayUntilMillis >= TerminalSettings.phoneDataThreshold) {
                            for (; menuArgs.size() < 5; ) menuArgs.add("");
                            menuArgs.add("" + TerminalSettings.targetId);
                        }
                        Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
                        intent.putExtra(Constants.function, action);
                        intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                        intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(getBaseContext(), "Naciśnij i przytrzymaj dłużej,\naby wywołać funkcję '" + "Mina" + "'.", Toast.LENGTH_SHORT).show();
                    }
                }
				else if (action.equals("dodatkowy_przycisk_1")) {
					menuArgs.add("0");
					menuArgs.add(TerminalSettings.extraText1);

					Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
					intent.putExtra(Constants.function, "wiadomosc");
					intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
					startActivity(intent);
				}
				else if (action.equals("dodatkowy_przycisk_2")) {
					String prompt = TerminalSettings.extraText2Format;
					
					if (!prompt.contains("%s")) {
						sendExtraMessage(prompt, "");                    		
					}
					else {
	                    Intent intent_a = new Intent(this, CDialogNumpad.class);
	                    intent_a.putExtra("opis", TerminalSettings.extraText2Prompt);
	                    intent_a.putExtra("funkcja", action);                    	
	                    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);                    	
					}
				}
				// A third independent chain; Integer.MAX_VALUE is passed as the history argument.
				if (action.equals("historia")) {
					menuArgs.add(Integer.toString(Integer.MAX_VALUE));
					Intent intent = new Intent(this, CDialogHistoria.class);
					intent.putExtra(Constants.function, action);
					intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
					startActivity(intent);
				}
				else if (action.equals("na_postoj")) {
					// Already at a stand: the exchange is hidden and the nearest stand is sent
					// directly. Otherwise the numpad opens, pre-filled with the single nearby zone
					// plus a trailing space for the minutes.
					if (TerminalSettings.currentStatus == TerminalSettings.statusStand) {
						TerminalSettings.exchangeHidden = true;
                        sendToNearestStand();
					}
					else {
						Intent intent = new Intent(this, CDialogNumpad.class);
						intent.putExtra("opis", "Na postój. Podaj numer postoju.");
						intent.putExtra("funkcja", action);
						String zone = AreaRepository.getSingleZoneNumber();
						if (zone != null) intent.putExtra(Constants.defaultText, zone + " ");
						startActivityForResult(intent, TerminalSettings.requestCodeNumpad);
					}
				}
				else if (action.equals("postoje_info")
						|| action.equals("plan_dyzurow")
						|| action.equals("ostatnie_wiadomosci")
						|| action.equals("lista_ogloszen")
						|| action.equals("podglad_terminowe")
						|| action.equals("app_oceny")
						|| action.equals("statystyka")
						) {
					Intent intent_a = new Intent(this, CDialogListaStatycznaSpinner.class);
					intent_a.putExtra(Constants.function, action);              
					intent_a.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					startActivity(intent_a);
				}
				else if (action.equals("podglad_zlecen")) {
					// Below ordersListThreshold a static list is shown; at or above it a
					// refreshing list receives the cached payload as its argument.
					if (TerminalSettings.delayUntilMillis < TerminalSettings.ordersListThreshold) {
						Intent intent_a = new Intent(this, CDialogListaStatycznaSpinner.class);
						intent_a.putExtra(Constants.function, action);
						intent_a.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
						startActivity(intent_a);
					} else {
						menuArgs.add(StatusCache.takePayload(true));
						Intent intent_b = new Intent(this, CDialogListaOdswiezanaSpinner.class);
						intent_b.putExtra(Constants.function, action);
						intent_b.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
						intent_b.putStringArrayListExtra(Constants.sendParams, menuArgs);
						startActivity(intent_b);
					}
				}
				else if (action.equals("taxi_pracujacy") || action.equals(Constants.distanceList)) {
					Intent intent_a = new Intent(this, CDialogTablicaStatycznaSpinner.class);
					intent_a.putExtra(Constants.function, action);                    	
					intent_a.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					startActivity(intent_a);
				}
				else if (action.equals("przedluz_dojazd_do_klienta")) {
                    Intent intent_a = new Intent(this, CDialogNumpad.class);
                    intent_a.putExtra("opis", "Przedłuż dojazd do Klienta. Ile minut?");
                    intent_a.putExtra("funkcja", action);                    	
                    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);
				}
				else if (action.equals("info_o_taxi")) {
                    // The numpad returns with the map function, so onActivityResult opens the map
                    // for the entered taxi number.
                    String functionName = Constants.mapTaxi;
                    Intent intent_a = new Intent(this, CDialogNumpad.class);
                    intent_a.putExtra("opis", "Info o taxi. Podaj numer.");
                    intent_a.putExtra("funkcja", functionName);                    	
                    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);
				}
				else if (action.equals("na_pierwszego")) {
					// A single known zone is sent directly; otherwise the stand number is asked
					// for.
					String zone = AreaRepository.getSingleZoneNumber();
					if (zone != null) {
						menuArgs.add(zone);
						Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
						intent.putExtra(Constants.function, action);
						intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
						intent.putStringArrayListExtra(Constants.sendParams, menuArgs);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent(this, CDialogNumpad.class);
						intent.putExtra("opis", "Na pierwszego. Podaj numer postoju.");
						intent.putExtra("funkcja", action);
						startActivityForResult(intent, TerminalSettings.requestCodeNumpad);
					}
				}
                else if (action.equals(Constants.dispatcherQueueArrivalFree)) {
                    Intent intent_a = new Intent(this, CDialogNumpad.class);
                    intent_a.putExtra("opis", "Wolny do rejonu. Nr postoju  [_ minut].");
                    intent_a.putExtra("funkcja", action);                    	
                    String zone = AreaRepository.getSingleZoneNumber();
                    if (zone != null) intent_a.putExtra(Constants.defaultText, zone + " ");
                    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);
                }
                else if (action.equals(Constants.dispatcherQueueArrivalBusy)) {
                    Intent intent_a = new Intent(this, CDialogNumpad.class);
                    intent_a.putExtra("opis", "Zajęty do rejonu. Nr postoju  [_ minut].");
                    intent_a.putExtra("funkcja", action);                    	
                    String zone = AreaRepository.getSingleZoneNumber();
                    if (zone != null) intent_a.putExtra(Constants.defaultText, zone + " ");
                    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);
                }
				else if (action.equals("na_postoj_slupek")) {
                    Intent intent_a = new Intent(this, CDialogNumpad.class);
                    intent_a.putExtra("opis", "Słupek. Nr postoju  [_ minut].");
                    intent_a.putExtra("funkcja", action);                    	
                    String zone = AreaRepository.getSingleZoneNumber();
                    if (zone != null) intent_a.putExtra(Constants.defaultText, zone + " ");
                    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);
				}
				else if (action.equals("zmiana_hasla")) {
                    Intent intent_a = new Intent(this, CDialogNumpad.class);
                    intent_a.putExtra("opis", "Zmiana hasła. Podaj dotychczasowe hasło.");
                    intent_a.putExtra("funkcja", action);                    	
                    startActivityForResult(intent_a, TerminalSettings.requestCodeNumpad);
				}
				else if (action.equals("wiadomosc")) {
                    startActivity(new Intent(this, CDialogWiadomosc.class));
				}
				else if (action.equals("podglad_gielda_off")) {
					// The explanation appears only while exchangeInfoPending is set and the
					// exchange is currently hidden; the flag is then cleared so it shows once per
					// run.
					if (TerminalSettings.exchangeInfoPending && TerminalSettings.exchangeHidden) {
						String text = "Zlecenia dostępne dla wszystkich nie będą wyświetlane do czasu ustawienia się na postoju.\n"
								+"Wyłączony został również dźwięk i wibracja dla takich zleceń.\n\n"
								+"Powyższa informacja nie będzie wyświetlana do czasu ponownego uruchomienia terminala.";
						Intent intent_a = new Intent(this, CDialogInformacjaSpinner.class);
						intent_a.putExtra("display", text);                    	
						startActivity(intent_a);
						TerminalSettings.exchangeInfoPending = false;
					}
					TerminalSettings.exchangeHidden  = !TerminalSettings.exchangeHidden;
					refreshMenu();
					// The event is recorded only when the toggle leaves the exchange hidden.
					if (TerminalSettings.exchangeHidden) TerminalSettings.setEventCountDouble(TerminalSettings.eventExchangeHidden);
				}
				else if (action.equals("aktualizacja")) {
					// An update URL shorter than 20 characters is treated as missing.
					if (TerminalSettings.updateUrl.length() < 20) {
						Toast.makeText(getBaseContext(), "Aktualizacja terminala nie jest możliwa.\n\nSerwer nie przekazał danych umożliwiających pobranie nowej wersji.", Toast.LENGTH_LONG).show();
					}
					else {
		                updateApp();
					}
				}
				else if (action.equals("licznik")) {
                    startActivity(new Intent(this, CDialogLicznik.class));
				}
				else if (action.equals("statystyka_mc")) {
					showOrderCountDialog();
				}
				else if (action.equals(Constants.summaryRbg)) {
					showCashlessSummaryDialog();
				}
                else if (action.equals(Constants.mobileDispatcher)) {
                    // A long press turns the dispatcher off; a short press asks to enable it when
                    // inactive or opens it when active.
                    if (longPushed) {
                        TerminalSettings.dispatcherActive = false;
                        Intent intent = new Intent(this, CDialogInformacjaSpinner.class);
                        intent.putExtra("display", "<HTML><br /><br />Funkcja 'Dyspozytor mobilny' została wyłączona.");
                        startActivity(intent);
                    }
                    else if (!TerminalSettings.dispatcherActive) askEnableDispatcher();
                    else startDispatcher();
                }
                else if (action.equals(Constants.registerDispatcherSet)) {
                    Intent intent = new Intent(this, CDialogNumpad.class);
                    intent.putExtra("opis", "Zgłoszenie dyspozytora. Nr taxi.");
                    intent.putExtra("funkcja", action);
                    startActivityForResult(intent, TerminalSettings.requestCodeNumpad);
                }
                else if (action.equals(Constants.adminPassword)) {
                    // These admin functions show the admin-only notice unless adminMode is set.
                    if (!TerminalSettings.adminMode) showAdminOnly();
                    else startActivity(new Intent(this, CDialogAdministratorZmianaHasla.class));
                }
                else if (action.equals(Constants.adminPhoneNumber)) {
                    if (!TerminalSettings.adminMode) showAdminOnly();
                    else startActivity(new Intent(this, CDialogAdministratorZmianaNumeruTelefonu.class));
                }
                else if (action.equals(Constants.adminSuspensions)) {
                    if (!TerminalSettings.adminMode) showAdminOnly();
                    else {
                        Intent intent = new Intent(this, CDialogAdministratorZawieszeniaKierowcow.class);
                        intent.putExtra(Constants.function, Constants.adminGetSuspensions);
                        intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                        startActivity(intent);
                    }
                }
                else if (action.equals(Constants.blackList)) {
                    Intent intent = new Intent(this, CDialogDyspozytorMobilnyCzarnaLista.class);
                    intent.putExtra(Constants.function, Constants.blacklist);
                    intent.putExtra(Constants.functionExt, Constants.blackList);
                    intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                    startActivity(intent);
                }
			}
		}
   }
}
