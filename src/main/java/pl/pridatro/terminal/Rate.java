/*
 * Holds an offer tied to an order and a vehicle, turning the price and currency texts into ints by
 * keeping their digits only.
 */
package pl.pridatro.terminal;

// rejestrowane oferty zlecen
public class Rate {

	public static int count;

	public static int step = 1;

	int id;
	int orderId;
	int vehicleId;
	int waitTime;
	int option;

	int price;
	int currency;

	public Rate(
	        int m_id,
	        int m_orderId,
	        int m_vehicleId,
	        int m_waitTime,
	        String cena_s,
	        String waluta,
	        int m_option
           )
		        {
		
		        id = m_id;
		        orderId = m_orderId;
		        vehicleId = m_vehicleId;
		        waitTime = m_waitTime;
		        option = m_option;
		
		        // If the filtered text does not parse as an int, for example when it is empty or
		        // beyond int range, price stays 0.
		        String przefiltrowane_ceny = TerminalUtils.keepDigits(cena_s);
		
		        price = 0;
		        
		        try
		        {
		            price = Integer.parseInt(przefiltrowane_ceny);
		        }
		        catch(NumberFormatException nFE)
		        {
		        }
		
		        // The currency text gets the same filtering and falls back to 0 on the same
		        // failures.
		        przefiltrowane_ceny = TerminalUtils.keepDigits(waluta);
		
		        currency = 0;
		        
		        try
		        {
		            currency = Integer.parseInt(przefiltrowane_ceny);
		        }
		        catch(NumberFormatException nFE)
		        {
		        }
    }

}
