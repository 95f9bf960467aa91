/*
 * Stand-in for the ResultStatus parcelable of the AutoMapa navigation app's API (the app and its
 * API library can't be had here): the outcome of one navigation call, a success flag and a message.
 * Only the members the terminal calls.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultStatus implements Parcelable {
    private final boolean success;
    private final String message;

    public ResultStatus(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ResultStatus{success=" + success + ", message=" + message + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<ResultStatus> CREATOR = new Parcelable.Creator<ResultStatus>() {
        public ResultStatus createFromParcel(Parcel in) {
            return new ResultStatus(in.readInt() != 0, in.readString());
        }

        public ResultStatus[] newArray(int size) {
            return new ResultStatus[size];
        }
    };
}
