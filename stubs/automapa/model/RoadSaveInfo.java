/*
 * Stand-in for the RoadSaveInfo parcelable of the AutoMapa navigation app's API (the app and its API
 * library can't be had here): the answer to saving the road. The terminal only logs it (toString), so it
 * carries nothing else.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadSaveInfo implements Parcelable {

    public RoadSaveInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<RoadSaveInfo> CREATOR = new Parcelable.Creator<RoadSaveInfo>() {
        public RoadSaveInfo createFromParcel(Parcel in) {
            return new RoadSaveInfo();
        }

        public RoadSaveInfo[] newArray(int size) {
            return new RoadSaveInfo[size];
        }
    };
}
