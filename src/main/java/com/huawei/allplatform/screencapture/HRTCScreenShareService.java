/*
 * Foreground service that turns the screen-capture permission result carried in its start intent
 * into a MediaProjection and hands it to HRTCScreenShareManager. onStartCommand first posts an
 * ongoing notification and enters the foreground. It then reads the code and data extras and asks
 * MediaProjectionManager for the projection. Any exception, including one from a null intent, ends
 * in setMediaProjection(null), which reports the failure. onDestroy leaves the foreground.
 */
package com.huawei.allplatform.screencapture;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import com.huawei.allplatform.utils.logger.Logger;

/**
 * 屏幕共享服务类
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HRTCScreenShareService extends Service {
    private static final String TAG = "ScreenShareService";
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // true also removes the notification.
        this.stopForeground(true);
        Logger.i(TAG, "hrtc screen capture service stop");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The service enters the foreground before the projection is requested, as newer
            // Android versions require for media projection.
            createNotificationChannel();

            int code = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            Logger.i(TAG, "setMediaProjection: getData 02");

            MediaProjectionManager mMediaProjectionManager =
                    (MediaProjectionManager) getApplicationContext().getSystemService(
                            MEDIA_PROJECTION_SERVICE);
            MediaProjection projection =
                    mMediaProjectionManager.getMediaProjection(code, data);
            HRTCScreenShareManager.getInstance().setMediaProjection(projection);
        } catch (Exception e) {
            Logger.e(TAG, "onStartCommand: " + e.toString());
            Logger.i(TAG, "setMediaProjection: null");
            HRTCScreenShareManager.getInstance().setMediaProjection(null);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        String channel = "hw_screen_capture_notification";

        // IMPORTANCE_NONE gives the channel the lowest importance.
        NotificationChannel notificationChannel = new NotificationChannel(
                channel, "hw_screen_capture", NotificationManager.IMPORTANCE_NONE);
        notificationManager.createNotificationChannel(notificationChannel);

        builder.setChannelId(channel);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.defaults = Notification.DEFAULT_SOUND;
        // The same notification id is used on every start, so repeated starts replace one
        // notification.
        this.startForeground(72878367, notification);

        Logger.i(TAG, "hrtc screen capture service start");
    }
}
