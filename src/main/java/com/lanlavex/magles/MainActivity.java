/*
 * Hosts the app's drawer navigation and swaps the settings fragments into R.id.frag_container.
 * onCreate applies the saved or device language first. After a boot it relaunches itself once;
 * otherwise it shows the splash until the splash flag is set, builds the toolbar and drawer,
 * announces itself to CallReceiver and starts AlarmActivationService. onStart asks for
 * READ_PHONE_STATE. onResume shows the section kept in the static currentFragment. Choosing a
 * language writes pref_lang and restarts the activity so its views are inflated again. The
 * fragments report status text through onFragmentInteraction, which shows a Snackbar.
 */
package com.lanlavex.magles;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        AzkarFragment.OnFragmentInteractionListener,
        MaglesFragment.OnFragmentInteractionListener,
        ScreenOnFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener {

    /**
     * True until the drawer has been opened once on a first launch; mirrored in the firstRun
     * preference.
     */
    private boolean firstRun=true;
    private SharedPreferences defaultSharedPreferences;
    private String mlang;
    /**
     * Static so the chosen section survives the restart done after a language switch; a new
     * process starts again at home.
     */
    private static Integer currentFragment = R.id.nav_home;
    private SharedPreferences.Editor edit;
    private NavigationView navigationView;

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so a permission that is still not granted is asked for each time
        // the activity comes back.
        checkForPhonePermission();
    }

    private void checkForPhonePermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the system says an explanation is due; its
            // positive button makes the same request, with code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                mBuilder.setCancelable(true);
                mBuilder.setTitle(R.string.phone_call_dlg_title);
                mBuilder.setMessage(R.string.phone_call_dlg_msg);
                mBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, 1);

                    }
                });
                AlertDialog dlg = mBuilder.create();
                dlg.show();
            } else {

                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get preferences
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // pref_lang defaults to the device language, and changeLang runs before any view is
        // inflated so layouts load strings in that language.
        String currentLanguage = Locale.getDefault().getLanguage();
        mlang = defaultSharedPreferences.getString("pref_lang", currentLanguage);
        changeLang(mlang);

        // CallReceiver sets mbooted on boot; clearing it before the relaunch lets the new instance
        // carry on normally instead of relaunching again.
        if (RCGApplication.mbooted) {
            RCGApplication.mbooted = false;
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(i);
            finish();
            return;
        }
        Boolean splash=defaultSharedPreferences.getBoolean("splash",false);
        firstRun=defaultSharedPreferences.getBoolean("firstRun",true);

        // Splash opens on top of this activity every launch while the "splash" preference is still
        // false.
        if (!splash)
            startActivity(new Intent(MainActivity.this,Splash.class));

        // PrepareUI assigns navigationView, which the menu lookup right after needs.
        PrepareUI();

        //set the menu text
        MenuItem nav_language = navigationView.getMenu().findItem(R.id.nav_language);
        // The entry is titled for the language it would switch to; for any other language the
        // layout's own title stays.
        if(mlang.equals("en"))
            nav_language.setTitle("اللغة العربية");
        if(mlang.equals("ar"))
            nav_language.setTitle("English Language");

        // CallReceiver answers this broadcast by re-registering its screen receiver.
        sendBroadcast(new Intent("com.lanlavex.magles.from.activity"));
        Intent intentStartAlarmActivation = new Intent(getApplicationContext(), AlarmActivationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intentStartAlarmActivation);
        } else {
            startService(intentStartAlarmActivation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the container on every resume with the remembered section.
        ShowFragment(currentFragment);
    }
    private void PrepareUI() {
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowShareDlg();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // On the very first launch the drawer opens by itself, and the flag is written at once so
        // later launches skip this.
        if(firstRun){
            drawer.openDrawer(Gravity.START);
            defaultSharedPreferences.edit()
                    .putBoolean("firstRun",false)
                    .apply();
            firstRun=false;
        }
        // syncState runs after the listener is added so the toolbar icon matches the drawer's
        // current state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }
    private void ShowShareDlg() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.share_dlg_title)
                .setMessage(getString(R.string.share_dlg_msg))
                .setNegativeButton(R.string.share_dlg_neg, null)
                .setPositiveButton(R.string.share_dlg_pos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_subj));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_app_msg));
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_subj)));
                    }
                }).show();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            new AlertDialog.Builder(this)
                    .setView(getLayoutInflater().inflate(R.layout.about_dlg_layout,null))
                    .setPositiveButton(getString(R.string.about_dlg_ok),null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        //get shared preferences editor
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_exit:
                finish();
                break;
            case R.id.nav_language:
                // mlang is not changed here, so at most one of the two branches runs; for any
                // other language nothing is written, yet the activity still restarts.
                if (mlang.equals("ar")) {
                    editor.putString("pref_lang", "en");
                    item.setTitle("اللغة العربية");
                    changeLang("en");
                }
                if (mlang.equals("en")) {
                    editor.putString("pref_lang", "ar");
                    item.setTitle("English Language");
                    changeLang("ar");
                }
                editor.apply();
                // Restarting without animation inflates every view again under the new locale.
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                this.startActivity(i);
                finish();
                break;
            case R.id.nav_share:
                ShowShareDlg();
                break;
            default:
                // Menu ids not handled above are treated as fragment sections.
                ShowFragment(id);
        }
        return true;
    }
    private void ShowFragment(int id) {
        // Home is checked apart from the else-if chain, but the ids differ so at most one fragment
        // is shown; an unknown id leaves both the container and currentFragment as they were.
        if (id == R.id.nav_home) {
            HomeFragment homeFragment = HomeFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, homeFragment).commit();
            currentFragment = R.id.nav_home;
        }
        if (id == R.id.nav_magles) {
            MaglesFragment maglesFragment = MaglesFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, maglesFragment).commit();
            currentFragment = R.id.nav_magles;
        } else if (id == R.id.nav_azkar) {
            AzkarFragment azkarFragment = AzkarFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, azkarFragment).commit();
            currentFragment = R.id.nav_azkar;
        } else if (id == R.id.nav_screen) {
            ScreenOnFragment screenOnFragment = ScreenOnFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, screenOnFragment).commit();
            currentFragment = R.id.nav_screen;
        }
    }
    /**
     * this methode is used to change the language of the application
     * @param lang the new local
     */
    public void changeLang(String lang) {
        // An empty code leaves the current locale untouched.
        if (lang.equalsIgnoreCase("")) return;
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Updates the base context's resources, so strings fetched afterwards, such as the title
        // below, come out in the new language.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        //update tittle
        this.setTitle(getString(R.string.app_name));
    }
    @Override
    public void onFragmentInteraction(String msg) {
        // Anchored to the floating action button's view, which carries fragment messages such as
        // the activation on/off text.
        Snackbar.make(findViewById(R.id.fab), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();

    }
}
