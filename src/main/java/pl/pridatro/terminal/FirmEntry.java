package pl.pridatro.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * One RBG client company of the "lst_firm_rbg" list, with the cards read from its account tags.
 */
public class FirmEntry
{
	String name = "";
	String shortName = "";
	String description = "";
	List<String> cardIds = new ArrayList<String>();
	List<String> cardDates = new ArrayList<String>();

	public FirmEntry(String name, String shortName, String description)
	{
		this.name = name;
		this.shortName = shortName;
		this.description = description;
	}

	public void addCard(String cardId, String cardDate)
	{
		cardIds.add(cardId);
		cardDates.add(cardDate);
	}
}
