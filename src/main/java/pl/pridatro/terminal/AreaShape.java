/*
 * Holds one area's number, a code, a polygon as parallel latitude and longitude lists, and its
 * default and currently active zone codes.
 */
package pl.pridatro.terminal;

import java.util.ArrayList;

/**
 * Represents a geographic zone (polygon) with latitude/longitude coordinates.
 */
public class AreaShape {
    int number = 0;
    int code = 0;
    public ArrayList<Double> latitudes = new ArrayList<>();
    public ArrayList<Double> longitudes = new ArrayList<>();
    /**
     * zone is reset to this value whenever a schedule mapping is applied.
     */
    int defaultZone = 0;
    int zone = 0;

    public void addPoint(double lat, double lon) {
        latitudes.add(lat);
        longitudes.add(lon);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
