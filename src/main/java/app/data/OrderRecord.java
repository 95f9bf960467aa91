package app.data;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one server request. ServerConnection fills it, DownloadManager keeps it under its
 * function and time signature, and the waiting screen reads it after the broadcast.
 */
public class OrderRecord {
    private String function = "";
    private long timeSignature = 0;
    // true once DownloadManager holds the finished result
    private boolean ready = false;
    // true once the server answered
    private boolean success = false;
    private int resultCode = -1;
    private String displayText = "";
    // field 68 (XML) and field 67 (list) of the reply
    private String xml = "";
    private List<String> lines = new ArrayList<String>();
    private int payloadNumber = 0;
    // what a status poll brought, for the broadcasts Service_msg sends
    private boolean recordsChanged = false;
    private boolean stationChanged = false;
    private boolean standChanged = false;
    private boolean mapChanged = false;

    // extras for the screen that shows the order this request brought
    public Intent intent = new Intent();

    public OrderRecord() {
    }

    public void setCommand(String function) { this.function = function; }
    public String getFunction() { return function; }

    public void setTimestamp(long timeSignature) { this.timeSignature = timeSignature; }
    public long getTimeSignature() { return timeSignature; }

    public void setDone(boolean ready) { this.ready = ready; }
    public boolean isReady() { return ready; }

    public void markSent() { success = true; }
    public boolean isSuccess() { return success; }

    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public int getResultCode() { return resultCode; }

    public void setResultText(String displayText) { this.displayText = displayText; }
    public String getDisplayText() { return displayText; }

    public void setDetails(String xml) { this.xml = xml; }
    public String getXml() { return xml; }

    public void setItems(ArrayList<String> lines) { this.lines = lines; }
    public List<String> getLines() { return lines; }

    public void setPayloadNumber(int payloadNumber) { this.payloadNumber = payloadNumber; }
    // field 99 of the reply; 1 makes the info screen offer the login pad
    public int getRequestId() { return payloadNumber; }

    public void markRecordsChanged() { recordsChanged = true; }
    public boolean hasNewOrders() { return recordsChanged; }

    public void markStationChanged() { stationChanged = true; }
    public boolean hasExchangeStats() { return stationChanged; }

    public void markStandChanged() { standChanged = true; }
    public boolean hasLzStats() { return standChanged; }

    public void markMapChanged() { mapChanged = true; }
    public boolean hasTaxiMap() { return mapChanged; }
}
