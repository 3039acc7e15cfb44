package app.roomid.model;

import android.text.TextUtils;

import app.log.LogUtils;
import app.presenter.connect.ConnectPresenter;
import app.text.links.GrsUrlTask;
import app.util.ReportUtils;

import com.huawei.hwremotedesktop.controller.ShareController;
import com.huawei.hwremotedesktop.net.DataInfoResponse;
import com.huawei.hwremotedesktop.net.OkHttpCallBack;

/**
 * Requests a room id and starts capture with it. Any reply that gives no room id shows the
 * connect-failed message.
 */
public class RoomIdModel extends OkHttpCallBack {

    public ConnectPresenter view;

    public GrsUrlTask roomIdTask;

    public RoomIdModel(ConnectPresenter view) {
        this.view = view;
        // The URL task starts as soon as the model is built.
        roomIdTask = new GrsUrlTask();
        roomIdTask.execute();
    }

    @Override
    public void success(Object dataInfo) {
        DataInfoResponse response = (DataInfoResponse) dataInfo;
        String roomId;
        if (response != null && response.getData() != null) {
            roomId = (String) response.getData().getResult();
            if (!TextUtils.isEmpty(roomId)) {
                ShareController.getInstance().getBlockAppList(roomId);
                view.startScreenCapture(roomId);
                return;
            }
            ReportUtils.reportErrorCode(9, response.getCode());
        } else {
            // A null reply returns without any message. Data with an empty result is reported
            // under code 9, then falls through to the failure message.
            if (response == null) {
                LogUtils.logDebug("PluginRoomIdModelImpl", "dataInfo is null");
                return;
            }
        }
        view.showConnectFailed();
    }

    @Override
    public void failure(int code, Exception exception) {
        ReportUtils.reportErrorCode(9, code);
        LogUtils.logRdError("PluginRoomIdModelImpl", "OkHttp callback on failure");
        view.showConnectFailed();
    }
}
