/*
 * Holds the detail fields of one order. The constructor and any later reuse go through reset, so a
 * new or reused object starts from the same defaults: times null, numbers zero, texts empty and a
 * fresh empty extra-id list.
 */
package pl.pridatro.terminal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderDetails
{
	Calendar pickupTime;
	Calendar completionTime;
	Calendar startTime;
	Calendar endTime;
	Calendar dueTime;
	int priority;
	String clientName;
	String vehicle;
	String city;
	String firstName;
	String lastName;
	String clientPhone;
	String comment;
	String routeNote;
	String internalNote;
	
	public int maxPassengers;
	public int distanceKm;
	public int waitMinutes;
	int adults;
	int children;
	
	public List<Integer> extraIds;
	int routeId;
	
	int paymentStatus;
	int paymentType;
	
	int zoneCode;
	String imei;
	
	public OrderDetails()
	{
		reset();
	}
	
	/**
	 * All five calendars are left null, so readers must test them before use;
	 * OrderRequest.buildParams skips the start, end and pickup times when they are unset.
	 */
	void reset()
	{
		pickupTime = null;
		completionTime = null;
		startTime = null;
		endTime = null;
		dueTime = null;
		priority = 0;
		clientName = "";
		vehicle = "";
		city = "";
		firstName = "";
		lastName = "";
		clientPhone = "";
		
		adults = 0;
		children = 0;
		comment = "";
		maxPassengers = 0;
		distanceKm = 0;
		waitMinutes = 0;
		routeId = 0;
		routeNote = "";
		internalNote = "";
		
		paymentStatus = 0;
		paymentType = 0;
		zoneCode = 0;
		imei = "";
		
		extraIds = new ArrayList<Integer>();
	}
	
}
