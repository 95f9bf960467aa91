/*
 * Tracks a pending order state for a short window. touch() stamps the time, and isExpired()
 * reports true while that stamp is at most 15 whole seconds old, so 15999 ms still counts as 15.
 * matches() accepts a request only inside that window.
 */
package pl.pridatro.terminal;

import android.os.SystemClock;

import app.data.Constants;

import java.util.ArrayList;
import java.util.List;

public class PendingOrderState
{
	private long lastUpdateMillis = 0;
	
	public List<TaxiEntry> items = new ArrayList<>();
	public int state = 0;
	public String token = "";
	public String selectedName = "";
	
	/**
	 * True only when the state is still fresh, the token matches exactly and the expected token
	 * equals the name derived from state.
	 */
	public boolean matches(String expectedToken, String tokenParam)
	{
		if(!isExpired()) return false;
		
		if(!tokenParam.equals(token)) return false;
		
		return expectedToken.equals(stateName());
	}
	
	// true while the last touch() is at most 15 seconds old
	public boolean isExpired()
	{
		long elapsedSeconds = (SystemClock.elapsedRealtime() - lastUpdateMillis) / 1000L;
		
		return elapsedSeconds <= 15;
	}
	
	/**
	 * Maps names to codes 60 to 62 and anything else to 63. stateName reverses this, mapping 63
	 * and every other state, including the initial 0, to mapCity.
	 */
	public int stateCodeOf(String tokenValue)
	{
		if(tokenValue.equals(Constants.mapTaxi)) return 60;
		
		if(tokenValue.equals(Constants.mapQueue)) return 61;
		
		if(tokenValue.equals(Constants.mapDistrict)) return 62;
		
		return 63;
	}
	
	public String stateName()
	{
		if(state == 60)
			return Constants.mapTaxi;
		
		if(state == 61)
			return Constants.mapQueue;
		
		if(state == 62)
			return Constants.mapDistrict;
		
		return Constants.mapCity;
	}
	
	public void touch()
	{
		lastUpdateMillis = SystemClock.elapsedRealtime();
	}
	
	public void updateSelectedName()
	{
		if(state == 60 && items.size() == 1)
		{
			selectedName = items.get(0).label;
		}
	}
}
