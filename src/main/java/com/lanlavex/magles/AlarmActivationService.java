package com.lanlavex.magles;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;

import org.joda.time.LocalTime;

/**
 * Foreground service that schedules the periodic azkar alarm and triggers AlarmService.
 */
public class AlarmActivationService extends Service {

    //singleton service
    private static final AlarmActivationService ServiceInstance = new AlarmActivationService();
    public static AlarmActivationService getInstance() {
        return ServiceInstance;
    }
    private static boolean activeCall = false;
    private static String nextAlarm = "";
    private static Timer timer = null;
    private SharedPreferences preferences;
    private int period;
    private boolean pref_azkar_activation = true;
    private boolean pref_azkar_sleep_activation = true;
    private long sleep_from = 0;
    private long sleep_to = 6;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void setActiveCall(boolean active) {activeCall = active;}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        period = 30;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        final boolean app_activation = preferences.getBoolean("app_activation", true);
        if (app_activation) {
            // Only starts fired by this service's own alarm carry this action. A plain start just
            // reschedules without playing.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.lanlavex.magles.callfrom_AlarmService")) {
                // The wake lock times out after 2*5*60*1000 = 600000 ms (10 minutes), so it is
                // freed even if the release below is never reached.
                RCGApplication.mWakeLock.acquire(2 * 5 * 60 * 1000);
            }
            if (preferences != null) {
                GetPref();
            }
            // The alarm is rescheduled on every start, before anything plays, so the chain of
            // alarms continues even if playback is skipped.
            StartTimer(period);
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.lanlavex.magles.callfrom_AlarmService")) {
                // This reads the preferences again itself, so it does not depend on the GetPref
                // call above having run.
                TimerAction();
            }
            // Runs after StartTimer so the notification shows the nextAlarm text that was just
            // computed.
            startForeground(123, buildForegroundNotification());
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.lanlavex.magles.callfrom_AlarmService")) {
                // This uses the same condition as the acquire, so the lock is released only when
                // it was taken.
                RCGApplication.mWakeLock.release();
            }
            // When the app is disabled, the service is not recreated after being killed, and no
            // new alarm is scheduled.
            return START_STICKY;
        }else
            return START_NOT_STICKY;
    }

    private void GetPref(){
        pref_azkar_activation = preferences.getBoolean("pref_azkar_activation", true);
        pref_azkar_sleep_activation = preferences.getBoolean("pref_azkar_sleep_activation", false);
        SleepDurationClass sd = new SleepDurationClass(this);
        sleep_from = preferences.getLong("sleep_from", sd.getFromTime());
        sleep_to = preferences.getLong("sleep_to", sd.getToTime());
        String str_period = preferences.getString("pref_azkar_repeat_duration", "1");
        // A non-numeric value throws NumberFormatException. The period must be positive, because
        // StartTimer divides by it.
        period = Integer.parseInt(str_period);
    }

    private Notification buildForegroundNotification() {
        String CHANNEL_ID = "MajlisServiceChannel";

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(nextAlarm);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent notificationPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notificationPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        else
            notificationPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        b.setContentIntent(notificationPendingIntent);

        String command = "ACTION_SNOOZE"; //SNOOZE Command
        Intent cancel_intent = new Intent(this, PauseReceiver.class);
        cancel_intent.setAction(command);
        cancel_intent.putExtra("EXTRA_NOTIFICATION_ID", 0);
        PendingIntent pcancel_intent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pcancel_intent = PendingIntent.getBroadcast(this,0,cancel_intent, PendingIntent.FLAG_IMMUTABLE);
        else
            pcancel_intent = PendingIntent.getBroadcast(this,0,cancel_intent,PendingIntent.FLAG_UPDATE_CURRENT);
        b.addAction(R.drawable.ic_mute, getString(R.string.str_mute_once), pcancel_intent);

        return (b.build());
    }

    private void StartTimer(int period) {
        Calendar greg_cal = GregorianCalendar.getInstance();

        greg_cal.setTimeInMillis(System.currentTimeMillis());
        // round up to the next multiple of period minutes
        int min = greg_cal.get(Calendar.MINUTE);
        // This rounds up to the next multiple of period minutes. For example, minute 47 with
        // period 30 gives fact 2, set_min 60 and add_min 13, which lands on the next hour's :00.
        // An exact multiple such as 30 moves a full period ahead to 60, never staying on the
        // current minute.
        int fact = min / period;
        fact++;
        int set_min = fact * period;
        int add_min = set_min - min;

        // Calendar.add carries past 59 into the hour and past midnight into the next day.
        greg_cal.add(Calendar.MINUTE, add_min);
        greg_cal.set(Calendar.SECOND, 0);
        greg_cal.set(Calendar.MILLISECOND, 0);

        Intent alarmIntent = new Intent(this, AlarmActivationService.class);
        alarmIntent.setAction("com.lanlavex.magles.callfrom_AlarmService");
        long next_start;
        // Only the hour and minute of sleep_from and sleep_to are used, and they are moved onto
        // today's date. Inside the sleep window the next start is one period after the sleep ends.
        if (InSleepPeriod(sleep_from, sleep_to, greg_cal) && pref_azkar_sleep_activation){
            Calendar fromToday = Calendar.getInstance();
            Calendar fromS = Calendar.getInstance();
            Calendar toS = Calendar.getInstance();
            Calendar toToday = Calendar.getInstance();
            fromS.setTimeInMillis(sleep_from);
            fromToday.set(Calendar.HOUR_OF_DAY, fromS.get(Calendar.HOUR_OF_DAY));
            fromToday.set(Calendar.MINUTE, fromS.get(Calendar.MINUTE));
            fromToday.set(Calendar.SECOND, 0);
            fromToday.set(Calendar.MILLISECOND, 0);
            toS.setTimeInMillis(sleep_to);
            toToday.set(Calendar.HOUR_OF_DAY, toS.get(Calendar.HOUR_OF_DAY));
            toToday.set(Calendar.MINUTE, toS.get(Calendar.MINUTE));
            toToday.set(Calendar.SECOND, 0);
            toToday.set(Calendar.MILLISECOND, 0);
            long diff = toToday.getTimeInMillis() - fromToday.getTimeInMillis();
            // The window crosses midnight. For 23:00 to 06:00, diff is -17 h, and adding 24 h
            // gives 7 h.
            if (diff < 0)
                diff = diff + 24*60*60*1000; //nextday
            long endSleep = diff + fromToday.getTimeInMillis();
            long duration = (long) period * 60 * 1000;
            next_start = endSleep + duration;
        }else
            next_start = greg_cal.getTimeInMillis();

        Calendar sCal = Calendar.getInstance();
        sCal.setTimeInMillis(next_start);
        // This text is what buildForegroundNotification shows in the notification.
        nextAlarm = getString(R.string.next_zekr) + GetCalenderValue(sCal);

        PendingIntent pendIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The fixed request code and action make every call produce a matching PendingIntent,
            // so AlarmManager replaces the previous alarm instead of adding a second one.
            pendIntent = PendingIntent.getService(this, 234324243, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendIntent = PendingIntent.getService(this, 234324243, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setAlarmClock fires at an exact time and wakes the device. The older APIs use the exact
        // or plain RTC_WAKEUP variants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(greg_cal.getTimeInMillis(), pendIntent);
            RCGApplication.alarmMgr.setAlarmClock(ac, pendIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            RCGApplication.alarmMgr.setExact(AlarmManager.RTC_WAKEUP, greg_cal.getTimeInMillis(), pendIntent);
        else
            RCGApplication.alarmMgr.set(AlarmManager.RTC_WAKEUP, greg_cal.getTimeInMillis(), pendIntent);
    }

    public String GetCalenderValue(Calendar cal){
        String str_am;
        if (cal.get(Calendar.AM_PM) == 0)
            str_am = getString(R.string.am_str);
        else
            str_am = getString(R.string.pm_str);
        // Calendar.HOUR runs 0 to 11, so hour 0 prints as 12 (noon is 12:xx pm). Locale.ENGLISH
        // keeps the digits ASCII.
        int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
        return String.format(Locale.ENGLISH, "%02d:%02d %s", hour, cal.get(Calendar.MINUTE), str_am);
    }

    private void TimerAction(){
        //read preference in case that was not done by caller activity
        GetPref();
        Calendar cur = GregorianCalendar.getInstance();
        boolean in_sleep = InSleepPeriod(sleep_from, sleep_to, cur);
        boolean call_alarm = true;
        // Playback is suppressed while azkar are disabled, while activeCall is set, or during
        // sleep when the sleep option is on.
        if (!pref_azkar_activation  || activeCall)
            call_alarm = false;
        else if (in_sleep && pref_azkar_sleep_activation)
            call_alarm = false;
        if (call_alarm) {
            Intent alarmServiceIntent = new Intent(this, AlarmService.class);

            // Type 3 is routed to ProcessReqThree in AlarmService.
            alarmServiceIntent.putExtra("request_type", 3);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(alarmServiceIntent);
            else
                startService(alarmServiceIntent);
        }
    }

    private boolean InSleepPeriod(long from, long to, Calendar cur_cal) {
        boolean in_sleep;

        Calendar fromS = GregorianCalendar.getInstance();
        fromS.setTimeInMillis(from);
        Calendar toS = GregorianCalendar.getInstance();
        toS.setTimeInMillis(to);
        LocalTime current_time = LocalTime.fromCalendarFields(cur_cal);
        LocalTime from_time = LocalTime.fromCalendarFields(fromS);
        LocalTime to_time = LocalTime.fromCalendarFields(toS);

        // Equal start and end minutes count as asleep all day. Seconds are ignored here.
        if (from_time.getHourOfDay() == to_time.getHourOfDay() && from_time.getMinuteOfHour() == to_time.getMinuteOfHour())
            return true;

        // The first branch covers a window on the same day. The second rules out times outside it,
        // including the gap of a window that crosses midnight (from after to). For 22:00 to 06:00,
        // 23:00 falls to the final else and counts as asleep, while 12:00 does not.
        if (current_time.isAfter(from_time) && current_time.isBefore(to_time))
            in_sleep = true;
        else if (to_time.isAfter(from_time) || (current_time.isBefore(from_time) && current_time.isAfter(to_time)&&from_time.isAfter(to_time)))
            in_sleep = false;
        else
            in_sleep = true;
        return in_sleep;
    }
}
