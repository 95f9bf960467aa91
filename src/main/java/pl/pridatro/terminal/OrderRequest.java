/*
 * Holds one order being edited on the terminal, together with its filter, details and route
 * options, and turns them into text. buildParams walks the fields in a fixed order through the
 * TerminalUtils attribute helpers and folds the boolean options into one bitmask via computeFlags.
 * toXmlDocument wraps that text in a single row element. The display methods build strings from
 * the same state, partly through translations looked up in TerminalSettings.terminalData, and
 * reset lets one instance be reused for a new order.
 */
package pl.pridatro.terminal;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.data.Constants;
import app.data.RouteOptions;

public class OrderRequest
{
	OrderFilter filter;
	OrderDetails details;
	RouteOptions flags;
	int startIndex;
	int amount;
	String contact;
	String pickupPlace;
	String note;
	int durationHours;
	int durationMinutes;
	String dateText;
	String endTime;
	int priority;
	String phone;
	String pickupAddress;
	String destinationAddress;
	/**
	 * Changed only through setDirty and reset, which clears it.
	 */
	private boolean dirty;
	int statusCode;
	int tripType;
	String tariff;
	String vehicleName;
	String orderNumber;
	String summary;
	Calendar startTime;
	
	public OrderRequest()
	{
		reset();
	}
	
	/**
	 * Adds ', ' before the item unless the builder is still empty, so items come out
	 * comma-separated with no leading separator.
	 */
	private StringBuilder appendItem(StringBuilder builder, String item)
	{
		if(builder.length() > 0)
			builder.append(", ");
		builder.append(item);
		return builder;
	}
	
	/**
	 * Creates new filter, details and options objects rather than clearing the old ones, so
	 * references held elsewhere keep their previous contents.
	 */
	public void reset()
	{
		filter = new OrderFilter();
		details = new OrderDetails();
		flags = new RouteOptions();
		startIndex = 0;
		amount = 0;
		contact = "";
		pickupPlace = "";
		note = "";
		durationHours = 0;
		durationMinutes = 0;
		dateText = "";
		endTime = "";
		priority = 0;
		phone = "";
		pickupAddress = "";
		destinationAddress = "";
		dirty = false;
		statusCode = 0;
		tripType = 0;
		tariff = "";
		vehicleName = "";
		orderNumber = "";
		summary = "";
	}
	
	boolean isDirty()
	{
		return dirty;
	}
	
	void setDirty(boolean newValue)
	{
		dirty = newValue;
	}
	
	/**
	 * Maps status codes 0, 1, 2, 3, 7, 20 and 21 to texts, with 0 giving an empty string; any
	 * other code gives '???'.
	 */
	public String statusText()
	{
		if(statusCode == 0)
		{
			return "";
		}
		else if(statusCode == 1)
		{
			return "Dysp. usunął/zrealizował";
		}
		else if(statusCode == 2)
		{
			return "Klient anulował";
		}
		else if(statusCode == 3)
		{
			return "Wygasło po terminie";
		}
		else if(statusCode == 7)
		{
			return "Anulowane/Odrzucone";
		}
		else if(statusCode == 20)
		{
			return "APP Do akceptacji";
		}
		else if(statusCode == 21)
		{
			return "APP Procedowane";
		}
		else
		{
			return "???";
		}
	}
	
	/**
	 * Looks up each via-point id with getLanguageName and joins the results with ', '. The
	 * separator is added only while more ids follow, and an empty list gives an empty string.
	 */
	public String formatOptions()
	{
		StringBuilder sb;
		int i;
		
		sb = new StringBuilder();
		
		i = 0;
		
		while(i < flags.viaPoints.size())
		{
			sb.append(TerminalSettings.terminalData.getLanguageName(flags.viaPoints.get(i)));
			
			i++;
			
			if(flags.viaPoints.size() > i)
				sb.append(", ");
		}
		
		return sb.toString();
	}
	
	/**
	 * Lists a label for each set option in this fixed order, joined through appendItem; the last
	 * seven labels come from translation keys. This order differs from the bit order in
	 * computeFlags, so a new option has to be added to both methods.
	 */
	public String taxiFlagsText()
	{
		StringBuilder sb;
		
		sb = new StringBuilder();
		
		if(flags.includeTimes)
		{
			sb = appendItem(sb, "imienne");
		}
		
		if(flags.includeDistances)
		{
			sb = appendItem(sb, "zakupy");
		}
		
		if(flags.avoidTolls)
		{
			sb = appendItem(sb, "klimatyzacja");
		}
		
		if(flags.avoidHighways)
		{
			sb = appendItem(sb, "przewóz zwierząt");
		}
		
		if(flags.avoidFerries)
		{
			sb = appendItem(sb, "przewody do akumulatora");
		}
		
		if(flags.avoidUnpaved)
		{
			sb = appendItem(sb, "karty płatnicze");
		}
		
		if(flags.avoidBridges)
		{
			sb = appendItem(sb, "kombi");
		}
		
		if(flags.avoidTunnels)
		{
			sb = appendItem(sb, "linka holownicza");
		}
		
		if(flags.avoidMotorways)
		{
			sb = appendItem(sb, "hak");
		}
		
		if(flags.avoidCongestion)
		{
			sb = appendItem(sb, "śluby");
		}
		
		if(flags.preferFastest)
		{
			sb = appendItem(sb, "faktura VAT");
		}
		
		if(flags.preferShortest)
		{
			sb = appendItem(sb, "dla niepalących");
		}
		
		if(flags.preferEcoRoute)
		{
			sb = appendItem(sb, "fotelik");
		}
		
		if(flags.allowPedestrians)
		{
			sb = appendItem(sb, "nie na gaz");
		}
		
		if(flags.allowBicycles)
		{
			sb = appendItem(sb, "duży bagażnik");
		}
		
		if(flags.allowTruck)
		{
			sb = appendItem(sb, "odprowadzanie pojazdu");
		}
		
		if(flags.allowBus)
		{
			sb = appendItem(sb, "voucher");
		}
		
		if(flags.allowTaxi)
		{
			sb = appendItem(sb, TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_A"));
		}
		
		if(flags.allowMotorcycle)
		{
			sb = appendItem(sb, TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_B"));
		}
		
		if(flags.allowCar)
		{
			sb = appendItem(sb, TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_C"));
		}
		
		if(flags.allowRestricted)
		{
			sb = appendItem(sb, TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_D"));
		}
		
		if(flags.avoidSchoolZones)
		{
			sb = appendItem(sb, TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_E"));
		} 
		
		if(flags.avoidResidential)
		{
			sb = appendItem(sb, TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_F"));
		} 
		
		if(flags.avoidFords)
		{
			sb = appendItem(sb, TerminalSettings.terminalData.lookupTranslation("TAXI_CHECK_G"));
		} 
		
		
		return sb.toString();
	}
	
	/**
	 * Route modes 1 to 3 each pick a translated text, while 0 and any other value give an empty
	 * string; computeFlags encodes the same mode as two bits.
	 */
	public String selectionText()
	{
		if(flags.routeMode == 0)
		{
			return "";
		}
		else if(flags.routeMode == 1)
		{
			return TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A2");
		}
		else if(flags.routeMode == 2)
		{
			return TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A3");
		}
		else if(flags.routeMode == 3)
		{
			return TerminalSettings.terminalData.lookupTranslation("TAXI_SEL_A4");
		}
		else
		{
			return "";
		}
		
	}
	
	/**
	 * Appends the attributes in a fixed sequence. The three times are included only when set;
	 * every other field is always written, even when it is empty or zero.
	 */
	public String buildParams()
	{
		TerminalUtils utils = new TerminalUtils();
		StringBuilder params = new StringBuilder();
		String dateTimeText;
		
		
		params.append(utils.intAttribute(Constants.taxCode, amount));
		params.append(utils.stringAttribute(Constants.ppx, pickupPlace));
		params.append(utils.stringAttribute(Constants.gwr, note));
		params.append(utils.intAttribute(Constants.mwy, priority));
		params.append(utils.intAttribute(Constants.red, durationHours));
		params.append(utils.intAttribute(Constants.zpo, durationMinutes));
		params.append(utils.stringAttribute(Constants.phoneTwo, filter.phone));
		
		
		params.append(utils.stringAttribute(Constants.poi, details.clientName));
		params.append(utils.stringAttribute(Constants.uli, details.city));
		
		// First and last name are joined with one space only when the last name is non-empty, so
		// 'A' and '' give 'A', and 'A' and 'B' give 'A B'.
		dateTimeText = details.firstName;
		
		if(details.lastName.length() > 0)
			dateTimeText += " ";
		
		dateTimeText += details.lastName;
		
		
		params.append(utils.stringAttribute(Constants.adr, dateTimeText));
		params.append(utils.stringAttribute(Constants.cty, details.vehicle));
		params.append(utils.intAttribute(Constants.clo, details.children));
		params.append(utils.intAttribute(Constants.cla, details.adults));
		
		// This formatter uses the device's default time zone and locale for all three times.
		SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		
		if(details.startTime != null)
			params.append(utils.stringAttribute(Constants.dat, fmt.format(details.startTime.getTime())));
		
		if(details.endTime != null)
			params.append(utils.stringAttribute(Constants.ter, fmt.format(details.endTime.getTime())));
		
		if(details.pickupTime != null)
			params.append(utils.stringAttribute(Constants.ktl, fmt.format(details.pickupTime.getTime())));
		
		params.append(utils.intAttribute(Constants.wym, computeFlags()));
		
		// At most five via points are sent. Missing slots are sent as 0, and points past the fifth
		// are left out.
		params.append(utils.intAttribute(Constants.wayJournal1, (flags.viaPoints.size() > 0)? flags.viaPoints.get(0) : 0));
		params.append(utils.intAttribute(Constants.wayJournal2, (flags.viaPoints.size() > 1)? flags.viaPoints.get(1) : 0));
		params.append(utils.intAttribute(Constants.wayJournal3, (flags.viaPoints.size() > 2)? flags.viaPoints.get(2) : 0));
		params.append(utils.intAttribute(Constants.wayJournal4, (flags.viaPoints.size() > 3)? flags.viaPoints.get(3) : 0));
		params.append(utils.intAttribute(Constants.wayJournal5, (flags.viaPoints.size() > 4)? flags.viaPoints.get(4) : 0));
		
		params.append(utils.stringAttribute(Constants.wayMa, flags.startName));
		params.append(utils.stringAttribute(Constants.wayMo, flags.endName));
		params.append(utils.intAttribute(Constants.wayRo, flags.speed));
		params.append(utils.intAttribute(Constants.wayLa, flags.roadClass));
		params.append(utils.intAttribute(Constants.wayWy, flags.roadType));
		
		params.append(utils.stringAttribute(Constants.wayKo, flags.viaName));
		params.append(utils.stringAttribute(Constants.description, details.comment));
		
		params.append(utils.stringAttribute(Constants.passenger, details.clientPhone));
		
		params.append(utils.intAttribute(Constants.zzl, details.routeId));
		params.append(utils.stringAttribute(Constants.uuid, details.routeNote));
		
		
		params.append(utils.intAttribute(Constants.background, details.paymentType));
		params.append(utils.intAttribute(Constants.tla, details.paymentStatus));
		return params.toString();
	}
	
	// packs the order options into a single bitmask
	public int computeFlags()
	{
		int flags;
		RouteOptions fl = this.flags;
		
		// Each set option ORs in its own bit, so includeTimes and avoidTolls alone give 4 | 2 = 6.
		// Bits 0, 3, 5, 9, 11 and 17 are never set here.
		flags = 0;
		
		if(fl.includeTimes)
		{
			flags |= (int) (1 << 2);
		}
		
		if(fl.avoidTolls)
		{
			flags |= (int) (1 << 1);
		}
		
		if(fl.avoidHighways)
		{
			flags |= (int) (1 << 8);
		}
		
		if(fl.avoidFerries)
		{
			flags |= (int) (1 << 4);
		}
		
		if(fl.avoidUnpaved)
		{
			flags |= (int) (1 << 12);
		}
		
		if(fl.avoidBridges)
		{
			flags |= (int) (1 << 13);
		}
		
		if(fl.avoidTunnels)
		{
			flags |= (int) (1 << 7);
		}
		
		if(fl.avoidMotorways)
		{
			flags |= (int) (1 << 6);
		}
		
		if(fl.avoidCongestion)
		{
			flags |= (int) (1 << 15);
		}
		
		if(fl.preferFastest)
		{
			flags |= (int) (1 << 16);
		}
		
		if(fl.preferShortest)
		{
			flags |= (int) (1 << 18);
		}
		
		if(fl.preferEcoRoute)
		{
			flags |= (int) (1 << 19);
		}
		
		if(fl.allowPedestrians)
		{
			flags |= (int) (1 << 22);
		}
		
		if(fl.allowBicycles)
		{
			flags |= (int) (1 << 23);
		}
		
		if(fl.allowTruck)
		{
			flags |= (int) (1 << 24);
		}
		
		if(fl.allowBus)
		{
			flags |= (int) (1 << 25);
		}
		
		if(fl.allowTaxi)
		{
			flags |= (int) (1 << 26);
		}
		
		if(fl.allowMotorcycle)
		{
			flags |= (int) (1 << 27);
		}
		
		if(fl.allowCar)
		{
			flags |= (int) (1 << 28);
		}
		
		if(fl.allowRestricted)
		{
			flags |= (int) (1 << 29);
		}
		
		if(fl.avoidSchoolZones)
		{
			flags |= (int) (1 << 30);
		}
		
		// Bit 31 is the int sign bit, so the result is negative whenever avoidResidential is set.
		if(fl.avoidResidential)
		{
			flags |= (int) (1 << 31);
		}
		
		if(fl.avoidFords)
		{
			flags |= (int) (1 << 14);
		}
		
		// The low two bits of routeMode map to bits 20 and 21, so mode 3 sets both and mode 2
		// alone adds 2097152; higher bits of the mode are ignored.
		if((fl.routeMode & 1) !=0)
		{
			flags |= (int) (1 << 20);
		}
		
		if((fl.routeMode & 2) !=0)
		{
			flags |= (int) (1 << 21);
		}
		
		if(fl.includeDistances)
		{
			flags |= (int) (1 << 10);
		}
		
		return flags;
	}
	
	public void setNote(String note)
	{
		this.note = note;
	}
	
	public void clearNote()
	{
		note = "";
	}
	
	/**
	 * Clears only the amount and the pickup place; every other field keeps its value.
	 */
	public void clearStatus()
	{
		amount = 0;
		pickupPlace = "";
	}
	
	/**
	 * Splices the buildParams output between '<row' and ' />' inside one zlecenia element, so
	 * whatever the helpers return becomes the attribute text of that row.
	 */
	public String toXmlDocument()
	{
		StringBuilder doc;
		
		doc = new StringBuilder();
		doc.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		doc.append("<zlecenia>");
		doc.append("<row");
		doc.append(buildParams());
		doc.append(" />");
		
		doc.append("</zlecenia>");
		
		return doc.toString();
	}
	
}
