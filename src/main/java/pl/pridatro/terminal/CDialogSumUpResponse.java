/*
 * Activity that shows an empty layout and finishes at once from onCreate.
 */
package pl.pridatro.terminal;

import android.app.Activity;
import android.os.Bundle;

public class CDialogSumUpResponse extends Activity 
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.empty);


        finish();
    }

}
