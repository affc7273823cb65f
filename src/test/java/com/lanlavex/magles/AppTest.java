/*
 * Shared base for the Robolectric tests. Every test starts from reset static state. The static
 * helpers reach the test application, its default preferences and the main looper, launch
 * MainActivity through the launcher intent and list the activities and services the app started.
 */
package com.lanlavex.magles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Test helpers: start the app as the launcher does and read what it started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Puts back the static fields that would survive a test: the shown fragment, the registered
     * receiver, the boot flag and the active-call flag.
     */
    @Before
    public void resetStaticState() {
        //static state outlives a test in Robolectric's reused sandbox
        ReflectionHelpers.setStaticField(MainActivity.class, "currentFragment", R.id.nav_home);
        ReflectionHelpers.setStaticField(CallReceiver.class, "mReceiver", null);
        RCGApplication.mbooted = false;
        AlarmActivationService.getInstance().setActiveCall(false);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        // Runs the tasks already queued on the main looper, such as delivered broadcasts and
        // posted work, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launch() {
        // Uses the manifest's launcher entry, as a tap on the app icon would. setup then takes the
        // activity through create, start and resume.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    static void navigate(MainActivity activity, int itemId) {
        activity.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view)
                .getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The activities started since the last call, in order. */
    static List<String> startedActivities(MainActivity activity) {
        List<String> started = new java.util.ArrayList<>();
        // Drains the queue of started intents, so a second call returns only later starts. Intents
        // without a component, such as a chooser, are listed by their action.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        return started;
    }

    /** The last service started, or null. */
    static Intent lastStartedService() {
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    static boolean started(Class<?> service, int requestType) {
        Intent last = lastStartedService();
        // A missing request_type reads as -1, so an intent without it never matches the request
        // types the tests use.
        return last != null && last.getComponent().getClassName().equals(service.getName())
                && last.getIntExtra("request_type", -1) == requestType;
    }
}
