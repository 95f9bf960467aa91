/*
 * Runs a repeating one-second timer task for as long as the service lives. Each start command
 * restarts that schedule, and the timer is torn down on destroy.
 */
package pl.pridatro.terminal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that calls tariffCalculator.tick() once per second on the Timer's background thread.
 */
public class Service_licznik extends Service{
	private Timer timer;
	private TimerTask task;
	
	/**
	 * purge removes the cancelled task from the timer queue. The null check covers the state
	 * before the first start command.
	 */
	private void cancelTask(){
		if( task!=null ){
			task.cancel();
			timer.purge();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer=new Timer();
	}

	@Override
	public void onDestroy() {
		cancelTask();
		// A cancelled Timer ends its thread and cannot schedule again, so this must come after
		// cancelTask.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling first keeps repeated start commands from stacking several ticking tasks on
		// one timer. The new task first fires one second after the command.
		cancelTask();
		task=new CounterTask();
		timer.scheduleAtFixedRate(task, 1000, 1000);
		return super.onStartCommand(intent, flags, startId);
	}
	
	private class CounterTask extends TimerTask{
		@Override
		public void run() {
			TerminalSettings.tariffCalculator.tick();
		}
		
	}

}
