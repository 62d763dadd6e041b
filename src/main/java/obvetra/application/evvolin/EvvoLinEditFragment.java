/*
 * Edits one DailyRecordItem passed in the fragment arguments and returns it to the host activity
 * as an activity result. onCreate converts the stored amount into the unit chosen by the settings.
 * onCreateView inflates a layout picked by the record type, then wires the editor subviews through
 * initCommon plus one init method per type. saveItem reads the subviews back into the record,
 * reconciles start time, spent time and end time, and finishes the activity. A freshly picked
 * image is uploaded by UploadActivityImageTask before saving, and a record time in the future
 * shows a confirmation dialog first. The static mLastChangedTimeType decides which of the times
 * wins at save; the time editors set it and saveItem reads it.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.hospital.MedicineHelper;
import obvetra.application.evvolin.data.hospital.MedicineListItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.DailyItemEditor.AmountView;
import obvetra.application.evvolin.ui.DailyItemEditor.DiaperTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.HospitalInfoView;
import obvetra.application.evvolin.ui.DailyItemEditor.HospitalTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.ItemNameView;
import obvetra.application.evvolin.ui.DailyItemEditor.MedicineView;
import obvetra.application.evvolin.ui.DailyItemEditor.MemoView;
import obvetra.application.evvolin.ui.DailyItemEditor.MotherMilkSpentTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.PictureView;
import obvetra.application.evvolin.ui.DailyItemEditor.PooTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.QuickMemoLayout;
import obvetra.application.evvolin.ui.DailyItemEditor.SaveView;
import obvetra.application.evvolin.ui.DailyItemEditor.SleepTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.SpentTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.StartTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.TemperatureView;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class EvvoLinEditFragment extends Fragment {
    private static final String TAG = "EvvoLinEditFragment";

    //Preferences
    public static final String PREF = "BabiTimePref";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_MMB = "isExpandedForSpentTimeOnMMB";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_DM = "isExpandedForSpentTimeOnDM";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_FD = "isExpandedForSpentTimeOnFD";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_ETC = "isExpandedForSpentTimeOnEtc";
    public static final String PREF_KEY_IS_EXPANDED_FOR_POSITION = "isExpandedForPosition";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_BATH = "isExpandedForSpentTimeOnBath";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_PLAY = "isExpandedForSpentTimeOnPlay";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_SNACK = "isExpandedForSpentTimeOnSnack";

    //Fragment argument
    public static final String EDIT_ARG_DAYS = "days";

    //Constant values
    private static final int MAX_PAUSED_TIME_IN_MINUTES_FOR_SLEEP = 60;
    /**
     * Slack in minutes allowed between start plus spent time and an end time the user picked: 60
     * for sleep and 30 for every other type. saveItem uses these only when mLastChangedTimeType is
     * TYPE_END_TIME.
     */
    private static final int MAX_PAUSED_TIME_IN_MINUTES = 30;

    /**
     * Values for mLastChangedTimeType, naming which time the user touched last. For
     * TYPE_SPENT_TIME or TYPE_START_TIME, saveItem rebuilds the end time from start and spent
     * time. For TYPE_END_TIME it caps the end time, and for TYPE_NO_CHANGE it only raises the end
     * time to the spent-time minimum.
     */
    public static final int TYPE_NO_CHANGE = 0;
    public static final int TYPE_SPENT_TIME = 1;
    public static final int TYPE_START_TIME = 2;
    public static final int TYPE_END_TIME = 3;

    /**
     * The record being edited. It is changed in place (unit conversion in onCreate, field writes
     * in saveItem), and this same object is put into the result intent for save, delete and
     * cancel.
     */
    DailyRecordItem mDailyRecordItem;
    /**
     * Copy made with clone in onCreate; it stays null if clone throws.
     */
    DailyRecordItem mOriginDailyRecordItem;

    //For Photo:
    PhotoAlbumManager mPhotoAlbumManager;

    /**
     * Layout inflated for the record type. Every init method looks up its subviews in it, so it
     * must be assigned before any of them runs.
     */
    private View mRootView;

    //Subviews:
    private StartTimeView mStartTimeView;
    /**
     * Only the subviews whose init method runs for the current type are assigned; the others stay
     * null. Code that touches a subview must therefore be reached only for types whose screen
     * contains it.
     */
    private MotherMilkSpentTimeView mMotherMilkSpentTimeView;
    private MemoView mMemoView;
    private SaveView mSaveView;
    private AmountView mAmountView;
    private ItemNameView mItemNameView;
    private SpentTimeView mSpentTimeView;
    private PooTypeView mPooTypeView;
    private DiaperTypeView mDiaperTypeView;
    private SleepTypeView mSleepTypeView;
    private HospitalTypeView mHospitalTypeView;
    private HospitalInfoView mHospitalInfoView;
    private MedicineView mMedicineView;
    private TemperatureView mTemperatureView;
    private PictureView mPictureView;

    /**
     * Banner that initCommon shows when the record's dirty flag is above zero and hides otherwise.
     */
    private View mLayoutNotSynced;

    /**
     * Age in days from the EDIT_ARG_DAYS argument, defaulting to 0. It is used only to derive the
     * age-based feed interval for the alarm.
     */
    private int days = 0;

    private boolean mIsStandardVolumeUnitUsedBySettings;
    /**
     * Unit the amount was converted to in onCreate. saveItem writes it back as the record's unit
     * for every type except weaning, which takes the unit chosen in AmountView.
     */
    private String mVolumeUnitBySettings;

    /**
     * Local path of a picked image that has not been uploaded yet; while it is non-empty, saving
     * uploads it first. It is cleared after a successful upload, when the image is deleted, and
     * when the user cancels after a failed upload.
     */
    private String mAddImagePath;

    /**
     * Static, so a single value is shared by every instance of this fragment. onCreateView resets
     * it to TYPE_NO_CHANGE, each time editor overwrites it, and saveItem reads it to choose how
     * the end time is derived.
     */
    private static int mLastChangedTimeType = TYPE_NO_CHANGE;

    /**
     * Shared by every screen that has a SpentTimeView. Besides sending events, it records which
     * time type changed.
     */
    SpentTimeView.OnSpentTimeChanged onSpentTimeChanged = new SpentTimeView.OnSpentTimeChanged() {

        @Override
        public void onExpansionChanged(int type, boolean isExpanded) {
            Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", mDailyRecordItem.getType() + " Expansion " + isExpanded);
            // Expanding or collapsing the spent-time editor changes what useSpentTime reports. The
            // menu is invalidated so onPrepareOptionsMenu rebuilds it and shows or hides the
            // end-time item accordingly.
            mLastChangedTimeType = type;
            getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void onCalculationClicked() {
            Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", mDailyRecordItem.getType() + " Calculation");
        }

        @Override
        public void onDurationChanged(int timeInMinutes) {
            // Only sends an event carrying the type and the new duration in minutes; the duration
            // itself stays in the view until saveItem reads it.
            Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", mDailyRecordItem.getType() + " " + Integer.toString(timeInMinutes));
        }
    };

    //When Add Alarm button is clicked:
    private View.OnClickListener onAddAlarm = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", "Add Alarm");
            // A settings interval counts only when it lies in 1..360 minutes; zero, negative or
            // larger values fall back to the age-based interval from days. Example: 180 becomes
            // 180*60*1000 = 10,800,000 ms, three hours.
            int alarmInterval = SettingsUtil.getInstance().getWidgetIntervalInt();
            final long now = System.currentTimeMillis();
            final long recordTime = mDailyRecordItem.getMillis();

            long interval = 0;
            if (alarmInterval > 0 && alarmInterval <= 360) {
                interval = alarmInterval * 60 * 1000;
            } else {
                interval = EvvoLinUtils.getFeedIntervalByAge(days);
            }

            //Input 5 minutes buffer for the interval
            final int buffer = 5 * 60 * 1000;
            // Example with a 3-hour interval: a record at 09:00 gives 12:05. At 11:00 that time is
            // still ahead and is used. At 13:00 it has passed but the record is under 6 hours old,
            // so now is used. At 16:00 the record is over 6 hours old, so now plus 3 hours is
            // used.
            long recommendedFeedTime = recordTime + interval + buffer;

            //Force if recommended time is already passed:
            if (recommendedFeedTime > now) {
                //do nothing, use recommended time.
            } else if (recordTime + 360 * 60 * 1000 < now) {//written over 6 hours ago
                //add one more interval time -> recommended time
                recommendedFeedTime = now + interval;
            } else {
                //written within 6 hours -> use current time.
                recommendedFeedTime = now;
            }

            // AlarmMain receives the chosen time in milliseconds under extra_key_recommended_time.
            Intent i = new Intent(getActivity(), AlarmMain.class);
            i.putExtra("extra_key_recommended_time", recommendedFeedTime);
            startActivity(i);
        }
    };

    //When Save button is clicked:
    private View.OnClickListener onSaveItem = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //Wait to pass processing if image is added and uploaded.
            if(!TextUtils.isEmpty(mAddImagePath)){
                new UploadActivityImageTask(new ImageTaskFinishListener(){
                    @Override
                    public void finish(String id) {
                        if (checkFutureTime()) {
                            showWarningFutureTime();
                        } else {
                            saveItem();
                        }
                    }
                }).execute(mAddImagePath);
            } else {
                //If future time, show warning dialog to inform user or check then later.
                //if save as it is, data should be edited later.
                if (checkFutureTime()) {
                    showWarningFutureTime();
                } else {
                    saveItem();
                }
            }
        }
    };


    //When Cancel button is clicked:
    private View.OnClickListener onCancelItem = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", "Cancel");
            cancelItem();
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsUtil is initialized with the application context before any getInstance call
        // below or in the listeners relies on it.
        Context applicationContext = getActivity().getApplicationContext();
        SettingsUtil.initializeInstance(applicationContext);

        if (getArguments() != null) {
            days = getArguments().getInt(EDIT_ARG_DAYS, 0);
            mDailyRecordItem = (DailyRecordItem) getArguments().getSerializable("DailyRecordItem");
            // A missing record closes the activity with an error toast. Returning here also skips
            // setHasOptionsMenu, and onCreateView then returns null.
            if (mDailyRecordItem == null) {
                //If no data set, close activity:
                Util.showToast(getActivity(), getString(R.string.error));
                getActivity().finish();
                return;
            } else {
                try {
                    // The copy is taken before setAmountWithUnit at the end of this block rewrites
                    // the amount and unit.
                    mOriginDailyRecordItem = (DailyRecordItem) mDailyRecordItem.clone();
                }catch (CloneNotSupportedException e){
                    Log.e(TAG, "Clone error: " + Log.getStackTraceString(e));
                }
            }

            Log.d(TAG, "type = " + mDailyRecordItem.getType());
            //Convert value:
            float amount = -1f;

            //Temperature:
            if ("temperature".equals(mDailyRecordItem.getType())) {
                // Temperature is converted from the stored unit by convertTemperatureValue, and
                // the target unit is the system temperature unit.
                mIsStandardVolumeUnitUsedBySettings = SettingsUtil.getInstance().getStandardTempUnitUsed();
                mVolumeUnitBySettings = UnitUtils.getSystemTemperatureUnit(applicationContext);
                amount = UnitUtils.convertTemperatureValue(mDailyRecordItem.getAmount(), mDailyRecordItem.getVolumeUnit());
            } else { //Others:
                if ("weaning".equals(mDailyRecordItem.getType())) {
                    boolean isStandard = SettingsUtil.getInstance().getStandardWeaningUnitUsed();

                    //If it is not same as unit used by settings, keep the original value/unit:
                    if (isStandard != UnitUtils.isStandardWeaningUnit(applicationContext, mDailyRecordItem.getVolumeUnit())) {
                        amount = mDailyRecordItem.getAmount();
                        mVolumeUnitBySettings = mDailyRecordItem.getVolumeUnit();
                    } else { //if both are the same, no problem, convert as settings:
                        amount = UnitUtils.convertWeaningUnitValue(mDailyRecordItem.getAmount(), mDailyRecordItem.getVolumeUnit());
                        if (isStandard) {
                            mVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(applicationContext);
                        } else {
                            mVolumeUnitBySettings = UnitUtils.getSystemFeedWeightUnit(applicationContext);
                        }
                    }

                } else {
                    //Normal feed. floz/ml
                    amount = UnitUtils.convertVolumeUnitValue(mDailyRecordItem.getAmount(), mDailyRecordItem.getVolumeUnit());
                    mVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(applicationContext);
                }
            }

            // The converted amount and unit are written into the record itself, so the views
            // initialized later in onCreateView show the settings' unit.
            mDailyRecordItem.setAmountWithUnit(amount, mVolumeUnitBySettings);
        }

        //Add menu. So, this has option items menu which should be overriden for onCreateOptionsMenu:
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Matches the case where onCreate closed the activity because no record was passed.
        if (mDailyRecordItem == null) {
            return null;
        }
        Log.d(TAG, "onCreateView: type=" + mDailyRecordItem.getType());
        // Reset on every view creation; because the field is static, a time type left over from an
        // earlier screen would otherwise steer this save.
        mLastChangedTimeType = TYPE_NO_CHANGE;

        //Mother milk feeding screen:
        if ("breast_feeding".equals(mDailyRecordItem.getType())) {
            // Each record type has its own layout and init method. The init method must run after
            // inflation because it looks up views in mRootView.
            mRootView = inflater.inflate(R.layout.evvolin_edit_mother_milk_fragment, container, false);
            initMotherMilk();

            //Mother milk feeding bottle screen:
        } else if ("pumped_milk".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_mother_milk_bottle_fragment, container, false);
            initMotherMilkBottle();

            //Mother milk pump screen:
        } else if ("pumping".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_mother_milk_pump_fragment, container, false);
            initMotherMilkPump();

            //Dry milk feeding screen:
        } else if ("dried_milk".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_dry_milk_fragment, container, false);
            initDryMilk();

            //Solid food feeding screen:
        } else if ("weaning".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_food_fragment, container, false);
            initFood();

            //Diaper screen:
        } else if ("diaper".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_diaper_fragment, container, false);
            initDiaper();

        //Bath screen:
        } else if ("bath".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_bath_fragment, container, false);
            initBath();

        //Etc screen:
        } else if ("etc".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_etc_fragment, container, false);
            initEtc();

        //Sleep screen:
        } else if ("sleep".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_sleep_fragment, container, false);
            initSleep();

        //Hospital screen:
        } else if ("hospital".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_hospital_fragment, container, false);
            initHospital();

        //Temperature screen:
        } else if ("temperature".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_temperature_fragment, container, false);
            initTemperature();

        //Medicine screen:
        } else if ("medicine".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_medicine_fragment, container, false);
            initMedicine();

        //Snack screen:
        } else if ("snack".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_snack_fragment, container, false);
            initSnack();

            //Play screen:
        } else if ("play".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_play_fragment, container, false);
            initPlay();

        } else {
            // For an unknown type, no layout is inflated and no init method runs, so the view
            // returned is whatever mRootView already held.
            Log.e(TAG, "Error: unknown type!");
        }

        return mRootView;
    }

    public void setPhotoAlbumManager(PhotoAlbumManager photoAlbumManager) {
        // When one image is picked, the picture view is reset to the original image, switched to
        // the local file and redrawn. The local path is kept in mAddImagePath so the next save
        // uploads it. An empty path, or a picture view not yet created by initCommon, is ignored.
        mPhotoAlbumManager = photoAlbumManager;
        mPhotoAlbumManager.setListener(new PhotoAlbumManager.OnGetImageListener() {
            @Override
            public void onOneGetImage(String path) {
                if (mPictureView != null && !TextUtils.isEmpty(path)) {
                    mPictureView.resetToOriginalImageInfo();
                    mPictureView.setChangedImageInfoForLocal(path);
                    mPictureView.refresh(mPictureView.getChangedImageInfo());
                    mAddImagePath = mPictureView.getChangedImageInfo().getLocalImagePath();
                }
            }

            @Override
            public void onGetImages(ArrayList<String> paths) {

            }
        });
    }

    /**
     * This method inits the UI for the views which are common to all screens.
     */
    private void initCommon() {
        // Views found in every layout. Each per-type init method calls this first, because it sets
        // mMemoView (whose edit text the quick memo rows use) and mPictureView.
        mLayoutNotSynced = mRootView.findViewById(R.id.lyNotSynced);
        if (mDailyRecordItem.getDirty() > 0) {
            mLayoutNotSynced.setVisibility(View.VISIBLE);
        } else {
            mLayoutNotSynced.setVisibility(View.GONE);
        }

        mStartTimeView = (StartTimeView) mRootView.findViewById(R.id.startTimeView);
        mStartTimeView.init(mDailyRecordItem);
        // Any start time change marks TYPE_START_TIME, so saveItem rebuilds the end time from the
        // start plus the spent time.
        mStartTimeView.setOnStartTimeChanged(new StartTimeView.OnStartTimeChanged() {
            @Override
            public void onChanged(long startTime) {
                mLastChangedTimeType = TYPE_START_TIME;
            }
        });

        mMemoView = (MemoView)mRootView.findViewById(R.id.memoView);
        // Deleting the image clears the record's image id, the picture view's info and any pending
        // upload path together, so neither the old id nor the picked file is saved.
        mMemoView.init(getActivity(), mDailyRecordItem, new PictureView.ImageChangedListener() {
            @Override
            public void onImageDeleted(PictureView picture) {
                //If image is going to be deleted.
                mDailyRecordItem.setImageId(null);
                mPictureView.removeImageInfo();
                mAddImagePath = null;
            }

            @Override
            public void onImageChanged(PictureView picture) {
                //start activity for picture.
                PhotoAlbumManager.startPhotoAlbumActivity(getActivity(), 1, false, false);
            }
        });

        // The picture view lives inside the memo view and is fetched only after mMemoView.init has
        // run.
        mPictureView = (PictureView) mMemoView.getPictureView();

        mSaveView = (SaveView) mRootView.findViewById(R.id.saveView);
        mSaveView.init(mDailyRecordItem);
        // The save and cancel buttons share their handlers with the options-menu save path and
        // with doCancel.
        mSaveView.setOnSaveClickListener(onSaveItem);
        mSaveView.setOnCancelClickListener(onCancelItem);
    }

    private boolean isShowEndTime() {
        boolean isShowEndTime = false;

        isShowEndTime = ("breast_feeding".equals(mDailyRecordItem.getType()) ||
                "pumping".equals(mDailyRecordItem.getType()));

        if (isShowEndTime) {
            return true;
        } else {
            isShowEndTime = ("pumped_milk".equals(mDailyRecordItem.getType()) ||
                    "dried_milk".equals(mDailyRecordItem.getType()) ||
                    "bath".equals(mDailyRecordItem.getType()) ||
                    "snack".equals(mDailyRecordItem.getType()) ||
                    "play".equals(mDailyRecordItem.getType()) ||
                    "etc".equals(mDailyRecordItem.getType())) ||
                    "sleep".equals(mDailyRecordItem.getType());
            if (isShowEndTime && mSpentTimeView != null && mSpentTimeView.useSpentTime()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * This method inits the mother milk feeding screen.
     */
    private void initMotherMilk() {
        // Breast feeding has no AmountView or generic SpentTimeView. MotherMilkSpentTimeView holds
        // the left and right durations and reports the changed time type itself.
        initCommon();

        mMotherMilkSpentTimeView = (MotherMilkSpentTimeView) mRootView.findViewById(R.id.motherMilkSpentTimeView);
        mMotherMilkSpentTimeView.init(mDailyRecordItem);
        mMotherMilkSpentTimeView.setOnAddAlarm(onAddAlarm);
        mMotherMilkSpentTimeView.setOnMotherMilkRecordChanged(new MotherMilkSpentTimeView.OnMotherMilkRecordChanged() {
            @Override
            public void onLastChangedTimeTypeChanged(int type) {
                mLastChangedTimeType = type;
            }

            @Override
            public void onCalculationClicked() {
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", mDailyRecordItem.getType() + " Calculation");
            }

            @Override
            public void onDurationChanged(int timeInMinutes) {
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", mDailyRecordItem.getType() + " " + Integer.toString(timeInMinutes));
            }
        });

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnMM);
        // Each quick memo row gets its own key string, the edit text to fill and its default
        // entries. The key strings are all different across screens.
        quickMemos.init("favoritesForMemoOnMM", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.no_burp)});
    }

    private void initMotherMilkPump() {
        // Pumping uses the same time view as breast feeding plus an AmountView; here the alarm
        // button hangs on the time view, not on the amount.
        initCommon();

        mMotherMilkSpentTimeView = (MotherMilkSpentTimeView) mRootView.findViewById(R.id.motherMilkSpentTimeView);
        mMotherMilkSpentTimeView.init(mDailyRecordItem);
        mMotherMilkSpentTimeView.setOnAddAlarm(onAddAlarm);
        mMotherMilkSpentTimeView.setOnMotherMilkRecordChanged(new MotherMilkSpentTimeView.OnMotherMilkRecordChanged() {
            @Override
            public void onLastChangedTimeTypeChanged(int type) {
                mLastChangedTimeType = type;
            }

            @Override
            public void onCalculationClicked() {
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", mDailyRecordItem.getType() + " Calculation");
            }

            @Override
            public void onDurationChanged(int timeInMinutes) {
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", mDailyRecordItem.getType() + " " + Integer.toString(timeInMinutes));
            }
        });

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init(mDailyRecordItem);

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnMMP);
        quickMemos.init("favoritesForMemoOnMMP", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.mother_milk_pump_favorite_default_1)});
    }

    private void initMotherMilkBottle() {
        // The bottle screen has an amount with the alarm button plus a SpentTimeView wired to the
        // shared listener.
        initCommon();
        mAmountView = (AmountView)mRootView.findViewById(R.id.amountView);
        mAmountView.init(mDailyRecordItem);
        mAmountView.setOnAddAlarm(onAddAlarm);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnMMB);
        quickMemos.init("favoritesForMemoOnMMB", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.lactobacillus), getString(R.string.vitamin_d)});

    }

    private void initDryMilk() {
        // The formula screen has the same layout pieces as the bottle screen but its own quick
        // memo key.
        initCommon();
        mAmountView = (AmountView)mRootView.findViewById(R.id.amountView);
        mAmountView.init(mDailyRecordItem);
        mAmountView.setOnAddAlarm(onAddAlarm);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnDM);
        quickMemos.init("favoritesForMemoOnDM", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.lactobacillus), getString(R.string.vitamin_d)});

    }

    private void initFood() {
        initCommon();
        // Weaning has an item name with the alarm button, an amount and a spent time. Its
        // item-name quick buttons also take the weaning colour and white.
        mItemNameView = (ItemNameView)mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init(mDailyRecordItem);
        mItemNameView.setOnAddAlarm(onAddAlarm);

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init(mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);


        QuickMemoLayout quickItems = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForFD_itemName);
        quickItems.init("foodFavorite", mItemNameView.getEditText(), getActivity(), R.color.weaning, R.color.white,
                new String[]{getString(R.string.food_favorite_default_1), getString(R.string.food_favorite_default_2), getString(R.string.food_favorite_default_3)});

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForFD_memo);
        quickMemos.init("foodFavoriteMemo", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.food_favorite_memo_default_1)});
    }

    private void initEtc() {
        initCommon();
        // Etc has an item name with the alarm button and a spent time but no amount.
        mItemNameView = (ItemNameView)mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init(mDailyRecordItem);
        mItemNameView.setOnAddAlarm(onAddAlarm);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);


        QuickMemoLayout quickItems = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForEtc_itemName);
        quickItems.init("etcFavorite", mItemNameView.getEditText(), getActivity(), R.color.etc, R.color.white,
                new String[]{getString(R.string.etc_favorite_default_1), getString(R.string.etc_favorite_default_2)});

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForEtc_memo);
        quickMemos.init("etcFavoriteMemo", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.etc_favorite_memo_default_1)});
    }

    private void initDiaper() {
        // Diaper has no time or amount editors beyond the common ones, so saveItem writes zero
        // spent time and amount for it.
        initCommon();
        mPooTypeView = (PooTypeView) mRootView.findViewById(R.id.pooTypeView);
        mPooTypeView.init(mDailyRecordItem);

        mDiaperTypeView = (DiaperTypeView) mRootView.findViewById(R.id.diaperTypeView);
        mDiaperTypeView.init(mDailyRecordItem, new DiaperTypeView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(String checkedType) {
                // change the layout
                if (checkedType.equals("pee")) {
                    mPooTypeView.setVisibility(View.GONE);
                } else {
                    mPooTypeView.setVisibility(View.VISIBLE);
                }
            }
        });

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnDP);
        quickMemos.init("favoritesForMemoOnDP", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.diarrhea), getString(R.string.constipation)});
    }

    private void initSleep() {
        initCommon();

        // Sleep has a SpentTimeView, whose duration saveItem also uses to derive the target date.
        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);


        mSleepTypeView = (SleepTypeView) mRootView.findViewById(R.id.sleepTypeView);
        mSleepTypeView.init(mDailyRecordItem, new SleepTypeView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(String sleepType) {
                // The sleep type choice is only logged here; SleepTypeView holds the value and
                // saveItem reads it back through mDailyRecordItem.getSleep().
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", "SleepType_" + sleepType);
            }
        });

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnSL);
        quickMemos.init("favoritesForMemoOnSL", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.wake_up_often), getString(R.string.sleep_with_lullaby)});
    }

    private void initBath() {
        initCommon();

        // Bath has only a spent time besides the common views.
        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnBT);
        quickMemos.init("favoritesForMemoOnBT", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.bath_favorite_moisturizer)});
    }

    private void initHospital() {
        initCommon();

        mHospitalTypeView = (HospitalTypeView)mRootView.findViewById(R.id.hospitalTypeView);
        // This listener is set before mHospitalInfoView is assigned below, hence the null check
        // for a callback that arrives first.
        mHospitalTypeView.init(mDailyRecordItem, new HospitalTypeView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(String checkedType) {
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Button", "hospitalType" + checkedType);
                if (mHospitalInfoView != null) {
                    mHospitalInfoView.updateUi(checkedType);
                }
            }
        });

        mHospitalInfoView = (HospitalInfoView)mRootView.findViewById(R.id.hospitalInfoView);
        mHospitalInfoView.init(mDailyRecordItem);

        String hospitalDetails = mDailyRecordItem.getHospitalDetails();
        // Hospital details are JSON parsed into OptionHospital. When the details list medication
        // codes, their names are put in front of the memo and duplicates are removed. Example:
        // names "Syrup, Tablet" and memo "Tablet" give "Syrup, Tablet, Tablet", which becomes
        // "Syrup, Tablet".
        OptionHospital optionHospital = new Gson().fromJson(hospitalDetails, OptionHospital.class);
        if (optionHospital != null) {
            String[] medications = optionHospital.getMedications();
            if (medications != null && medications.length > 0) {
                String medicineListStr = getMedicinListString(medications);
                // The separator is added only when names were found. A null memo becomes empty,
                // which leaves a trailing ", " that removeDuplicateString drops.
                String memo = medicineListStr
                                + (TextUtils.isEmpty(medicineListStr) ? "" : ", ")
                                + (mMemoView.getMemo() != null ? mMemoView.getMemo() : "");
                memo = removeDuplicateString(memo);
                mMemoView.setMemo(memo);
            }
        }

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForHO);
        quickMemos.init("favoritesForMemoOnHO", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.hospital_favorite_default_1), getString(R.string.hospital_favorite_default_2)});
    }


    private void initTemperature() {
        initCommon();

        // Temperature gets its own value view; saveItem saves the value with the temperature unit
        // set in onCreate.
        mTemperatureView = (TemperatureView) mRootView.findViewById(R.id.temperView);
        mTemperatureView.init(mDailyRecordItem);

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForTemper);
        quickMemos.init("favoriteButtonsForTemper", mMemoView.getEditText(), getActivity(),
                new String[]{getString(R.string.temper_favorite_default_1), getString(R.string.temper_favorite_default_2),
                        getString(R.string.temper_favorite_default_3), getString(R.string.temper_favorite_default_4)});
    }


    private void initMedicine() {
        initCommon();

        mMedicineView = (MedicineView) mRootView.findViewById(R.id.medicineView);
        // The medicine view gets its own key and defaults for its inner quick buttons, separate
        // from the memo row below.
        mMedicineView.init(getActivity(), mDailyRecordItem, "favoriteButtonsForMedicineInner",
                new String[]{getString(R.string.medicine_inner_favorite_default_1), getString(R.string.medicine_inner_favorite_default_2),
                        getString(R.string.medicine_inner_favorite_default_3), getString(R.string.medicine_inner_favorite_default_4)}
        );

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMedicine);
        quickMemos.init("favoriteButtonsForMedicine", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.medicine_favorite_default_1), getString(R.string.medicine_favorite_default_2)});
    }

    private void initSnack() {
        initCommon();

        // Snack has an item name without the alarm button, plus a spent time.
        mItemNameView = (ItemNameView)mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init(mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);

        QuickMemoLayout quickItems = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForSnack_ItemName);
        quickItems.init("snackFavorite", mItemNameView.getEditText(), getActivity(),R.color.snack, R.color.white,
                new String[]{getString(R.string.snack_favorite_default_1), getString(R.string.snack_favorite_default_2), getString(R.string.snack_favorite_default_3)});

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForSnack_memo);
        quickMemos.init("snackFavoriteMemo", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.snack_favorite_memo_default_1),getString(R.string.snack_favorite_memo_default_2)});
    }

    private void initPlay() {
        initCommon();

        // Play has the same pieces as snack, with its own keys and colour.
        mItemNameView = (ItemNameView)mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init(mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);


        QuickMemoLayout quickItems = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForPlay_itemName);
        quickItems.init("playFavorite", mItemNameView.getEditText(), getActivity(), R.color.play, R.color.white,
                new String[]{getString(R.string.play_favorite_default_1), getString(R.string.play_favorite_default_2)});

        QuickMemoLayout quickMemos = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForPlay_memo);
        quickMemos.init("playFavoriteMemo", mMemoView.getEditText(), getActivity(), new String[]{getString(R.string.play_favorite_memo_default_1), getString(R.string.play_favorite_memo_default_2)});
    }

    private String getMedicinListString(String[] codes) {
        // Codes are looked up in the medicine list for the default locale. Codes without a name
        // are skipped, and ", " goes between names. The result is "" when the list is null, empty
        // or matches nothing. Example: codes [a, x, b] with x unknown give "nameA, nameB".
        MedicineListItem[] medicinList = MedicineHelper.getInstance(getContext()).getMedicinList();
        if (medicinList != null && medicinList.length > 0) {
            Locale locale = Locale.getDefault();
            StringBuffer sb = new StringBuffer();
            for (String code : codes) {
                if (!TextUtils.isEmpty(findMedicineName(medicinList, code, locale))) {
                    //add ',' because of divide codes.
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    //generate text.
                    sb.append(findMedicineName(medicinList, code, locale));
                }
            }
            //convert text to str.
            if (sb.length() > 0) {
                return sb.toString();
            }
        }

        return "";
    }

    private String findMedicineName(MedicineListItem[] medicinList, String code, Locale locale) {
        // Linear search that returns the name of the first item whose code equals the given one,
        // or null when none does.
        for (MedicineListItem item : medicinList) {
            if (item.getCode().equals(code)) {
                return item.getName(locale);
            }
        }
        return null;
    }

    private String removeDuplicateString(String src) {
        // Splits on commas, trims each part, keeps the first occurrence of each, drops empty parts
        // and joins with ", ". Input without a comma is returned untouched, spaces included. The
        // comparison is case-sensitive. Example: "A,B , A,," splits into "A", "B ", " A" and
        // becomes "A, B".
        String[] split = src.split(",");
        if (split != null && split.length > 1) {
            List<String> uniqueArray = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                String trimedStr = split[i].trim();
                if (!uniqueArray.contains(trimedStr)) {
                    uniqueArray.add(trimedStr.trim());
                }
            }
            StringBuffer sb = new StringBuffer();
            for (String filterStr : uniqueArray) {
                if (!TextUtils.isEmpty(filterStr)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(filterStr);
                }
            }
            src = sb.toString();
        }
        return src;
    }

    /**
     * This method displays the dialog and get the end time for the record.
     * @param startTime
     */
    private void showEndTimeInputDialog(long startTime) {
        final DateTimePicker fDateTimePicker = new DateTimePicker(getActivity());

        final String type = mDailyRecordItem.getType();
        // The picker starts at start time plus the spent time read from the view for the type;
        // mother milk types read both sides. Types matching neither branch start at the start time
        // itself.
        long spentTime = 0;
        long spentTime2 = 0;

        if ("breast_feeding".equals(type) ||
                "pumping".equals(type)) {
            spentTime = mMotherMilkSpentTimeView.readSpentTime();
            spentTime2 = mMotherMilkSpentTimeView.readSpentTimeForRight();
        } else if ("pumped_milk".equals(type) ||
                "dried_milk".equals(type) ||
                "weaning".equals(type) ||
                "bath".equals(type) ||
                "snack".equals(type) ||
                "play".equals(type) ||
                "etc".equals(type) ||
                "sleep".equals(type)) {
            spentTime = mSpentTimeView.getSpentTime();
        }

        Log.d(TAG, "spentTime=" + spentTime + ", spentTime2=" + spentTime2);

        long endTime = 0;
        if ("BL=R".equals(mDailyRecordItem.getPosition())) {
            // Example: start 10:00 with 10 minutes left and 15 right. Position BL=R takes the
            // larger side, giving 10:15; any other position adds both, giving 10:25.
            endTime = startTime + 60 * 1000 * Math.max(spentTime, spentTime2);
        } else {
            endTime = startTime + 60 * 1000 * (spentTime + spentTime2);
        }

        fDateTimePicker.setTimeInMillis(endTime);
        fDateTimePicker.initMode(4);
        fDateTimePicker.setIs24HourView(Util.is24Format(getActivity().getApplicationContext()));
        int padding = (int)Util.dpToPx(getActivity(), 8);
        fDateTimePicker.setPadding(padding, padding, padding, padding);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_end_time)
                .setView(fDateTimePicker)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //If touched but no change, it will not change.
                        fDateTimePicker.clearFocus();

                        long input = fDateTimePicker.getTimeInMillis();
                        // An end time in the future is set to now, with a toast telling the user.
                        if(input > System.currentTimeMillis()){
                            Log.w(TAG, "Future time is not available!");
                            Util.showToast(getActivity(), getString(R.string.time_is_adjusted_to_now));
                            input = System.currentTimeMillis();
                        }

                        Log.d(TAG, "    endMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(getContext(), input));
                        // The end time is stored and TYPE_END_TIME is marked, so saveItem later
                        // caps it at start plus spent time plus the pause slack.
                        mDailyRecordItem.setEndMillis(input);
                        mLastChangedTimeType = TYPE_END_TIME;

                        // When the picker's sync option is on, the matching view recomputes the
                        // spent time from the chosen end time.
                        if(fDateTimePicker.getSyncSpentTime()) {
                            if ("breast_feeding".equals(type) ||
                                    "pumping".equals(type)) {
                                mMotherMilkSpentTimeView.calculateSpentTime(input);
                            } else if ("pumped_milk".equals(type) ||
                                    "dried_milk".equals(type) ||
                                    "weaning".equals(type) ||
                                    "bath".equals(type)||
                                    "snack".equals(type) ||
                                    "play".equals(type)||
                                    "etc".equals(type) ||
                                    "sleep".equals(type)) {
                                mSpentTimeView.calculateSpentTime(input);
                            }
                        }

                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * This method gets the values in the screen and
     * returns them to the calling activity.
     */
    private void saveItem() {
        Log.d(TAG, "saveItem: type=" + mDailyRecordItem.getType());
        float amount = 0f;
        int spentTime = 0;
        int spentTime2 = 0;
        String itemName = "";
        // Every type writes spentTime, spentTime2, amount and itemName below. Types that don't
        // fill them, such as diaper or hospital, therefore save zeros and an empty name.
        String memo = mMemoView.getMemo();
        String volumeUnit = mVolumeUnitBySettings;
        float amountStd = 0f;
        String targetDate = null;

        if ("breast_feeding".equals(mDailyRecordItem.getType()) ||
                "pumping".equals(mDailyRecordItem.getType())) {
            // The position decides where durations go: U and L fill spentTime, R fills spentTime2,
            // and the two-sided positions read both. Any other position leaves both at 0.
            String position = mDailyRecordItem.getPosition();
            if ("U".equals(position)) {
                spentTime = mMotherMilkSpentTimeView.readSpentTime();
            } else if ("L".equals(position)) {
                spentTime = mMotherMilkSpentTimeView.readSpentTime();
            } else if ("R".equals(position)) {
                spentTime2 = mMotherMilkSpentTimeView.readSpentTime();
            } else if ("B".equals(position) ||
                    "LTR".equals(position) ||
                    "RTL".equals(position) ||
                    "BL=R".equals(position)){
                spentTime = mMotherMilkSpentTimeView.readSpentTime();
                spentTime2 = mMotherMilkSpentTimeView.readSpentTimeForRight();
            }

            // Of the two mother milk types, only pumping has an amount; it is also stored through
            // AmountPref under the type.
            if (mDailyRecordItem.getType().equals("pumping")) {
                amount = mAmountView.getAmount();
                //Update pref:
                AmountPref.putAmountToPref(getContext(), mDailyRecordItem.getType(), amount);
            }
        } else if ("pumped_milk".equals(mDailyRecordItem.getType())) {
            amount = mAmountView.getAmount();
            spentTime = mSpentTimeView.getSpentTime();
            //Update pref:
            AmountPref.putAmountToPref(getContext(), mDailyRecordItem.getType(), amount);
        } else if ("dried_milk".equals(mDailyRecordItem.getType())) {
            amount = mAmountView.getAmount();
            spentTime = mSpentTimeView.getSpentTime();
            //Update pref:
            AmountPref.putAmountToPref(getContext(), mDailyRecordItem.getType(), amount);
        } else if ("weaning".equals(mDailyRecordItem.getType())) {
            amount = mAmountView.getAmount();
            spentTime = mSpentTimeView.getSpentTime();
            //Update pref:
            AmountPref.putAmountToPref(getContext(), mDailyRecordItem.getType(), amount);
            // Weaning keeps the unit chosen in AmountView and also computes the value in the
            // standard weaning unit.
            volumeUnit = mAmountView.getUnit();
            amountStd = UnitUtils.getWeaningValueInStandardUnit(getContext(), amount, volumeUnit);
            //itemName for food:
            itemName = mItemNameView.getItemName();
        } else if ("bath".equals(mDailyRecordItem.getType())) {
            spentTime = mSpentTimeView.getSpentTime();
        } else if ("diaper".equals(mDailyRecordItem.getType())) {
            //nothing now.
        } else if ("sleep".equals(mDailyRecordItem.getType())) {
            spentTime = mSpentTimeView.getSpentTime();
            // The sleep target date is derived from the start millis, the spent time and the sleep
            // type, and it is written only when non-null.
            targetDate = ActivityRecordDatabaseHelper.getTargetDateOfSleep(mDailyRecordItem.getMillis(), spentTime, mDailyRecordItem.getSleep());
        } else if ("hospital".equals(mDailyRecordItem.getType())) {
            // Hospital info is written straight into the record by the view, and amount stays 0.
            mHospitalInfoView.setHospitalInfo(mDailyRecordItem);
        } else if ("temperature".equals(mDailyRecordItem.getType())) {
            // The temperature is saved with mVolumeUnitBySettings, which onCreate set to the
            // system temperature unit.
            amount = mTemperatureView.getTemperature();
        } else if ("medicine".equals(mDailyRecordItem.getType())) {
            itemName = mMedicineView.getMedicine();
        } else if ("snack".equals(mDailyRecordItem.getType())) {
            spentTime = mSpentTimeView.getSpentTime();
            itemName = mItemNameView.getItemName();
        } else if ("play".equals(mDailyRecordItem.getType())) {
            spentTime = mSpentTimeView.getSpentTime();
            itemName = mItemNameView.getItemName();
        } else if ("etc".equals(mDailyRecordItem.getType())) {
            spentTime = mSpentTimeView.getSpentTime();
            itemName = mItemNameView.getItemName();
        }

        //Common process to save the values to item.
        mDailyRecordItem.setSpentTime(spentTime);
        mDailyRecordItem.setSpentTime2(spentTime2);
        mDailyRecordItem.setAmountWithUnit(amount, volumeUnit);

        // A positive weaning standard value is used directly. Every other case, including weaning
        // with 0, takes the volume conversion of amount in the record's unit.
        if(amountStd > 0){
            mDailyRecordItem.setAmountStd(amountStd);
        }else{
            mDailyRecordItem.setAmountStd(UnitUtils.getVolumeValueInStandardUnit(getContext(), amount, mDailyRecordItem.getVolumeUnit()));
        }

        mDailyRecordItem.setItemName(itemName);
        mDailyRecordItem.setMemo(memo);
        if(targetDate != null){
            mDailyRecordItem.setTargetDate(targetDate);
        }


        //Check end time:
        long endTime = mDailyRecordItem.getEndMillis();
        // The end-time minimum is start plus spent time, using the larger side for BL=R and the
        // sum otherwise. A stored end before that minimum is raised to it.
        long fixedEndTime = 0;

        //Check spentTime (minimum value)
        if ("BL=R".equals(mDailyRecordItem.getPosition())) {
            fixedEndTime = mDailyRecordItem.getMillis() + 60 * 1000 * Math.max(spentTime, spentTime2);
        } else {
            fixedEndTime = mDailyRecordItem.getMillis() + 60 * 1000 * (spentTime + spentTime2);
        }

        //correct time for it is written endTime.
        if (mDailyRecordItem.getEndMillis() < fixedEndTime) {
            endTime = fixedEndTime;
        }

        //If only change duration, change endTime:
        Log.d(TAG, "mLastChangedTimeType=" + mLastChangedTimeType);
        // After a start or spent time change, the end time is rebuilt exactly. Example: start
        // 10:00 with 20 minutes spent gives 10:20, even if the end was 11:00.
        if (mLastChangedTimeType == TYPE_SPENT_TIME || mLastChangedTimeType == TYPE_START_TIME) {
            if ("BL=R".equals(mDailyRecordItem.getPosition())) {
                endTime = mDailyRecordItem.getMillis() + 60 * 1000 * Math.max(spentTime, spentTime2);
            } else {
                endTime = mDailyRecordItem.getMillis() + 60 * 1000 * (spentTime + spentTime2);
            }
        } else if (mLastChangedTimeType == TYPE_END_TIME) {
            //only if spentTime set as min.
            if ("BL=R".equals(mDailyRecordItem.getPosition())) {
                // After an end time edit, the end may exceed start plus spent by at most the
                // slack. Example: start 10:00, 20 minutes spent, picked 11:30 is capped to 10:50,
                // while 10:40 is kept. With TYPE_NO_CHANGE, only the minimum above applies.
                fixedEndTime = mDailyRecordItem.getMillis() + 60 * 1000L * (Math.max(spentTime, spentTime2) + MAX_PAUSED_TIME_IN_MINUTES);
            } else {
                fixedEndTime = mDailyRecordItem.getMillis() + 60 * 1000L * (spentTime + spentTime2 + MAX_PAUSED_TIME_IN_MINUTES);
            }
            if("sleep".equals(mDailyRecordItem.getType())){
                // The sleep cap adds the 60-minute slack to spentTime alone, the only duration
                // sleep sets.
                fixedEndTime = mDailyRecordItem.getMillis() + 60 * 1000L * (spentTime + MAX_PAUSED_TIME_IN_MINUTES_FOR_SLEEP);
            }

            if (endTime > fixedEndTime) {
                endTime = fixedEndTime;
            }
        }

        mDailyRecordItem.setEndMillis(endTime);

        //set image info. if it has changed image info, use the new one.
        ImageInfo imageInfo = null;
        if (mPictureView.hasChangedImageInfo()) {
            // Changed image info, from a new pick or a finished upload, takes priority over the
            // info the record opened with.
            imageInfo = mPictureView.getChangedImageInfo();
        } else {
            imageInfo = mPictureView.getOriginalImageInfo();
        }

        //If there is a image in the view and it is server image, set image id:
        if (imageInfo != null && imageInfo.isSeverImage() && !TextUtils.isEmpty(imageInfo.getServerImageId())) {
            // The image id is set only for server images with a non-empty id. A local image leaves
            // the record's id as it was, and a deleted image leaves the null set on delete.
            mDailyRecordItem.setImageId(imageInfo.getServerImageId());
        }

        //set dirty:
        mDailyRecordItem.setDirty(1);

        //Set current time to updatedAt:
        mDailyRecordItem.setUpdatedAt(System.currentTimeMillis());

        //return result activity:
        Intent intent = getActivity().getIntent();
        // The edited record goes back in the activity's own intent under "DailyRecordItem" with
        // RESULT_OK, and the activity finishes straight away.
        intent.putExtra("DailyRecordItem", mDailyRecordItem);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * This method is called when the Delete menu is clicked.
     */
    private void deleteItem() {
        Intent intent = getActivity().getIntent();
        // Same result shape as a save plus ResultOptionForDeleteItem set to true. The record is
        // returned as it stands in memory, with the unit conversion from onCreate.
        intent.putExtra("DailyRecordItem", mDailyRecordItem);
        intent.putExtra("ResultOptionForDeleteItem", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Public route to the same cancel result as the cancel button.
     */
    public void doCancel() {
        cancelItem();
    }

    /**
     * This method is called when the Cancel button is clicked.
     */
    private void cancelItem() {
        Intent intent = getActivity().getIntent();
        // Cancel returns RESULT_CANCELED but still attaches the record, which holds the
        // unit-converted amount from onCreate.
        intent.putExtra("DailyRecordItem", mDailyRecordItem);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    private boolean checkFutureTime() {
        // Compares the record's start millis, not its end, with the current time.
        return mDailyRecordItem.getMillis() > System.currentTimeMillis();
    }

    private void showWarningFutureTime() {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        TextView textTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView textMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
        textMessage.setVisibility(View.GONE);
        textTitle.setText(getString(R.string.err_activity_edit_future_time));
        TextView tvCancel = (TextView) dialog.findViewById(R.id.btCancel_button);
        // Close dismisses the dialog without saving, so the user stays on the editor.
        tvCancel.setText(R.string.close);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView tvOk = (TextView) dialog.findViewById(R.id.btOk_button);
        tvOk.setText(R.string.save);
        tvOk.setTextColor(getResources().getColor(R.color.primaryBlue));
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Save stores the record despite the future time.
                saveItem();
            }
        });
        dialog.show();
    }

    private void showDeleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.remove));
        builder.setIcon(R.drawable.ic_delete_red_24dp);

        builder.setMessage(
                getString(R.string.do_you_remove_the_item) + "\n\n"
                        + getString(R.string.fyi_how_to_see_delete_menu));

        // Remove dismisses and calls deleteItem, which finishes the activity; cancel only
        // dismisses.
        builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteItem();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The first menu offers the end-time item only for breast feeding, pumping and sleep.
        // onPrepareOptionsMenu rebuilds the menu each time anyway.
        int resourceId = R.menu.edit_menu;
        //Show edit endtime menu item for Mother Milk, Pump, sleep because it needs to be able to edit.
        if ("breast_feeding".equals(mDailyRecordItem.getType()) ||
                "pumping".equals(mDailyRecordItem.getType()) ||
                "sleep".equals(mDailyRecordItem.getType())) {
            resourceId = R.menu.edit_menu_with_end_time_modification;
        }
        inflater.inflate(resourceId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                //GA sending:
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Menu", "Save");

                //Wait to pass processing if image is added and uploaded.
                if(!TextUtils.isEmpty(mAddImagePath)){
                    // Same upload-then-check-then-save flow as the save button.
                    new UploadActivityImageTask(new ImageTaskFinishListener(){
                        @Override
                        public void finish(String id) {
                            if (checkFutureTime()) {
                                showWarningFutureTime();
                            } else {
                                saveItem();
                            }
                        }
                    }).execute(mAddImagePath);
                } else {
                    //If future time, show warning dialog to inform user or check then later.
                    //if save as it is, data should be edited later.
                    if (checkFutureTime()) {
                        showWarningFutureTime();
                    } else {
                        saveItem();
                    }
                }
                break;

            case R.id.action_delete:
                //GA sending:
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Menu", "Delete");
                showDeleteDialog();
                break;

            case R.id.action_edit_end_time:
                //GA sending:
                Util.sendGAEvent(getActivity().getApplication(), "EvvoLinEditFragment", "Click Menu", "Edit EndTime");
                // The end-time dialog starts from the record's start millis and adds the spent
                // time itself.
                showEndTimeInputDialog(mDailyRecordItem.getMillis());
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }


        return isHandled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every prepare, so the end-time item follows
        // the type and the current spent-time view state.
        menu.clear();

        int menuId = R.menu.edit_menu;

        //Show edit end time menu item for Mother Milk, Pump, sleep because it needs to be able to edit.
        if ("breast_feeding".equals(mDailyRecordItem.getType()) ||
                "pumping".equals(mDailyRecordItem.getType()) ||
                "sleep".equals(mDailyRecordItem.getType())) {
            menuId = R.menu.edit_menu_with_end_time_modification;
        }
        else if ("pumped_milk".equals(mDailyRecordItem.getType()) ||
                "dried_milk".equals(mDailyRecordItem.getType()) ||
                "weaning".equals(mDailyRecordItem.getType()) ||
                "bath".equals(mDailyRecordItem.getType()) ||
                "snack".equals(mDailyRecordItem.getType()) ||
                "play".equals(mDailyRecordItem.getType()) ||
                "etc".equals(mDailyRecordItem.getType())) {
            // For these types, the end-time item appears only while useSpentTime is true. Each of
            // their init methods assigns mSpentTimeView.
            if (mSpentTimeView.useSpentTime()) {
                menuId = R.menu.edit_menu_with_end_time_modification;
            }
        }

        getActivity().getMenuInflater().inflate(menuId, menu);

        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Called with the uploaded image id, and only after an upload succeeded.
     */
    public interface ImageTaskFinishListener{
        void finish(String id);
    }

    /**
     * Uploads the file at params[0] off the UI thread, showing a progress dialog before and
     * dismissing it after. On success, the id goes into both the picture view and the record, and
     * the pending path is cleared before the listener runs, so a later save does not upload again.
     * On failure, the retry dialog is shown.
     */
    class UploadActivityImageTask extends AsyncTask<String, String, BackendResult<Image>> {
        ProgressDialog progress;
        ImageTaskFinishListener listener;

        public UploadActivityImageTask(ImageTaskFinishListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(getActivity());
        }

        @Override
        protected BackendResult<Image> doInBackground(String... params) {
            String path = params[0];
            File file = new File(path);
            if(file.exists()){
                // A missing file skips the upload, and the empty BackendResult below goes to
                // onPostExecute.
                return ImageApi.uploadActivityImage(file);
            }
            return new BackendResult<>();
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPostExecute(BackendResult<Image> result) {
            progress.dismiss();
            if (result.isOk()) {
                // Marking the picture view's changed info as a server image lets saveItem copy
                // this id into the record.
                mPictureView.setChangedImageInfoForServer(result.getData().get_id());
                mDailyRecordItem.setImageId(result.getData().get_id());
                mAddImagePath = null;
                listener.finish(result.getData().get_id());
            } else {
                showImageUploadFailDialog();
            }
        }
    }

    private void showImageUploadFailDialog(){
        // Cancel restores the original image and clears the pending path without saving. Retry
        // starts a new upload of the same path, followed by the same future-time check and save.
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        TextView textTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView textMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
        textTitle.setText(getString(R.string.error_upload_image_title));
        textMessage.setText(getString(R.string.error_upload_image_message));
        dialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mPictureView.resetToOriginalImageInfo();
                mAddImagePath = null;
            }
        });
        Button btnOk = (Button) dialog.findViewById(R.id.btOk_button);
        btnOk.setText(getString(R.string.retry));
        btnOk.setTextColor(getResources().getColor(R.color.primaryBlue));

        dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new UploadActivityImageTask(new ImageTaskFinishListener(){
                    @Override
                    public void finish(String id) {
                        if (checkFutureTime()) {
                            showWarningFutureTime();
                        } else {
                            saveItem();
                        }
                    }
                }).execute(mAddImagePath);
            }
        });
        dialog.show();
    }
}
