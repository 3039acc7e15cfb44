/*
 * Keeps a screen capture session in the foreground while a client is bound. Binding posts a
 * notification on its own channel and starts foreground, typed as media projection from Android 10
 * on, and unbinding leaves foreground and removes the notification.
 */
package com.huawei.hwremotedesktop.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.device.CommonUtils;

/**
 * 屏幕共享服务
 *
 */
public class ScreenCaptureService extends Service {
    public IBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        // A tap on the notification brings back the connect screen that runs the session.
        ComponentName componentName = new ComponentName("com.huawei.hwremotedesktop",
                "com.huawei.hwremotedesktop.activity.connect.ConnectActivity");
        Intent intentNotification = new Intent();
        intentNotification.setComponent(componentName);

        // The same string is used as the channel id, channel name, channel description and
        // notification title.
        final String foreground = "ExternalVideo";
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE stops whoever fires this intent from changing it.
        pendingIntent = PendingIntent.getActivity(this, 0, intentNotification, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(foreground)
                .setContentIntent(pendingIntent);

        NotificationChannel channel;
        // Creating a channel whose id already exists only updates it, so repeated binds do no
        // harm.
        channel = new NotificationChannel(foreground, foreground, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(foreground);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        builder.setChannelId(foreground);
        Notification notification = builder.build();
        // From Android 10 the foreground type is passed explicitly, and the media projection type
        // is what lets capture run in this service.
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }

        binder = new LocalBinder();

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Passing true removes the notification along with the foreground status.
        stopForeground(true);
        binder = null;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Has no methods, so a client gets nothing from binding except the foreground lifecycle.
     */
    public static class LocalBinder extends Binder {
    }
}
