/*
 * Keeps a stored int inside minValue..maxValue wherever it is read or written, using the bounds in
 * force at that moment, so setMinValue and setMaxValue belong before the value is loaded or the
 * dialog opens. onSetInitialValue clamps the loaded value and writes it back, and the picker is
 * bounded to the same range. On OK, the picked value is clamped again, offered to the change
 * listener and stored.
 */
package app.data;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.NumberPicker;

/**
 * A whole number stored as an int under the preference key and kept between the minimum and
 * maximum value; the dialog offers only numbers in that range.
 */
public class TimeoutPreference extends DialogPreference {
    private int minValue = 0;
    private int maxValue = 100;
    private int defaultTimeout = 0;
    private int value;
    private NumberPicker picker;

    public TimeoutPreference(Context context) {
        super(context, null);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setTimeoutKeyDefault(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
        setDefaultValue(defaultTimeout);
    }

    private int limit(int v) {
        if (v < minValue) return minValue;
        if (v > maxValue) return maxValue;
        return v;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, defaultTimeout);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // With a minimum of 5 and a maximum of 60, a stored 90 becomes 60 and is written back.
        int v = restore ? getPersistedInt(defaultTimeout) : (defaultValue instanceof Integer ? (Integer) defaultValue : defaultTimeout);
        value = limit(v);
        persistInt(value);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(limit(getPersistedInt(value)));
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult || picker == null) return;
        // Clearing focus makes the picker take a number that is still being typed before getValue
        // reads it.
        picker.clearFocus();
        int v = limit(picker.getValue());
        if (callChangeListener(v)) {
            value = v;
            persistInt(value);
            notifyChanged();
        }
    }
}
