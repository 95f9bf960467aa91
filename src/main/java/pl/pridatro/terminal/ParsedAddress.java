package pl.pridatro.terminal;

/**
 * One typed address split by CDialogDyspozytorMobilnyZlecenie.parseAddress into the street (or
 * place) name, the house number and the remaining text.
 */
public class ParsedAddress {
	public String streetName;
	public String houseNumber;
	public String addressExtra;

	public ParsedAddress(String streetName, String houseNumber, String addressExtra) {
		this.streetName = streetName;
		this.houseNumber = houseNumber;
		this.addressExtra = addressExtra;
	}
}
