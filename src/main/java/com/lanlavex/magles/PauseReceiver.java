/*
 * Stops AlarmService on the ACTION_SNOOZE broadcast and ignores any other action.
 */
package com.lanlavex.magles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notification's "mute once" action: stops what AlarmService plays now.
 */
public class PauseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_SNOOZE".equals(intent.getAction())) {
            // stopService goes by the component, so it ends AlarmService whatever request started
            // it.
            context.stopService(new Intent(context, AlarmService.class));
        }
    }
}
