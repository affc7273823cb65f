/*
 * Holds a from time and a to time as epoch millis on the current date. It lets the user change
 * them with two time pickers shown one after the other and stores the result under sleep_from and
 * sleep_to. Only the hour and minute of each value matter to the dialogs and the summary text,
 * which read them back through Calendar.
 */
package com.lanlavex.magles;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.preference.Preference;

import java.util.Calendar;
import java.util.Locale;

/**
 * The azkar sleep window: from and to times of day, kept as the millis of today at that time.
 */
public class SleepDurationClass {
    /**
     * Millis since the epoch for the chosen clock time on the day it was set.
     */
    private long fromTime;
    private long toTime;

    public SleepDurationClass(Context context) {
        //a night's sleep: 00:00 to 06:00
        fromTime = TimeOfDay(0, 0);
        toTime = TimeOfDay(6, 0);
    }

    public long getFromTime() {return fromTime;}
    public long getToTime() {return toTime;}

    /**
     * Sets both times as given. From may be later than to, as in a window of 22:00 to 06:00.
     */
    public void SetDuration(long from, long to) {
        fromTime = from;
        toTime = to;
    }

    public String GetDurationValue() {
        // With the constructor's values this gives "00:00 - 06:00".
        return FormatTime(fromTime) + " - " + FormatTime(toTime);
    }

    //asks for the from time, then the to time, then saves both and shows them in the summary
    public void SetDurationDlg(final Context context, final SharedPreferences preferences, final Preference preference) {
        // The to dialog opens only from the from dialog's callback, so nothing is saved unless
        // both times are picked. Cancelling the second dialog keeps the new from time in this
        // object but stores nothing.
        ShowTimeDlg(context, R.string.sleep_from, fromTime, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                fromTime = TimeOfDay(hourOfDay, minute);
                ShowTimeDlg(context, R.string.sleep_to, toTime, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        toTime = TimeOfDay(hourOfDay, minute);
                        preferences.edit()
                                .putLong("sleep_from", fromTime)
                                .putLong("sleep_to", toTime)
                                .apply();
                        preference.setSummary(GetDurationValue());
                    }
                });
            }
        });
    }

    private static void ShowTimeDlg(Context context, int title, long time, TimePickerDialog.OnTimeSetListener listener) {
        Calendar cal = Calendar.getInstance();
        // The dialog opens at the hour and minute of the current value, in 24-hour form when the
        // device uses it.
        cal.setTimeInMillis(time);
        TimePickerDialog dlg = new TimePickerDialog(context, listener,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
        dlg.setTitle(title);
        dlg.show();
    }

    private static long TimeOfDay(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        // Starts from the current date and time, so the result is today at the given hour and
        // minute with seconds and millis zeroed. For example, 6, 0 gives today at 06:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static String FormatTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Zero-padded 24-hour time, so 6:05 shows as "06:05".
        return String.format(Locale.ENGLISH, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }
}
