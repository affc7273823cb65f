/*
 * Shows the screen-voice settings from R.xml.pref_screen and keeps their summaries in step with
 * the stored values. While attached it listens to the default shared preferences. Picking a screen
 * on or off voice replays that voice through AlarmService as a preview, and changing the volume
 * stops playback and refreshes the volume summary. Toggling pref_screen_activation sends an
 * enabled or disabled message to the host. Leaving the screen unregisters the listener and stops
 * AlarmService.
 */
package com.lanlavex.magles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import java.util.Locale;

public class ScreenOnFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private Context context;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String msg);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_screen);

        context = getActivity();
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        // Summaries are set once here from the stored values; later changes update them in
        // onSharedPreferenceChanged.
        SetListSummary("pref_screenon_voice");
        SetListSummary("pref_screenoff_voice");
        SetVolumeSummary();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);

        // Ends any preview still playing when the user leaves this screen.
        Intent serviceIntentStop = new Intent(context, AlarmService.class);
        context.stopService(serviceIntentStop);
    }
    public static ScreenOnFragment newInstance() {
        return new ScreenOnFragment();
    }
    public ScreenOnFragment() {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        mListener = (OnFragmentInteractionListener) getActivity();

        //play the chosen voice: request 4 is the screen on voice, 5 the screen off voice
        if (key.equals("pref_screenon_voice") || key.equals("pref_screenoff_voice")) {
            SetListSummary(key);
            // The stop ends a preview still playing, so the chosen voice starts fresh. stopService
            // ignores the extras because it goes by the component.
            Intent serviceIntent = new Intent(context, AlarmService.class);
            serviceIntent.putExtra("request_type", key.equals("pref_screenon_voice") ? 4 : 5);
            context.stopService(serviceIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
        if (key.equals("pref_screen_activation") && mListener != null) {
            if (sharedPreferences.getBoolean("pref_screen_activation", true))
                mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_enabled));
            else
                mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_disabled));
        }
        if (key.equals("pref_screen_volume")) {
            // Stops AlarmService, ending any voice that was playing at the old volume.
            context.stopService(new Intent(context, AlarmService.class));
            SetVolumeSummary();
        }
    }

    private void SetListSummary(String key) {
        // The key must name a ListPreference in R.xml.pref_screen. getEntry gives the label shown
        // for the stored value, not the value itself.
        ListPreference listPreference = findPreference(key);
        listPreference.setSummary(listPreference.getEntry());
    }

    private void SetVolumeSummary() {
        SeekBarPreference seekBarPreference = findPreference("pref_screen_volume");
        // A value of 30 gives the pref_screen_volume_summary text followed by ": 30".
        // Locale.ENGLISH keeps the digits Latin in any app language.
        seekBarPreference.setSummary(String.format(Locale.ENGLISH, "%s: %d", context.getString(R.string.pref_screen_volume_summary), seekBarPreference.getValue()));
    }
}
