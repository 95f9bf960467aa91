/*
 * Lists length units, each with the number of metres in one unit and a string resource id for
 * formatting a distance.
 */
package units;

import org.osmdroid.R;

public enum LengthUnit {
    meter(1, R.string.format_distance_meters),
    kilometer(1000, R.string.format_distance_kilometers),
    statuteMile(1609.344, R.string.format_distance_miles),
    nauticalMile(1852, R.string.format_distance_nautical_miles),
    foot(0.3047999995367040010000, R.string.format_distance_feet);

    /**
     * Metres per unit: 3 statute miles are 3 × 1609.344 = 4828.032 m.
     */
    private final double factor;
    private final int code;

    private LengthUnit(double factor, int code) {
        this.factor = factor;
        this.code = code;
    }

    public double getFactor() {
        return factor;
    }

    public int getCode() {
        return code;
    }
}
