/*
 * Runs a lullaby and white-noise player screen: it builds a song list from raw resources by
 * reflection, starts and binds a background service, and forwards play, skip, timer and settings
 * actions to it. The three parallel song lists, indexed by mCurrSongIdx, are shared by every
 * handler, and the chosen index and settings persist in the "evvolin_pref" preferences. onCreate
 * must build the lists before binding, because onServiceConnected reads them to create the list
 * fragment and is the only place mService is set. Service callbacks for the countdown are posted
 * through a Handler, which updates the timer views.
 */
package obvetra.application.evvolin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.dialog.TimerDialog;

/**
 * Receives song choice and pause from the list fragment through playSongIdx and pause, and dialog
 * results through onFinishTimerDialog and onFinishSettingsDialog.
 */
public class LullabyActivity extends BaseActivity implements
        LullabyFragment.OnListSelectedCallback,
        LullabyFragment.SettingsDialog.SettingsDialogListener,
        TimerDialog.TimerDialogListener {

    private static final String TAG = "LullabyActivity";

    /**
     * Holds an index into the song lists (what saveLastPlayedSongId is given is mCurrSongIdx), not
     * a raw resource id.
     */
    private static final String PREF_KEY_LAST_PLAYED_SONG_ID = "PrefKeyLastPlayedSongId";
    public static final String PREF_KEY_TIMER_VALUE = "lullaby_timer_value";
    public static final String PREF_KEY_AUTO_PLAY = "lullaby_auto_play";
    public static final String PREF_KEY_AUTO_TIMER = "lullaby_auto_timer";
    public static final String PREF_KEY_FADE_OUT = "lullaby_fade_out";
    public static final String PREF_KEY_RINGTONE_OFF = "lullaby_ringtone_off";
    public static final String PREF_KEY_RINGTONE_ON_WHEN_FINISHED = "lullaby_ringtone_on_when_finished";

    /**
     * "music_lullaby_" does not start with "lullaby_", so the two passes in getSongList never pick
     * the same field: a field named music_lullaby_rain matches only this prefix and yields the
     * lookup key "rain".
     */
    static final String RAW_LULLABY_MUSIC_PREFIX = "music_lullaby_";
    static final String RAW_LULLABY_PREFIX = "lullaby_";
    /**
     * Stored per song in mSongTypeList and passed as the last argument to mService.play.
     */
    static final int SONG_TYPE_MUSIC = 1;
    static final int SONG_TYPE_WHITE_NOISE = 2;

    public static final boolean DEFAULT_AUTO_PLAY = true;
    public static final boolean DEFAULT_AUTO_TIMER = true;

    /**
     * What codes mCallback sends to MessageHandler: one carries the remaining seconds in arg1, the
     * other has no payload.
     */
    private static final int MSG_SET_TIMER_UI = 0;
    private static final int MSG_SET_TIME_OVER = 1;

    /**
     * Set from bindService's return value and again once the connection arrives; onDestroy unbinds
     * only when it is true.
     */
    private boolean mIsBound = false;
    /**
     * Index into the three parallel lists; -1 is treated as the first song by startPlay and the
     * next button.
     */
    private int mCurrSongIdx;
    /**
     * These three lists are filled together, one entry per matching raw field, and always read at
     * the same index.
     */
    private ArrayList<String> mSongTitleList;
    private ArrayList<Integer> mSongResList;
    private ArrayList<Integer> mSongTypeList;
    /**
     * Null until onServiceConnected runs; onControl returns early while it is null.
     */
    private LullabyService mService;
    private ImageButton ibPlay, ibTimerOnOff;
    private Toolbar mToolbar;
    private TextView tvTime;

    /**
     * 60 * 60 = 3600 seconds, so the default timer shows as 1 h 0 min.
     */
    public static final int DEFAULT_TIMER_VALUE_IN_SEC = 60 * 60;


    /**
     * Maps a raw name with its prefix stripped to a localized title; names not listed are shown
     * with underscores turned into spaces.
     */
    private static final Map<String, Integer> SONG_LIST_PRESET = new HashMap<>();
    static {
        SONG_LIST_PRESET.put("brahms_lullaby_music", R.string.brahms_lullaby);
        SONG_LIST_PRESET.put("mozart_lullaby_music", R.string.mozart_lullaby);
        SONG_LIST_PRESET.put("hair_dryer", R.string.hair_dryer);
        SONG_LIST_PRESET.put("rain", R.string.rain);
        SONG_LIST_PRESET.put("rain_in_a_car", R.string.rain_in_a_car);
        SONG_LIST_PRESET.put("shower", R.string.shower);
        SONG_LIST_PRESET.put("stream", R.string.stream);
        SONG_LIST_PRESET.put("vacuum", R.string.vacuum);
        SONG_LIST_PRESET.put("waterfall", R.string.waterfall);
    }

    private int getLastPlayedSongId() {
        // Every setting of this screen lives in the "evvolin_pref" file.
        SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);
        // Returns 0, the first song, when nothing has been saved yet.
        int result = pref.getInt(PREF_KEY_LAST_PLAYED_SONG_ID, 0);

        return result;
    }

    private void saveLastPlayedSongId(int last_played_song_idx) {
        SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // apply() writes in the background, so a crash right after may lose the value.
        editor.putInt(PREF_KEY_LAST_PLAYED_SONG_ID, last_played_song_idx).apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.lullaby_activity);
        setAdsContainer(R.id.ads);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Must run before bindService below, since onServiceConnected hands mSongTitleList to the
        // fragment.
        getSongList();

        ibTimerOnOff = (ImageButton) findViewById(R.id.ibTimer);
        ibTimerOnOff.setOnClickListener(onTimerOnOff);
        // The timer button and time text stay hidden until onServiceConnected finds no running
        // timer or the service reports remaining time.
        ibTimerOnOff.setVisibility(View.INVISIBLE);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setOnClickListener(onTime);
        // Shows the saved timer length, or one hour when none is saved, before any countdown
        // exists.
        resetTimerValue();
        tvTime.setVisibility(View.INVISIBLE);

        findViewById(R.id.ibPrev).setOnClickListener(onControl);
        findViewById(R.id.ibNext).setOnClickListener(onControl);
        ibPlay = (ImageButton) findViewById(R.id.ibPlay);
        ibPlay.setOnClickListener(onControl);

        {
            // Users who already blocked the ringtone get RINGTONE_ON_WHEN_FINISHED enabled by default.
            SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);
            if( pref.getBoolean(PREF_KEY_RINGTONE_OFF, false)
                    && !pref.contains(PREF_KEY_RINGTONE_ON_WHEN_FINISHED) ) {
                pref.edit().putBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, true).apply();
            }
        }

        Intent serviceIntent = new Intent(this, LullabyService.class);

        // A service that was started, not only bound, keeps running after this activity unbinds,
        // so playback and the timer outlive the screen; if it already runs, binding alone is
        // enough.
        if(!isServiceRunning()) {
            startService(serviceIntent);
            mIsBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            mIsBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // A countdown with nothing playing is stopped when the screen leaves the foreground, while
        // one guarding active playback keeps going.
        if(mService != null && mService.isTimerRunning() && !mService.isPlaying()) {
            mService.stopTimer();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unbinding without a live binding would throw, so it is done only when bindService
        // succeeded.
        if (mIsBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Example: "rain_in_a_car" is found in the preset map and returns its string resource, while
     * "ocean_waves" is not and becomes "ocean waves"; any exception yields "Unknown".
     */
    private String getSongTitleByFilename(String filename) {
        String title = "";

        try {
            if(SONG_LIST_PRESET.containsKey(filename)) {
                title = getString(SONG_LIST_PRESET.get(filename));
            } else {
                title = filename.replace("_", " ");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            title = "Unknown";
        }

        return title;
    }

    /**
     * Makes two passes so that all music entries come before all white-noise entries; within a
     * pass the order is that of getFields, which Java does not specify.
     */
    public void getSongList() {
        mSongTitleList = new ArrayList<>();
        mSongResList = new ArrayList<>();
        mSongTypeList = new ArrayList<>();

        final Field[] fields = R.raw.class.getFields();

        for (final Field field : fields) {
            final String name = field.getName();
            // The length check skips a field named exactly the prefix, which would otherwise leave
            // an empty key.
            if (name.length() > RAW_LULLABY_MUSIC_PREFIX.length() && name.substring(0, RAW_LULLABY_MUSIC_PREFIX.length()).equals(RAW_LULLABY_MUSIC_PREFIX)) {
                mSongTypeList.add(SONG_TYPE_MUSIC);
                mSongTitleList.add(getSongTitleByFilename(name.substring(RAW_LULLABY_MUSIC_PREFIX.length())));
                try {
                    // R.raw fields are static, so getInt ignores its argument and returns the
                    // resource id.
                    mSongResList.add(field.getInt(field));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        for (final Field field : fields) {
            final String name = field.getName();
            if (name.length() > RAW_LULLABY_PREFIX.length() && name.substring(0, RAW_LULLABY_PREFIX.length()).equals(RAW_LULLABY_PREFIX)) {
                mSongTypeList.add(SONG_TYPE_WHITE_NOISE);
                mSongTitleList.add(getSongTitleByFilename(name.substring(RAW_LULLABY_PREFIX.length())));
                try {
                    mSongResList.add(field.getInt(field));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // Restores the saved index once the lists exist; onServiceConnected may replace it with
        // the service's current position.
        mCurrSongIdx = getLastPlayedSongId();
    }

    private void resetTimerValue() {
        TextView tvTime = (TextView) findViewById(R.id.tvTime);
        SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);
        int timerValue = pref.getInt(PREF_KEY_TIMER_VALUE, DEFAULT_TIMER_VALUE_IN_SEC);

        // Example: 5400 s gives h = 1 and m = (5400 - 3600) / 60 = 30, shown with seconds fixed at
        // 0.
        int h = timerValue / 3600;
        int m = (timerValue - h * 3600) / 60;
        tvTime.setText(
                getString(R.string.format_time_digital_clock, h, m, 0));

    }

    /**
     * Plays the song at mCurrSongIdx through the service, saves that index, moves the fragment to
     * the service's position, and starts the auto timer if enabled; mService must already be
     * connected.
     */
    private void startPlay(boolean showToastMsg) {
        LullabyFragment lullabyFragment =
                (LullabyFragment) getSupportFragmentManager().findFragmentById(R.id.lullaby_frgament_container);
        // An unset index of -1 falls back to the first song.
        if (mCurrSongIdx == -1) {
            mCurrSongIdx = 0;
        }

        String title = mSongTitleList.get(mCurrSongIdx);
        int res = mSongResList.get(mCurrSongIdx);
        int type = mSongTypeList.get(mCurrSongIdx);

        mService.play(title, res, mCurrSongIdx, type);
        saveLastPlayedSongId(mCurrSongIdx);
        lullabyFragment.play(mService.getCurrPosition());

        SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);
        boolean fade_out = pref.getBoolean(PREF_KEY_FADE_OUT, false);
        boolean ringtone_off = pref.getBoolean(PREF_KEY_RINGTONE_OFF, false);
        boolean ringtone_on = pref.getBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, false);

        boolean isAutoTimerOn = getSharedPreferences("evvolin_pref", MODE_PRIVATE).getBoolean(PREF_KEY_AUTO_TIMER, DEFAULT_AUTO_TIMER);

        // Starting only when no timer runs keeps an existing countdown from being restarted at the
        // full saved value.
        if(isAutoTimerOn && !mService.isTimerRunning()) {
            int timerValue = getSharedPreferences("evvolin_pref", MODE_PRIVATE).getInt(PREF_KEY_TIMER_VALUE, DEFAULT_TIMER_VALUE_IN_SEC);
            mService.startTimer(timerValue);
        }

        // Example with fade out on, ringtone blocked and restore enabled: "[status]", then
        // "-reduce volume...", then "-block ringtone..." followed by "(turn on ringtone when
        // finished)" on its own line.
        if(showToastMsg) {
            String msg = "[" + getString(R.string.current_config_status) + "]";
            msg += "\n";

            if (fade_out) {
                msg += "-" + getString(R.string.reduce_volume_in_steps);
            } else {
                msg += "-" + getString(R.string.keep_volume);
            }

            msg += "\n";

            if (ringtone_off) {
                msg += "-" + getString(R.string.block_ringtone_etc);
                msg += "\n (";

                if (ringtone_on) {
                    msg += getString(R.string.trun_on_ringtone_when_finished);
                } else {
                    msg += getString(R.string.do_not_turn_on_ringtone_when_finished);
                }

                msg += ")";
            } else {
                msg += "-" + getString(R.string.do_not_block_ringtone_etc);
            }

            Util.showToast(LullabyActivity.this, msg);

        }

        ibPlay.setImageResource(R.drawable.ic_pause_white_36dp);
    }

    /**
     * The toolbar title and back arrow are set here, after onCreate has installed the toolbar as
     * the action bar.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mToolbar.setTitle(getString(R.string.baby_music_box));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }


    /**
     * Every branch ends by setting ibPlay's icon; the early return covers clicks before the
     * service connects or the fragment is attached.
     */
    View.OnClickListener onControl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int icon;
            LullabyFragment lullabyFragment =
                    (LullabyFragment) getSupportFragmentManager().findFragmentById(R.id.lullaby_frgament_container);
            if (mService == null || lullabyFragment == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.ibPrev:
                    // Stepping back from index 0 wraps to the last song.
                    mCurrSongIdx--;
                    if(mCurrSongIdx < 0) mCurrSongIdx = mSongTitleList.size() - 1;

                    String title = mSongTitleList.get(mCurrSongIdx);
                    int res = mSongResList.get(mCurrSongIdx);
                    int type = mSongTypeList.get(mCurrSongIdx);

                    mService.play(title, res, mCurrSongIdx, type);
                    saveLastPlayedSongId(mCurrSongIdx);

                    icon = R.drawable.ic_pause_white_36dp;
                    lullabyFragment.prev();
                    break;

                case R.id.ibNext:
                    // An unset -1 is first raised to 0, so "next" then plays index 1; from the
                    // last index the increment reaches size and wraps to 0.
                    if(mCurrSongIdx < 0) mCurrSongIdx = 0;

                    mCurrSongIdx++;
                    if(mCurrSongIdx >= mSongTitleList.size()) mCurrSongIdx = 0;

                    title = mSongTitleList.get(mCurrSongIdx);
                    res = mSongResList.get(mCurrSongIdx);
                    type = mSongTypeList.get(mCurrSongIdx);

                    mService.play(title, res, mCurrSongIdx, type);
                    saveLastPlayedSongId(mCurrSongIdx);

                    icon = R.drawable.ic_pause_white_36dp;
                    lullabyFragment.next();
                    break;

                // Toggles: a playing service is paused and the icon shows play, otherwise
                // startPlay runs with the settings toast.
                case R.id.ibPlay:
                    icon = R.drawable.ic_pause_white_36dp;
                    if(mService.isPlaying()) {
                        mService.pause();
                        lullabyFragment.pause();
                        icon = R.drawable.ic_play_arrow_white_36dp;
                    } else {
                        startPlay(true);
                    }
                    break;

                default:
                    icon = R.drawable.ic_play_arrow_white_36dp;
                    break;
            }

            ibPlay.setImageResource(icon);
        }
    };

    /**
     * When a countdown runs, a tap stops it and the text returns to the saved length; otherwise it
     * opens TimerDialog, whose result arrives in onFinishTimerDialog.
     */
    View.OnClickListener onTimerOnOff = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mService.isTimerRunning()) {
                ibTimerOnOff.setImageResource(R.drawable.ic_timer_white_36dp);
                resetTimerValue();
                mService.stopTimer();

                if(mService.isPlaying()) {
                    Util.showToast(LullabyActivity.this, getString(R.string.you_stopped_timer_and_auto_stop_disabled));
                }
            } else {
                new TimerDialog(LullabyActivity.this, LullabyActivity.this).show();
            }
        }
    };

    View.OnClickListener onTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new TimerDialog(LullabyActivity.this, LullabyActivity.this).show();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            int icon;
            LullabyService.LullabyBinder lullabyBinder = (LullabyService.LullabyBinder) binder;
            mService = lullabyBinder.getService();
            mService.registerCallback(mCallback);

            mIsBound = true;
            // A playing service knows the real song, so its position wins over the saved index.
            if(mService.isPlaying()) {
                icon = R.drawable.ic_pause_white_36dp;
                mCurrSongIdx = mService.getCurrPosition();
            } else {
                icon = R.drawable.ic_play_arrow_white_36dp;
                mCurrSongIdx = getLastPlayedSongId();
            }

            ibPlay.setImageResource(icon);

            // When a timer is running, these views are instead shown by the first setTimerUI
            // callback with the remaining time.
            if(!mService.isTimerRunning()) {
                ibTimerOnOff.setImageResource(R.drawable.ic_timer_white_36dp);
                resetTimerValue();
                ibTimerOnOff.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
            }

            SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);

            boolean fade_out = pref.getBoolean(PREF_KEY_FADE_OUT, false);
            boolean ringtone_off = pref.getBoolean(PREF_KEY_RINGTONE_OFF, false);
            boolean ringtone_on = pref.getBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, false);

            // Pushes the saved fade-out and ringtone settings on each connection so the service
            // matches what the settings dialog last stored.
            mService.setFadeOut(fade_out);
            mService.setRingtoneOnOff(ringtone_off, ringtone_on);

            // The connection may arrive after onSaveInstanceState; commitAllowingStateLoss avoids
            // java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState
            boolean isDestroyed = false;
            // isDestroyed() exists only from API 17; older versions use isFinishing() as the
            // closest check.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isDestroyed = isFinishing();
            } else {
                isDestroyed = isDestroyed();
            }

            // A new fragment replaces any old one on each connection, built from the current list,
            // index and play state.
            if (!isDestroyed) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                LullabyFragment lullabyFragment = new LullabyFragment();

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("song_list", mSongTitleList);
                bundle.putInt("playing_song_idx", mCurrSongIdx);
                bundle.putString("playing_state", mService.isPlaying() ? "play" : "pause");
                lullabyFragment.setArguments(bundle);

                ft.replace(R.id.lullaby_frgament_container, lullabyFragment);
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered after a disconnect and is released in onDestroy.
        }
    };

    /**
     * Converts service calls into messages so the view updates run on the thread that owns
     * mHandler, the main thread that built this activity.
     */
    LullabyService.ICallback mCallback = new LullabyService.ICallback() {
        @Override
        public void setTimerUI(int secs) {
            Message m = new Message();
            m.what = MSG_SET_TIMER_UI;
            m.arg1 = secs;
            mHandler.sendMessage(m);
        }

        @Override
        public void timeOver() {
            mHandler.sendEmptyMessage(MSG_SET_TIME_OVER);
        }
    };

    /**
     * Static with a weak reference, so pending messages do not keep a finished activity from being
     * collected.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<LullabyActivity> mActivity;

        MessageHandler(LullabyActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_SET_TIMER_UI) {
                changeTimerUI(msg.arg1);
            } else if (msg.what == MSG_SET_TIME_OVER) {
                // The activity may already be gone when the message is handled, so the reference
                // is checked.
                LullabyActivity act = mActivity.get();
                if (act != null) {
                    LullabyFragment lullabyFragment = (LullabyFragment) act.getSupportFragmentManager().findFragmentById(R.id.lullaby_frgament_container);
                    if (lullabyFragment != null) {
                        lullabyFragment.pause();
                    }
                    act.ibPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    act.ibTimerOnOff.setImageResource(R.drawable.ic_timer_white_36dp);
                }
            }
        }

        /**
         * Switches the button to the timer-off icon, meaning a tap now stops the countdown, and
         * shows the remaining time.
         */
        private void changeTimerUI(int secs){
            LullabyActivity act = mActivity.get();
            act.ibTimerOnOff.setImageResource(R.drawable.ic_timer_off_white_36dp);
            act.tvTime.setText(getTimeText(act.getApplicationContext(), secs));
            act.ibTimerOnOff.setVisibility(View.VISIBLE);
            act.tvTime.setVisibility(View.VISIBLE);
        }

        /**
         * Example: 3725 s gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5 seconds.
         */
        private String getTimeText(Context context, int secs) {
            long hours = TimeUnit.SECONDS.toHours(secs);
            long minutes = TimeUnit.SECONDS.toMinutes(secs) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.SECONDS.toSeconds(secs) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

            return context.getString(R.string.format_time_digital_clock, hours, minutes, seconds);
        }
    }

    /**
     * Declared after mCallback, but mCallback only reads it when the service calls back, by which
     * time construction is complete.
     */
    private Handler mHandler = new MessageHandler(this);

    /**
     * Looks for this app's service class name among the running services reported by
     * ActivityManager.
     */
    public boolean isServiceRunning() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {

            final String serviceName = runningServiceInfo.service.getClassName();
            if (LullabyService.class.getName().equals(serviceName))
                return true;
        }
        return false;
    }

    /**
     * Called from the fragment's list; plays without the settings toast.
     */
    @Override
    public void playSongIdx(int position) {
        mCurrSongIdx = position;
        startPlay(false);
    }

    @Override
    public void pause() {
        mService.pause();
        ibPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
    }

    @Override
    public void onFinishTimerDialog(int hour, int min) {
        if(mService.isTimerRunning()) {
            mService.stopTimer();
        }

        String time_text = getString(R.string.format_time_digital_clock, hour, min, 0);
        tvTime.setText(time_text);
        ibTimerOnOff.setImageResource(R.drawable.ic_timer_off_white_36dp);

        // Example: 1 h 30 min gives 3600 + 1800 = 5400 seconds.
        int seconds = hour * 60 * 60 + min * 60;

        // commit() writes synchronously, so startPlay below reads the new timer value.
        getSharedPreferences("evvolin_pref", MODE_PRIVATE)
                .edit()
                .putInt(PREF_KEY_TIMER_VALUE, seconds)
                .commit();

        mService.startTimer(seconds);

        boolean isAutoPlayOn = getSharedPreferences("evvolin_pref", MODE_PRIVATE).getBoolean(PREF_KEY_AUTO_PLAY, DEFAULT_AUTO_PLAY);

        // With auto play on, choosing a timer also starts a stopped player.
        if(isAutoPlayOn && !mService.isPlaying()) {
            startPlay(true);
        }
    }

    /**
     * Stores each setting and passes the fade and ringtone values straight to the running service,
     * so they apply without reconnecting.
     */
    @Override
    public void onFinishSettingsDialog(boolean fade_out, boolean ringtone_off, boolean ringtone_on, boolean auto_play, boolean auto_timer) {
        getSharedPreferences("evvolin_pref", MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_FADE_OUT, fade_out)
                .apply();

        getSharedPreferences("evvolin_pref", MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_RINGTONE_OFF, ringtone_off)
                .apply();

        getSharedPreferences("evvolin_pref", MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, ringtone_on)
                .apply();

        getSharedPreferences("evvolin_pref", MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_AUTO_PLAY, auto_play)
                .apply();

        getSharedPreferences("evvolin_pref", MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_AUTO_TIMER, auto_timer)
                .commit();

        mService.setFadeOut(fade_out);
        mService.setRingtoneOnOff(ringtone_off, ringtone_on);
    }

    /**
     * Tells the base activity which navigation item belongs to this screen.
     */
    @Override
    protected int getCurrentNavItemID(){
        return R.id.baby_music_box;
    }
}
