/*
 * Drives the background parts: phone state broadcasts, the periodic alarm that
 * AlarmActivationService schedules, the boot and screen broadcasts, the notification's mute action
 * and AlarmService playback. Each test sets preferences, sends a broadcast or fires the alarm,
 * then checks the last started service and its request_type, or what the media player and toast
 * show.
 */
package com.lanlavex.magles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

public class BackgroundTest extends AppTest {

    private static void phoneState(String state) {
        // Sent to the whole app so every receiver for the action sees it; idle then lets them run.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    private static AlarmActivationService startAlarmActivation(Intent intent) {
        // Runs the service's onCreate and one onStartCommand with the given intent, no flags and
        // start id 1.
        return Robolectric.buildService(AlarmActivationService.class, intent).create().startCommand(0, 1).get();
    }

    /** Schedules the periodic alarm, fires it and runs the start it makes. */
    private static void fireAlarm() {
        startAlarmActivation(new Intent(app(), AlarmActivationService.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Clearing before firing makes the alarm's start the only one recorded. Clearing again
        // afterwards leaves the list holding only what the second run starts.
        shadowOf(app()).clearStartedServices();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent fired = shadowOf(app()).getNextStartedService();
        shadowOf(app()).clearStartedServices();
        startAlarmActivation(fired);
    }

    private static AlarmService play(int requestType, int durationMs, int rawId) {
        // ShadowMediaPlayer prepares only sources it knows, so the raw resource is registered
        // under its android.resource URI with the given duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + rawId),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return Robolectric.buildService(AlarmService.class, new Intent(app(), AlarmService.class)
                .putExtra("request_type", requestType)).create().startCommand(0, 1).get();
    }

    @Test
    public void callLongerThanTenSecondsPlaysTheMajlisZikr() throws InterruptedException {
        // A dialled call that ends at once starts nothing and stops AlarmService.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(lastStartedService());
        assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The call length is measured with the wall clock, so the test really waits past ten
        // seconds.
        Thread.sleep(10_100);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // An answered call of over ten seconds then starts AlarmService with request 2.
        assertTrue(started(AlarmService.class, 2));
    }

    @Test
    public void callInProgressKeepsThePeriodicAlarmSilentAndMissedCallClearsIt() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // While the phone rings, the fired alarm starts nothing.
        fireAlarm();
        assertNull(lastStartedService());
        // Ringing then idle is a missed call, which plays nothing, and the next alarm again starts
        // request 3.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(lastStartedService());
        fireAlarm();
        assertTrue(started(AlarmService.class, 3));
    }

    @Test
    public void periodicAlarmIsSilentWhileAsleepOrWithAzkarOff() {
        long now = System.currentTimeMillis();
        // A sleep window from an hour before now to an hour after keeps the alarm silent while
        // sleep mode is on.
        prefs().edit().putBoolean("pref_azkar_sleep_activation", true)
                .putLong("sleep_from", now - 3_600_000).putLong("sleep_to", now + 3_600_000).apply();
        fireAlarm();
        assertNull(lastStartedService());
        // With sleep mode off but azkar off, the alarm is still silent.
        prefs().edit().putBoolean("pref_azkar_sleep_activation", false).putBoolean("pref_azkar_activation", false).apply();
        fireAlarm();
        assertNull(lastStartedService());
    }

    @Test
    public void nextAlarmIsAtTheNextMultipleOfThePeriodAndShownInTheNotification() {
        // With a 15 minute period the next alarm falls on the next quarter hour, so 10:07 gives
        // 10:15:00.
        prefs().edit().putString("pref_azkar_repeat_duration", "15").apply();
        long now = System.currentTimeMillis();
        AlarmActivationService service = startAlarmActivation(new Intent(app(), AlarmActivationService.class));
        // Read through getNextAlarmClock, so the service schedules it as an alarm clock.
        long at = ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock().getTriggerTime();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(at);
        //a minute may tick over between the two clock reads
        assertTrue(at > now && at <= now + 16 * 60_000);
        assertEquals(0, next.get(Calendar.MINUTE) % 15);
        assertEquals(0, next.get(Calendar.SECOND));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is next_zekr followed by the trigger time as GetCalenderValue
        // formats it.
        assertEquals(service.getString(R.string.next_zekr) + service.GetCalenderValue(next),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        next.set(Calendar.HOUR_OF_DAY, 12);
        next.set(Calendar.MINUTE, 5);
        // GetCalenderValue uses a 12-hour clock: hour 12 shows as 12 with pm_str, and hour 0 shows
        // as 12 with am_str.
        assertEquals("12:05 " + service.getString(R.string.pm_str), service.GetCalenderValue(next));
        next.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals("12:05 " + service.getString(R.string.am_str), service.GetCalenderValue(next));
    }

    @Test
    public void muteOnceStopsPlayback() throws Exception {
        AlarmActivationService service = startAlarmActivation(new Intent(app(), AlarmActivationService.class));
        // Sends the first notification action's PendingIntent as a tap would, and the resulting
        // broadcast stops AlarmService.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsSchedulingAndScreenReceiverAnswersScreenOnAndOff() {
        // Boot sets mbooted and starts AlarmActivationService, and after that the screen
        // broadcasts reach ScreenReceiver.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(RCGApplication.mbooted);
        assertEquals(AlarmActivationService.class.getName(), lastStartedService().getComponent().getClassName());
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(started(AlarmService.class, 4));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(started(AlarmService.class, 5));

        // With pref_screen_activation off, the same broadcast starts nothing.
        prefs().edit().putBoolean("pref_screen_activation", false).apply();
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(lastStartedService());
    }

    @Test
    public void playbackPlaysTheVoiceAtItsVolumeAndToastsTheText() {
        // Voice 4 at volume 30 plays g2_4 at player volume 0.3, which is 30 out of 100, and toasts
        // zikr_4.
        prefs().edit().putString("pref_azkar_voice", "4").putInt("pref_azkar_volume", 30).apply();
        // The player is read from AlarmService's mediaPlayer field, and 1500 ms is the duration
        // registered for the source.
        MediaPlayer player = ReflectionHelpers.getField(play(3, 1500, R.raw.g2_4), "mediaPlayer");
        assertEquals(R.raw.g2_4, shadowOf(player).getSourceResId());
        assertEquals(1500, player.getDuration());
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001);
        assertTrue(player.isPlaying());
        assertEquals(app().getString(R.string.zikr_4), ShadowToast.getTextOfLatestToast());

        //silent mode mutes the Majlis voice; the text still shows
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        player = ReflectionHelpers.getField(play(2, 1000, R.raw.g1_00), "mediaPlayer");
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.001);
        assertEquals(app().getString(R.string.thekr), ShadowToast.getTextOfLatestToast());

        //the master switch off: nothing plays
        prefs().edit().putBoolean("app_activation", false).apply();
        assertNull(ReflectionHelpers.getField(play(2, 1000, R.raw.g1_00), "mediaPlayer"));
    }
}
