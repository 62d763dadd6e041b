/*
 * Runs the stopwatches that time feeding, pumping and sleep events in a list header, and decides
 * from stored preferences whether a tap or a long press should start one. It also copies elapsed
 * times back into record items. A host calls the constructor, then onCreate with an activity and
 * listeners, and after that follows the screen with onResume, onRefresh and onPause. The views
 * report start and stop through onStopWatchUpdaterListener, which starts or ends the single redraw
 * thread. Record sync runs the other way: each stopwatch holds a tempId, and the clear and update
 * methods match stored data to a stopwatch by that id or by its start time.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.StopWatchBasic;
import obvetra.application.evvolin.model.StopWatchMotherMilk;
import obvetra.application.evvolin.model.StopWatchPump;
import obvetra.application.evvolin.ui.DailyItemStopWatch.DryMilkStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkBottleStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.PumpStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.SleepStopWatchView;

/**
 * Owns the five stopwatch views added to the list header: breast feeding, bottle, pump, dry milk
 * and sleep. Keeps their settings in "evvolin_pref" and runs one shared background thread that
 * redraws them.
 */
public class StopWatchManager {
    public static final String TAG = "StopWatchManager";
    public static final boolean DEFAULT_USE_STOP_WATCH_FEATURE = true;
    /**
     * This key is also the marker for the first-run guide. initQuickPanelForGuide only checks
     * whether the key is present, so writing true from the guide button or from the settings
     * dialog also hides the guide for good.
     */
    public static final String PREF_KEY_USE_STOP_WATCH_FEATURE = "UseStopWatchFeature";
    /**
     * These are per-type switches. The BOTTLE key gates the "pumped_milk" type and the PUMP key
     * gates the "pumping" type. Each is read with the StopWatchSettingsDialog defaults as
     * fallback, so a type with no stored value counts as enabled.
     */
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK = "UseStopWatchForMotherMilk";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE = "UseStopWatchForMotherMilkBottle";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP = "UseStopWatchForMotherMilkPump";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK = "UseStopWatchForDryMilk";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_SLEEP = "UseStopWatchForSleep";

    /**
     * Stored as an int. The long-press value 0 is the default, and the checks below treat a stored
     * value as long press only when it equals 0.
     */
    public static final String PREF_KEY_STOPWATCH_GESTURE_TYPE = "StopwatchGestureType";
    public static final int GESTURE_TYPE_LONG_PRESS = 0;
    public static final int GESTURE_TYPE_SHORT_PRESS = 1;

    /**
     * mContext serves preference reads and inflation. activity is set only in onCreate, so
     * dialogs, analytics calls and the redraw loop depend on onCreate having run first.
     */
    private Context mContext;
    private Activity activity;
    private View mListHeaderView;
    /**
     * All five views stay null until onCreate builds them. Almost every public method reads them
     * without a null check, so callers must run onCreate before anything else.
     */
    private MotherMilkStopWatchView mMotherMilkStopWatchView;
    private MotherMilkBottleStopWatchView mMotherMilkBottleStopWatchView;
    private PumpStopWatchView mPumpStopWatchView;
    private DryMilkStopWatchView mDryMilkStopWatchView;
    private SleepStopWatchView mSleepStopWatchView;

    /**
     * True means no updater is meant to run. startStopWatchUpdater clears it before making a
     * thread, and stopStopWatchUpdater sets it again.
     */
    private boolean doFinishStopWatchUpdater = true;
    /**
     * The loop in the worker compares itself with this field on each pass, so pointing the field
     * at a newer thread makes any older thread leave its loop.
     */
    private Thread mStopWatchUpdateThread = null;

    /**
     * Decides whether adding an event of this type first needs the user to confirm closing other
     * running feeding stopwatches. Each early return calls onSuccess at once, and only the dialog
     * path can end in onCancel. The check needs the views and activity from onCreate.
     */
    public void checkAndAddNewEvent(final String type, boolean isLongPressed, final CheckResultCallback checkResultCallback) {
        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mContext);
        // With the whole feature switched off, no stopwatch can conflict, so the event goes
        // through untouched.
        boolean useStopWatch = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FEATURE, DEFAULT_USE_STOP_WATCH_FEATURE);
        if (!useStopWatch) {
            checkResultCallback.onSuccess(type);
            return;
        }

        // 길게 누르기를 선택한 경우 짧게 누를 때 Stopwatch 동작이 있으면 안되고
        // 길게 누르기를 선택한 경우 길게 누를 때 Stopwatch 동작이 있어야 한다.
        boolean isPrefLongPress = (mContext.getSharedPreferences("evvolin_pref", 0)
                .getInt(PREF_KEY_STOPWATCH_GESTURE_TYPE, GESTURE_TYPE_LONG_PRESS) == GESTURE_TYPE_LONG_PRESS);
        // Example: the stored gesture is long press (0), so isPrefLongPress is true. A short tap
        // arrives with isLongPressed false, the two values differ, and the event passes without
        // any stopwatch check.
        if (isLongPressed != isPrefLongPress) {
            checkResultCallback.onSuccess(type);
            return;
        }

        // Only these three feeding types are checked for clashes, so "pumping", "sleep" and any
        // other type always go straight to onSuccess.
        if (! ("breast_feeding".equals(type)
                || "pumped_milk".equals(type)
                || "dried_milk".equals(type))) {
            checkResultCallback.onSuccess(type);
            return;
        }

        // If the stopwatch for the incoming type is disabled, no stopwatch will be started for it,
        // so nothing needs closing. The switches for other types are read but not used for this
        // decision.
        boolean useStopWatchForMotherMilk = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK,
                        StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE);
        if (("breast_feeding".equals(type) && !useStopWatchForMotherMilk)) {
            checkResultCallback.onSuccess(type);
            return;
        }

        boolean useStopWatchForMotherMilkBottle = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE,
                        StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE);
        if (("pumped_milk".equals(type) && !useStopWatchForMotherMilkBottle)) {
            checkResultCallback.onSuccess(type);
            return;
        }

        boolean useStopWatchForDryMilk = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK,
                        StopWatchSettingsDialog.DEFAULT_DRY_MILK_STOP_WATCH_USAGE);
        if (("dried_milk".equals(type) && !useStopWatchForDryMilk)) {
            checkResultCallback.onSuccess(type);
            return;
        }

        // Builds a comma-joined list of the labels of running feeding stopwatches, always in the
        // order breast, bottle, dry. The labels come from db.getStringByKey for the same keys the
        // types use.
        String nameOfCurrentPlayingStopWatch = "";
        if (mMotherMilkStopWatchView.getStopWatchMotherMilk().isPlaying()) {
            // The separator goes in only before the second and later labels. For example, breast
            // and dry running give "labelA, labelC" with no leading comma.
            if (!TextUtils.isEmpty(nameOfCurrentPlayingStopWatch)) {
                nameOfCurrentPlayingStopWatch += ", ";
            }
            nameOfCurrentPlayingStopWatch +=
                    db.getStringByKey(mContext, "breast_feeding");
        }
        if (mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle().isPlaying()) {
            if (!TextUtils.isEmpty(nameOfCurrentPlayingStopWatch)) {
                nameOfCurrentPlayingStopWatch += ", ";
            }
            nameOfCurrentPlayingStopWatch +=
                    db.getStringByKey(mContext, "pumped_milk");
        }
        if (mDryMilkStopWatchView.getStopWatchDryMilk().isPlaying()) {
            if (!TextUtils.isEmpty(nameOfCurrentPlayingStopWatch)) {
                nameOfCurrentPlayingStopWatch += ", ";
            }
            nameOfCurrentPlayingStopWatch +=
                    db.getStringByKey(mContext, "dried_milk");
        }

        // The dialog appears only when the joined names are non-empty and do not list type's name.
        // Otherwise the event proceeds with no prompt.
        String nameOfNewEvent = db.getStringByKey(mContext, type);
        if (!TextUtils.isEmpty(nameOfCurrentPlayingStopWatch)
                && !Arrays.asList(nameOfCurrentPlayingStopWatch.split(", ")).contains(nameOfNewEvent)) {

            // The builder uses the activity saved in onCreate, not mContext. The dialog is shown
            // over that activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.check_to_add_feeding_stopwatch);
            // The format string takes the joined running labels first and the new event's label
            // second, so the resource's placeholders must keep that order.
            builder.setMessage(String.format(
                    mContext.getString(R.string.want_to_add_new_stopwatch_s_after_closing_previous_stopwatch_s),
                    nameOfCurrentPlayingStopWatch, nameOfNewEvent));
            // Cancel leaves every running stopwatch as it is, shows a toast and reports onCancel,
            // so the caller does not add the event.
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Util.showToast(activity, mContext.getString(R.string.not_added));
                            checkResultCallback.onCancel();
                        }
                    });
            builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // isPlaying is checked again at click time because a stopwatch may
                            // have stopped while the dialog was open. Every feeding stopwatch
                            // still running is ended with finishByReplacement before onSuccess, so
                            // the new event does not start next to an old one.
                            if (mMotherMilkStopWatchView.getStopWatchMotherMilk().isPlaying()) {
                                mMotherMilkStopWatchView.getStopWatchMotherMilk().finishByReplacement();
                            }
                            if (mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle().isPlaying()) {
                                mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle().finishByReplacement();
                            }
                            if (mDryMilkStopWatchView.getStopWatchDryMilk().isPlaying()) {
                                mDryMilkStopWatchView.getStopWatchDryMilk().finishByReplacement();
                            }
                            checkResultCallback.onSuccess(type);
                        }
                    });
            // show returns at once, and the result reaches the callback later from a button click.
            // Callers must not assume the outcome when this method returns.
            builder.show();
        } else {
            // This branch covers no running feeding stopwatch, or a running one with the same
            // label as the new type. For example, breast running and a new breast event go ahead,
            // and addStopWatch then resets and restarts that same stopwatch.
            checkResultCallback.onSuccess(type);
        }
    }

    /**
     * A single animation instance is shared by the guide and all five views, and each
     * startAnimation call reuses it.
     */
    AlphaAnimation fadeInAnimation;

    /**
     * Only stores references and builds the animation. No views exist until onCreate. The header
     * is later cast to ViewGroup, so it must be one.
     */
    public StopWatchManager(Context context, View listHeaderView) {
        this.mContext = context;
        this.mListHeaderView = listHeaderView;

        // Fades from fully transparent to opaque over 300 ms, speeding up toward the end.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setDuration(300);
    }

    public View getTargetHeaderView() {
        return mListHeaderView;
    }

    /**
     * The activity and data listener are stored before the init calls, because the bottle and dry
     * views receive the activity and every view receives the listener. The guide is added first,
     * so it sits before the stopwatches in the header. Each init creates and appends a new view,
     * so a second call would add a second set.
     */
    public void onCreate(Activity activity, final OnStopWatchDataListener onStopWatchDataListener, OnGuideListener onGuideListener) {
        this.activity = activity;
        // Step 1. StopWatch 초기화 및 최신 데이터 표시.
        this.onStopWatchDataListener = onStopWatchDataListener;

        // Step 1-1. 최초 설치 후 최초 실행 시 StopWatchGuide 표시
        initQuickPanelForGuide(onGuideListener);

        // Step 1-2. QuickPanel 하단에 표시되는 Stop Watch View 들 초기화
        initQuickPanelForMotherMilk();
        // addView appends, so the header shows breast, bottle, dry, pump and sleep in this order.
        initQuickPanelForMotherMilkBottle();
        initQuickPanelForDryMilk();
        initQuickPanelForPump();
        initQuickPanelForSleep();
    }

    /**
     * Re-runs init on the existing views with the current listeners and reloads their status.
     * Unlike onCreate, it adds no views.
     */
    public void onRefresh() {
        refreshQuickPanelForMotherMilk();
        refreshQuickPanelForMotherMilkBottle();
        refreshQuickPanelForPump();
        refreshQuickPanelForDryMilk();
        refreshQuickPanelForSleep();
    }

    /**
     * Each view only reloads its saved status here. Nothing is rebuilt and no listener is
     * reattached.
     */
    public void onResume() {
        mMotherMilkStopWatchView.loadStatus();
        mMotherMilkBottleStopWatchView.loadStatus();
        mPumpStopWatchView.loadStatus();
        mDryMilkStopWatchView.loadStatus();
        mSleepStopWatchView.loadStatus();
    }

    /**
     * Panels are disabled first, then the updater is stopped with immediately = true, so it ends
     * even if a stopwatch is still running. Nothing here restarts it; a later
     * onStartStopWatchUpdater from a view makes a fresh thread.
     */
    public void onPause() {
        enableQuickPanel(false);

        stopStopWatchUpdater(true);
    }

    /**
     * 60,000 ms, one minute. A breast or pump side counts as used only if its time reaches this.
     */
    public static final long THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS = 1000 * 60;

    private OnStopWatchDataListener onStopWatchDataListener;
    /**
     * Given to every view. Start goes to the synchronized start method. Stop uses the no-argument
     * form, which only stops the thread when no stopwatch is playing.
     */
    private OnStopWatchUpdaterListener onStopWatchUpdaterListener = new OnStopWatchUpdaterListener() {
        @Override
        public void onStartStopWatchUpdater() {
            startStopWatchUpdater();
        }

        @Override
        public void onStopStopWatchUpdater() {
            stopStopWatchUpdater();
        }
    };

    /**
     * Starts the stopwatch matching the event type without any confirmation, under the same
     * feature and gesture gates as checkAndAddNewEvent. A stopwatch of that type that is not idle
     * is reset first and restarted with the event's tempId and start millis. Types other than the
     * five listed are ignored.
     */
    public void addStopWatch(DailyRecordItem event, boolean isLongPressed) {
        boolean useStopWatch = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FEATURE, DEFAULT_USE_STOP_WATCH_FEATURE);
        if (!useStopWatch) {
            return;
        }

        // 길게 누르기를 선택한 경우 짧게 누를 때 Stopwatch 동작이 있으면 안되고
        // 길게 누르기를 선택한 경우 길게 누를 때 Stopwatch 동작이 있어야 한다.
        boolean isPrefLongPress = (mContext.getSharedPreferences("evvolin_pref", 0)
                .getInt(PREF_KEY_STOPWATCH_GESTURE_TYPE, GESTURE_TYPE_LONG_PRESS) == GESTURE_TYPE_LONG_PRESS);
        // Example: the stored gesture is short press (1), so isPrefLongPress is false. A long
        // press with isLongPressed true is rejected here, and no stopwatch starts.
        if (isLongPressed != isPrefLongPress) {
            return;
        }

        if ("breast_feeding".equals(event.getType())) {
            boolean useStopWatchForMotherMilk = mContext.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK,
                            StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE);
            if (useStopWatchForMotherMilk) {
                // Resetting a paused or running stopwatch keeps its old elapsed time and tempId
                // from carrying over into the new event.
                if (mMotherMilkStopWatchView.getStopWatchMotherMilk().status != StopWatchMotherMilk.STATUS_IDLE) {
                    mMotherMilkStopWatchView.reset();
                }

                mMotherMilkStopWatchView.start(event.getTempId(), event.getMillis());
                mMotherMilkStopWatchView.startAnimation(fadeInAnimation);

                // Sends an analytics event through the activity's application. This line needs the
                // activity from onCreate.
                Util.sendGAEvent(activity.getApplication(), "StopWatchManager", "Add Activity", "StopWatch MotherMilk");
            }
        } else if ("pumped_milk".equals(event.getType())) {
            boolean useStopWatchForMotherMilkBottle = mContext.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE,
                            StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE);
            if (useStopWatchForMotherMilkBottle) {
                StopWatchBasic stopWatchBasic = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
                if (stopWatchBasic.status != StopWatchBasic.STATUS_IDLE) {
                    mMotherMilkBottleStopWatchView.reset();
                }

                // The preferred amount is stored as text in subData.
                // updateDailyRecordItemFromStopWatch later parses it back with Float.parseFloat.
                // Float.toString always gives text that parses.
                float amount = AmountPref.getAmountFromPref(mContext, "pumped_milk");
                stopWatchBasic.setSubData(Float.toString(amount));

                mMotherMilkBottleStopWatchView.start(event.getTempId(), event.getMillis());
                mMotherMilkBottleStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(activity.getApplication(), "StopWatchManager", "Add Activity", "StopWatch MotherMilkBottle");
            }
        } else if ("pumping".equals(event.getType())) {
            boolean useStopWatchForPump = mContext.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP,
                            StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE);
            if (useStopWatchForPump) {
                // Pump uses its own StopWatchPump status constant, but the reset-then-start order
                // is the same as breast feeding.
                if (mPumpStopWatchView.getStopWatchPump().status != StopWatchPump.STATUS_IDLE) {
                    mPumpStopWatchView.reset();
                }

                mPumpStopWatchView.start(event.getTempId(), event.getMillis());
                mPumpStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(activity.getApplication(), "StopWatchManager", "Add Activity", "StopWatch Pump");
            }
        } else if ("dried_milk".equals(event.getType())) {
            boolean useStopWatchForDryMilk = mContext.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK,
                            StopWatchSettingsDialog.DEFAULT_DRY_MILK_STOP_WATCH_USAGE);
            if (useStopWatchForDryMilk) {
                StopWatchBasic stopWatchBasic = mDryMilkStopWatchView.getStopWatchDryMilk();
                if (stopWatchBasic.status != StopWatchBasic.STATUS_IDLE) {
                    mDryMilkStopWatchView.reset();
                }

                // Same as the bottle case, except the amount comes from the "dried_milk"
                // preference.
                float amount = AmountPref.getAmountFromPref(mContext, "dried_milk");
                stopWatchBasic.setSubData(Float.toString(amount));

                mDryMilkStopWatchView.start(event.getTempId(), event.getMillis());
                mDryMilkStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(activity.getApplication(), "StopWatchManager", "Add Activity", "StopWatch DryMilk");
            }
        } else if ("sleep".equals(event.getType())) {
            boolean useStopWatchForSleep = mContext.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_SLEEP,
                            StopWatchSettingsDialog.DEFAULT_SLEEP_STOP_WATCH_USAGE);
            if (useStopWatchForSleep) {
                StopWatchBasic stopWatchBasic = mSleepStopWatchView.getStopWatchSleep();
                if (stopWatchBasic.status != StopWatchBasic.STATUS_IDLE) {
                    mSleepStopWatchView.reset();
                }

                // The sleep subtype is copied after start, unlike subData for bottle and dry,
                // which is set before start. The sleep branch of
                // updateDailyRecordItemFromStopWatch later writes it back as the record's sleep
                // type.
                mSleepStopWatchView.start(event.getTempId(), event.getMillis());
                stopWatchBasic.setSubType(event.getSleep());

                mSleepStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(activity.getApplication(), "StopWatchManager", "Add Activity", "StopWatch Sleep");
            }
        }
    }

    /**
     * The guide appears only when the feature key was never written. Once either the guide button
     * or the settings dialog stores it, the guide never appears again.
     */
    private void initQuickPanelForGuide(final OnGuideListener onGuideListener) {
        boolean isStopWatchFeatureGuideAlreadyShown =
                mContext.getSharedPreferences("evvolin_pref", 0)
                        .contains(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FEATURE);
        if (isStopWatchFeatureGuideAlreadyShown)
            return;

        // The throwaway LinearLayout only gives inflate a parent for layout params. With
        // attachToRoot false, the view is added to the header on the next line instead.
        View layoutForGuide = LayoutInflater.from(mContext)
                .inflate(R.layout.stopwatch_guide, new LinearLayout(mContext), false);
        ((ViewGroup) mListHeaderView).addView(layoutForGuide);

        layoutForGuide.startAnimation(fadeInAnimation);

        // The button is found through the header, which works because the guide is already
        // attached. The click records the feature key as true, hides the guide with GONE (it stays
        // in the header) and then tells the host.
        mListHeaderView.findViewById(R.id.confirmQuickPanelGuide).setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       mContext.getSharedPreferences("evvolin_pref", 0).edit()
                                               .putBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FEATURE, true)
                                               .apply();

                                       // Assumes the guide layout contains a view with this id. If
                                       // it does not, the cast result is null and setVisibility
                                       // fails.
                                       ViewGroup layoutForGuide = (ViewGroup) mListHeaderView.findViewById(R.id.stopwatch_layout_for_guide);
                                       layoutForGuide.setVisibility(View.GONE);

                                       onGuideListener.onDismiss();
                                   }
                               });
    }

    /**
     * Each init builds one view, appends it to the header and hands it the updater and data
     * listeners. The bottle and dry views also take the activity.
     */
    private void initQuickPanelForMotherMilk() {
        mMotherMilkStopWatchView = new MotherMilkStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mMotherMilkStopWatchView);
        mMotherMilkStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    /**
     * Each refresh calls init again on the same view, then loadStatus, so saved state is read
     * after the listeners are set.
     */
    private void refreshQuickPanelForMotherMilk() {
        mMotherMilkStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
        mMotherMilkStopWatchView.loadStatus();
    }

    private void initQuickPanelForMotherMilkBottle() {
        mMotherMilkBottleStopWatchView = new MotherMilkBottleStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mMotherMilkBottleStopWatchView);
        mMotherMilkBottleStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    private void refreshQuickPanelForMotherMilkBottle() {
        mMotherMilkBottleStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
        mMotherMilkBottleStopWatchView.loadStatus();
    }

    private void initQuickPanelForPump() {
        mPumpStopWatchView = new PumpStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mPumpStopWatchView);
        mPumpStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    private void refreshQuickPanelForPump() {
        mPumpStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
        mPumpStopWatchView.loadStatus();
    }

    private void initQuickPanelForDryMilk() {
        mDryMilkStopWatchView = new DryMilkStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mDryMilkStopWatchView);
        mDryMilkStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    private void refreshQuickPanelForDryMilk() {
        mDryMilkStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
        mDryMilkStopWatchView.loadStatus();
    }

    private void initQuickPanelForSleep() {
        mSleepStopWatchView = new SleepStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mSleepStopWatchView);
        mSleepStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    private void refreshQuickPanelForSleep() {
        mSleepStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
        mSleepStopWatchView.loadStatus();
    }

    /**
     * Opens the settings dialog. On OK it saves each switch and the gesture type, resets the
     * stopwatches of disabled types, marks the feature key and hides the guide. On cancel nothing
     * is saved.
     */
    public void showStopWatchSettingDialog() {
        StopWatchSettingsDialog dialog = new StopWatchSettingsDialog(activity,
                new StopWatchSettingsDialog.SettingsDialogListener() {
                    @Override
                    public void onFinishSettingsDialog(boolean useStopWatchForMotherMilk,
                                                       boolean useStopWatchForMotherMilkBottle,
                                                       boolean useStopWatchForPump,
                                                       boolean useStopWatchForDryMilk,
                                                       boolean useStopWatchForSleep,
                                                       int gestureType) {
                        // Each setting uses its own editor with apply. apply updates the in-memory
                        // preferences at once, so the reads in this class see new values right
                        // away.
                        mContext.getSharedPreferences("evvolin_pref",
                                Context.MODE_PRIVATE).edit()
                                .putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK, useStopWatchForMotherMilk)
                                .apply();
                        mContext.getSharedPreferences("evvolin_pref",
                                Context.MODE_PRIVATE).edit()
                                .putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE, useStopWatchForMotherMilkBottle)
                                .apply();
                        mContext.getSharedPreferences("evvolin_pref",
                                Context.MODE_PRIVATE).edit()
                                .putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP, useStopWatchForPump)
                                .apply();
                        mContext.getSharedPreferences("evvolin_pref",
                                Context.MODE_PRIVATE).edit()
                                .putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK, useStopWatchForDryMilk)
                                .apply();
                        mContext.getSharedPreferences("evvolin_pref",
                                Context.MODE_PRIVATE).edit()
                                .putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_SLEEP, useStopWatchForSleep)
                                .apply();

                        mContext.getSharedPreferences("evvolin_pref",
                                Context.MODE_PRIVATE).edit()
                                .putInt(PREF_KEY_STOPWATCH_GESTURE_TYPE, gestureType)
                                .apply();

                        // A disabled type is cleared with reset and then resetAll, whether or not
                        // its stopwatch was running, so no stale state stays for it.
                        if (!useStopWatchForMotherMilk) {
                            mMotherMilkStopWatchView.reset();
                            mMotherMilkStopWatchView.resetAll();
                        }
                        if (!useStopWatchForMotherMilkBottle) {
                            mMotherMilkBottleStopWatchView.reset();
                            mMotherMilkBottleStopWatchView.resetAll();
                        }
                        if (!useStopWatchForPump) {
                            mPumpStopWatchView.reset();
                            mPumpStopWatchView.resetAll();
                        }
                        if (!useStopWatchForDryMilk) {
                            mDryMilkStopWatchView.reset();
                            mDryMilkStopWatchView.resetAll();
                        }
                        if (!useStopWatchForSleep) {
                            mSleepStopWatchView.reset();
                            mSleepStopWatchView.resetAll();
                        }

                        // OK in settings also counts as having seen the guide, so the guide stays
                        // hidden from now on.
                        mContext.getSharedPreferences("evvolin_pref", 0).edit()
                                .putBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FEATURE, true)
                                .apply();

                        // The guide view exists only if initQuickPanelForGuide inflated it on this
                        // run, hence the null check.
                        ViewGroup layoutForGuide = (ViewGroup) mListHeaderView.findViewById(R.id.stopwatch_layout_for_guide);
                        if (layoutForGuide != null)
                            layoutForGuide.setVisibility(View.GONE);
                    }
                });
        dialog.show();
    }

    /**
     * Forwards the flag to each view's own enable method. This class keeps no enabled state of its
     * own.
     */
    private void enableQuickPanel(boolean isEnabled) {
        mMotherMilkStopWatchView.enableQuickPanelForMotherMilk(isEnabled);
        mMotherMilkBottleStopWatchView.enableQuickPanelForMotherMilkBottle(isEnabled);
        mPumpStopWatchView.enableQuickPanelForPump(isEnabled);
        mDryMilkStopWatchView.enableQuickPanelForDryMilk(isEnabled);
        mSleepStopWatchView.enableQuickPanelForSleep(isEnabled);
    }

    /**
     * Fills the item's durations, side, amount, sleep type and end time from the stopwatch of its
     * type, but only when the saved tempId matches that stopwatch. newDailyRecordItem is the
     * passed object itself, so the changes land on the caller's item. Types with no branch come
     * back unchanged.
     */
    public DailyRecordItem updateDailyRecordItemFromStopWatch(String savedTempIdFromData, DailyRecordItem originalDailyRecordItem) {
        String type = originalDailyRecordItem.getType();
        DailyRecordItem newDailyRecordItem = originalDailyRecordItem;
        // A single timestamp is taken so every getSpentTime call below measures to the same
        // instant.
        long now = System.currentTimeMillis();
        if ("breast_feeding".equals(type)) {
            StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
            // An empty id, or an id that belongs to another session, leaves the item untouched.
            if (TextUtils.isEmpty(savedTempIdFromData) || !savedTempIdFromData.equals(stopWatchMotherMilk.tempId)) {
                return originalDailyRecordItem;
            }
            // 1: left, 3: right, 5: all positions together
            long left = stopWatchMotherMilk.getSpentTime(1, now);
            long right = stopWatchMotherMilk.getSpentTime(3, now);
            // The default 30 s offsets make toMinutes round to the nearest minute instead of
            // truncating. Example: 89 s + 30 s = 119 s gives 1 minute, and 90 s + 30 s = 120 s
            // gives 2.
            long leftOffset = 30 * 1000;
            long rightOffset = 30 * 1000;

            // Both sides reached a minute. Fewer than two side changes means one switch, and the
            // side that resumed last decides RTL or LTR. Two or more changes give B and keep the
            // 30 s rounding offsets.
            if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS
                    && right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                if (stopWatchMotherMilk.countOfPositionChange < 2) {
                    // A later left resume means left is the current side. The first side's offset
                    // then comes from startTime and the current side's offset from its last resume
                    // time.
                    if (stopWatchMotherMilk.lastLeftResumeTime > stopWatchMotherMilk.lastRightResumeTime) {
                        // 우유의 왼쪽을 츄파츄파 먹다가, 우유 오른쪽으로 갔다가, 다시 왼쪽을 츄파츄파 먹고 있는 경우.
                        newDailyRecordItem.setPosition("RTL");
                        // Offsets are the ms past the minute of the relevant time, added before
                        // truncation so minutes follow the wall clock. Example: started at
                        // 10:00:45 (offset 45,000) with 100 s spent gives 145 s, which is 2
                        // minutes, matching 10:00 to 10:02.
                        leftOffset = stopWatchMotherMilk.lastLeftResumeTime % (60 * 1000);
                        rightOffset = stopWatchMotherMilk.startTime % (60 * 1000);
                    } else {
                        // 우유의 오른쪽을 츄파츄파 먹다가, 우유 왼쪽으로 갔다가, 다시 오른쪽을 츄파츄파 먹고 있는 경우.
                        newDailyRecordItem.setPosition("LTR");
                        leftOffset = stopWatchMotherMilk.startTime % (60 * 1000);
                        rightOffset = stopWatchMotherMilk.lastRightResumeTime % (60 * 1000);
                    }
                } else {
                    // 오랜 시간 양쪽을 왔다 갔다 번갈아 먹은 경우.
                    newDailyRecordItem.setPosition("B");
                }
            } else if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                // Only the left side reached a minute. Its offset follows startTime, and the right
                // side keeps the 30 s rounding.
                newDailyRecordItem.setPosition("L");
                leftOffset = stopWatchMotherMilk.startTime % (60 * 1000);
            } else if (right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                newDailyRecordItem.setPosition("R");
                rightOffset = stopWatchMotherMilk.startTime % (60 * 1000);
            } else {
                // Neither side reached a minute, so both keep the 30 s offsets and the side stays
                // unknown.
                newDailyRecordItem.setPosition("U");
            }

            // While the status equals STATUS_START, the whole time across all positions plus the
            // start's second offset goes into spentTime, and spentTime2 is 0. Example: 200 s total
            // started at :50 gives 250 s, so 4 minutes.
            if (stopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_START) {
                long spentTime = stopWatchMotherMilk.getSpentTime(5, now) + (stopWatchMotherMilk.startTime % (60 * 1000));
                newDailyRecordItem.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(spentTime));
                newDailyRecordItem.setSpentTime2(0);
            } else {
                // Otherwise the per-side minutes are stored separately, each with its own offset
                // from the branch above.
                newDailyRecordItem.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(left + leftOffset));
                newDailyRecordItem.setSpentTime2((int) TimeUnit.MILLISECONDS.toMinutes(right + rightOffset));
            }

            // Each side is capped at MAX_FEED_TIME minutes on its own, before the end time is
            // worked out.
            if (newDailyRecordItem.getSpentTime() > ActivityRecordDatabaseHelper.MAX_FEED_TIME) {
                newDailyRecordItem.setSpentTime(ActivityRecordDatabaseHelper.MAX_FEED_TIME);
            }
            if (newDailyRecordItem.getSpentTime2() > ActivityRecordDatabaseHelper.MAX_FEED_TIME) {
                newDailyRecordItem.setSpentTime2(ActivityRecordDatabaseHelper.MAX_FEED_TIME);
            }

            // When the capped minutes add up to at least MAX_FEED_TIME, the end is start plus
            // those minutes, so a stopwatch left running far too long ends at the cap. Otherwise
            // the end is start plus the raw total in ms, without the rounding offsets.
            long endMillis = (newDailyRecordItem.getSpentTime() + newDailyRecordItem.getSpentTime2()) >= ActivityRecordDatabaseHelper.MAX_FEED_TIME ?
                    (stopWatchMotherMilk.startTime +
                            (newDailyRecordItem.getSpentTime() + newDailyRecordItem.getSpentTime2()) * 60 * 1000) :
                    (stopWatchMotherMilk.startTime +
                            stopWatchMotherMilk.getSpentTime(5, now));
            newDailyRecordItem.setEndMillis(endMillis);
        } else if ("pumped_milk".equals(type)) {
            // The bottle is a single timer. Its duration is truncated to whole minutes with no
            // offset, and the amount comes from subData.
            StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
            if (TextUtils.isEmpty(savedTempIdFromData) || !savedTempIdFromData.equals(stopWatchMotherMilkBottle.tempId)) {
                return originalDailyRecordItem;
            }
            long lastSpentTime = stopWatchMotherMilkBottle.getSpentTime(now);
            String subData = stopWatchMotherMilkBottle.getSubData();
            float amount = 0;
            // parseFloat throws on null or non-numeric text. Catching Exception covers both, and
            // the amount stays 0.
            try {
                amount = Float.parseFloat(subData);
            } catch (Exception e) {
            }
            // The amount is tagged with the unit that UnitUtils.getSystemVolumeUnit gives at this
            // moment.
            newDailyRecordItem.setAmountWithUnit(amount, UnitUtils.getSystemVolumeUnit(mContext));
            // Truncates: 119 s of bottle time gives 1 minute.
            newDailyRecordItem.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(lastSpentTime));

            if (newDailyRecordItem.getSpentTime() > ActivityRecordDatabaseHelper.MAX_FEED_TIME) {
                newDailyRecordItem.setSpentTime(ActivityRecordDatabaseHelper.MAX_FEED_TIME);
            }
            // Single-timer types always leave the second duration at 0.
            newDailyRecordItem.setSpentTime2(0);

            // The same end rule as breast feeding, using the single capped duration.
            long endMillis = newDailyRecordItem.getSpentTime() >= ActivityRecordDatabaseHelper.MAX_FEED_TIME ?
                    (stopWatchMotherMilkBottle.startTime +
                            (newDailyRecordItem.getSpentTime() * 60 * 1000)) :
                    (stopWatchMotherMilkBottle.startTime +
                            stopWatchMotherMilkBottle.getSpentTime(now));
            newDailyRecordItem.setEndMillis(endMillis);
        } else if ("pumping".equals(type)) {
            // Pump follows the breast-feeding rules, with two differences: a bothAtOnce session
            // gives "BL=R", and the caps use a fixed 120 minutes.
            StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
            if (TextUtils.isEmpty(savedTempIdFromData) || !savedTempIdFromData.equals(stopWatchPump.tempId)) {
                return originalDailyRecordItem;
            }
            long left = stopWatchPump.getSpentTime(1, now);
            long right = stopWatchPump.getSpentTime(3, now);
            long leftOffset = 30 * 1000;
            long rightOffset = 30 * 1000;

            if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS
                    && right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                // bothAtOnce is checked before the change count, so such a session never becomes
                // RTL, LTR or B, and both sides keep the 30 s rounding offsets.
                if (stopWatchPump.bothAtOnce) {
                    newDailyRecordItem.setPosition("BL=R");
                } else if (stopWatchPump.countOfPositionChange < 2) {
                    if (stopWatchPump.lastLeftResumeTime > stopWatchPump.lastRightResumeTime) {
                        // 우유의 왼쪽을 츄파츄파 먹다가, 우유 오른쪽으로 갔다가, 다시 왼쪽을 츄파츄파 먹고 있는 경우.
                        newDailyRecordItem.setPosition("RTL");
                        leftOffset = stopWatchPump.lastLeftResumeTime % (60 * 1000);
                        rightOffset = stopWatchPump.startTime % (60 * 1000);
                    } else {
                        // 우유의 오른쪽을 츄파츄파 먹다가, 우유 왼쪽으로 갔다가, 다시 오른쪽을 츄파츄파 먹고 있는 경우.
                        newDailyRecordItem.setPosition("LTR");
                        leftOffset = stopWatchPump.startTime % (60 * 1000);
                        rightOffset = stopWatchPump.lastRightResumeTime % (60 * 1000);
                    }
                } else {
                    // 오랜 시간 양쪽을 왔다 갔다 번갈아 먹은 경우.
                    newDailyRecordItem.setPosition("B");
                }
            } else if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                newDailyRecordItem.setPosition("L");
                leftOffset = stopWatchPump.startTime % (60 * 1000);
            } else if (right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                newDailyRecordItem.setPosition("R");
                rightOffset = stopWatchPump.startTime % (60 * 1000);
            } else {
                newDailyRecordItem.setPosition("U");
            }

            if (stopWatchPump.status == StopWatchPump.STATUS_START) {
                long spentTime = stopWatchPump.getSpentTime(5, now) + (stopWatchPump.startTime % (60 * 1000));
                newDailyRecordItem.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(spentTime));
                newDailyRecordItem.setSpentTime2(0);
            } else {
                newDailyRecordItem.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(left + leftOffset));
                newDailyRecordItem.setSpentTime2((int) TimeUnit.MILLISECONDS.toMinutes(right + rightOffset));
            }

            // Each side is capped at 120 minutes here, rather than at MAX_FEED_TIME.
            if (newDailyRecordItem.getSpentTime() > 120) {
                newDailyRecordItem.setSpentTime(120);
            }
            if (newDailyRecordItem.getSpentTime2() > 120) {
                newDailyRecordItem.setSpentTime2(120);
            }

            // Example: sides of 70 and 60 minutes sum to 130, which is at least 120, so the end is
            // start plus 130 minutes. Otherwise the end is start plus the raw total in ms.
            long endMillis = (newDailyRecordItem.getSpentTime() + newDailyRecordItem.getSpentTime2()) >= 120 ?
                    (stopWatchPump.startTime +
                            (newDailyRecordItem.getSpentTime() + newDailyRecordItem.getSpentTime2()) * 60 * 1000) :
                    (stopWatchPump.startTime +
                            stopWatchPump.getSpentTime(5, now));
            newDailyRecordItem.setEndMillis(endMillis);
        } else if ("dried_milk".equals(type)) {
            // Dry milk mirrors the bottle branch: one timer, amount parsed from subData, minutes
            // capped at MAX_FEED_TIME.
            StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
            if (TextUtils.isEmpty(savedTempIdFromData) || !savedTempIdFromData.equals(stopWatchDryMilk.tempId)) {
                return originalDailyRecordItem;
            }
            long lastSpentTime = stopWatchDryMilk.getSpentTime(now);
            String subData = stopWatchDryMilk.getSubData();
            float amount = 0;
            try {
                amount = Float.parseFloat(subData);
            } catch (Exception e) {
            }
            newDailyRecordItem.setAmountWithUnit(amount, UnitUtils.getSystemVolumeUnit(mContext));
            newDailyRecordItem.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(lastSpentTime));

            if (newDailyRecordItem.getSpentTime() > ActivityRecordDatabaseHelper.MAX_FEED_TIME) {
                newDailyRecordItem.setSpentTime(ActivityRecordDatabaseHelper.MAX_FEED_TIME);
            }
            newDailyRecordItem.setSpentTime2(0);

            long endMillis = newDailyRecordItem.getSpentTime() >= ActivityRecordDatabaseHelper.MAX_FEED_TIME ?
                    (stopWatchDryMilk.startTime +
                            (newDailyRecordItem.getSpentTime() * 60 * 1000)) :
                    (stopWatchDryMilk.startTime +
                            stopWatchDryMilk.getSpentTime(now));
            newDailyRecordItem.setEndMillis(endMillis);
        } else if ("sleep".equals(type)) {
            // Sleep uses its own cap, MAX_SLEEP_TIME, and copies the stopwatch's subType into the
            // record's sleep type.
            StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();
            if (TextUtils.isEmpty(savedTempIdFromData) || !savedTempIdFromData.equals(stopWatchSleep.tempId)) {
                return originalDailyRecordItem;
            }
            long lastSpentTime = stopWatchSleep.getSpentTime(now);
            newDailyRecordItem.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(lastSpentTime));

            if (newDailyRecordItem.getSpentTime() > ActivityRecordDatabaseHelper.MAX_SLEEP_TIME) {
                newDailyRecordItem.setSpentTime(ActivityRecordDatabaseHelper.MAX_SLEEP_TIME);
            }
            newDailyRecordItem.setSpentTime2(0);
            newDailyRecordItem.setSleepType(stopWatchSleep.subType);

            // The same end rule as the other single-timer types, with the sleep cap.
            long endMillis = newDailyRecordItem.getSpentTime() >= ActivityRecordDatabaseHelper.MAX_SLEEP_TIME ?
                    (stopWatchSleep.startTime +
                            (newDailyRecordItem.getSpentTime() * 60 * 1000)) :
                    (stopWatchSleep.startTime +
                            stopWatchSleep.getSpentTime(now));
            newDailyRecordItem.setEndMillis(endMillis);
        }

        // For a matched type this returns the caller's own item, now changed.
        return newDailyRecordItem;
    }

    /**
     * Used through the views' stop event. It ends the thread only when no stopwatch is playing, so
     * one stopwatch stopping does not freeze the others.
     */
    private void stopStopWatchUpdater() {
        stopStopWatchUpdater(false);
    }

    /**
     * With immediately true, the playing check is skipped, as onPause needs. It does not wait for
     * the thread; the thread leaves on its next loop check.
     */
    private void stopStopWatchUpdater(boolean immediately) {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (immediately ||
                !(stopWatchMotherMilk.isPlaying()
                        || stopWatchMotherMilkBottle.isPlaying()
                        || stopWatchPump.isPlaying()
                        || stopWatchDryMilk.isPlaying()
                        || stopWatchSleep.isPlaying())) {
            doFinishStopWatchUpdater = true;
            if (mStopWatchUpdateThread != null) {
                mStopWatchUpdateThread.interrupt();
            }
        }
    }

    /**
     * Resets at most one stopwatch, the first whose tempId matches, checked in the order breast,
     * pump, bottle, dry, sleep. An empty id does nothing.
     */
    public void clearStopWatchByTempId(String savedTempIdFromData) {
        clearStopWatchByTempId(savedTempIdFromData, false);
    }

    public void clearStopWatchByTempId(String savedTempIdFromData, boolean onlyWhenPlaying) {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (!TextUtils.isEmpty(savedTempIdFromData) && savedTempIdFromData.equals(stopWatchMotherMilk.tempId)) {
            // With onlyWhenPlaying, a matching stopwatch that is not playing is left alone. The
            // method still returns, so later stopwatches are not checked.
            if (!onlyWhenPlaying || stopWatchMotherMilk.isPlaying()) {
                mMotherMilkStopWatchView.reset();
            }
            return;
        } else if (!TextUtils.isEmpty(savedTempIdFromData) && savedTempIdFromData.equals(stopWatchPump.tempId)) {
            if (!onlyWhenPlaying || stopWatchPump.isPlaying()) {
                mPumpStopWatchView.reset();
            }
            return;
        } else if (!TextUtils.isEmpty(savedTempIdFromData) && savedTempIdFromData.equals(stopWatchMotherMilkBottle.tempId)) {
            if (!onlyWhenPlaying || stopWatchMotherMilkBottle.isPlaying()) {
                mMotherMilkBottleStopWatchView.reset();
            }
            return;
        } else if (!TextUtils.isEmpty(savedTempIdFromData) && savedTempIdFromData.equals(stopWatchDryMilk.tempId)) {
            if (!onlyWhenPlaying || stopWatchDryMilk.isPlaying()) {
                mDryMilkStopWatchView.reset();
            }
            return;
        } else if (!TextUtils.isEmpty(savedTempIdFromData) && savedTempIdFromData.equals(stopWatchSleep.tempId)) {
            if (!onlyWhenPlaying || stopWatchSleep.isPlaying()) {
                mSleepStopWatchView.reset();
            }
            return;
        }
    }

    /**
     * Stores the server activity id on the one stopwatch whose non-empty tempId matches, then
     * persists it with saveStatus. A null or unmatched id changes nothing.
     */
    public void updateActivityIdOfStopWatch(String savedTempIdFromData, String activityIdFromData) {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (!TextUtils.isEmpty(stopWatchMotherMilk.tempId) && stopWatchMotherMilk.tempId.equals(savedTempIdFromData)) {
            stopWatchMotherMilk.activityId = activityIdFromData;
            stopWatchMotherMilk.saveStatus();
        } else if (!TextUtils.isEmpty(stopWatchPump.tempId) && stopWatchPump.tempId.equals(savedTempIdFromData)) {
            stopWatchPump.activityId = activityIdFromData;
            stopWatchPump.saveStatus();
        } else if (!TextUtils.isEmpty(stopWatchMotherMilkBottle.tempId) && stopWatchMotherMilkBottle.tempId.equals(savedTempIdFromData)) {
            stopWatchMotherMilkBottle.activityId = activityIdFromData;
            stopWatchMotherMilkBottle.saveStatus();
        } else if (!TextUtils.isEmpty(stopWatchDryMilk.tempId) && stopWatchDryMilk.tempId.equals(savedTempIdFromData)) {
            stopWatchDryMilk.activityId = activityIdFromData;
            stopWatchDryMilk.saveStatus();
        } else if (!TextUtils.isEmpty(stopWatchSleep.tempId) && stopWatchSleep.tempId.equals(savedTempIdFromData)) {
            stopWatchSleep.activityId = activityIdFromData;
            stopWatchSleep.saveStatus();
        }
    }

    /**
     * Unlike the tempId clear, this can reset several stopwatches: every playing one that started
     * at or before the given time. Example: breast at 10:00, sleep at 10:30 and data at 10:15
     * reset only breast.
     */
    public void clearStopWatchByStartMillis(long startMillisFromData) {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (stopWatchMotherMilk.isPlaying() && stopWatchMotherMilk.startTime <= startMillisFromData) {
            mMotherMilkStopWatchView.reset();
        }
        if (stopWatchMotherMilkBottle.isPlaying() && stopWatchMotherMilkBottle.startTime <= startMillisFromData) {
            mMotherMilkBottleStopWatchView.reset();
        }
        if (stopWatchPump.isPlaying() && stopWatchPump.startTime <= startMillisFromData) {
            mPumpStopWatchView.reset();
        }
        if (stopWatchDryMilk.isPlaying() && stopWatchDryMilk.startTime <= startMillisFromData) {
            mDryMilkStopWatchView.reset();
        }
        if (stopWatchSleep.isPlaying() && stopWatchSleep.startTime <= startMillisFromData) {
            mSleepStopWatchView.reset();
        }
    }

    /**
     * Checks each playing stopwatch with a tempId against the local database. It keeps the
     * stopwatch only if the record exists and was last updated no later than the stopwatch's
     * start. A missing record, or one edited after the start, resets the stopwatch.
     */
    public void updateStopWatchSavedInServer() {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mContext);

        if (stopWatchMotherMilk.isPlaying() && !TextUtils.isEmpty(stopWatchMotherMilk.tempId)) {
            DailyRecordItem item = db.getEventDataByTempId(stopWatchMotherMilk.tempId);
            if (item != null && item.getUpdatedAt() <= stopWatchMotherMilk.startTime) {
                // The tempId is taken from the record found, and saveStatus persists the
                // stopwatch's current fields.
                stopWatchMotherMilk.tempId = item.getTempId();
                stopWatchMotherMilk.saveStatus();
            } else {
                mMotherMilkStopWatchView.reset();
            }
        }

        if (stopWatchMotherMilkBottle.isPlaying() && !TextUtils.isEmpty(stopWatchMotherMilkBottle.tempId)) {
            DailyRecordItem item = db.getEventDataByTempId(stopWatchMotherMilkBottle.tempId);
            if (item != null && item.getUpdatedAt() <= stopWatchMotherMilkBottle.startTime) {
                stopWatchMotherMilkBottle.tempId = item.getTempId();
                stopWatchMotherMilkBottle.saveStatus();
            } else {
                mMotherMilkBottleStopWatchView.reset();
            }
        }

        if (stopWatchPump.isPlaying() && !TextUtils.isEmpty(stopWatchPump.tempId)) {
            DailyRecordItem item = db.getEventDataByTempId(stopWatchPump.tempId);
            if (item != null && item.getUpdatedAt() <= stopWatchPump.startTime) {
                stopWatchPump.tempId = item.getTempId();
                stopWatchPump.saveStatus();
            } else {
                mPumpStopWatchView.reset();
            }
        }

        if (stopWatchDryMilk.isPlaying() && !TextUtils.isEmpty(stopWatchDryMilk.tempId)) {
            DailyRecordItem item = db.getEventDataByTempId(stopWatchDryMilk.tempId);
            if (item != null && item.getUpdatedAt() <= stopWatchDryMilk.startTime) {
                stopWatchDryMilk.tempId = item.getTempId();
                stopWatchDryMilk.saveStatus();
            } else {
                mDryMilkStopWatchView.reset();
            }
        }

        if (stopWatchSleep.isPlaying() && !TextUtils.isEmpty(stopWatchSleep.tempId)) {
            DailyRecordItem item = db.getEventDataByTempId(stopWatchSleep.tempId);
            if (item != null && item.getUpdatedAt() <= stopWatchSleep.startTime) {
                stopWatchSleep.tempId = item.getTempId();
                stopWatchSleep.saveStatus();
            } else {
                mSleepStopWatchView.reset();
            }
        }
    }

    /**
     * Synchronized on the manager, so two start events from views run one after the other and
     * cannot both pass the alive check.
     */
    private synchronized void startStopWatchUpdater() {
        boolean useStopWatchForMotherMilk = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK,
                        StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE);
        boolean useStopWatchForMotherMilkBottle = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE,
                        StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE);
        boolean useStopWatchForMotherMilkPump = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP,
                        StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE);
        boolean useStopWatchForDryMilk = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK,
                        StopWatchSettingsDialog.DEFAULT_DRY_MILK_STOP_WATCH_USAGE);
        boolean useStopWatchForSleep = mContext.getSharedPreferences("evvolin_pref", 0)
                .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_SLEEP,
                        StopWatchSettingsDialog.DEFAULT_SLEEP_STOP_WATCH_USAGE);

        // With every type disabled, nothing needs redrawing. The no-argument stop still leaves the
        // thread running if some stopwatch is playing.
        if (!useStopWatchForMotherMilk && !useStopWatchForMotherMilkBottle
                && !useStopWatchForMotherMilkPump && !useStopWatchForDryMilk
                && !useStopWatchForSleep) {
            stopStopWatchUpdater();
            return;
        }

        // Only one updater thread ever runs. If one is alive and not finishing, it is interrupted
        // so it redraws at once, and no second thread is started.
        if (mStopWatchUpdateThread != null && mStopWatchUpdateThread.isAlive() && !doFinishStopWatchUpdater) {
            if (!mStopWatchUpdateThread.isInterrupted()) {
                mStopWatchUpdateThread.interrupt();
            }
            return;
        }

        // The flag is cleared and the field is set before start, so the new thread passes its
        // identity check. An older thread that was still finishing now fails that check and exits.
        doFinishStopWatchUpdater = false;
        mStopWatchUpdateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a header, the thread ends at once. The flag stays false, but a later
                // start sees the thread is no longer alive and makes a new one.
                if (mListHeaderView == null) {
                    Log.e(TAG, "mListHeaderView is null!");
                    return;
                }
                // The name only labels the thread in logs. It repeats whenever two threads start
                // at the same millisecond modulo 1000.
                String threadTag = "T" + (System.currentTimeMillis() % 1000);
                Thread.currentThread().setName(threadTag);

                // updateCount grows only when more than 700 ms have passed since the last bump.
                // With a one-second loop, each pass flips the blink parity, while an early wake
                // after an interrupt keeps the phase.
                final long DEFAULT_UPDATE_INTERVAL = 700;

                long lastSuccessfulUpdateTime = System.currentTimeMillis();
                long updateCount = 0;
                // Runs until doFinishStopWatchUpdater is set or a newer thread replaces it.
                // stopStopWatchUpdater sets it and then interrupts the thread so a pending sleep
                // ends and the flag is seen at once.
                while (!doFinishStopWatchUpdater && Thread.currentThread() == mStopWatchUpdateThread) {
                    long now = System.currentTimeMillis();
                    if (now - lastSuccessfulUpdateTime > DEFAULT_UPDATE_INTERVAL) {
                        lastSuccessfulUpdateTime = now;
                        updateCount++;
                    }
                    boolean showBlinkWithChangingText = ((updateCount % 2) == 0);

                    // All five views get the same now, so their displayed times agree. They also
                    // get the activity and the shared blink phase.
                    mMotherMilkStopWatchView.updateUi(activity, now, showBlinkWithChangingText);
                    mMotherMilkBottleStopWatchView.updateUi(activity, now, showBlinkWithChangingText);
                    mPumpStopWatchView.updateUi(activity, now, showBlinkWithChangingText);
                    mDryMilkStopWatchView.updateUi(activity, now, showBlinkWithChangingText);
                    mSleepStopWatchView.updateUi(activity, now, showBlinkWithChangingText);

                    // Keeps roughly a one-second period. Drawing for 40 ms gives a 960 ms sleep. A
                    // negative value (drawing took over a second) or a value over 1000 (clock
                    // moved back) falls back to 1000.
                    long sleepTime = 1000 - (System.currentTimeMillis() - now);
                    if (sleepTime < 0)
                        sleepTime = 1000;
                    if (sleepTime > 1000) {
                        sleepTime = 1000;
                    }
                    // An interrupt only shortens the sleep, and the loop then checks the flag and
                    // its identity again. The caught exception clears the interrupt status, which
                    // lets the isInterrupted check on start send a new interrupt later.
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        Log.w(TAG, "sleep interrupted!");
                    }
                }
            }
        });
        mStopWatchUpdateThread.start();
    }

    /**
     * Called after the guide's confirm button has stored the feature key and hidden the guide.
     */
    public interface OnGuideListener {
        void onDismiss();
    }

    /**
     * checkAndAddNewEvent ends by calling one of these. onCancel comes only from the dialog's
     * cancel button.
     */
    public interface CheckResultCallback {
        void onSuccess(String type);
        void onCancel();
    }

    /**
     * Implemented above and handed to every view, so views can start or stop the shared redraw
     * thread.
     */
    public interface OnStopWatchUpdaterListener {
        void onStartStopWatchUpdater();
        void onStopStopWatchUpdater();
    }

    /**
     * This class only stores this listener and passes it to each view in init. None of its methods
     * are called here.
     */
    public interface OnStopWatchDataListener {
        void onGoToEdit(String savedTempIdFromData);

        long onUpdateData(DailyRecordItem event, boolean updateLocalDbOnly);

        DailyRecordItem onLoadData(String savedTempIdFromData);

        String getKeyTempIdFromLegacyInfo(long startTimeFromData, String sleepTypeFromData);
    }

    /**
     * Shows the current switches and gesture from preferences. OK passes the chosen values to the
     * listener and dismisses; the dialog never writes preferences itself.
     */
    public static class StopWatchSettingsDialog extends Dialog {
        /**
         * All default to true. The manager uses the same constants as fallbacks, so a type with
         * nothing stored counts as enabled everywhere.
         */
        public static final boolean DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_DRY_MILK_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_SLEEP_STOP_WATCH_USAGE = true;

        private CheckBox cbUseStopWatchForMotherMilk;
        private CheckBox cbUseStopWatchForMotherMilkBottle;
        private CheckBox cbUseStopWatchForPump;
        private CheckBox cbUseStopWatchForDryMilk;
        private CheckBox cbUseStopWatchForSleep;

        private RadioGroup rgStopwatchGesture;
        private RadioButton rbLongGesture;
        private RadioButton rbShortGesture;

        private SettingsDialogListener settingsDialogListener;

        public interface SettingsDialogListener {
            void onFinishSettingsDialog(boolean useStopWatchForMotherMilk,
                                        boolean useStopWatchForMotherMilkBottle,
                                        boolean useStopWatchForPump,
                                        boolean useStopWatchForDryMilk,
                                        boolean useStopWatchForSleep,
                                        int gestureType);
        }

        public StopWatchSettingsDialog(Context context, SettingsDialogListener settingsDialogListener) {
            super(context);
            // Android requires requestWindowFeature before setContentView. The transparent
            // ColorDrawable lets the layout draw its own background.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            setContentView(R.layout.dialog_stop_watch_settings);

            cbUseStopWatchForPump = (CheckBox) findViewById(R.id.cbUseStopWatchForPump);
            cbUseStopWatchForMotherMilk = (CheckBox) findViewById(R.id.cbUseStopWatchForMotherMilk);
            cbUseStopWatchForMotherMilkBottle = (CheckBox) findViewById(R.id.cbUseStopWatchForMotherMilkBottle);
            cbUseStopWatchForDryMilk = (CheckBox) findViewById(R.id.cbUseStopWatchForDryMilk);
            cbUseStopWatchForSleep = (CheckBox) findViewById(R.id.cbUseStopWatchForSleep);
            this.settingsDialogListener = settingsDialogListener;

            rgStopwatchGesture = (RadioGroup) findViewById(R.id.rgStopwatchGesture);
            rbLongGesture = (RadioButton) findViewById(R.id.rbLongTouch);
            rbShortGesture = (RadioButton) findViewById(R.id.rbShortTouch);

            boolean useStopWatchForMotherMilkPump = context.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP,
                            StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE);
            boolean useStopWatchForMotherMilk = context.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK,
                            StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE);
            boolean useStopWatchForMotherMilkBottle = context.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE,
                            StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE);
            boolean useStopWatchForDryMilk = context.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK,
                            StopWatchSettingsDialog.DEFAULT_DRY_MILK_STOP_WATCH_USAGE);
            boolean useStopWatchForSleep = context.getSharedPreferences("evvolin_pref", 0)
                    .getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_SLEEP,
                            StopWatchSettingsDialog.DEFAULT_SLEEP_STOP_WATCH_USAGE);

            cbUseStopWatchForPump.setChecked(useStopWatchForMotherMilkPump);
            cbUseStopWatchForMotherMilk.setChecked(useStopWatchForMotherMilk);
            cbUseStopWatchForMotherMilkBottle.setChecked(useStopWatchForMotherMilkBottle);
            cbUseStopWatchForDryMilk.setChecked(useStopWatchForDryMilk);
            cbUseStopWatchForSleep.setChecked(useStopWatchForSleep);


            int gestureType =  context.getSharedPreferences("evvolin_pref", 0)
                    .getInt(PREF_KEY_STOPWATCH_GESTURE_TYPE, GESTURE_TYPE_LONG_PRESS);
            // Only a stored short-press value checks the short button. Any other value, including
            // the default, checks long press.
            if (gestureType == GESTURE_TYPE_SHORT_PRESS) {
                rbShortGesture.setChecked(true);
            } else {
                rbLongGesture.setChecked(true);
            }

            findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean useStopWatchForPump = cbUseStopWatchForPump.isChecked();
                    boolean useStopWatchForMotherMilk = cbUseStopWatchForMotherMilk.isChecked();
                    boolean useStopWatchForMotherMilkBottle = cbUseStopWatchForMotherMilkBottle.isChecked();
                    boolean useStopWatchForDryMilk = cbUseStopWatchForDryMilk.isChecked();
                    boolean useStopWatchForSleep = cbUseStopWatchForSleep.isChecked();

                    // Any checked id other than rbShortTouch, including -1 for no selection, is
                    // saved as long press.
                    int gestureType = rgStopwatchGesture.getCheckedRadioButtonId() == R.id.rbShortTouch ?
                            GESTURE_TYPE_SHORT_PRESS : GESTURE_TYPE_LONG_PRESS;
                    // The listener runs before dismiss, so the manager saves preferences and
                    // resets views while the dialog is still showing.
                    StopWatchSettingsDialog.this.settingsDialogListener.onFinishSettingsDialog(
                            useStopWatchForMotherMilk,
                            useStopWatchForMotherMilkBottle,
                            useStopWatchForPump,
                            useStopWatchForDryMilk,
                            useStopWatchForSleep,
                            gestureType);
                    StopWatchSettingsDialog.this.dismiss();
                }
            });

            // Cancel dismisses without calling the listener, so no setting or stopwatch changes.
            findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StopWatchSettingsDialog.this.dismiss();
                }
            });
        }
    }
}
