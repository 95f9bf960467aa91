/*
 * Fetches a text page from sourceUrl on a thread started by the constructor and applies any
 * "ANDROID=" entry to TerminalSettings.versionCode. fetchPage joins all lines, parseResponse
 * splits the text on "<br>", and applyRemoteValue parses the number. sourceUrl must be filled
 * before construction, because the thread reads it straight away.
 */
package app.data;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import pl.pridatro.terminal.TerminalSettings;

public class RemoteConfigLoader {	
	
    private static String prefixKey = "ANDROID=";
	/**
	 * Static and shared, so every loader reads whatever URL text is in it when its thread runs.
	 */
	public static StringBuffer sourceUrl = new StringBuffer();
	
	public RemoteConfigLoader(){	
		final RemoteConfigLoader ref = this;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					ref.fetchPage();
				} catch (Exception e){}
			}
		}).start();
	}
	
    public void fetchPage() {
        StringBuilder buffer = new StringBuilder();
        try {            
            URL url = new URL(sourceUrl.toString());
            InputStream in = url.openStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped when joining, so entries must be separated by "<br>"
                    // rather than by newlines.
                    buffer.append(line);
                }
                reader.close();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parsing runs even after a failed fetch, on partial or empty text; empty text matches
        // nothing and changes nothing.
        parseResponse(buffer.toString());
    }

    public void parseResponse(String line) {
    	String[] split = line.split("<br>");
    	for(int count = 0; count < split.length; count++){
    		String str = split[count];
    		// The prefix must start the segment. "ANDROID=42" sets versionCode to 42, and a later
    		// matching segment overwrites an earlier one.
    		if(str.indexOf(prefixKey) == 0){
    			String value = str.substring(prefixKey.length());
    			applyRemoteValue(value);
    		}
    	}
    }
    
    public void applyRemoteValue(String value){
    	// Empty or non-numeric values leave versionCode unchanged.
    	if(value.length() > 0){
	    	try{
	    		TerminalSettings.versionCode = Integer.parseInt(value);
	    	} catch (NumberFormatException e) {}
    	}
    }
	
}
