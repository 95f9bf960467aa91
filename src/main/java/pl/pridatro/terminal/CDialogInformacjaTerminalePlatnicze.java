/*
 * Shows a fixed information screen about card payment terminals, with a link-styled text line and
 * an HTML description from resources. Tapping the link line opens a web page in an external viewer
 * through ACTION_VIEW, and the OK button closes the screen without a result.
 */
package pl.pridatro.terminal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class CDialogInformacjaTerminalePlatnicze extends Activity 
    {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_o_terminalach_platniczych);
        TextView textViewLinkSumUp=(TextView)findViewById(R.id.TextViewLinkSumUp);
        // The anchor only gives the text its link styling; taps are handled by the click listener
        // below, which opens its own address.
        textViewLinkSumUp.setText(Html.fromHtml("<a href='link'>www.sumup.pl</a>"));
        TextView textViewInfoSumUp=(TextView)findViewById(R.id.TextViewInfoSumUp);
        textViewInfoSumUp.setText(Html.fromHtml(getString(R.string.terminal_platniczy_wybierz_info_sumup)));
        Button okButton=(Button)findViewById(R.id.button_ok);
        TerminalUtils.tintButton(okButton, -16737792);
        View layout=this.findViewById(R.id.informacja_o_terminalach_layout_all);
        layout.setBackgroundColor(-16760832);
        textViewLinkSumUp.setOnClickListener(new OnClickListener() 
        	{
			@Override
			public void onClick(View v)
				{
                Intent intent = new Intent(Intent.ACTION_VIEW,
                		Uri.parse("http://fbuy.me/em9iW"));
                startActivity(intent);           
				}
        	});
        
        // Closes the screen without setting a result.
        okButton.setOnClickListener(new OnClickListener() 
    		{
			@Override
			public void onClick(View v)
				{
				finish();
				}
    		});
        }
    }
