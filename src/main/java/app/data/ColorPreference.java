/*
 * Keeps one colour preference in step across the stored int, the swatch on the settings row and
 * the slider dialog. setDefaultColor sets the fallback used whenever nothing is stored.
 * onSetInitialValue loads that value, or stores it the first time, and onBindView paints the row
 * from what is persisted. onCreateDialogView builds the preview and the bars that chosenColor and
 * onDialogClosed read later, so those two depend on a dialog having been built. On OK, the chosen
 * colour must pass the change listener before setColor stores it and refreshes the row.
 */
package app.data;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A colour stored as an int (ARGB, always opaque) under the preference key. The row shows the
 * colour beside its title; the dialog sets the red, green and blue parts with three sliders.
 */
public class ColorPreference extends DialogPreference {
    private int defaultColor = Color.BLACK;
    private int color = Color.BLACK;
    private View preview;
    private SeekBar[] bars;

    public ColorPreference(Context context) {
        super(context, null);
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        setDefaultValue(defaultColor);
    }

    /**
     * Stores a new colour, e.g. when the colours are reset to their defaults.
     */
    void setColor(int color) {
        // OR-ing in 0xff000000 sets alpha to 255, so 0x00336699 is stored as 0xff336699.
        this.color = color | 0xff000000;
        persistInt(this.color);
        // This triggers a rebind, so onBindView repaints the swatch with the new value.
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, defaultColor);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When nothing is stored yet, the default is written at once, so later getPersistedInt
        // calls find it.
        if (restore) color = getPersistedInt(defaultColor);
        else {
            color = defaultValue instanceof Integer ? (Integer) defaultValue : defaultColor;
            persistInt(color);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            // This is 32 dp in pixels; at density 2.0 the swatch is 64 by 64 px.
            int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
            View swatch = new View(getContext());
            swatch.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            swatch.setBackgroundColor(getPersistedInt(color));
            // Rebinding reuses the row view, so the old swatch is removed before the new one is
            // added.
            frame.removeAllViews();
            frame.addView(swatch);
            frame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View onCreateDialogView() {
        int current = getPersistedInt(color);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        preview = new View(getContext());
        // The preview is three paddings high, which is 48 dp.
        preview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3 * pad));
        preview.setBackgroundColor(current);
        layout.addView(preview);

        String[] names = { "Czerwony", "Zielony", "Niebieski" };
        int[] parts = { Color.red(current), Color.green(current), Color.blue(current) };
        bars = new SeekBar[3];
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preview.setBackgroundColor(chosenColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < 3; i++) {
            TextView label = new TextView(getContext());
            label.setText(names[i]);
            layout.addView(label);
            bars[i] = new SeekBar(getContext());
            // The range 0 to 255 matches one 8-bit channel, so the progress goes straight into
            // Color.rgb.
            bars[i].setMax(255);
            bars[i].setProgress(parts[i]);
            bars[i].setOnSeekBarChangeListener(listener);
            layout.addView(bars[i]);
        }
        return layout;
    }

    private int chosenColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // bars stays null until a dialog view has been built, and a cancelled dialog leaves the
        // stored colour as it was.
        if (!positiveResult || bars == null) return;
        int chosen = chosenColor();
        if (callChangeListener(chosen)) setColor(chosen);
    }
}
