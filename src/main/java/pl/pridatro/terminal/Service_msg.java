/*
 * Foreground service that holds Wi-Fi and partial CPU locks and polls the server from a Timer,
 * starting 5 s after each start command and then every second. Each run sends a status update
 * through ServerConnection and broadcasts a named intent for each kind of new data the returned
 * OrderRecord reports. It then updates the shared warning flag and may wait while the event count
 * stays high. The static running flag mirrors whether the service exists. Locks taken in onCreate
 * are released in onDestroy, and onStartCommand must enter the foreground before scheduling the
 * task.
 */
package pl.pridatro.terminal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;
import app.data.OrderRecord;

@SuppressWarnings("deprecation")
public class Service_msg extends Service{
	private Timer timer;
	private TimerTask task;
	
	public static boolean running=false;
	
	WifiManager wifiManager;
	WifiManager.WifiLock wifiLock;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	
	private class StatusCheckTask extends TimerTask{
		@Override
		public void run(){
			// startTime caps the wait loop below at 15 s of this run's total time, including the
			// server call.
			long startTime=SystemClock.elapsedRealtime();
			ServerConnection c=new ServerConnection();
			// This is a blocking call on the Timer's single thread, so the next run cannot begin
			// until it returns.
			final OrderRecord dispatchRecord=c.sendStatusUpdate();
			if( dispatchRecord.hasNewOrders() ){
				Intent i=new Intent("JEST_NOWE_SNP");
				sendBroadcast(i);
			}
			// Exchange statistics produce two broadcasts, one for each listener action.
			if( dispatchRecord.hasExchangeStats() ){
				Intent i1=new Intent("JEST_NOWA_STATYSTYKA_GIELDY_SNP");
				sendBroadcast(i1);
				Intent i2=new Intent("JEST_NOWA_STATYSTYKA_GIELDY_LZ");
				sendBroadcast(i2);
			}
			if( dispatchRecord.hasTaxiMap() ){
				Intent i=new Intent("JEST_NOWA_MAPA_TAXI");
				sendBroadcast(i);
			}
			if( dispatchRecord.hasLzStats() ){
				Intent i=new Intent("JEST_NOWA_LZTPT");
				sendBroadcast(i);
			}
			checkStatusFlag();
			// When the event count is 3 or more, the run sleeps in 1 s steps, up to 15 times. It
			// stops early when the count reaches 0 or 15000 ms have passed since startTime. For
			// example, after a 3 s server call the loop ends after about 12 more seconds.
			// Fixed-rate scheduling then fires the missed runs back to back.
			int maxCount=15;
			
			if (TerminalSettings.getEventCount() >= 3) {
				for (int i = 0; i < maxCount; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt ends this run without finishing the wait.
						return;
					}
					if (TerminalSettings.getEventCount() == 0) {
						break;
					}
					if( SystemClock.elapsedRealtime()-startTime>15000 ){
						break;
					}
				}
			}
		}
	}
	
	private void cancelTask(){
		if( task!=null ){
			task.cancel();
			timer.purge();
		}
	}
	
	private void createTask(){
		task=new StatusCheckTask();
	}
	
	/**
	 * Hysteresis around a count of 2: sound 104 plays once when the count reaches 2, and
	 * warningSent stays true until it drops below 2. For example, counts 1, 2, 3, 2, 1, 2 play the
	 * sound at the first 2, reset at 1 and play again at the last 2.
	 */
	private void checkStatusFlag(){
		if (!TerminalSettings.warningSent) {
			if (TerminalSettings.getEventCount() >= 2) {
				TerminalSettings.warningSent=true;
				TerminalUtils.playSelectedSound(104);
			}
		}
		if (TerminalSettings.warningSent) {
			if (TerminalSettings.getEventCount() < 2) {
				TerminalSettings.warningSent=false;
			}
		}
	}
	
	/**
	 * On API 26 and later the notification must name a channel, so the channel is created before
	 * the builder references its id.
	 */
	private void startChannelForeground(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel serviceChannel = new NotificationChannel(
                    "PridaTro_Terminal_App_Status_Cannel",
                    "Status aplikacji",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification relaunches MainActivity the way the launcher does.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PridaTro_Terminal_App_Status_Cannel")
            .setTicker(getString(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setOngoing(true)
            .setColor(0xFF9F00)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("PridaTro")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Notification id 1 matches the cancel(1) in onDestroy.
        startForeground(1, notification);
	}
	
	private void startLegacyForeground(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setTicker("PridaTro")
			.setContentTitle("PridaTro")
			.setContentText("PridaTro Terminal")
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(false)
			.setOngoing(true)
			.setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent);
		Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(1, notification);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running=true;
		timer=new Timer();
		wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Both locks are acquired once per service instance, matching the single release of each
        // in onDestroy.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PridaTro_TT:WiFiLockTag");
        wifiLock.acquire();
		powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "PridaTro_TT:PowerLockTag");
		wakeLock.acquire();
	}

	@Override
	public void onDestroy() {
		// running is cleared and the notification removed before the timer stops, so a run still
		// in progress may finish after the flag is false.
		stopForeground(true);
		running=false;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		cancelTask();
		timer.cancel();
		wifiLock.release();
		wakeLock.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command rebuilds the notification and replaces the task, so repeated starts
        // keep only one polling task.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            startLegacyForeground();
        }else{
            startChannelForeground();
        }
		cancelTask();
		createTask();
		timer.scheduleAtFixedRate(task, 5000, 1000);
		return super.onStartCommand(intent, flags, startId);
	}
}
