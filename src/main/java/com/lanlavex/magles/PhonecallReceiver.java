/*
 * Turns the telephony broadcasts into call events. The outgoing-call broadcast only records the
 * dialled number. Each phone state broadcast is mapped to a CALL_STATE constant and compared with
 * the previous one, and it is the transition that picks the abstract callback. Static fields carry
 * the number, start time and direction from one broadcast to the next.
 */
package com.lanlavex.magles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows the phone state across broadcasts and reports each call's start, end or miss.
 * Other actions are left to the subclass.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    //each broadcast gets a new receiver object, so the call's state is kept here
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents or actions are ignored, and so is any action other than the two handled
        // below.
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Any EXTRA_STATE other than ringing or off-hook counts as idle, including a missing
            // one.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr))
                state = TelephonyManager.CALL_STATE_RINGING;
            else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr))
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of the same state is dropped. Because lastState starts as idle, a
        // first idle broadcast fires nothing.
        if (lastState == state)
            return;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                savedNumber = number;
                callStartTime = new Date();
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //answered or dialled: the talk starts now
                callStartTime = new Date();
                // Off-hook right after ringing is an answered incoming call, already reported at
                // ringing. Off-hook from idle is a dialled call, reported with the number saved
                // from the outgoing-call broadcast.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Ringing then idle is a missed call. Ringing, off-hook, idle ends an incoming
                // call, and idle, off-hook, idle ends an outgoing call. Ended calls get the
                // off-hook time as start and now as end.
                if (lastState == TelephonyManager.CALL_STATE_RINGING)
                    onMissedCall(context, savedNumber, callStartTime);
                else if (isIncoming)
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                else
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                break;
        }
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context context, String number, Date start);
    protected abstract void onOutgoingCallStarted(Context context, String number, Date start);
    protected abstract void onIncomingCallEnded(Context context, String number, Date start, Date end);
    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);
    protected abstract void onMissedCall(Context context, String number, Date start);
}
