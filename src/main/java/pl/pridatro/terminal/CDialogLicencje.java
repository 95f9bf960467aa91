/*
 * Shows license texts for two bundled map libraries. onCreate sets the background and calls
 * showLicenseText once per library, and each call reads a text file from the assets "licenses"
 * folder into the TextView given by id.
 */
package pl.pridatro.terminal;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class CDialogLicencje extends CustomWindow 
	{
	/**
	 * Sets the title first, then reads the whole asset using available() as its size and decodes
	 * it with the platform default charset. On an IOException only the stack trace is printed, so
	 * the title is shown and the text view keeps its layout content.
	 */
	public void showLicenseText(int titleId, String title, int textId, String fileName)
		{
        TextView txtView=(TextView)findViewById(titleId);
        txtView.setText(title);
		AssetManager am=getApplicationContext().getAssets();
        try
        	{
			InputStream is=am.open("licenses/"+fileName);
			int size=is.available();
			byte[] buffer=new byte[size];        
			is.read(buffer);
			is.close();
			String s=new String(buffer);
	        txtView=(TextView)findViewById(textId);
	        txtView.setText(s);
        	}
        catch(IOException e)
        	{
            e.printStackTrace();
        	}
		}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licencje);
        View layout=this.findViewById(R.id.licencje_layout_all);
		layout.setBackgroundColor(-16760832);
		showLicenseText(R.id.TextView_licencja_1_name, "OSMBonusPack", R.id.TextView_licencja_1_opis, "osmbonuspack.txt");
		showLicenseText(R.id.TextView_licencja_2_name, "osmdroid", R.id.TextView_licencja_2_opis, "osmdroid.txt");
		}
	}
