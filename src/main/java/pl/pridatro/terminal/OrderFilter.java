package pl.pridatro.terminal;

/**
 * The client data of an order (OrderRequest.filter): the phone and what the dispatch server knows
 * about that client. Fields start as 0 or "" so none is null.
 */
public class OrderFilter
{
	String phone;
	String company;
	String address;
	String clientCity;
	String comment;
	String doNotSend;
	int count;
	// client attributes the server sends that no screen shows yet (klo, kla, ksm)
	int klo;
	int kla;
	int ksm;

	public OrderFilter()
	{
		clear();
	}

	public void clear()
	{
		phone = "";
		company = "";
		address = "";
		clientCity = "";
		comment = "";
		doNotSend = "";
		count = 0;
		klo = 0;
		kla = 0;
		ksm = 0;
	}
}
