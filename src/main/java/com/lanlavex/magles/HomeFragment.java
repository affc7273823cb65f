/*
 * Shows the home settings from R.xml.pref_home and listens to the default shared preferences
 * between onCreate and onDetach. When app_activation becomes true it starts
 * AlarmActivationService. For either value it sends the host activity a localized enabled or
 * disabled message through OnFragmentInteractionListener, which the host must implement.
 */
package com.lanlavex.magles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class HomeFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private Context context;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String msg);
    }

    /**
     * Left empty because the preferences are added in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //the app's master switch "app_activation", read by AlarmService and AlarmActivationService
        addPreferencesFromResource(R.xml.pref_home);

        context = getActivity();
        // The listener is registered on the app-wide default preferences, so a change to any key
        // reaches onSharedPreferenceChanged, including changes made on other screens. The key
        // check there filters them.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException when the host cannot receive the messages.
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
    }
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }
    /**
     * Android recreates fragments through a public no-argument constructor, so this constructor
     * has to stay.
     */
    public HomeFragment() {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        mListener = (OnFragmentInteractionListener) getActivity();

        if (key.equals("app_activation")) {
            // A missing value reads as true.
            boolean isActive = sharedPreferences.getBoolean("app_activation", true);
            //schedule the periodic azkar again once the app is enabled
            if (isActive) {
                Intent intentStartAlarmActivation = new Intent(context, AlarmActivationService.class);
                // On API 26 and later the start goes through startForegroundService, which obliges
                // the service to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentStartAlarmActivation);
                } else {
                    context.startService(intentStartAlarmActivation);
                }
            }
            if (mListener != null) {
                if (isActive)
                    mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_enabled));
                else
                    mListener.onFragmentInteraction(getString(R.string.pref_magles_activation_disabled));
            }
        }
    }
}
