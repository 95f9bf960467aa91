/*
 * Stand-in for the RoadInfo parcelable of the AutoMapa navigation app's API (the app and its API
 * library can't be had here): the answer to a road-info request, of which the terminal reads only
 * the nested result status.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadInfo implements Parcelable {
    private final ResultStatus resultStatus;

    public RoadInfo(ResultStatus resultStatus) {
        this.resultStatus = resultStatus;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "RoadInfo{" + resultStatus + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        resultStatus.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<RoadInfo> CREATOR = new Parcelable.Creator<RoadInfo>() {
        public RoadInfo createFromParcel(Parcel in) {
            return new RoadInfo(ResultStatus.CREATOR.createFromParcel(in));
        }

        public RoadInfo[] newArray(int size) {
            return new RoadInfo[size];
        }
    };
}
