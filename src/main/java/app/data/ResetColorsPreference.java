package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import pl.pridatro.terminal.TerminalSettings;

/**
 * Confirmation dialog that, on OK, puts the colours of the stand/zone board ("Stan w rejonach")
 * back to their defaults: TerminalSettings.loadStatusColors takes them from the colour resources,
 * and each colour key of the board is stored again with its default.
 */
public class ResetColorsPreference extends DialogPreference {

    public ResetColorsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) return;

        TerminalSettings.loadStatusColors();

        String[] keys = { TerminalSettings.keySnpColorRegion, TerminalSettings.keySnpColorDriveFree,
                TerminalSettings.keySnpColorDriveBusy, TerminalSettings.keySnpColorBreak, TerminalSettings.keySnpColorPole };
        int[] colors = { TerminalSettings.snpRegionNumber, TerminalSettings.snpDriveFree,
                TerminalSettings.snpDriveBusy, TerminalSettings.snpBreak, TerminalSettings.snpPole };

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putInt(keys[i], colors[i]);
        }
        editor.commit();

        // The colour rows on the same screen show the new values at once.
        for (int i = 0; i < keys.length; i++) {
            Preference preference = findPreferenceInHierarchy(keys[i]);
            if (preference instanceof ColorPreference) ((ColorPreference) preference).setColor(colors[i]);
        }
    }
}
