/*
 * Handles boot, app-launch and phone-call broadcasts. On boot it sets RCGApplication.mbooted,
 * registers a ScreenReceiver, starts AlarmActivationService and turns off AlarmService media and
 * toast. The broadcast sent by MainActivity only re-registers the screen receiver. Call starts
 * stop AlarmService, broadcast call.started and flag the activation service. Call ends broadcast
 * call.ended and, when the call lasted over ten seconds and pref_magles_activation is on, start
 * AlarmService. alarmOn is read from preferences on every onReceive before the superclass
 * handling.
 */
package com.lanlavex.magles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    private int alarmType;
    private int alarmVoiceID;
    private int alarmVolume;
    private boolean alarmOn = true;
    /**
     * Static because a new receiver object can serve each broadcast; the one registered
     * ScreenReceiver has to stay reachable so it can be unregistered later.
     */
    private static BroadcastReceiver mReceiver;
    private AlarmActivationService instance;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Taken fresh on every broadcast and can be null, so each call callback checks it before
        // setting the active-call flag.
        instance = AlarmActivationService.getInstance();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                RCGApplication.mbooted = true;
                RegisterScreenReceiver(context);
                //start AlarmActivationService
                Intent intentStartAlarmActivation = new Intent(context.getApplicationContext(), AlarmActivationService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentStartAlarmActivation);
                } else {
                    context.startService(intentStartAlarmActivation);
                }
                //turn off AlarmService media and toast
                AlarmService alarmService = AlarmService.getInstance();
                alarmService.setMediaActive(false);
                alarmService.setToastActive(false);
            }

            //re-register the screen receiver
            if (intent.getAction().equals("com.lanlavex.magles.from.activity")) {
                RegisterScreenReceiver(context);
            }
        }

        if (sharedPreferences != null) {
            // Defaults to true when the switch was never set; RunAlarm plays only while this is
            // true.
            alarmOn = sharedPreferences.getBoolean("pref_magles_activation", true);
        }
        // Runs after alarmOn is refreshed, so any call callback reached from here uses the current
        // setting.
        super.onReceive(context, intent);
    }
    private void RegisterScreenReceiver(Context context) {
        // register receiver that handles screen on and screen off logic
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The previous receiver is removed first, so repeated boots or launches do not stack
        // several ScreenReceivers on the application context.
        if (mReceiver != null)
            context.getApplicationContext().unregisterReceiver(mReceiver);
        mReceiver = new ScreenReceiver();
        context.getApplicationContext().registerReceiver(mReceiver, filter);
    }
    private void RunAlarm(Context context) {
        if (alarmOn) {
            Intent startServiceIntent = new Intent(context, AlarmService.class);
            // request_type 2 is the same value MaglesFragment sends when its voice changes.
            startServiceIntent.putExtra("request_type", 2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        }
    }
    @Override
    protected void onIncomingCallStarted(Context context, String number, Date start) {
        context.stopService(new Intent(context, AlarmService.class));
        Intent alarmOnIntent = new Intent("com.lanlavex.magles.call.started");
        context.sendBroadcast(alarmOnIntent);
        if(instance != null) instance.setActiveCall(true);
    }
    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start){
        Intent alarmOnIntent = new Intent("com.lanlavex.magles.call.started");
        context.sendBroadcast(alarmOnIntent);
        if(instance != null) instance.setActiveCall(true);
        context.stopService(new Intent(context, AlarmService.class));
    }
    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end){
        context.stopService(new Intent(context, AlarmService.class));
        Intent alarmOffIntent = new Intent("com.lanlavex.magles.call.ended");
        context.sendBroadcast(alarmOffIntent);
        if(instance != null) instance.setActiveCall(false);
        // Times are in milliseconds: a call from 10:00:00 to 10:00:08 gives 8000 and plays
        // nothing; exactly 10000 also plays nothing, and 10001 plays.
        long dur = (end.getTime()-start.getTime());
        if(dur > 10000){
            RunAlarm(context);
        }
    }
    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        context.stopService(new Intent(context, AlarmService.class));
        Intent alarmOffIntent = new Intent("com.lanlavex.magles.call.ended");
        context.sendBroadcast(alarmOffIntent);
        if(instance != null) instance.setActiveCall(false);
        long dur = (end.getTime()-start.getTime());
        if (dur > 10000) {
            RunAlarm(context);
        }
    }
    @Override
    protected void onMissedCall(Context context, String number, Date start){
        // A missed call only broadcasts the end and clears the call flag; it never plays the
        // alarm.
        Intent alarmOffIntent = new Intent("com.lanlavex.magles.call.ended");
        context.sendBroadcast(alarmOffIntent);
        if(instance != null) instance.setActiveCall(false);
    }
}
