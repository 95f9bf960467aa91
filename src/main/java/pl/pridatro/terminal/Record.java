package pl.pridatro.terminal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One region of the stand/zone board (RecordStore.records): its number as text and its taxis.
 * Entry j of the board is texts.get(j) (the taxi number), types.get(j) (its state, see
 * RecordStore), dates.get(j) (the time its state counts from or down to, or null) and
 * values.get(j) (the colour it is drawn in). index is set by CViewSNP while drawing.
 */
public class Record
{
	String title = "";
	List<String> texts = new ArrayList<String>();
	List<Integer> types = new ArrayList<Integer>();
	List<Date> dates = new ArrayList<Date>();
	List<Integer> values = new ArrayList<Integer>();
	int index = 0;

	public Record()
	{
	}
}
