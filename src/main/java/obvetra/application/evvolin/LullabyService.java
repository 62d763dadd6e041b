/*
 * Plays a lullaby inside a foreground service so playback keeps going in the background, while
 * clients bind through LullabyBinder to call play, pause and the timer methods. play builds a new
 * player per call and posts an ongoing notification, and pause stops it and drops that
 * notification. The sleep timer runs a one-second task on a single-thread executor that decrements
 * the shared mTimerSec and posts messages to a main-thread handler, which updates the UI callback,
 * steps down the volume for fade-out and, on expiry, stops the timer and pauses. The ringtone
 * flags decide when notification, ring and system streams are muted and restored.
 */
package obvetra.application.evvolin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 백그라운드 재생을 위해 Service 에서 자장가를 재생한다.
 */
public class LullabyService extends Service {

    private static final String TAG = "LullabyService";

    private static final int NOTIFY_ID = 0x1;
    /**
     * Evaluates to 0x1 + 1 + 30 = 32, so the Do Not Disturb warning never replaces the playback
     * notification posted under NOTIFY_ID.
     */
    private static final int NOTIFY_ID_FOR_WARNING = NOTIFY_ID + 1 + 30;

    private boolean mFadeOut; // true => 타이머로 시간맞춘 후에 점점 볼륨 줄여서 playback 을 멈추는 작업 수행

    private boolean mRingtoneOff;

    private boolean mRingtoneWhenFinished;

    private ScheduledThreadPoolExecutor mExecutor;

    private int mCurrSong;

    private LullabyPlayer mLullabyPlayer;

    private ICallback mCallback;
    private CallbackForSoundPoolPlayer mSoundPoolPlayerCallback;

    //binder
    private final IBinder mLullabyBinder = new LullabyBinder();

    public class LullabyBinder extends Binder {
        public LullabyService getService() {
            return LullabyService.this;
        }
    }

    private boolean mIsTimerRunning = false;

    //Handler
    private Handler mHandler = new LullabyServiceMessageHandler(this);

    /**
     * Static, and holding the service only through a WeakReference, so queued messages do not keep
     * the service object strongly reachable. Created at field initialisation, it binds to the
     * looper of the thread that creates the service, so these callbacks run there rather than on
     * the executor thread.
     */
    static class LullabyServiceMessageHandler extends Handler{
        final private WeakReference<LullabyService> mService;

        LullabyServiceMessageHandler(LullabyService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            LullabyService service = mService.get();
            if (msg.what == TimerTask.MSG_TIME_CHANGED) {
                if (service.mCallback != null) {
                    // arg1 is the value before the task's post-decrement, so for a 90 s timer the
                    // UI sees 90, 89, ... down to 0.
                    service.mCallback.setTimerUI(msg.arg1);
                }
                if (service.mFadeOut) {
                    if (service.isPlaying()) {
                        // Compares against the shared counter, which the task has already
                        // decremented. For timerSec 90 the thresholds are 30 and 60: volume drops
                        // to 0.66 when 60 seconds remain and to 0.33 at 30. Between thresholds the
                        // current mVolume is simply reapplied.
                        if (service.mTimerSec == service.mSecOneThird) {
                            //play with 33%
                            service.mVolume = 0.33f;
                        } else if (service.mTimerSec == service.mSecTwoThird){
                            //play with 66%
                            service.mVolume = 0.66f;
                        }
                        Log.d(TAG, "mLullabyPlayer.setVolume: " + service.mVolume);
                        service.mLullabyPlayer.setVolume(service.mVolume);
                    }
                }
                Log.d(TAG, "timer changed : " + msg.arg1 + " (sec)");
            } else if (msg.what == TimerTask.MSG_TIME_OVER){
                // 타이머를 중지하고, 음악을 멈춘다.
                service.stopTimer();
                // pause dereferences mLullabyPlayer, so the timer must only have been started
                // after play.
                service.pause();

                // Restores full volume for the next play; the current player is already stopped by
                // pause.
                service.mVolume = 1.0f;

                if (service.mCallback != null) {
                    service.mCallback.timeOver();
                }
            }
        }
    }

    private float mVolume;
    private static AudioManager mAudioManager;

    private int mTimerSec;
    private int mSecOneThird;
    private int mSecTwoThird;

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        mVolume = 1.0f;

        // Handed to each SoundPoolPlayer built in play; it answers true only while fade-out is on
        // and the timer is running.
        mSoundPoolPlayerCallback = new CallbackForSoundPoolPlayer() {
            @Override
            public boolean needToKeepVolume() {
                if (mFadeOut && mIsTimerRunning) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLullabyBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false; //"rebind" will not be called.
    }

    @Override
    public void onDestroy() {
        // Removes the playback notification along with the foreground state before releasing the
        // player and shutting down any timer executor.
        stopForeground(true);

        if (mLullabyPlayer != null) {
            mLullabyPlayer.release();
        }

        if (mExecutor != null)
            mExecutor.shutdown();

        //unmute other sounds
        setMuteOtherSound(false);
    }

    public void registerCallback(ICallback callback) {
        mCallback = callback;
    }

    public void play(String musicTitle, int resId, int currSong, int playerType) {
        // Mutes other streams before playback starts, but only if ringtone-off is set; otherwise
        // setMuteOtherSound does nothing.
        setMuteOtherSound(mRingtoneOff);

        mCurrSong = currSong;
        // Stops the previous player before the field is overwritten with a fresh instance.
        if (isPlaying()) {
            mLullabyPlayer.stop();
        }

        //TODO: Need to remember to call mLullabyPlayer.release(); somewhere.
        if (playerType == 1) // looping media player
            mLullabyPlayer = new LoopingMediaPlayer(getApplicationContext());
        else
            mLullabyPlayer = new SoundPoolPlayer(getApplicationContext(), mSoundPoolPlayerCallback);

        mLullabyPlayer.play(resId);

        Intent notificationIntent = new Intent(this, LullabyActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LullabyActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 keeps this PendingIntent separate from the warning's (code 2), and the
        // parent stack lets back navigation leave LullabyActivity through its declared parents.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Util.createDefaultNotificationChannel(getApplicationContext());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default_notification_channel_id");
        builder.setContentIntent(pendingIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_play_arrow_white_36dp) //need small icon here.
            .setTicker(String.format(getString(R.string.start_playing_s), musicTitle))
            .setOngoing(true)
            .setContentTitle(String.format("[" +(getString(R.string.app_name_for_notification)) + "] " + getString(R.string.playing_s), musicTitle))
            .setContentText(String.format(getString(R.string.touch_to_go_s_screen), getString(R.string.baby_music_box)));

        Notification not = builder.build();

        // Foreground status with an ongoing notification keeps the service running while the app
        // is in the background.
        startForeground(NOTIFY_ID, not);
    }

    public boolean isPlaying() {
        return mLullabyPlayer != null && mLullabyPlayer.isPlaying();
    }

    public void pause() {
        // Precondition: play has run at least once, since mLullabyPlayer is used without a null
        // check.
        mLullabyPlayer.stop();
        stopForeground(true);

        setMuteOtherSound(false);
    }

    public int getCurrPosition() {
        return mCurrSong;
    }

    public boolean isTimerRunning() {
        return mIsTimerRunning;
    }

    public void setFadeOut(boolean fadeOut) {
        Log.w(TAG, "setFadeOut: " + fadeOut);
        mFadeOut = fadeOut;
    }

    /**
     * Muting takes effect right away only while playing. Otherwise other streams are unmuted,
     * subject to the rules in setMuteOtherSound. Turning ringtone-off off first unmutes under the
     * previous flags, since the dialog clears ringtone-when-finished along with it.
     */
    public void setRingtoneOnOff(boolean ringtoneOff, boolean ringtoneWhenFinished) {
        if (!ringtoneOff) {
            setMuteOtherSound(false);
        }
        mRingtoneOff = ringtoneOff;
        mRingtoneWhenFinished = ringtoneWhenFinished;
        // When ringtoneOff is false, both calls below do nothing, because every branch of
        // setMuteOtherSound requires mRingtoneOff.
        if (isPlaying()) {
            setMuteOtherSound(true);
        } else {
            setMuteOtherSound(false);
        }
    }

    public void startTimer(int timerSec) {
        // Each call creates a new single-thread executor; the first tick runs at once and then
        // every 1000 ms, so a 90 s timer sends 91 change messages before the time-over message.
        mExecutor = new ScheduledThreadPoolExecutor(1); //pool size = 1
        mExecutor.scheduleAtFixedRate(new TimerTask(timerSec), 0, 1000, TimeUnit.MILLISECONDS);
        mIsTimerRunning = true;
        Log.e("LY", "startTimer : " + timerSec + " set");
    }

    public void stopTimer() {
        // Precondition: startTimer has run, otherwise mExecutor is null.
        mExecutor.shutdown();
        mIsTimerRunning = false;
        mVolume = 1.0f;
    }

    public interface ICallback {
        void setTimerUI(int sec);
        void timeOver();
    }

    public interface CallbackForSoundPoolPlayer {
        boolean needToKeepVolume();
    }

    class TimerTask implements Runnable {
        public static final int MSG_TIME_CHANGED = 0;
        public static final int MSG_TIME_OVER = 1;

        public TimerTask(int timerSec) {
            // Writes the service's shared counter and thresholds; integer division gives 100 s →
            // 33 and 66, 90 s → 30 and 60.
            mTimerSec = timerSec;

            mSecOneThird = mTimerSec / 3;
            mSecTwoThird = (mTimerSec /3) * 2;
        }

        @Override
        public void run() {
            Message msg = new Message();
            // The counter only goes negative after the tick that reported 0, so time-over follows
            // that last one-second tick.
            if (mTimerSec < 0) {
                msg.what = MSG_TIME_OVER;
            } else {
                msg.what = MSG_TIME_CHANGED;
                msg.arg1 = mTimerSec--;
            }
            mHandler.sendMessage(msg);
        }
    }

    private void setMuteOtherSound(boolean mute) {
        // Mutes only when ringtone-off is set, and unmutes only when both ringtone-off and
        // ringtone-when-finished are set; every other combination leaves the streams untouched.
        if (mute && mRingtoneOff) {
            try {
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, mute);
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
            } catch (SecurityException e) {
                notifyWarnForDoNotDisturbState();
            }
        } else if (!mute && mRingtoneOff && mRingtoneWhenFinished) {
            try {
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, mute);
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
            } catch (SecurityException e) {
                notifyWarnForDoNotDisturbState();
            }
        }
    }

    private void notifyWarnForDoNotDisturbState() {
        Log.w(TAG, "notifyWarnForDoNotDisturbState()");
        Intent notificationIntent = new Intent(this, LullabyActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LullabyActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 2 keeps this PendingIntent from overwriting the playback notification's
        // (code 0) under FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT);

        Util.createDefaultNotificationChannel(getApplicationContext());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default_notification_channel_id");

        // "longtext type"
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.setSummaryText(getString(R.string.app_name_for_notification));
        textStyle.setBigContentTitle(getString(R.string.baby_music_box));
        textStyle.bigText(getString(R.string.warn_for_volume_operation_in_do_not_disturb_mode));

        builder.setStyle(textStyle)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_evvolin_notification) //need small icon here.
                .setTicker(getString(R.string.warn_for_volume_operation_in_do_not_disturb_mode))
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.baby_music_box))
                .setContentText(getString(R.string.warn_for_volume_operation_in_do_not_disturb_mode));

        Notification not = builder.build();
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID_FOR_WARNING, not);
    }

    // player interface

    public interface LullabyPlayer {
        /**
         * Contract for both player kinds: stop halts playback, isPlaying gates the fade-out and
         * the stop in play, and setVolume takes the 0.33, 0.66 and 1.0 levels the service uses.
         */
        void play(int resId);

        void stop();

        boolean isPlaying();

        void release();

        void setVolume(float volume);
    }
}
