/*
 * Creates process-wide handles once when the app process starts and keeps them in static fields:
 * the AlarmManager, a partial wake lock and, on API 26 and later, a notification channel.
 */
package com.lanlavex.magles;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.PowerManager;

public class RCGApplication extends Application {
    //set by CallReceiver on boot, cleared by MainActivity
    public static boolean mbooted = false;
    public static PowerManager.WakeLock mWakeLock;
    public static AlarmManager alarmMgr;

    @Override
    public void onCreate() {
        super.onCreate();
        alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Creating the lock does not hold it; the CPU stays awake only between acquire and
        // release.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "magles:alarm");
        //the channel that AlarmService and AlarmActivationService post to
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound. Creating an existing channel again only updates
            // its name, so doing it on every start is harmless.
            NotificationChannel channel = new NotificationChannel("MajlisServiceChannel",
                    getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
