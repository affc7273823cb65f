/*
 * Builds the azkar settings screen and turns setting changes into service actions. onCreate
 * inflates R.xml.pref_azkar, shows each list's current entry and the sleep range as summaries, and
 * registers for shared-preference changes. onSharedPreferenceChanged then refreshes summaries and
 * starts or restarts AlarmActivationService or AlarmService, and it reports the activation switch
 * to the host through OnFragmentInteractionListener. onAttach must accept the host before onCreate
 * runs. onDetach unregisters the preference listener and stops AlarmService.
 */
package com.lanlavex.magles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import java.util.Locale;

public class AzkarFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds the host activity captured in onCreate; every service start and stop below goes
     * through it, so those calls rely on onCreate having run.
     */
    private Context context;
    private SharedPreferences sharedPreferences;
    private OnFragmentInteractionListener mListener;

    /**
     * The host activity must implement this, which onAttach enforces; it receives a ready-to-show
     * text whenever the activation switch changes.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String msg);
    }

    /**
     * Left empty; the preference hierarchy is added in onCreate from R.xml.pref_azkar instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before the findPreference lookups below, which would otherwise
        // find nothing.
        addPreferencesFromResource(R.xml.pref_azkar);

        context = getActivity();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener sees changes to every key in the default preferences, not only this
        // screen's; onDetach removes it again.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Each list shows its selected entry as its summary; onSharedPreferenceChanged keeps these
        // in step after later edits.
        ListPreference azkar_type = findPreference("pref_azkar_type");
        azkar_type.setSummary(azkar_type.getEntry());
        ListPreference azkar_voice = findPreference("pref_azkar_voice");
        azkar_voice.setSummary(azkar_voice.getEntry());
        ListPreference azkar_repeat_duration = findPreference("pref_azkar_repeat_duration");
        azkar_repeat_duration.setSummary(azkar_repeat_duration.getEntry());

        // Saved sleep_from and sleep_to values win; the SleepDurationClass getters are only the
        // fallback when nothing has been stored yet.
        final SleepDurationClass sleepDurationClass = new SleepDurationClass(getActivity().getApplicationContext());

        long from = sharedPreferences.getLong("sleep_from", sleepDurationClass.getFromTime());
        long to = sharedPreferences.getLong("sleep_to", sleepDurationClass.getToTime());
        sleepDurationClass.SetDuration(from,to);
        Preference sleep_duration_pref = findPreference("pref_azkar_sleep_duration");
        sleep_duration_pref.setSummary(sleepDurationClass.GetDurationValue());
        // A click opens the duration dialog and then starts AlarmActivationService again;
        // returning true marks the click as handled.
        sleep_duration_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                    sleepDurationClass.SetDurationDlg(context, sharedPreferences, sleep_duration_pref);
                    Intent intentStartAlarmActivation = new Intent(context, AlarmActivationService.class);
                    // From Android O on, a service started from the background has to be launched
                    // with startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intentStartAlarmActivation);
                    } else {
                        context.startService(intentStartAlarmActivation);
                    }

                return true;
            }
        });
        /////////////////////// volume range ///////////////////////////
        SeekBarPreference seekBarPreference= findPreference("pref_azkar_volume");
        // 50 is used only when the seek bar is absent; with a stored value of 70 the summary reads
        // "<label>: 70", formatted with English locale rules.
        int volValue = 50;
        if(seekBarPreference != null)
            volValue = seekBarPreference.getValue();
        if(seekBarPreference != null)
            seekBarPreference.setSummary(String.format(Locale.ENGLISH, "%s: %d", getResources().getString(R.string.pref_azkar_volume_summary), volValue));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Failing here means mListener is set for as long as the fragment stays attached.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Detaching the screen also stops any running AlarmService.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        Intent serviceIntentStop = new Intent(context, AlarmService.class);
        context.stopService(serviceIntentStop);
    }
    public static AzkarFragment newInstance() {
        return new AzkarFragment();
    }

    public AzkarFragment() {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Re-read from the activity because onDetach clears mListener; if getActivity() returns
        // null the cast gives null and the activation message below is skipped.
        mListener = (OnFragmentInteractionListener) getActivity();

        // One independent check per key; keys this screen does not handle pass through without
        // effect.
        if (key.equals("pref_azkar_sleep_activation")) {
            Intent intentStartAlarmActivation = new Intent(context, AlarmActivationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentStartAlarmActivation);
            } else {
                context.startService(intentStartAlarmActivation);
            }
        }

        if (key.equals("pref_azkar_voice")) {
            ListPreference listPreference = findPreference("pref_azkar_voice");
            listPreference.setSummary(listPreference.getEntry());
            // The same intent both stops and restarts the service; stopService matches only the
            // component, so the request_type 3 extra reaches the fresh start.
            Intent serviceIntentStop = new Intent(context, AlarmService.class);
            serviceIntentStop.putExtra("request_type", 3);
            context.stopService(serviceIntentStop);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntentStop);
            } else {
                context.startService(serviceIntentStop);
            }
        }
        if (key.equals("pref_azkar_type")) {
            ListPreference listPreference = findPreference("pref_azkar_type");
            listPreference.setSummary(listPreference.getEntry());
        }
        // A new repeat interval refreshes the summary and starts AlarmActivationService again.
        if (key.equals("pref_azkar_repeat_duration")) {
            ListPreference listPreference = findPreference("pref_azkar_repeat_duration");
            listPreference.setSummary(listPreference.getEntry());
            Intent intentStartAlarmActivation = new Intent(context, AlarmActivationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentStartAlarmActivation);
            } else {
                context.startService(intentStartAlarmActivation);
            }
        }

        if (key.equals("pref_azkar_activation") ) {
            // True is the default when the switch has never been written.
            boolean isActive = sharedPreferences.getBoolean("pref_azkar_activation", true);
            if (mListener != null) {
                if (isActive)
                    mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_enabled));
                else
                    mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_disabled));
            }
        }
        // Uses the same summary layout as onCreate: a value of 30 shows "<label>: 30".
        if(key.equals("pref_azkar_volume")) {
            SeekBarPreference seekBarPreference = findPreference("pref_azkar_volume");
            int volumeValue = 50;
            if (seekBarPreference != null)
                volumeValue = seekBarPreference.getValue();

            seekBarPreference.setSummary(String.format("%s: %d", getResources().getString(R.string.pref_azkar_volume_summary), volumeValue));
        }
    }

}
