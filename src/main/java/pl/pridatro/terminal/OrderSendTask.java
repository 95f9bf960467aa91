/*
 * Runs one server command off the main thread and announces its completion by broadcast. configure
 * has to be called before execute, because it sets the context, the broadcast action, the command
 * type, the id and the parameters. doInBackground sends the command through a ServerConnection
 * stamped with the id and stores the reply in a DownloadManager. onPostExecute then broadcasts an
 * intent that carries the id.
 */
package pl.pridatro.terminal;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

import java.util.ArrayList;
import java.util.List;

public class OrderSendTask extends AsyncTask<Void, Void, Integer>
{
	private DownloadManager resultStore;
	private Context context;
	private String action;
	private String orderType;
	private long orderId;
	private ArrayList<String> params;
	
	public OrderSendTask()
	{
		resultStore = new DownloadManager();
		action = "";
		orderType = "";
		orderId = 0;
		params = new ArrayList<String>();
	}
	
	@Override
	protected void onPreExecute()
	{
		
	}
	
	@Override
	protected Integer doInBackground(Void... cos)
	{
		ServerConnection connection;
		OrderRecord record;
		
		connection = new ServerConnection();
		connection.setTimestamp(orderId);
		
		// these order types take two numeric parameters
		if(orderType.equals(Constants.replyMessage) || orderType.equals(Constants.replyOrder) || orderType.equals(Constants.replyExchange))
		{
			int kod1, kod2;
			// These types need at least two entries that parse as integers; otherwise parsing
			// throws inside the background task.
			kod1 = Integer.parseInt(params.get(0));
			kod2 = Integer.parseInt(params.get(1));
			record = connection.sendCommand(orderType, kod1, kod2);
		}
		else
		{
			record = connection.sendCommandRequest(orderType, params);
		}
		
		
		resultStore.setResult(record);
		
		Log.e("DO", "po odebraniu");
		
		
		
		return 0;
	}
	
	@Override
	protected void onProgressUpdate(Void... postep)
	{
	}
	
	@Override
	protected void onPostExecute(Integer wynik)
	{
		Log.e("DO", "przed wysłaniem");
		
		Intent intencja;
		intencja = new Intent(action);
		// Receivers use the id to tell which command finished, since the reply itself stays in the
		// DownloadManager.
		intencja.putExtra(Constants.timeSignature, orderId);
		context.sendBroadcast(intencja);
		
		Log.e("DO", "po wyslaniu");
	}
	
	public void configure(Context context, String action, String orderType, long orderId, List<String> params)
	{
		this.context = context;
		this.action = action;
		this.orderType = orderType;
		this.orderId = orderId;
		// The list is copied, so later changes by the caller do not affect the task; a null list
		// leaves the empty list created by the constructor.
		if(params != null)
			this.params = new ArrayList<String>(params);
	}
}
