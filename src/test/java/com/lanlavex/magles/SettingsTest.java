/*
 * Robolectric tests that open settings screens through the activity's navigation, change
 * preferences on the shown PreferenceFragmentCompat, and check stored values, summaries, started
 * services and a snackbar. Each test calls open first, because it sets activity, which shown and
 * the snackbar lookup depend on. open also clears the record of started services, so later checks
 * see only services started by the test's own changes.
 */
package com.lanlavex.magles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {
    private MainActivity activity;

    /**
     * Started services are cleared after navigating, so anything started while the screen opened
     * does not count toward the test's assertions.
     */
    private PreferenceFragmentCompat open(int itemId) {
        activity = launch();
        navigate(activity, itemId);
        shadowOf(app()).clearStartedServices();
        return shown();
    }

    /**
     * The fragment is looked up again on every call, so after navigating again it returns the new
     * fragment, not the one open returned.
     */
    private PreferenceFragmentCompat shown() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /**
     * Works on whichever dialog was shown most recently, so two calls in a row handle two dialogs
     * in order. idle after the click lets posted work run before the next step reads state.
     */
    private void pickTime(int hourOfDay, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hourOfDay, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Turns stored millis into minutes since midnight in the default time zone, for example 22:30
     * gives 22 * 60 + 30 = 1350.
     */
    private static int minuteOfDay(long millis) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE);
    }

    @Test
    public void majlisVoicePlaysThroughRequestTwoAndSwitchShowsSnackbar() {
        PreferenceFragmentCompat magles = open(R.id.nav_magles);
        ListPreference voice = magles.findPreference("pref_magles_voice");
        // The summary must follow the chosen entry both before and after setValue.
        assertEquals(voice.getEntry(), voice.getSummary());
        voice.setValue("1");
        assertTrue(started(AlarmService.class, 2));
        assertEquals(voice.getEntry(), voice.getSummary());

        magles.findPreference("pref_magles_activation").performClick();
        idle();
        // The snackbar view is only looked for after idle has let the click's effects run.
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.pref_magles_activation_disabled), snackbar.getText().toString());
    }

    @Test
    public void screenShownAgainLeavesNoListenerBehind() {
        PreferenceFragmentCompat left = open(R.id.nav_magles);
        // Navigating to the same item again replaces the fragment, so left is detached while the
        // new screen still saves the volume.
        navigate(activity, R.id.nav_magles);
        ((SeekBarPreference) shown().findPreference("pref_magles_volume")).setValue(30);
        assertFalse(left.isAdded());
        assertEquals(30, prefs().getInt("pref_magles_volume", 0));
    }

    @Test
    public void azkarChangesPlayOrReschedule() {
        PreferenceFragmentCompat azkar = open(R.id.nav_azkar);
        ((ListPreference) azkar.findPreference("pref_azkar_voice")).setValue("5");
        assertTrue(started(AlarmService.class, 3));
        // Cleared between changes so lastStartedService reflects only the next preference change.
        shadowOf(app()).clearStartedServices();
        ((ListPreference) azkar.findPreference("pref_azkar_repeat_duration")).setValue("15");
        assertEquals(AlarmActivationService.class.getName(), lastStartedService().getComponent().getClassName());
        shadowOf(app()).clearStartedServices();
        azkar.findPreference("pref_azkar_sleep_activation").performClick();
        assertEquals(AlarmActivationService.class.getName(), lastStartedService().getComponent().getClassName());

        SeekBarPreference volume = azkar.findPreference("pref_azkar_volume");
        volume.setValue(70);
        // The volume summary is the label string followed by ": " and the value.
        assertEquals(activity.getString(R.string.pref_azkar_volume_summary) + ": 70", volume.getSummary().toString());
    }

    @Test
    public void sleepWindowDialogStoresBothTimes() {
        PreferenceFragmentCompat azkar = open(R.id.nav_azkar);
        // Without any stored times, the summary shows the range 00:00 - 06:00.
        assertEquals("00:00 - 06:00", azkar.findPreference("pref_azkar_sleep_duration").getSummary().toString());
        azkar.findPreference("pref_azkar_sleep_duration").performClick();
        // The first pick sets the start and the second sets the end. 05:15 is earlier than 22:30,
        // so the window crosses midnight and both times are stored as picked.
        pickTime(22, 30);
        pickTime(5, 15);
        assertEquals(22 * 60 + 30, minuteOfDay(prefs().getLong("sleep_from", 0)));
        assertEquals(5 * 60 + 15, minuteOfDay(prefs().getLong("sleep_to", 0)));
        assertEquals("22:30 - 05:15", azkar.findPreference("pref_azkar_sleep_duration").getSummary().toString());
    }

    @Test
    public void screenStoresItsVoicesAndVolume() {
        PreferenceFragmentCompat screen = open(R.id.nav_screen);
        // These values are already stored when the screen opens, before any change is made.
        assertEquals("3", prefs().getString("pref_screenon_voice", null));
        assertEquals("8", prefs().getString("pref_screenoff_voice", null));
        ((ListPreference) screen.findPreference("pref_screenon_voice")).setValue("11");
        assertTrue(started(AlarmService.class, 4));
        ((ListPreference) screen.findPreference("pref_screenoff_voice")).setValue("2");
        assertTrue(started(AlarmService.class, 5));
        ((SeekBarPreference) screen.findPreference("pref_screen_volume")).setValue(20);
        assertEquals("11", prefs().getString("pref_screenon_voice", null));
        assertEquals("2", prefs().getString("pref_screenoff_voice", null));
        assertEquals(20, prefs().getInt("pref_screen_volume", 0));
        assertEquals(activity.getString(R.string.pref_screen_volume_summary) + ": 20",
                screen.findPreference("pref_screen_volume").getSummary().toString());
    }
}
