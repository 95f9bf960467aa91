/*
 * Stand-in for the RoadPoint parcelable of the AutoMapa navigation app's API (the app and its API
 * library can't be had here): one point of the planned road. The terminal only logs it (toString), so it
 * carries nothing else.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadPoint implements Parcelable {

    public RoadPoint() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<RoadPoint> CREATOR = new Parcelable.Creator<RoadPoint>() {
        public RoadPoint createFromParcel(Parcel in) {
            return new RoadPoint();
        }

        public RoadPoint[] newArray(int size) {
            return new RoadPoint[size];
        }
    };
}
