/*
 * Runs one countdown at a time and, when it expires, treats the stored callback as a
 * ConnectModelImpl. On expiry it releases that model's connection and, if the model is still not
 * connecting, shows its network error and sets its error flag. startTimer and cancelTimer keep
 * isRunning in step with timer, so a second startTimer while a countdown runs is ignored. Ticks
 * arrive once per second and are only logged.
 */
package app.device;

import android.os.CountDownTimer;

import app.connect.callback.ConnectModelImpl;

import app.util.DeviceUtils;

/**
 * CountDownManager
 */
public class CountDownManager {
    public InnerCountDownTimer timer;

    public boolean isRunning = false;

    public CountDownCallback callback;

    /**
     * 构造函数
     *
     * @param callback callback
     */
    public CountDownManager(CountDownCallback callback) {
        this.callback = callback;
    }

    /**
     * 取消倒计时
     */
    public void cancelTimer() {
        // Cancel acts only while a countdown runs; after onFinish isRunning is false, so this does
        // nothing even though timer still holds the finished instance.
        if (isRunning && timer != null) {
            timer.cancel();
            timer = null;
            isRunning = false;
        }
    }

    /**
     * 开始倒计时
     *
     * @param timeMs 倒计时时长
     */
    public void startTimer(long timeMs) {
        // Ignoring a second start keeps the current deadline; to restart with a new length, call
        // cancelTimer first.
        if (isRunning) {
            return;
        }
        timer = new InnerCountDownTimer(timeMs, 1000L);
        timer.start();
        isRunning = true;
    }

    /**
     * 倒计时回调
     */
    public interface CountDownCallback {
    }

    /**
     * 倒计时内部类
     */
    public class InnerCountDownTimer extends CountDownTimer {
        public InnerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            DeviceUtils.logRdDebug("TimeDownManager", "onTick: time = " + millisUntilFinished / 1000L);
        }

        @Override
        public void onFinish() {
            DeviceUtils.logRdDebug("TimeDownManager", "onFinish: timer down!");
            if (callback != null) {
                // The cast requires the callback given to the constructor to be a
                // ConnectModelImpl; any other CountDownCallback throws ClassCastException here.
                ConnectModelImpl model = (ConnectModelImpl) callback;
                model.releaseConnection();
                if (!model.isConnecting) {
                    // 倒计时结束仍未连接，更新状态并标记超时
                    model.view.showNetworkError(model.rtmConnectFailed);
                    model.isConnectError = true;
                }
            }
            // Cleared last, after the callback work, so a later startTimer can begin a fresh
            // countdown.
            isRunning = false;
        }
    }
}
