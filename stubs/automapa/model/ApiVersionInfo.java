/*
 * Stand-in for the ApiVersionInfo parcelable of the AutoMapa navigation app's API (the app and its API
 * library can't be had here): the version of the navigation API. The terminal only logs it (toString), so it
 * carries nothing else.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiVersionInfo implements Parcelable {

    public ApiVersionInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ApiVersionInfo> CREATOR = new Parcelable.Creator<ApiVersionInfo>() {
        public ApiVersionInfo createFromParcel(Parcel in) {
            return new ApiVersionInfo();
        }

        public ApiVersionInfo[] newArray(int size) {
            return new ApiVersionInfo[size];
        }
    };
}
