/*
 * Keeps one ongoing notification showing the running project's name and the time elapsed since its
 * record started, refreshed every second. Each start asks DBHelper for an open time record. If one
 * is found, getInfo stores its label and start time in the shared fields gProjectName and
 * gTimestamp and restarts the startTimer loop on mHandler; each pass of that loop calls
 * showNotification and reposts itself. If none is found, or the service is destroyed,
 * clearNotifications cancels the notification and stops the loop, and the lookup path also calls
 * stopSelf.
 */
package com.dallerex.projecttime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

public class NotificationService extends Service {

    String gProjectName = "";
    Long gTimestamp = 0L;
    private static final String TAG = "NotificationService";
    private Handler mHandler = new Handler();
    private final int REFRESH_RATE = 1000; //1 second refresh rate

    /**
     * The intent is never read, so every start repeats the same database lookup. START_STICKY asks
     * the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "Service already running.. ");
        DBHelper db = new DBHelper(this);
        // A result of -1 is treated as "no open time record".
        Integer time_id = db.getOpenTime(-1);
        if (time_id != -1) {
            Log.d(TAG, "Found active time records..");
            getInfo(time_id);

        } else {
            Log.d(TAG, "Found no open records");
            clearNotifications();
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Repeats the open-record lookup from onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.d(TAG, "Starting Notification Service..");
        DBHelper db = new DBHelper(this);
        Integer time_id = db.getOpenTime(-1);
        if (time_id != -1) {
            getInfo(time_id);
        } else {
            Log.d(TAG, "Found no open records");
            clearNotifications();
            stopSelf();
        }
    }

    /**
     * Reads the time record by position: index 0 is the start timestamp and index 3 is the project
     * id. The project's name is index 0 of its project data. The number of active time ids decides
     * how many other running projects the label mentions.
     */
    private void getInfo(Integer time_id) {

        DBHelper db = new DBHelper(this);
        ArrayList<String> time_data = db.getTimeData(time_id);
        ArrayList<String> time_ids = db.getActiveTimeIds();
        Long start_timestamp = Long.parseLong(time_data.get(0));
        Long stop_timestamp = Long.parseLong(time_data.get(1));
        int project_id = Integer.parseInt(time_data.get(3));
        ArrayList<String> project_data = db.getProjectData(project_id);
        String currentItem = project_data.get(0);
        Integer num_running = time_ids.size();
        Log.d(TAG, "Active IDs = " + num_running);

        // The other running projects are counted in the label: 3 active records give "Name (and 2
        // others)", 2 give "Name (and 1 other)", and 1 leaves the name alone.
        if (num_running > 1) {
            if (num_running > 2) {
                currentItem += " (and " + (num_running - 1) + " others)";
            } else {
                currentItem += " (and 1 other)";
            }
        }

        gProjectName = currentItem;
        gTimestamp = start_timestamp;

        // Removing pending callbacks first keeps a single loop running. Without it, each new start
        // command would add another loop that posts every second.
        mHandler.removeCallbacks(startTimer);
        mHandler.postDelayed(startTimer, 0);

    }

    /**
     * Runs on the handler's thread and reposts itself REFRESH_RATE ms later, so it repeats until
     * clearNotifications removes it.
     */
    private Runnable startTimer = new Runnable() {

        public void run() {
            showNotification();
            mHandler.postDelayed(this, REFRESH_RATE);
        }
    };

    private void showNotification() {

        String projectTitle = gProjectName;
        Long startTimestamp = gTimestamp;

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping opens MainActivity. FLAG_UPDATE_CURRENT with request code 0 updates the same
        // PendingIntent on every refresh instead of creating new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Elapsed time is now minus the stored start, shown as HH:MM:SS. For example, 3,725,000 ms
        // shows as "Name - 01:02:05".
        String timeDisplay = projectTitle + " - " + RFHelper.convert_long_to_time_string((System.currentTimeMillis() - startTimestamp), false);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notify_002")
                .setSmallIcon(R.drawable.ic_stat_projecttime_logo_72x72_color_w_trans)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(timeDisplay);

        notificationBuilder.setSound(null);
        notificationBuilder.setVibrate(new long[]{-1});
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.build();

        // FLAG_NO_CLEAR stops the user from swiping it away, so it goes only through
        // clearNotifications' cancel(0).
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        notification.defaults = 0;
        notification.vibrate = new long[]{-1};

        // On O and later the builder's "notify_002" channel must exist before posting, so it is
        // registered here with low importance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("notify_002", "Channel human readable title", NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each tick replaces the previous notification instead of adding
        // another one.
        notificationManager.notify(0, notification);
    }

    /**
     * Cancels the notification and also removes the timer callback. If only the cancel ran, the
     * next tick would post the notification again within a second.
     */
    private void clearNotifications() {
        Log.d(TAG, "Clearing Notification..");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        mHandler.removeCallbacks(startTimer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Stopping Notification Service..");
        clearNotifications();

    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
