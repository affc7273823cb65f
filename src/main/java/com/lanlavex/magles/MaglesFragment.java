/*
 * Builds the magles settings screen from R.xml.pref_magles and keeps its summaries and
 * AlarmService in step with setting changes. onCreate inflates the screen, fills the type, voice
 * and volume summaries and registers for shared-preference changes. onSharedPreferenceChanged
 * refreshes summaries, restarts AlarmService on a voice change, stops it on a volume change and
 * sends the activation state to the host. The host must implement OnFragmentInteractionListener.
 * onDetach removes the preference listener and stops AlarmService.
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

public class MaglesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The host activity captured in onCreate; later service starts and stops depend on it.
     */
    private Context context;
    private SharedPreferences sharedPreferences;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String msg);
    }

    /**
     * Left empty; onCreate adds the hierarchy with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_magles);

       context = getActivity();
       sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
       // The listener hears every key of the default preferences, including keys from the azkar
       // screen, which the checks below ignore.
       sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        ListPreference magles_type = findPreference("pref_magles_type");
        magles_type.setSummary(magles_type.getEntry());

        ListPreference magles_voice = findPreference("pref_magles_voice");
        magles_voice.setSummary(magles_voice.getEntry());

        /////////////////////// volume range ///////////////////////////
        SeekBarPreference seekBarPreference_magles = findPreference("pref_magles_volume");
        // Falls back to 50 only if the seek bar is missing; a stored 40 shows "<label>: 40".
        int volume = 50;
        if(seekBarPreference_magles != null)
           volume = seekBarPreference_magles.getValue();

        seekBarPreference_magles.setSummary(String.format("%s: %d", getResources().getString(R.string.pref_magles_volume_summary), volume));
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Throwing here means mListener is set while the fragment is attached.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Must be paired with the register in onCreate, or a detached fragment would keep reacting
        // to preference edits.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        Intent serviceIntentStop = new Intent(context, AlarmService.class);
        context.stopService(serviceIntentStop);

    }
    public static MaglesFragment newInstance() {
        return new MaglesFragment();
    }
    public MaglesFragment() {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Restored from the activity because onDetach clears it; a null activity yields null and
        // the activation message is skipped.
        mListener = (OnFragmentInteractionListener) getActivity();

        if (key.equals("pref_magles_type")) {
            ListPreference listPreference = findPreference("pref_magles_type");
            listPreference.setSummary(listPreference.getEntry());
        }
        if (key.equals("pref_magles_voice")) {
            ListPreference listPreference = findPreference("pref_magles_voice");
            listPreference.setSummary(listPreference.getEntry());
            // Stops and then starts AlarmService with the same intent; the request_type 2 extra
            // only matters for the start, since stopService matches the component.
            Intent serviceIntentStop = new Intent(context, AlarmService.class);
            serviceIntentStop.putExtra("request_type", 2);
            context.stopService(serviceIntentStop);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntentStop);
            } else {
                context.startService(serviceIntentStop);
            }
        }
        // Any volume change stops a running AlarmService; the summary for the same key is updated
        // further down.
        if(key.equals("pref_magles_volume")) {
            //stop the service
            Intent serviceIntentStop = new Intent(context, AlarmService.class);
            context.stopService(serviceIntentStop);
        }

        if (key.equals("pref_magles_activation") ) {
            // CallReceiver reads this same key as its alarmOn switch, with the same default of
            // true.
            boolean isActive = sharedPreferences.getBoolean("pref_magles_activation", true);
            if (mListener != null) {

                if (isActive)
                    mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_enabled));
                else
                    mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_disabled));
            }
        }
        if(key.equals("pref_magles_volume")) {
            SeekBarPreference seekBarPreference = findPreference("pref_magles_volume");
            int volumeValue = 50;
            if (seekBarPreference != null)
                volumeValue = seekBarPreference.getValue();

            // English locale rules are used for the number, whatever language the app is showing.
            if(seekBarPreference != null)
                seekBarPreference.setSummary(String.format(Locale.ENGLISH, "%s: %d", getResources().getString(R.string.pref_magles_volume_summary), volumeValue));
        }
    }

}
