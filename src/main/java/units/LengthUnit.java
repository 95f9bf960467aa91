package units;

import measure.UnitCodes;

public enum LengthUnit {
    meter(1, UnitCodes.METER),
    kilometer(1000, UnitCodes.KILOMETER),
    statuteMile(1609.344, UnitCodes.STATUTE_MILE),
    nauticalMile(1852, UnitCodes.NAUTICAL_MILE),
    foot(0.3047999995367040010000, UnitCodes.FOOT);

    private final double factor;
    private final int code;

    /**
     * Each factor is the length of one unit in meters, so meters = value × factor; 3 kilometers
     * gives 3000.
     */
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
