package app.audio.route.callback;

import android.content.BroadcastReceiver;

import com.huawei.allplatform.audiorouter.RoomAudioManager;

/**
 * Run by RoomAudioManager once the room's audio mode is back after a phone call ended: brings a
 * bluetooth route back to SCO and reports the route now in use.
 */
public class SideIndexView implements RoomAudioManager.Callback {
    private final BroadcastReceiver receiver;

    /**
     * @param receiver the phone state receiver that saw the call end
     */
    public SideIndexView(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onInvoke() {
        RoomAudioManager manager = RoomAudioManager.getInstance();
        if (manager.isConfScenario() && manager.curRouteState == 3) {
            manager.routerHelper.bluetoothSco(true);
        }
        manager.onChangeAudioOutPut();
    }
}
