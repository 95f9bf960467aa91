/*
 * Stand-in for the VersionInfo parcelable of the AutoMapa navigation app's API (the app and its API
 * library can't be had here): the version of the navigation app. The terminal only logs it (toString), so it
 * carries nothing else.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionInfo implements Parcelable {

    public VersionInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<VersionInfo> CREATOR = new Parcelable.Creator<VersionInfo>() {
        public VersionInfo createFromParcel(Parcel in) {
            return new VersionInfo();
        }

        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };
}
