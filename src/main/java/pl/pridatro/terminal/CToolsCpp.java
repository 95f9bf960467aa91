/*
 * Java bindings to the native pridatro-jni library; each method runs in native code.
 */
package pl.pridatro.terminal;

public class CToolsCpp {
	   /**
	    * Loads the library when the class initializes, so a missing library fails before any
	    * native call.
	    */
	   static
	    {
	        System.loadLibrary("pridatro-jni");
	    }
	   public native boolean dep(byte[] source, int flag);
	   public native void    enp(byte[] source, int flag);
	   public native   int    getprt();
	   public native   int    getselectrip();
	   public native   void   setrips(int nom, String value);
	   public native   void   setrip(int nom, int p1,int p2,int p3,int p4);
	   public native   void   selectrip(int nom);
	   public native   String getrip(int nom);
	   public native   String getcurrip();
}
