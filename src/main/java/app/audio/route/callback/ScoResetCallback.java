package app.audio.route.callback;

import android.content.BroadcastReceiver;

import com.huawei.allplatform.audiorouter.RoomAudioManager;

/**
 * Run by RoomAudioManager once a reconnected bluetooth headset finds the communication mode set:
 * starts SCO again so the call audio goes back to the headset.
 */
public class ScoResetCallback implements RoomAudioManager.Callback {
    private final BroadcastReceiver receiver;

    /**
     * @param receiver the bluetooth receiver that asked for the reset
     */
    public ScoResetCallback(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onInvoke() {
        RoomAudioManager.getInstance().routerHelper.bluetoothSco(true);
    }
}
