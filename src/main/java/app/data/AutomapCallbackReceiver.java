/*
 * Receives navigation results through a callback interface stub and turns some of them into
 * app-wide broadcasts. Each callback passes its parcel, an action string and a name to
 * sendCallbackBroadcast, which picks a branch by action alone. Only the road-info and road-load
 * branches build an Intent with "success" and "msg" extras and send it through the stored context.
 * The other branches read the parcel without sending anything. setContext must run before a
 * road-info or road-load callback arrives, because only those two branches use the context.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class AutomapCallbackReceiver extends api.IAutomapCallback.Stub {

    /**
     * Null until setContext is called; only the two broadcasting branches of sendCallbackBroadcast
     * dereference it.
     */
    private Context context;

    @Override
    public void onSetRoadPoint(model.ResultStatus status) {
        // Several callbacks share this result-status action, and branching ignores the tag, so all
        // of them are handled identically.
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER", status, "onSetRoadPoint");
    }

    @Override
    public void onLoadRoad(model.ResultStatus status) {
        // Road-load results take the result-status shape but a separate action, so they reach the
        // broadcasting branch.
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_LOAD_RECEIVER", status, "onLoadRoad");
    }

    @Override
    public void onDeleteRoad(model.ResultStatus status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER", status, "onDeleteRoad");
    }

    @Override
    public void onDeleteRoadPoint(model.ResultStatus status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER", status, "onDeleteRoadPoint");
    }

    @Override
    public void onGetRoadParameters(model.RoadParameters status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_PARAMETERS_RECEIVER", status, "onGetRoadParameters");
    }

    @Override
    public void onGetAmApiVersion(model.ApiVersionInfo status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_API_VERSION_INFO_RECEIVER", status, "onGetAmApiVersion");
    }

    @Override
    public void onGetRoadPoint(model.RoadPoint status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_POINT_RECEIVER", status, "onGetRoadPoint");
    }

    @Override
    public void onSaveRoad(model.RoadSaveInfo status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_SAVE_RECEIVER", status, "onSaveRoad");
    }

    @Override
    public void onInit(model.ResultStatus status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER", status, "onInit");
    }

    @Override
    public void onGetRoadInfo(model.RoadInfo status) {
        // The RoadInfo parcel is unwrapped to its nested ResultStatus before broadcasting.
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_INFO_RECEIVER", status, "onGetRoadInfo");
    }

    @Override
    public void onClose(model.ResultStatus status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER", status, "onClose");
    }

    @Override
    public void onSetRoadParameters(model.ResultStatus status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER", status, "onSetRoadParameters");
    }

    @Override
    public void onCalculateRoad(model.ResultStatus status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER", status, "onCalculateRoad");
    }

    @Override
    public void onGetAmVersion(model.VersionInfo status) {
        sendCallbackBroadcast("pl.pridatro.terminal.AUTOMAPA_CALLBACK_VERSION_INFO_RECEIVER", status, "onGetAmVersion");
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Each cast assumes the parcel type matches the action, so a mismatched pair throws
     * ClassCastException. Null extras throw NullPointerException in any branch that dereferences
     * them. An action that matches no branch does nothing.
     */
    private void sendCallbackBroadcast(String broadcastAction, Parcelable extras, String tag){
        if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_RESULT_STATUS_RECEIVER".equals(broadcastAction)){
            model.ResultStatus parcel = (model.ResultStatus)extras;
            parcel.toString();
            parcel.isSuccess();
        }else if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_INFO_RECEIVER".equals(broadcastAction)){
            // Taking success and message from the nested status gives road-info receivers the same
            // two extras as road-load receivers.
            model.ResultStatus parcel = ((model.RoadInfo) extras).getResultStatus();
            boolean success = parcel.isSuccess();
            String message = parcel.getMessage();
            Intent intent = new Intent(broadcastAction);
            intent.putExtra("success", success);
            intent.putExtra("msg", message);
            // Throws NullPointerException if setContext was never called.
            context.sendBroadcast(intent);
        }else if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_PARAMETERS_RECEIVER".equals(broadcastAction)){
            model.RoadParameters parcel = (model.RoadParameters)extras;
            parcel.toString();
        }else if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_POINT_RECEIVER".equals(broadcastAction)){
            model.RoadPoint parcel = (model.RoadPoint) extras;
            parcel.toString();
        }else if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_VERSION_INFO_RECEIVER".equals(broadcastAction)){
            model.VersionInfo parcel = (model.VersionInfo) extras;
            parcel.toString();
        }else if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_API_VERSION_INFO_RECEIVER".equals(broadcastAction)){
            model.ApiVersionInfo parcel = (model.ApiVersionInfo) extras;
            parcel.toString();
        }else if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_LOAD_RECEIVER".equals(broadcastAction)) {
            model.ResultStatus parcel = (model.ResultStatus) extras;
            parcel.toString();
            boolean success = parcel.isSuccess();
            String message = parcel.getMessage();
            Intent intent = new Intent(broadcastAction);
            intent.putExtra("success", success);
            intent.putExtra("msg", message);
            // The extras are the plain boolean success flag and the message string, not the parcel
            // itself.
            context.sendBroadcast(intent);
        }else if("pl.pridatro.terminal.AUTOMAPA_CALLBACK_ROAD_SAVE_RECEIVER".equals(broadcastAction)) {
            model.RoadSaveInfo parcel = (model.RoadSaveInfo) extras;
            parcel.toString();
        }
    }
}
