/*
 * Reads pref_screen_activation on every broadcast, then starts AlarmService with the request type
 * that matches the screen action. Any other action starts nothing.
 */
package com.lanlavex.magles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.preference.PreferenceManager;

/**
 * Plays the screen zikr: AlarmService request 4 on screen on, 5 on screen off.
 */
public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing setting counts as on.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_screen_activation", true))
            return;
        int requestType;
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            requestType = 4;
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            requestType = 5;
        else
            return;
        Intent startServiceIntent = new Intent(context, AlarmService.class);
        startServiceIntent.putExtra("request_type", requestType);
        // From API 26 a service start from a receiver must use startForegroundService, and the
        // service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startServiceIntent);
        } else {
            context.startService(startServiceIntent);
        }
    }
}
