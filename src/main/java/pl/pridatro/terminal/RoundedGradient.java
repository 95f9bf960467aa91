/*
 * Builds a top-to-bottom linear gradient rectangle with rounded corners; an error during setup is
 * printed and the drawable is still created.
 */
package pl.pridatro.terminal;

import android.graphics.drawable.GradientDrawable;

public class RoundedGradient extends GradientDrawable
{
	
	RoundedGradient(int[] kolory, int radius)
	{
		super(GradientDrawable.Orientation.TOP_BOTTOM, kolory);
		
		try
		{
			this.setShape(RECTANGLE);
			this.setGradientType(LINEAR_GRADIENT);
			this.setCornerRadius(radius);
		}
		catch (Exception wyjatek)
		{
			wyjatek.printStackTrace();
		}
		
	}
	
	// percent is the transparency: 0 opaque, 100 fully transparent
	public RoundedGradient withAlphaPercent(int percent)
    {
	    // For example, 40 percent gives 255 - 102 = 153.
	    setAlpha(0xFF - ((percent * 0xFF) / 100));
		return this;
    }

}
