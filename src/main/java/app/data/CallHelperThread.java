/*
 * Runs a background thread that keeps an RFCOMM Bluetooth link to one device address and
 * reconnects while the link is down. Each loop pass reads the available bytes and splits them into
 * CRLF lines. For each "CLIP:" line it records the number and broadcasts a ringing intent. It then
 * sends pending log text from TerminalSettings, or "[PING]" after 30 seconds without a write. The
 * static stopped flag ends the loop for every instance; the constructor clears it and logoff sets
 * it. closeStreams nulls the socket, which makes the next pass reconnect.
 */
package app.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import pl.pridatro.terminal.TerminalSettings;

public class CallHelperThread extends Thread {
	private Context context = null;
	
	private String deviceAddress = null;
	BluetoothAdapter adapter = null;
	BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	/**
	 * This UUID is used for the service-record lookup, so the remote device must offer a service
	 * under the same UUID.
	 */
	private UUID serviceUuid = UUID.fromString("8f561437-3e19-46ea-803a-48145faf2f72");
	boolean connected = false;
	
	InputStream input = null;
	OutputStream output = null;
	
	/**
	 * Static, so it is shared by all instances; constructing a new thread resets it to false even
	 * if another thread was told to stop.
	 */
	public static volatile boolean stopped = false;
	
	public CallHelperThread(Context context, String deviceAddress) {
		
		Log.i(">>>> CallHelper", "CallHelper - start 0");		
		
		this.deviceAddress = deviceAddress;
		this.context = context;
		
		stopped = false;
				
		Log.i(">>>> CallHelper", "CallHelper - start 1");
	}
	
	/**
	 * Nulling the socket here is what signals run to build and connect a fresh one on its next
	 * pass.
	 */
	public void closeStreams(){
		try {
			if (output != null) {output.close(); output = null;}
			if (input != null) {input.close(); input = null;}
			// The socket is closed and dropped whether or not connect() succeeded.
			if (socket != null) {socket.close(); socket = null;}
			
		} catch (IOException e) {
			Log.i(">>>> CallHelper",  "IOException bluetoothSocket.connect()");
			e.printStackTrace();
		}
	}
	
	//return true - OK
	public boolean prepareSocket(){
		
		// run calls this only when socket is null. It rebuilds the device and socket from
		// deviceAddress but does not connect; run does that.
		if (device != null) {
			device = null;
		}
		if (socket != null) {
			socket = null;
		}
		
		
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)			
	    	return false;
		Log.e("BT Client", adapter.getName() + " - " + adapter.getAddress());

		device = adapter.getRemoteDevice(deviceAddress);
		
		if (device == null)
			return false;

		try {
			Log.i(">>>> CallHelper",  "createRfcommSocketToServiceRecord IN");
			socket = device.createRfcommSocketToServiceRecord(serviceUuid);
		} catch (IOException e1) {
			Log.i(">>>> CallHelper",  "createRfcommSocketToServiceRecord IOException");
			e1.printStackTrace();
			return false;
		}
		Log.i(">>>> CallHelper",  "createRfcommSocketToServiceRecord OK");
		
		return true;

	}
	
	
	/**
	 * The one-second sleep gives the run loop, which polls about every 333 ms, time to send the
	 * queued "[LOGOFF]" text before stopped ends it.
	 */
	public void logoff(){
  		      		
 		TerminalSettings.addLog("[LOGOFF]");
		SystemClock.sleep(1000);		// czekaj na wyslanie	jezeli cos tam kapie to 1 sek. max
  		stopped = true;
 		
	 }
	
	
	@Override
	public void run() {
		
		boolean create = false;
		Log.i(">>>> CallHelper", "run");
		
		byte[] buffer = new byte[1000];
		String stringRead = "";
		int bytesRead = 0;		
		byte[] byteArraySendNumber;
		long lastWriteTime = SystemClock.elapsedRealtime();
			
			while (!stopped) {
				
				// When prepareSocket succeeds but connect or stream retrieval fails, closeStreams
				// drops the socket so the next pass retries from scratch.
				if (socket == null) {				
					create = false;
					if (!create) {create = prepareSocket();}					
					if (create) {						
						Log.i(">>>> CallHelper",  "PRZED getInputStream");
						
						boolean again = false;
						try {
							socket.connect();
							connected = true;
							input = socket.getInputStream();
							output = socket.getOutputStream();
							
						} catch (IOException e4) {
							Log.i(">>>> CallHelper",  "IOException bluetoothSocket.connect(), getInputStream, getOutputStream.");
							e4.printStackTrace();
							again = true;
						}			
						if (again)
							closeStreams();
						
						Log.i(">>>> CallHelper", "PO getInputStream");
					}					
				}			
				
				// With no connection, each retry waits 3000 + 333 ms. While connected, each poll
				// waits 333 ms.
				if (socket == null) {
					SystemClock.sleep(3000);
				}				
				SystemClock.sleep(333);
				
				if (socket != null) {
					try {
						bytesRead = 0;
						// Each read asks for at most 999 - bytesRead bytes. For example, after 400
						// bytes the next read takes up to 599. Reading stops once nothing more is
						// available or 999 bytes have been read.
						while (input.available() > 0 && bytesRead < 999) {bytesRead += input.read(buffer, bytesRead, 1000 - bytesRead - 1);}
					} catch (IOException e) {
						Log.i(">>>> CallHelper", "RUN IOException");
						e.printStackTrace();
						closeStreams();
					}
										
					if (bytesRead > 0) {
						stringRead = "";
						try {
							// If the encoding were unsupported, stringRead would stay "" and no
							// lines would match.
							stringRead = new String(buffer, 0, bytesRead, "windows-1250");
						} catch (UnsupportedEncodingException e) {}						
						Log.d(">> ClientThreadBT", "Wczytane: "+stringRead);										
						
						String[] lines = stringRead.split("\r\n");
						Log.e("BT Client", stringRead);				
						for (int i = 0; i < lines.length; i ++) {
							String line = lines[i];
							
							Log.e("BT Client", "[linia "+i+"]:" + line);										
							// The number is whatever follows the five-character prefix, e.g.
							// "CLIP:600100200" gives "600100200".
							if (line.startsWith("CLIP:")) {
								String phone = line.substring(5);
								Log.e("BT Client", "[telefon]:" + phone);			
								TerminalSettings.addMessage(phone);
								Intent in = new Intent("JEST_NOWE_CALL_HELPER_RINGING");
								TerminalSettings.appContext.sendBroadcast(in);
							}						
						}					
					}
					
					// connection closed after a read error, reconnect before sending
					if (output == null) {
						continue;
					}
					
					String buff;
					// If there is no log text and more than 30000 ms have passed since the last
					// send, a "[PING]" is sent instead.
					buff = TerminalSettings.takeLogText();
					if (buff.length() == 0) {
						if (SystemClock.elapsedRealtime() - lastWriteTime > 30000) {                          //tzw. PING co 30 sekund
							buff = "[PING]";
						}
					}
					if (buff.length() > 0) {
						
						byteArraySendNumber = new byte[buff.length() + 10];
						try {
							byteArraySendNumber = buff.getBytes("windows-1250");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						Log.w(">>>> CallHelper", "przed write: " + buff);
						try {
							output.write(byteArraySendNumber, 0, byteArraySendNumber.length);       
							
						} catch (IOException e) {
							Log.i(">>>> CallHelper", "RUN IOException");
							e.printStackTrace();
							closeStreams();
						}
						Log.i(">>>> CallHelper", "po write");
						// Set after every send attempt, so the 30-second ping countdown restarts
						// even when the write threw.
						lastWriteTime = SystemClock.elapsedRealtime();
					}					
				}
						
			}		//while (!stopped)		
		// Runs once stopped is set, releasing the link on exit.
		closeStreams();		
		return;
	}

}
