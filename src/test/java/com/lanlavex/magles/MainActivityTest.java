/*
 * Checks MainActivity's visible behaviour: what the first launch shows and starts, the splash
 * timing, the home switch, the drawer items, the language switch, sharing, the about dialog and
 * exiting. Each test launches through AppTest.launch and reads results from fragments, dialogs,
 * preferences and the intents Robolectric recorded.
 */
package com.lanlavex.magles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class MainActivityTest extends AppTest {

    private static boolean drawerOpen(MainActivity activity) {
        return activity.<DrawerLayout>findViewById(R.id.drawer_layout).isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void startShowsHomeOpensSplashAndStartsTheBackgroundParts() {
        MainActivity activity = launch();
        // The first launch shows HomeFragment, opens the drawer and starts Splash.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof HomeFragment);
        assertTrue(drawerOpen(activity));
        assertTrue(startedActivities(activity).contains(Splash.class.getName()));
        assertEquals(AlarmActivationService.class.getName(), lastStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lanlavex.magles.from.activity".equals(i.getAction())));
        //CallReceiver answers that broadcast by registering ScreenReceiver
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).stream()
                .anyMatch(r -> r instanceof ScreenReceiver));
        // READ_PHONE_STATE is among the requested permissions, which the phone state broadcasts
        // depend on.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        //the drawer opens on the first run only
        assertFalse(drawerOpen(launch()));
    }

    @Test
    public void splashClosesByItselfAndIsSkippedWhenSet() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertFalse(splash.isFinishing());
        // Three seconds of looper time passes the two-second SPLASH_TIME, so finish has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());

        prefs().edit().putBoolean("splash", true).apply();
        // With the splash preference set, a new launch does not start Splash.
        assertFalse(startedActivities(launch()).contains(Splash.class.getName()));
    }

    @Test
    public void homeSwitchStoresAppActivation() {
        HomeFragment home = (HomeFragment) launch().getSupportFragmentManager().findFragmentById(R.id.frag_container);
        SwitchPreferenceCompat master = home.findPreference("app_activation");
        // The switch starts on, so the first click stores false. The second click stores true and,
        // through HomeFragment's listener, starts AlarmActivationService.
        master.performClick();
        assertFalse(prefs().getBoolean("app_activation", true));
        // Cleared so the check below sees only the start caused by switching on.
        shadowOf(app()).clearStartedServices();
        master.performClick();
        assertTrue(prefs().getBoolean("app_activation", false));
        assertEquals(AlarmActivationService.class.getName(), lastStartedService().getComponent().getClassName());
    }

    @Test
    public void drawerItemsShowTheirScreens() {
        MainActivity activity = launch();
        // Items and expected fragments are paired by index. Putting nav_home last also checks
        // returning home after other screens.
        int[] items = {R.id.nav_magles, R.id.nav_azkar, R.id.nav_screen, R.id.nav_home};
        Class<?>[] screens = {MaglesFragment.class, AzkarFragment.class, ScreenOnFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigate(activity, items[i]);
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.frag_container).getClass());
        }
    }

    @Test
    public void languageRestartsInTheOtherLanguage() {
        MainActivity activity = launch();
        assertEquals("Majlis", activity.getTitle().toString());
        // Drains the launch's own Splash start so the next check sees only the restart.
        startedActivities(activity);
        navigate(activity, R.id.nav_language);
        // From English, the language item stores ar, restarts MainActivity and finishes the
        // current one.
        assertEquals("ar", prefs().getString("pref_lang", ""));
        assertEquals(java.util.List.of(MainActivity.class.getName()), startedActivities(activity));
        assertTrue(activity.isFinishing());

        MainActivity arabic = launch();
        // A new launch then shows the Arabic title, and its menu item offers English.
        assertEquals("المجلس", arabic.getTitle().toString());
        assertEquals("English Language", arabic.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view)
                .getMenu().findItem(R.id.nav_language).getTitle().toString());
    }

    @Test
    public void shareEndsInASendChooser() {
        MainActivity activity = launch();
        startedActivities(activity);
        navigate(activity, R.id.nav_share);
        // The share drawer item opens a dialog, which is dismissed so that the next latest dialog
        // comes from the floating button.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The positive button of the dialog the floating button opens starts a chooser wrapping a
        // plain-text ACTION_SEND with share_app_msg.
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_app_msg), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsItsDialog() {
        MainActivity activity = launch();
        // clickMenuItem returns true when the click on action_about was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.about_dlg_ok), about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void exitFinishes() {
        MainActivity activity = launch();
        navigate(activity, R.id.nav_exit);
        assertTrue(activity.isFinishing());
    }
}
