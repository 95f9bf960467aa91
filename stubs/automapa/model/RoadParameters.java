/*
 * Stand-in for the RoadParameters parcelable of the AutoMapa navigation app's API (the app and its API
 * library can't be had here): the parameters of the planned road. The terminal only logs it (toString), so it
 * carries nothing else.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadParameters implements Parcelable {

    public RoadParameters() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<RoadParameters> CREATOR = new Parcelable.Creator<RoadParameters>() {
        public RoadParameters createFromParcel(Parcel in) {
            return new RoadParameters();
        }

        public RoadParameters[] newArray(int size) {
            return new RoadParameters[size];
        }
    };
}
