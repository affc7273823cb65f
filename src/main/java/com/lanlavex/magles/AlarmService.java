package com.lanlavex.magles;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

public class AlarmService extends Service {
    private static final AlarmService ServiceInstance = new AlarmService();
    private boolean toastActive = false;
    private boolean mediaActive = false;

    public void setToastActive(boolean toastActive) {this.toastActive = toastActive;}
    public void setMediaActive(boolean mediaActive) {this.mediaActive = mediaActive;}

    private Toast toast;
    private MediaPlayer mediaPlayer;
    private CountDownTimer toastCountDown;
    private SharedPreferences pref;
    private int requestType;
    private static int fourRotation = 0;
    private static int threeRotation = 0;

    public static AlarmService getInstance() {
        return ServiceInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent notificationPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notificationPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        else
            notificationPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        String CHANNEL_ID = "MajlisServiceChannel";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText("")
                .setContentIntent(notificationPendingIntent);
        Notification b = builder.build();
        // A service started with startForegroundService on O and later must call startForeground
        // promptly. Earlier versions skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(123, b);
        // Type 2 is used when the extra is absent.
        requestType = 2;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean app_activation = pref.getBoolean("app_activation", true);
        // A sticky restart passes a null intent, so nothing plays then.
        if (intent != null && app_activation) {
            requestType = intent.getIntExtra("request_type", 2);
            //request_type 3 is the type which comes from AlarmActivationService
            StartAlarmByRequest();
        }
        return START_STICKY;
    }

    private void StartAlarmByRequest(){
        // A request that arrives while a voice or toast is marked active is dropped, not queued.
        if (!mediaActive && !toastActive) {
            switch (requestType) {
                case 1: ProcessReqOne(); break;
                case 2: ProcessReqTwo(); break;
                case 3: ProcessReqThree(); break;
                case 4: ProcessReqFour("pref_screenon_voice", "3"); break;
                case 5: ProcessReqFour("pref_screenoff_voice", "8"); break;
            }
        }
        // This only removes the notification. The service itself keeps running.
        stopForeground(true);
    }

    //process screen activation voices
    private void ProcessReqFour(String str_pref, String str_array_pos) {
        int voice_type = Integer.parseInt(pref.getString(str_pref, str_array_pos));
        // Value 11 means rotate through voices 0 to 10. The counter is static, so the sequence
        // continues across starts within one process.
        if (voice_type == 11) {
            voice_type = fourRotation % 11;
            fourRotation++;
            if (fourRotation > 10)
                fourRotation = 0;
        }
        // For example, voice 4 gives raw resource "g2_4". A missing name gives id 0,
        // MediaPlayer.create fails, and PlayMedia falls back to 5 s.
        String PrefVoiceName = "g2_" + voice_type;
        int res_voice_id = getResources().getIdentifier(PrefVoiceName, "raw", getPackageName());
        int mvolume = pref.getInt("pref_screen_volume", 50);
        PlayMedia(res_voice_id, mvolume);
    }

    //process new normal and mixed playing
    private void ProcessReqThree() {
        int type_play_mode = Integer.parseInt(pref.getString("pref_azkar_type", "2"));
        int voice_type = Integer.parseInt(pref.getString("pref_azkar_voice", "0"));
        if (voice_type == 11) {
            voice_type = threeRotation % 11;
            threeRotation++;
            if (threeRotation > 10)
                threeRotation = 0;
        }
        String PrefVoiceName = "g2_" + voice_type;
        int res_voice_id = getResources().getIdentifier(PrefVoiceName, "raw", getPackageName());
        // The array is indexed by voice_type, so it needs entries 0 to 10.
        String[] azkar_array = getResources().getStringArray(R.array.azkar_array);
        int mvolume = pref.getInt("pref_azkar_volume", 50);
        // The 10 s default is used only when no voice is played (text mode).
        int duration = 10*1000;

        // play mode: 0 voice, 1 text, 2 mixed
        if (type_play_mode == 0 || type_play_mode == 2)
            duration = PlayMedia(res_voice_id, mvolume);
        if (type_play_mode == 1 || type_play_mode == 2)
            CreateCustomToast(this, azkar_array[voice_type], duration);
    }

    //process normal and mixed playing
    private void ProcessReqTwo() {
        int type_play_mode = Integer.parseInt(pref.getString("pref_magles_type", "2"));
        // The stored value is appended after "g1_0". For example, "3" gives "g1_03".
        String PrefVoiceName = "g1_0" + pref.getString("pref_magles_voice", "0");
        int res_voice_id = getResources().getIdentifier(PrefVoiceName, "raw", getPackageName());
        String text = getResources().getString(R.string.thekr);
        int mvolume = pref.getInt("pref_magles_volume", 50);
        int duration = 10*1000;

        if (type_play_mode == 0 || type_play_mode == 2)
            duration = PlayMedia(res_voice_id, mvolume);
        if (type_play_mode == 1 || type_play_mode == 2)
            CreateCustomToast(this, text, duration);
    }

    //play normal voice only
    private void ProcessReqOne() {
        String PrefVoiceName = "g1_0" + pref.getString("pref_magles_voice", "0");
        int res_voice_id = getResources().getIdentifier(PrefVoiceName, "raw", getPackageName());
        int mvolume = pref.getInt("pref_magles_volume", 50);
        PlayMedia(res_voice_id, mvolume);
    }

    //plays the voice (muted in silent or vibrate mode) and returns its duration
    private int PlayMedia(int res_voice_id, float volume) {
        int duration;
        // Any earlier player is released first, so at most one player exists at a time.
        SafeStopMedia();
        mediaPlayer = MediaPlayer.create(this, res_voice_id);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaActive = false;
                }
            });
            duration = mediaPlayer.getDuration();
            mediaPlayer.setVolume(volume/100f, volume/100f);
            int ringer_mode = ((AudioManager)getSystemService(AUDIO_SERVICE)).getRingerMode();
            // Silent and vibrate modes mute the player but still start it, so the duration and the
            // mediaActive handling stay the same.
            if(ringer_mode==AudioManager.RINGER_MODE_SILENT || ringer_mode==AudioManager.RINGER_MODE_VIBRATE)
                mediaPlayer.setVolume(0, 0);
            mediaPlayer.start();
            mediaActive = true;
        }else
            duration = 5*1000;
        return duration;
    }

    //shows the toast message, cancelling any previous one
    private void CreateCustomToast(Context context, String str, int duration){
        if (toastCountDown != null)
            toastCountDown.cancel();
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.show();
    }

    private void SafeStopMedia(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            // A released player cannot be reused, so the field is cleared for the null checks.
            mediaPlayer.release();
            mediaPlayer = null;
            mediaActive = false;
        }
    }

    public void SafeCancelToast() {
        if (toastCountDown != null)
            toastCountDown.cancel();
        if (toast != null)
            toast.cancel();
        toastActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The toast and media are cleared when the service dies so no player is left holding
        // resources.
        SafeCancelToast();
        SafeStopMedia();
    }
}
