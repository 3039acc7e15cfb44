/*
 * Starts a GrsUrlTask as soon as it is constructed, then acts as the HTTP callback for the room id
 * reply. A non-empty room id fetches the block app list and starts screen capture for that room.
 * Any other outcome ends in the presenter's connect-failed screen.
 */
package app.roomid.model;

import android.text.TextUtils;

import app.presenter.connect.ConnectPresenter;
import app.text.links.GrsUrlTask;
import app.device.DeviceUtils;

import com.huawei.hwremotedesktop.controller.ShareController;
import com.huawei.hwremotedesktop.net.DataInfoResponse;
import com.huawei.hwremotedesktop.net.OkHttpCallBack;

public class RoomIdModel extends OkHttpCallBack<DataInfoResponse<String>> {

    public ConnectPresenter view;

    public GrsUrlTask roomIdTask;

    public RoomIdModel(ConnectPresenter view) {
        this.view = view;
        roomIdTask = new GrsUrlTask();
        // The task starts running from the constructor, so creating the model is enough to begin
        // the request.
        roomIdTask.execute();
    }

    @Override
    public void success(DataInfoResponse<String> response) {
        String roomId;
        if (response != null && response.getData() != null) {
            roomId = response.getData().getResult();
            if (!TextUtils.isEmpty(roomId)) {
                // The block app list is requested before screen capture starts for the same room.
                ShareController.getInstance().getBlockAppList(roomId);
                view.startScreenCapture(roomId);
                return;
            }
            DeviceUtils.reportErrorCode(9, response.getCode());
        } else {
            // A null reply shows the failure message and returns. Data with an empty result is reported
            // under code 9, then falls through to the failure message.
            if (response == null) {
                app.util.DeviceUtils.logRdDebug("PluginRoomIdModelImpl", "dataInfo is null");
                view.showConnectFailed();
                return;
            }
        }
        view.showConnectFailed();
    }

    @Override
    public void failure(int code, Exception exception) {
        // Transport failures are reported under code 9, the same code used for an empty result.
        DeviceUtils.reportErrorCode(9, code);
        app.util.DeviceUtils.logRdError("PluginRoomIdModelImpl", "OkHttp callback on failure");
        view.showConnectFailed();
    }
}
