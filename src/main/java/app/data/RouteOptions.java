/*
 * Collects mutable route settings: road type, class and speed, start, via and end names, via
 * lists, many avoid, prefer and allow flags, and a routeMode. The constructor calls reset for
 * defaults. applyFlags decodes an int bit mask into the boolean flags and routeMode.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

public class RouteOptions
{
	public int roadType;
	public int roadClass;
	public int speed;
	
	public String viaName;
	public String endName;
	public String startName;
	public List<Integer> viaPoints;
	public List<Integer> viaIndexes;
	
	public boolean avoidTolls;
	public boolean avoidHighways;
	public boolean avoidFerries;
	public boolean avoidUnpaved;
	public boolean avoidTunnels;
	public boolean avoidMotorways;
	public boolean avoidBridges;
	public boolean avoidCongestion;
	public boolean preferFastest;
	public boolean preferShortest;
	public boolean preferEcoRoute;
	public boolean allowPedestrians;
	public boolean allowBicycles;
	public boolean allowTruck;
	public boolean allowBus;
	public boolean allowTaxi;
	public boolean allowMotorcycle;
	public boolean allowCar;
	public boolean allowRestricted;
	public boolean avoidSchoolZones;
	public boolean avoidResidential;
	public boolean avoidFords;
	
	public int routeMode;
	public boolean includeTimes;
	public boolean includeDistances;
	
	public RouteOptions()
	{
		reset();
	}
	
	/**
	 * Package-private. The lists are replaced with new empty ones rather than cleared, so
	 * references obtained earlier keep their old contents.
	 */
	void reset()
	{
		roadType = 0;
		roadClass = 0;
		speed = 0;
		
		viaName = "";
		endName = "";
		startName = "";
		
		viaPoints = new ArrayList<Integer>();
		viaIndexes = new ArrayList<Integer>();
		
		avoidTolls = false;
		avoidHighways = false;
		avoidFerries = false;
		avoidUnpaved = false;
		avoidTunnels = false;
		avoidMotorways = false;
		avoidBridges = false;
		avoidCongestion = false;
		preferFastest = false;
		preferShortest = false;
		preferEcoRoute = false;
		allowPedestrians = false;
		allowBicycles = false;
		allowTruck = false;
		allowBus = false;
		allowTaxi = false;
		allowMotorcycle = false;
		allowCar = false;
		allowRestricted = false;
		avoidSchoolZones = false;
		avoidResidential = false;
		avoidFords = false;
		 
		routeMode = 0;
		includeTimes = false;
		includeDistances = false;
	}
	
	/**
	 * Flags are only ever set to true; a clear bit leaves the earlier value, so call reset first
	 * to get exactly the mask. Example: 0x0006 sets avoidTolls (0x2) and includeTimes (0x4). Bits
	 * not tested here, such as 0x0001 or 0x0008, are ignored.
	 */
	public void applyFlags(int stepEnum)
	{
		if ((stepEnum & 0x0004) != 0) includeTimes = true;
		if ((stepEnum & 0x0400) != 0) includeDistances = true;
		if ((stepEnum & 0x0002) != 0) avoidTolls = true;
		if ((stepEnum & 0x0100) != 0) avoidHighways = true;
		if ((stepEnum & 0x0010) != 0) avoidFerries = true;
		if ((stepEnum & 0x1000) != 0) avoidUnpaved = true;
		if ((stepEnum & 0x2000) != 0) avoidBridges = true;
		if ((stepEnum & 0x0080) != 0) avoidTunnels = true;
		if ((stepEnum & 0x0040) != 0) avoidMotorways = true;
		if ((stepEnum & 0x8000) != 0) avoidCongestion = true;
		if ((stepEnum & 0x10000) != 0) preferFastest = true;
		if ((stepEnum & 0x40000) != 0) preferShortest = true;
		if ((stepEnum & 0x80000) != 0) preferEcoRoute = true;
		if ((stepEnum & 0x400000) != 0) allowPedestrians = true;
		if ((stepEnum & 0x800000) != 0) allowBicycles = true;
		if ((stepEnum & 0x1000000) != 0) allowTruck = true;
		if ((stepEnum & 0x2000000) != 0) allowBus = true;
		if ((stepEnum & 0x4000000) != 0) allowTaxi = true;
		if ((stepEnum & 0x8000000) != 0) allowMotorcycle = true;
		if ((stepEnum & 0x10000000) != 0) allowCar = true;
		if ((stepEnum & 0x20000000) != 0) allowRestricted = true;
		if ((stepEnum & 0x40000000) != 0) avoidSchoolZones = true;
		// 0x80000000 is the int sign bit, so any negative mask sets avoidResidential.
		if ((stepEnum & 0x80000000) != 0) avoidResidential = true;
		if ((stepEnum & 0x4000) != 0) avoidFords = true;				
		// Unlike the booleans, routeMode is rebuilt on every call: 0x100000 adds 1 and 0x200000
		// adds 2, so both bits give 3 and neither gives 0.
		routeMode = 0;
		if ((stepEnum & 0x100000) != 0) routeMode = routeMode | 1;
		if ((stepEnum & 0x200000) != 0) routeMode = routeMode | 2;
	}
}
