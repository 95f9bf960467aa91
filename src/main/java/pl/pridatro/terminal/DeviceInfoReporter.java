/*
 * Sends a one-off report of device and terminal settings to a web endpoint. Constructing the
 * object starts a background thread that runs sendReport. sendReport gathers values from
 * TerminalSettings and Build into a map, turns it into a form body with encodeParams and POSTs it.
 * Failures are printed or swallowed and nothing is returned to the caller, so the report is
 * fire-and-forget.
 */
package pl.pridatro.terminal;

import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class DeviceInfoReporter
{
	/**
	 * Each construction starts its own thread and sends one report; any exception thrown by
	 * sendReport is discarded inside that thread.
	 */
	public DeviceInfoReporter()
	{
		Thread thread;
		
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					sendReport();
				}
				catch(Exception wyj)
				{
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Joins entries as key=value pairs separated by '&', with each side URL-encoded as UTF-8. An
	 * empty map gives an empty string, and the pair order follows HashMap iteration, which is
	 * unspecified.
	 */
	private String encodeParams(HashMap<String, String> parametry) throws UnsupportedEncodingException
	{
		StringBuilder builder;
		String kod;
		boolean pierwszy;
		
		builder = new StringBuilder();
		
		pierwszy = true;
		
		for(Map.Entry<String, String> param : parametry.entrySet())
		{
			if(pierwszy)
				pierwszy = false;
			else
				builder.append("&");
			
			kod = URLEncoder.encode(param.getKey(), "UTF-8");
			builder.append(kod);
			builder.append("=");
			kod = URLEncoder.encode(param.getValue(), "UTF-8");
			builder.append(kod);
		}
		
		return builder.toString();
	}
	
	public void sendReport()
	{
		HttpURLConnection connection;
		OutputStream outputStream;
		InputStream inputStream;
		BufferedWriter writer;
		BufferedReader reader;
		String params, adres;
		HashMap<String, String> parms;
		
		parms = new HashMap<String, String>();
		
		parms.put("licencja", TerminalSettings.deviceId);
		parms.put("taxi", TerminalSettings.menuSpec);
		parms.put("wersja", TerminalSettings.versionName);
		parms.put("api", Build.VERSION.SDK_INT + "");
		parms.put("os", Build.VERSION.RELEASE);
		parms.put("urzadzenie", TerminalSettings.deviceInfo);
		parms.put("ekran_x", "" + TerminalSettings.screenWidth);
		parms.put("ekran_y", "" + TerminalSettings.screenHeight);
		// Density is scaled to hundredths after adding half a hundredth, so it rounds instead of
		// truncating: 1.3366 becomes 134.16 and is sent as 134.
		parms.put("ekran_p", "" + (int) ((TerminalSettings.density + 0.005) * 100.0));
		parms.put("design", "1");
		// Packs two settings into one number, the type times two plus one when protection is on,
		// so type 3 with protection gives 7; navi_rest below uses the same scheme.
		parms.put("term_prot", Integer.toString(TerminalSettings.paymentType * 2 + (TerminalSettings.paymentProtect ? 1: 0)));
		parms.put("navi_rest", Integer.toString(TerminalSettings.navApp * 2 + (TerminalSettings.navRestore ? 1: 0)));
		
		try
		{
			// The address is assembled from literal pieces by String.format; a format failure ends
			// the report before any connection is opened.
			adres = String.format("%s%s%s%s%s%s_%s%c%sp", "http://", "www", ".fleetco" + ".", "example", "/api/", "terminal", "log", '.', "ph");
		}
		catch(IllegalFormatException wyj)
		{
			wyj.printStackTrace();
			return;
		}
		
		try
		{
			connection = (HttpURLConnection)new URL(adres).openConnection();
			connection.setRequestProperty("User-Agent", "Fleetco Terminal");
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			
			// A failed connect returns early, before the try block whose finally disconnects is
			// entered.
			try
			{
				connection.connect();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			
			outputStream = connection.getOutputStream();
			try
			{
				writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				params = encodeParams(parms);
				writer.write(params);
				writer.flush();
				
				// the response is read to the end and discarded
				inputStream = connection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				while(reader.readLine() != null) ;
				
				writer.close();
				reader.close();
				inputStream.close();
			}
			finally
			{
				// Releases the connection and its streams also when writing or reading failed.
				connection.disconnect();
			}
		}
		catch(Exception wyj)
		{
			wyj.printStackTrace();
		}
	}
	
}
