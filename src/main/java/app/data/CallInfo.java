/*
 * Holds one call's time, number, contact name and integer status; both constructors start status
 * at 0, and the no-argument one uses empty strings and zero time.
 */
package app.data;

public class CallInfo {
	
	long time;
	String number;
	String name;
	int status;
	
	
	public CallInfo(){
		time = 0;
		number = "";
		name = "";
		status = 0;
	}
	
	public CallInfo(long time, String number, String name){
		status = 0;
		this.time = time;
		this.number = number;
		this.name = name;
	}
}
