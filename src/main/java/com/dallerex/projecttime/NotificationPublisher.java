/*
 * Posts a notification that arrives as a broadcast extra, under the integer id sent with it.
 * Before posting it clears the notification's defaults. On Android O and later it first registers
 * the low-importance "notify_002" channel, the same channel id that NotificationService's builder
 * uses.
 */
package com.dallerex.projecttime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        // A missing id extra falls back to 0, the same id NotificationService uses for its timer
        // notification, so that notification would be replaced.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);

        // A defaults value of 0 turns off the default sound, vibration and lights flags for this
        // notification.
        notification.defaults = 0;
        notification.vibrate = new long[]{-1};

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("notify_002", "Channel human readable title", NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(id, notification);
        Log.d("Notification", "We have triggered something..");
    }
}
