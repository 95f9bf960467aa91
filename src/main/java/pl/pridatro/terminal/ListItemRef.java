package pl.pridatro.terminal;

import java.util.Calendar;

/**
 * One scheduled order as the dispatcher's list of scheduled orders shows it
 * (CDialogDyspozytorMobilnyTerminowe). The scheduled-order reply (304) carries the same row
 * attributes as the orders list and DataFile.loadRecordsXml turns each row into an OrderRequest;
 * this row reads its fields from that record.
 */
public class ListItemRef
{
	public static class Client
	{
		String name = "";
		String phone = "";
		String company = "";
		String email = "";
		String note = "";
	}

	public static class Order
	{
		String address = "";
		String city = "";
		String placeName = "";
		String description = "";
		// 1 = order from the client application (APP)
		int source = 0;
		// entry date, the paging anchor of the list
		Calendar orderDate;
		Calendar sendDate;
		Calendar dueDate;
		Calendar callDate;
	}

	public static class Requirements
	{
		String vehicleType = "";
		String vehicleSize = "";
		String extras = "";
		// ids looked up with TerminalData.getKindLabel, getCapacityName and getDimensionName
		int cityId = 0;
		int districtId = 0;
		int streetId = 0;
	}

	int id = 0;
	int region = 0;
	int status = 0;
	Calendar saveDate;
	String enteredBy = "";
	String executedBy = "";
	Client client = new Client();
	Order order = new Order();
	Requirements requirements = new Requirements();

	private final OrderRequest record;

	/**
	 * The client's name and e-mail are not among the row attributes of the reply, so they stay
	 * empty.
	 */
	public ListItemRef(OrderRequest record)
	{
		this.record = record;
		id = record.startIndex;
		region = record.durationHours;
		status = record.statusCode;
		saveDate = record.startTime;
		enteredBy = (record.dateText != null) ? record.dateText : "";
		executedBy = (record.summary != null) ? record.summary : "";

		client.phone = record.filter.phone;
		client.company = record.filter.company;
		client.note = record.filter.comment;

		order.address = record.details.firstName;
		order.city = record.details.vehicle;
		order.placeName = record.details.clientName;
		order.description = record.details.comment;
		order.source = record.details.routeId;
		order.orderDate = record.details.completionTime;
		order.sendDate = record.details.startTime;
		order.dueDate = record.details.endTime;
		order.callDate = record.details.pickupTime;

		requirements.vehicleType = record.flags.startName;
		requirements.vehicleSize = record.flags.endName;
		requirements.extras = record.flags.viaName;
		requirements.cityId = record.flags.speed;
		requirements.districtId = record.flags.roadClass;
		requirements.streetId = record.flags.roadType;
	}

	String statusName()
	{
		return record.statusText();
	}

	String serviceStandard()
	{
		return record.selectionText();
	}

	String featuresText()
	{
		return record.formatOptions();
	}

	String optionsText()
	{
		return record.taxiFlagsText();
	}
}
