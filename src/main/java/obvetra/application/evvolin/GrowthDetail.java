/*
 * Shows one growth diary record and lets the user create, edit, share, export or delete it. The
 * launching intent sets the mode and supplies the record. onCreate then builds a read-only detail
 * view and a sliding input panel, and the mode decides which one appears. Saves, share changes and
 * deletes run first as DiaryRecordSyncManager tasks, and only their success callbacks write the
 * local database through dbHelper, into the today table or the pattern table depending on the date
 * mode. Measurements are shown converted to the app's unit settings. In create mode an unfinished
 * form is kept as a per-baby draft in shared preferences across pause and resume.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import evvolin.imagepicker.ImagePicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.dialog.SharedScopeDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.SettingLayout;
import obvetra.application.evvolin.ui.WeightCalculatorDialog;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;
import obvetra.application.evvolin.ui.thread.ThreadImageView;

/**
 * Activity 결과
 : RESULT_OK(-1) : 성공, 항목 추가/업데이트되어 갱신 필요
 : RESULT_CANCELED(0) : 아무것도 하지 않음
 : 101 : 항목이 삭제되어 갱신 필요
 */

public class GrowthDetail extends BaseActivity {
	private static final String TAG = "GrowthDetail";
	/**
	 * Preference flag in the shared app preferences; once true, showShareDiaryPolicyNotice returns
	 * at once and the policy dialog is not shown again.
	 */
	static final String PREF_KEY_SHARE_DIARY_POLICY_CONFIRMED = "PrefKey_ShareDiaryPolicyConfirmed";

	private DiaryDatabaseHelper dbHelper;
	private Toast mToast = null;
	/**
	 * Screen modes held in CALL_MODE: detail shows the read-only view, edit and create open the
	 * input panel at start, and MODE_OTHER_DETAIL only changes the toolbar title.
	 */
	static private int MODE_DETAIL = 0;
	static private int MODE_EDIT = 1;
	static private int MODE_CREATE = 2;	
	static private int MODE_OTHER_DETAIL = 3;
	
	/**
	 * Set once by initFromIntent; doCancel, getToolbarText, isNeedSaveDraft and onResume all
	 * branch on it.
	 */
	private int CALL_MODE = MODE_DETAIL;
	/**
	 * Internal day count that etDays shows through SettingsUtil.getGrowthDay; the day buttons and
	 * the input clamp it to the range 1..DAYS_MAX, and the date picker floors it at the birthday.
	 */
	private int mDays = -1;
	/**
	 * Set after a successful add, edit or share change so that finishWithResultCode reports
	 * RESULT_OK instead of RESULT_CANCELED.
	 */
	private boolean mUpdated = false;
	private boolean needToUpdateListOnResume = true;
	/**
	 * Action counter; onResume loads it from preferences, but insertEvent and
	 * updateEventByEventData reload it from dbHelper before incrementing.
	 */
	private long mCurrentCount = 0;
	private String mCurrentBabyId;
	/**
	 * Temporary copy handed to the crop screen; onActivityResult deletes it after a successful
	 * crop and sets it back to null.
	 */
	private String mCropCallImagePath;
	/**
	 * Position in mEditImageInfo that a crop result replaces; -1 means the result is appended as a
	 * new image.
	 */
	private int mCropCallIndex = 0;
	/**
	 * Time of the first back press; a second press within 2000 ms of it leaves the input panel.
	 */
	private long backKeyPressedTime = 0;
	/**
	 * Blocks repeated save taps while a sync task runs; cleared on every failure path and again
	 * when the input panel opens.
	 */
	private boolean mIsSaving = false;
	/**
	 * Image paths read from the draft preferences by getDraft and applied by setViewFromDraft;
	 * deleteDraft nulls it.
	 */
	private String[] mDraftImagePath;
	private DiaryRecordItem mDraftItem;
	/**
	 * True while this screen hands off to the picker, the crop screen or finishes, so onPause does
	 * not write a draft; onResume resets it.
	 */
	private boolean mIsNotCheckDraft;
	/**
	 * Read by isNeedSaveDraft; onResume resets it to false each time.
	 */
	private boolean mIsAlreadyCheckDraft;
	/**
	 * True only while the closing slide animation runs; doCancel ignores back presses during that
	 * time.
	 */
	private boolean mIsInputLayoutClosing;

	private Toolbar mToolbar;
	private TextView mCurrentToolbarText;
	private ImageButton mCurrentBabyButton;
	private RecyclerView mRecyclerView;
	private GrowthImageRecyclerAdapter mImageAdapter;
	private PhotoAlbumManager mPhotoAlbumManager;
	/**
	 * Images of the form being edited; GrowthImageRecyclerAdapter renders it, and the sync tasks
	 * for create and update receive it.
	 */
	private ArrayList<ImageInfo> mEditImageInfo;

	private EditText etDays, etHeight, etWeight, etHead, etGrowth;
	private LinearLayout inputLayout;
	private Button btSave, btSaveModification, btCancel;
	private ImageButton btMinus, btPlus;
	private TextView tvDateFromDays;

	private TextView de_tvShared;
	private ImageView de_ivShared;
	private TextView de_tvHeight, de_tvWeight, de_tvHead;
	private TextView de_tvHeightUnit, de_tvWeightUnit, de_tvHeadUnit;
	private TextView de_tvDateFromDays;
	private TextView de_tvGrowth;
	private ViewGroup de_lyGrowth;
	private NestedScrollView de_scrollView;
	private RecyclerView de_recyclerImage;
	private DetailImageAdapter de_imageAdapter;
	/**
	 * Images of the record shown read-only; refreshUI fills it and the export task sends it.
	 */
	private ArrayList<ImageInfo> mDetailImageInfo;
	/**
	 * The system units are stored with new input and compared to a record's saved units; the ForUI
	 * pair is only the text shown beside numbers.
	 */
	private String mSettingsLengthUnit;
	private String mSettingsWeightUnit;
	private String mSettingsLengthUnitForUI;
	private String mSettingsWeightUnitForUI;

	/**
	 * Null when no birthday is set; date editing, date strings and saving modifications all check
	 * for that.
	 */
	private Calendar birthCalendar;
	/**
	 * mOriginalRecordItem is the record passed in; mDiaryRecordItem is a clone that edits and sync
	 * results replace.
	 */
	private DiaryRecordItem mDiaryRecordItem, mOriginalRecordItem;
	
	/**
	 * TODAY reads and writes the today table; PAST_DATE writes the pattern table and mirrors
	 * changes to a matching today row.
	 */
	private Growth.DateMode mDateMode;
	
	private boolean blockSyncByError;
	/**
	 * Both are overwritten in onCreate from integer resources; the first limits how many images
	 * the form accepts, the second caps how many tiles the edit list shows.
	 */
	private int mMaxImageCountOfDiary = 5;
	private int mMaxAvailableViewImageCountOfDiary = 10;
	private SettingLayout slShared;
	/**
	 * Upper bound for day values, read from resources in onCreate before initBirthdayInfo clamps
	 * with it.
	 */
	private int DAYS_MAX = -1;
    
	/**
	 * Read in onResume from SettingsUtil and passed into each record built from the form.
	 */
	private int mBirthBaseDay = 0;
	static final int IMAGEVIEW_WIDTH_IN_DP = 320; 
	static final int IMAGEVIEW_HEIGHT_IN_DP = 240;
	static int IMAGEVIEW_WIDTH_IN_PX = 960; 
	static int IMAGEVIEW_HEIGHT_IN_PX = 720;
	/**
	 * Minimum gap between accepted taps on the menu and on image tiles, measured with
	 * elapsedRealtime.
	 */
	private static long NOT_TOUCH_TIME_MILLI = 1000L;

	/**
	 * Shared by onOptionsItemSelected and onImageCrop, so a tap on either blocks the other for one
	 * second.
	 */
	private long mLastClickTime = 0;
	
	/**
	 * Null or "mode_today" in the intent yields TODAY; any other value yields PAST_DATE.
	 */
	private boolean isTodayDateMode() {
		return mDateMode == Growth.DateMode.TODAY;
	}
	
	/**
	 * Builds both the input panel and the detail view, then opens the one the mode needs and
	 * finally asks for storage permissions.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContents(R.layout.growth_detail);

        setAdsContainer(R.id.ads); 
        
        // init member from intent
        initFromIntent();
        // SettingsUtil must be initialized here, before any getGrowthDay or setGrowthDay call
        // below.
        SettingsUtil.initializeInstance(this);
        // additional init from DB
        mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        dbHelper = DiaryDatabaseHelper.getInstance(getApplicationContext());
        
        // init from resource
        DAYS_MAX = getResources().getInteger(R.integer.max_days);

        // get unit info
        mSettingsLengthUnit = UnitUtils.getSystemLengthUnit(getApplicationContext());
        // The system units are stored with saved records and compared with their units; the ForUI
        // pair is only label text.
        mSettingsWeightUnit = UnitUtils.getSystemWeightUnit(getApplicationContext());
        mSettingsLengthUnitForUI = UnitUtils.getLengthUnit(getApplicationContext());
        mSettingsWeightUnitForUI = UnitUtils.getWeightUnit(getApplicationContext());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        
        // 입력 화면 초기화
        inputLayout = (LinearLayout)findViewById(R.id.inputLayout);  
        // Starts hidden; its visibility is what doCancel, popupCmd, onPrepareOptionsMenu and
        // getToolbarText test to decide whether editing is in progress.
        inputLayout.setVisibility(View.GONE);
        inputLayout.setFocusable(false);
        btMinus = (ImageButton)findViewById(R.id.btMinus);
        btPlus = (ImageButton)findViewById(R.id.btPlus);
        btSave = (Button)findViewById(R.id.btSave);
        btSaveModification = (Button)findViewById(R.id.btSaveModification);
        btCancel = (Button)findViewById(R.id.btCancel);
        
        btMinus.setOnClickListener(onMinus);
        btPlus.setOnClickListener(onPlus);
        btSave.setOnClickListener(onSave);
		btSaveModification.setOnClickListener(onSaveModification);
        btCancel.setOnClickListener(onCancel);
        
        tvDateFromDays = (TextView) findViewById(R.id.tvDateFromDays);
        tvDateFromDays.setOnClickListener(onSelectDate);
        etDays = (EditText)findViewById(R.id.etDays);
        // Any setText on etDays, including those from the plus, minus and date picker handlers,
        // also runs this watcher, which updates mDays and the date label.
        etDays.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String dateString;
				try {
					// A non-numeric or empty entry throws here, and the date label is hidden
					// instead of showing a date.
					mDays = SettingsUtil.getInstance().setGrowthDay(Integer.parseInt(s.toString()));
					dateString = getDateStringFromDays(mDays);
				} catch (NumberFormatException e) {
					Log.w(TAG, Log.getStackTraceString(e));
					dateString = "Error";
				}
				tvDateFromDays.setText(dateString);
				
				// getDateStringFromDays returns an empty string when no date can be computed, so
				// that case hides the label as well.
				if("Error".equals(dateString) || "".equals(dateString)) {
					tvDateFromDays.setVisibility(View.GONE);
				} else {
					tvDateFromDays.setVisibility(View.VISIBLE);
				}
			}
		});
        
		// Resource values replace the field defaults of 5 and 10.
		mMaxImageCountOfDiary =
				getResources().getInteger(R.integer.max_count_of_image_for_diary);
		mMaxAvailableViewImageCountOfDiary =
				getResources().getInteger(R.integer.available_count_of_view_image_for_diary);

		mPhotoAlbumManager = new PhotoAlbumManager(this, 4);
		
		// Horizontal list stacked from the end, so the newest tile and the add tile sit at the
		// right.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		linearLayoutManager.setStackFromEnd(true);
		mRecyclerView = (RecyclerView)findViewById(R.id.imagesRecycler);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		// The adapter reads this list directly instead of holding a copy, so each change must be
		// followed by notifyDataSetChanged.
		mEditImageInfo = new ArrayList<>();
		mImageAdapter = new GrowthImageRecyclerAdapter();
		mRecyclerView.setAdapter(mImageAdapter);

		slShared = (SettingLayout) findViewById(R.id.slShared);
		slShared.setOnSettingClickListener(new SettingLayout.OnSettingClickListener() {
			@Override
			public void onClick(View v) {
				showChangeSharedSchopeDialog();
			}
		});
		// "family" with "T" maps to the shared_none text until a record's own scope is loaded.
		slShared.setSettingText(getSharedScopeText("family", "T"));
        
        etHeight = (EditText)findViewById(R.id.etHeight);
        etWeight = (EditText)findViewById(R.id.etWeight);
        etHead = (EditText)findViewById(R.id.etHead);
        etGrowth = (EditText)findViewById(R.id.etGrowth);
		findViewById(R.id.ivWeightCalculator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new WeightCalculatorDialog(GrowthDetail.this, mWeightCalculatorDialogListener).show();
			}
		});
        
        mIsNotCheckDraft = false;
		
		de_scrollView = (NestedScrollView) findViewById(R.id.de_scrollView);
		de_tvShared = (TextView) findViewById(R.id.de_tvShared);
		de_ivShared = (ImageView) findViewById(R.id.de_ivShared);
		de_tvDateFromDays = (TextView) findViewById(R.id.de_tvDateFromDays);
		de_tvHeight = (TextView) findViewById(R.id.de_tvHeight);
		de_tvWeight = (TextView) findViewById(R.id.de_tvWeight);
		de_tvHead = (TextView) findViewById(R.id.de_tvHead);
		de_tvHeightUnit = (TextView) findViewById(R.id.de_tvHeightUnit);
		de_tvWeightUnit = (TextView) findViewById(R.id.de_tvWeightUnit);
		de_tvHeadUnit = (TextView) findViewById(R.id.de_tvHeadUnit);
		de_tvGrowth = (TextView) findViewById(R.id.de_tvGrowth);
		de_lyGrowth = (ViewGroup)findViewById(R.id.de_lyGrowth);

		de_recyclerImage = (RecyclerView)findViewById(R.id.de_imagesRecycler);
		de_recyclerImage.setLayoutManager(new LinearLayoutManager(this));
		mDetailImageInfo = new ArrayList<>();
		de_imageAdapter = new DetailImageAdapter();
		de_recyclerImage.setAdapter(de_imageAdapter);
        
		de_scrollView.getParent().requestChildFocus(de_scrollView, de_scrollView);

        // Needs CALL_MODE and mDiaryRecordItem from initFromIntent, mCurrentBabyId and DAYS_MAX,
        // all set above, and must run before the mode branch because refreshUI and the input setup
        // read birthCalendar and mDays.
        initBirthdayInfo();

        // MODE_OTHER_DETAIL matches none of these branches, so its detail views keep their
        // inflated content.
        if(CALL_MODE == MODE_DETAIL) {
        	refreshUI(mDiaryRecordItem);
        } else if (CALL_MODE == MODE_CREATE) {
			// Create mode starts with no images; drafts are applied later in onResume.
			mEditImageInfo.clear();
			mDetailImageInfo.clear();
			mImageAdapter.notifyDataSetChanged();
        	prepareInputOfCreate();
        	showInputOfGrowthData();  
        } else if (CALL_MODE == MODE_EDIT) {
			// Edit mode fills the form from the record and shows the modification button instead
			// of the save button.
			prepareInputOfGrowthData(mDiaryRecordItem);
        	showInputOfGrowthData(true);
        }

		// Granting does nothing more; a denial closes the screen through finishWithResultCode.
		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
				Util.sendGAEvent(getApplication(), "GrowthDetail", "PermissionDenied", "Growth");
				finishWithResultCode(false);
			}

		};
		
		TedPermission.with(this)
		.setPermissionListener(permissionlistener)
		.setRationaleMessage(getString(R.string.permission_access_get_image))
		.setDeniedMessage(getString(R.string.permission_access_denied_message))
		.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
		.setGotoSettingButtonText(R.string.settings)
		.check();
    }
    
    /**
     * Turns the intent extras into CALL_MODE, mDateMode and the working record. An extra_type
     * value that matches no case leaves CALL_MODE at MODE_DETAIL.
     */
    private void initFromIntent() {
		Intent intent = getIntent();
		String callMode = intent.getStringExtra("extra_type");
		
		int callMode_index = -1;
		
		switch (callMode) {
		case "type_detail":
			callMode_index = 1;
			break;
		case "type_create":
			callMode_index = 0;
			break;
		case "type_edit":
			callMode_index = 2;
			break;
		case "type_other":
			callMode_index = 3;
			break;

		default:
			break;
		}
		
		// Second step of the mapping, from the index set above to the mode constant; index -1
		// matches no case.
		switch(callMode_index) {
		case 0:
			CALL_MODE = MODE_CREATE;
			break;
		case 1:
			CALL_MODE = MODE_DETAIL;
			break;
		case 2:
			CALL_MODE = MODE_EDIT;
			break;
		case 3:
			CALL_MODE = MODE_OTHER_DETAIL;
			break;
		}
		
		String dateMode = intent.getStringExtra("extra_mode");
		if(TextUtils.isEmpty(dateMode) || "mode_today".equals(dateMode)) {
			mDateMode = Growth.DateMode.TODAY;
		} else {
			mDateMode = Growth.DateMode.PAST_DATE;
		}
		
		// The record arrives serialized; the clone lets edits change mDiaryRecordItem while
		// mOriginalRecordItem keeps the values as received.
		DiaryRecordItem diaryRecordItem = (DiaryRecordItem)intent.getSerializableExtra("DiaryRecordItem");
		
		if(diaryRecordItem != null) {
			mOriginalRecordItem = diaryRecordItem;
			try {
				mDiaryRecordItem = (DiaryRecordItem) mOriginalRecordItem.clone();				
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
		} else {
			// Without a record a blank one is built with row id -1, family scope and share type B.
			mOriginalRecordItem = null;
			mDiaryRecordItem = new DiaryRecordItem();
			mDiaryRecordItem.setId(-1L);
			mDiaryRecordItem.setSharedScope("family");
			mDiaryRecordItem.setShareType("B");
			mDiaryRecordItem.setBirthBaseDay(mBirthBaseDay);
			// A detail request with nothing to show falls back to creating a new record.
			if (CALL_MODE == MODE_DETAIL) {
				CALL_MODE = MODE_CREATE;
			}
		}
    }
        
	/**
	 * Short-duration form of the toast helper below.
	 */
	private void showToast(final String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Posts to the UI thread so it can be called from anywhere; the previous toast is cancelled so
	 * only the latest is visible, and a null message shows nothing.
	 */
	private void showToast(final String msg, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(msg != null) {
					if(mToast != null) {
						mToast.cancel();
					}

					mToast = Toast.makeText(getApplicationContext(), msg, duration);
					mToast.show();
				}
			}
		});
	}


	/**
	 * The toolbar's up arrow follows the same path as the back key.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!doCancel()) {
					finishWithResultCode(false);
				}
			}
		});
	}
	@Override
    public void onStart() {
    	super.onStart();
    }
    
    /**
     * Reloads the current baby, the counter and the birth base day, then in create mode applies
     * and removes any saved draft.
     */
    @Override
    public void onResume() {
    	super.onResume();

    	// refresh current baby info
    	mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();   // restore current Baby
    	dbHelper = DiaryDatabaseHelper.getInstance(getApplicationContext());

		// set unit
		((TextView)findViewById(R.id.tvHeightUnit)).setText(mSettingsLengthUnitForUI);
		((TextView)findViewById(R.id.tvWeightUnit)).setText(mSettingsWeightUnitForUI);
		((TextView)findViewById(R.id.tvHeadSizeUnit)).setText(mSettingsLengthUnitForUI);

		((TextView)findViewById(R.id.de_tvHeightUnit)).setText(mSettingsLengthUnitForUI);
		((TextView)findViewById(R.id.de_tvWeightUnit)).setText(mSettingsWeightUnitForUI);
		((TextView)findViewById(R.id.de_tvHeadUnit)).setText(mSettingsLengthUnitForUI);

		
        // Loaded from the growth preferences, but insertEvent and updateEventByEventData overwrite
        // it from dbHelper before use.
        SharedPreferences preferences = getSharedPreferences("evvolin_growth_pref", 0);
        mCurrentCount = preferences.getLong("current_count", 0);
        
        preferences = getSharedPreferences("evvolin_pref", 0);
	    // Used as the default value in prepareDiaryRecordItemFromInput.
	    mBirthBaseDay = SettingsUtil.getInstance().getBirthBaseDayInt();

        createDB(false);
        getToolbarText();
        // The draft is deleted right after it is applied, so it is restored at most once; onPause
        // writes a new one if the form still has content.
        mIsAlreadyCheckDraft = false;
        if(CALL_MODE == MODE_CREATE) {
	        getDraft();
	        if(mDraftItem != null || mDraftImagePath != null) {
	        	setViewFromDraft(mDraftItem, mDraftImagePath);
	        }
	        
	        deleteDraft();
        }
        
        mIsNotCheckDraft = false;
    }

	/**
	 * Sets birthCalendar, or null when no birthday is set, and computes the starting mDays.
	 */
	private void initBirthdayInfo() {
		long millis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
		boolean isBirthdaySetBefore = BackendUtil.isBirthdaySet();
		Log.d(TAG, "get millis=" + millis  + ", birthdaySet=" + isBirthdaySetBefore);
		birthCalendar = Calendar.getInstance();
		// getBirthdayCalendar is read before the isBirthdaySet check, so millis may be meaningless
		// when no birthday exists; it is only used when one does.
		if(isBirthdaySetBefore){
			birthCalendar.setTimeInMillis(millis);
		} else {
			birthCalendar = null;
		}

		// A shown or edited record takes its day from the days between birth and its own date,
		// without the clamp below.
		if(CALL_MODE != MODE_CREATE && mDiaryRecordItem != null && birthCalendar != null){
			long selectedDateMillis = mDiaryRecordItem.getDateMillis();
			mDays = (int) EvvoLinUtils.getDaysBetween(birthCalendar.getTimeInMillis(), selectedDateMillis);
		} else {
			// New records start at the baby's current age, clamped to 1..DAYS_MAX; for example a
			// computed 0 or -3 becomes 1.
			mDays = (int) EvvoLinUtils.getDaysFromBirth(mCurrentBabyId);
			if(mDays > DAYS_MAX) {
				mDays = DAYS_MAX;
				Log.d(TAG, "new mDays=" + mDays);
			} else if(mDays <= 0) {
				mDays = 1;
				Log.d(TAG, "new mDays=" + mDays);
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	

    /**
     * Closes the readable database handle; openDBIfClosed reopens through getWritableDb when a
     * menu or the input panel needs it.
     */
    public void onPause() {
    	super.onPause();

        SQLiteDatabase db = dbHelper.getReadableDb();

        if (db != null && db.isOpen()) {
            db.close();
		}

		// The draft is written only in create mode with unsaved content and when no picker, crop
		// screen or finish caused this pause.
		if(isNeedSaveDraft()) {
			saveDraftToPref();
		}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }

    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Ignores menu taps that arrive within NOT_TOUCH_TIME_MILLI of the previous accepted tap,
		// returning true so nothing else handles them.
		if(SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI){
			Log.w(TAG, "skip because of rapid duplicated click");
			return true;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		switch (item.getItemId()) {
    	case R.id.ID_DETAIL_MENU_DIALOG:
	    	popupCmd();	    	
	    	return true;
    	case R.id.ID_EXPORT:
    		popupExportCmd();
    		return true;
		default:
        	Log.d(TAG, "Unknown ID:" + item.getItemId());            
            return super.onOptionsItemSelected(item);
    	}
    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the input panel is open the empty menu is used, so the detail and export commands
		// are unavailable during editing.
		menu.clear();
		if (inputLayout.getVisibility() == View.VISIBLE) {
			getMenuInflater().inflate(R.menu.menu_none, menu);
		} else {
			getMenuInflater().inflate(R.menu.growth_detail_menu, menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
    	// Cancelled picks and crops change nothing.
    	if(resultCode != android.app.Activity.RESULT_OK) return;

		switch (requestCode) {
			// Paths already in the list are skipped and this loop
			// stops at 10 entries. The picker itself was asked for at most mMaxImageCountOfDiary
			// minus the current count.
			case ImagePicker.REQUEST_GET_IMAGE_PICKER:
				needToUpdateListOnResume = false;
				ArrayList<String> picker = data.getStringArrayListExtra(ImagePicker.getResultExtra());
				if(picker != null && picker.size() > 0) {
					for(String s:picker) {
						if(mEditImageInfo.size() >= 10) break;
						if(containsImageIndex(s) < 0) {
							mEditImageInfo.add(new ImageInfo.LocalImageInfo(s));
						}
					}
					mImageAdapter.notifyDataSetChanged();
				}
				break;
			// A successful crop replaces the tile it was started from or, when that index is -1,
			// appends a new one; the temporary source copy is then deleted.
			case UCrop.REQUEST_CROP:
				needToUpdateListOnResume = false;
				final Uri resultUri = UCrop.getOutput(data);
				if(mCropCallIndex >= 0) {
					mEditImageInfo.set(mCropCallIndex, new ImageInfo.LocalImageInfo(resultUri.getPath()));
				} else {
					mEditImageInfo.add(new ImageInfo.LocalImageInfo(resultUri.getPath()));
				}
				mImageAdapter.notifyDataSetChanged();
				mRecyclerView.smoothScrollToPosition(mCropCallIndex < 0 ?
						mImageAdapter.getItemCount() - 1 : mCropCallIndex);
				Util.deleteFile(mCropCallImagePath);
				mCropCallImagePath = null;
				mCropCallIndex = -1;
				break;
		}
	}

	@Override
	public void onBackPressed() {
    	if(!doCancel()) {
    		finishWithResultCode(false);
    	}
    }
    
	/**
	 * Formats a calendar date for labels.
	 */
	private String getDateStringFromMillis(long dateMillis) {
		return EvvoLinUtils.getDayString(getApplicationContext(), dateMillis, false);
	}

	/**
	 * Returns an empty string when getMillisByAgeDay gives a value of 0 or less, for example when
	 * the date cannot be computed.
	 */
	private String getDateStringFromDays(int ageDday){
		long dateMillis = EvvoLinUtils.getMillisByAgeDay(getApplicationContext(), birthCalendar, ageDday);

		if(dateMillis > 0) {
			return getDateStringFromMillis(dateMillis);
		} else {
			return "";
		}
	}
	
    /**
     * Returns true when the input panel is open, so callers do not finish the screen. The first
     * press starts a 2000 ms window; a press at 11500 ms after a first press at 10000 ms falls
     * inside it and leaves editing. Create and edit modes then finish the screen; an edit opened
     * from the detail menu only closes the panel.
     */
    public boolean doCancel() {
		if(inputLayout.getVisibility() == View.VISIBLE) {
			if(!mIsInputLayoutClosing) {

				if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
					backKeyPressedTime = System.currentTimeMillis();
					Util.showToast(this, getString(R.string.press_back_key_once_more_to_finish_editing));
				} else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
					if (CALL_MODE == MODE_EDIT || CALL_MODE == MODE_CREATE) {
						finishWithResultCode(false);
					} else {
						btSaveModification.setVisibility(View.GONE);
						btSave.setVisibility(View.VISIBLE);
						closeInputLayout();
					}
					Util.cancelToast(this);
				}
			}
			return true;
		}
	    return false;
    }

    /**
     * Reopens the database through the writable handle, since onPause closes the readable one.
     */
    private boolean openDBIfClosed(){
        SQLiteDatabase db = dbHelper.getWritableDb();
        
        return db != null && db.isOpen();
    }

    /**
     * Chooses the today table or the pattern table by date mode.
     */
    private DiaryRecordItem getEventData(long millis) {
    	if(isTodayDateMode()) {
    		return dbHelper.getEventData(mCurrentBabyId, millis);
    	} else {
    		return dbHelper.getEventDataFromPatternData(mCurrentBabyId, millis);
    	}
    }
    
	/**
	 * Asks for confirmation, then deletes mDiaryRecordItem on the server first; the local row is
	 * removed only in the task's success callback.
	 */
	private void checkRemoveOne(final long rowID) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.notification));
		builder.setMessage(getString(R.string.do_you_remove_the_item));
		builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				deleteDiaryToServer(mDiaryRecordItem);
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
    /**
     * Returns without calling the listener when the activity is gone or the policy was already
     * confirmed, so callers must check isShareDiaryPolicyConfirmed themselves when they need the
     * callback.
     */
    static void showShareDiaryPolicyNotice(Activity callerActivity, final PolicyConfirmListener listener) {
    	if(!Util.isActivityAlive(callerActivity)) {
    		return;
    	}
    	
    	if(isShareDiaryPolicyConfirmed(callerActivity)) {
    		return;
    	}
    	
		final SharedPreferences preferences = callerActivity.getSharedPreferences("evvolin_pref", 0);
    	
	    // The dialog is not cancelable, so the listener hears back only through OK or Cancel. OK
	    // passes true and stores the flag in "evvolin_pref"; Cancel passes false.
	    new AlertDialog.Builder(callerActivity)
				.setTitle(R.string.usage_guide)
				.setMessage(R.string.share_diary_policy_notice_detail_message)
				.setCancelable(false)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						listener.confirmed(false);
						dialog.cancel();
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						preferences.edit()
								.putBoolean(PREF_KEY_SHARE_DIARY_POLICY_CONFIRMED, true)
								.apply();
						listener.confirmed(true);
						dialog.dismiss();
					}
				})
				.show();
    }
    
	/**
	 * False when the activity is no longer alive, even if the flag was stored earlier.
	 */
	static boolean isShareDiaryPolicyConfirmed(Activity callerActivity) {
		if(!Util.isActivityAlive(callerActivity)) {
			return false;
		}
		
		return callerActivity.getSharedPreferences("evvolin_pref", 0)
				.getBoolean(PREF_KEY_SHARE_DIARY_POLICY_CONFIRMED, false);
	}
	
	/**
	 * Opens the record command list; does nothing while editing.
	 */
	private void popupCmd() {
    	if(inputLayout.getVisibility() == View.VISIBLE) return;
    	
        openDBIfClosed();

        final String cmdEdit = getString(R.string.edit_growth_item);
        final String cmdShare = getString(R.string.share_growth_item_to_server);
        final String cmdShareWithoutPhoto = getString(R.string.share_growth_item_without_photo_to_server);
        final String cmdCancelShared = getString(R.string.cancel_shared_growth_item_to_server);
        final String cmdRemoveOne = getString(R.string.remove_selected_growth_item);
        // Commands are matched by their displayed text, not by position.
        final CharSequence[] cmd = {
			cmdEdit,
			cmdShare,
			cmdShareWithoutPhoto,
			cmdCancelShared,
			cmdRemoveOne
        };
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.select_menu));
    	builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

    	builder.setItems(cmd, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
				Util.sendGAEvent(getApplication(), "GrowthDetail", "Click Item Menu", cmd[which].toString());
    	    	dialog.cancel();
    	    	if(cmd[which].toString().equals(cmdRemoveOne)) {
					checkRemoveOne(mDiaryRecordItem.getRowId());
				} else if(cmd[which].toString().equals(cmdEdit)) {
					prepareInputOfGrowthData(mDiaryRecordItem);
					showInputOfGrowthData(true);
				} else if(cmd[which].toString().equals(cmdShare)
						|| cmd[which].toString().equals(cmdShareWithoutPhoto)
						|| cmd[which].toString().equals(cmdCancelShared)) {
					// Share yields public scope with type B, share without photo yields public
					// with type T, and cancel sharing yields family with type T.
					final boolean withPhoto = cmd[which].toString().equals(cmdShare);
					final boolean cancelShared = cmd[which].toString().equals(cmdCancelShared);
					// Cancelling sharing never needs the policy; sharing runs at once if it was
					// confirmed before, otherwise only after OK in the notice.
					if(cmd[which].toString().equals(cmdCancelShared)) {
						saveShareConfigToServer(mDiaryRecordItem, !cancelShared, !withPhoto);
					} else if(isShareDiaryPolicyConfirmed(GrowthDetail.this)) {
						saveShareConfigToServer(mDiaryRecordItem, !cancelShared, !withPhoto);						
					} else {
						showShareDiaryPolicyNotice(GrowthDetail.this, new PolicyConfirmListener() {
							
							@Override
							public void confirmed(boolean isConfirmed) {
								if(isConfirmed){
									saveShareConfigToServer(mDiaryRecordItem, !cancelShared, !withPhoto);									
								}
							}
						});
					}							
				}
    	    }
    	});

    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * Offers sending the record as text or sending its photos.
     */
    private void popupExportCmd() {
        openDBIfClosed();
        final String cmdSend = getString(R.string.share_growth_item);
        final String cmdSendImage = getString(R.string.share_growth_photo);
        final CharSequence[] cmd = {
			cmdSend,
			cmdSendImage
		};
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.select_menu));
    	builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

    	builder.setItems(cmd, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
				Util.sendGAEvent(getApplication(), "GrowthDetail", "Click Item Menu", cmd[which].toString());
    	    	dialog.cancel();
    	    	
    	    	if(cmd[which].toString().equals(cmdSend)) {
        	        Intent it = new Intent(Intent.ACTION_SEND);
        	        String subject = getString(R.string._evvolin_share_);

        			// Day count defaults to 1 when the birthday is unknown or the record date is
        			// not after it.
        			long targetActionCal = mDiaryRecordItem.getDateMillis();
        			long dateDiff = 1;
        			if(birthCalendar != null  && birthCalendar.getTimeInMillis() < targetActionCal) {
        				dateDiff = EvvoLinUtils.getDaysBetween(birthCalendar.getTimeInMillis(), targetActionCal);
        			} else {
        				dateDiff = 1;
        			}
        	        // Converted the same way as the day shown in etDays.
        	        int targetGrowthDay = SettingsUtil.getInstance().getGrowthDay((int)dateDiff);        	        	
					float[] value = new float[3];
					value[0] = mDiaryRecordItem.getHeight();
					value[1] = mDiaryRecordItem.getWeight();
					value[2] = mDiaryRecordItem.getHead();

					String diaryNote = mDiaryRecordItem.getGrowth(); 
			        
        	        BabyListItem curBabyInfo = BabyListManager.getInstance().getBabyListItem(mCurrentBabyId);
        	        
        	        String msg = "";
        	        
        	        
        	        String name = "";
					String gender = "";

					// Without baby info the name is empty and the gender check below falls through
					// to the unknown case.
					if(curBabyInfo != null) {
						name = curBabyInfo.getBabyName();
						gender = curBabyInfo.getBabyProfileResult().getGender();
					}

        	        String sex = "";
        	        if("M".equals(gender)) {
        	        	sex = getString(R.string.boy);
        	        } else if ("F".equals(gender)) {
        	        	sex = getString(R.string.girl);
        	        } else {
						Log.w(TAG, "Unknown gender!");
						sex = "??";
					}
        	        
        	        // Builds "name(sex): day text", adding the parentheses only for a known boy or
        	        // girl.
        	        msg += name;
        	        if(sex.equals(getString(R.string.boy)) || sex.equals(getString(R.string.girl))) {
        	        	msg += "(" + sex + ")";
        	        }
        	        msg += ": ";
					msg += getString(R.string.n_days, targetGrowthDay);
        	        msg += "\n";
        	        // The measurement line is added only when stored height exceeds 6 or stored
        	        // weight exceeds 1.
        	        if(value[0] > 6 || value[1] > 1) {
        	    		msg += getString(R.string.height) +":" + getString(R.string.format_float_value_and_unit_d_point_1, value[0],
								mSettingsLengthUnitForUI) + ", "
        	        		+ getString(R.string.weight) + ":" + getString(R.string.format_float_value_and_unit_d_point_2, value[1],
								mSettingsWeightUnitForUI) + ", "
        	        			+ getString(R.string.head_size) + ":" + getString(R.string.format_float_value_and_unit_d_point_1, value[2],
								mSettingsLengthUnitForUI) + "\n";
        	        }
					if(!diaryNote.equals("")) {
						msg += getString(R.string._growth_note_) + diaryNote + "\n\n";
					}
        	        msg += getString(R.string.sent_by_evvolin);
        	        
        	        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        	        it.putExtra(Intent.EXTRA_TEXT, msg);
        	        it.setType("text/plain");

        	        startActivity(Intent.createChooser(it, getString(R.string.select_where_to_send)));
    	    	} else if(cmd[which].toString().equals(cmdSendImage)){
					// Sends the images of the detail list, not those of the edit form.
					new ImageExportTask(GrowthDetail.this).execute(mDetailImageInfo);
				}
    	    }
    	});

    	AlertDialog alert = builder.create();
    	alert.show();

    }

	/**
	 * Collects shareable file URIs for each image on a background thread and then offers them
	 * through ACTION_SEND_MULTIPLE.
	 */
	public class ImageExportTask extends AsyncTask<ArrayList<ImageInfo>, String, Boolean> {

		private Activity activity;
		private ProgressDialog progressDialog;
		private ArrayList<Uri> sendUris;

		/**
		 * Built on the calling thread so the progress dialog belongs to that activity.
		 */
		public ImageExportTask(Activity activity) {
			this.activity = activity;
			progressDialog = new ProgressDialog(activity);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setTitle(R.string.getting_image);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(ArrayList<ImageInfo>... param) {
			ArrayList<ImageInfo> list = param[0];
			sendUris = new ArrayList<>();
			for (ImageInfo imageInfo : list) {
				if (imageInfo.isSeverImage()) {
					try {
						GlideUrl glideUrl = new GlideUrl(
								ImageApi.getImageUrlWithImageId(imageInfo.getServerImageId(), Image.SIZE_TYPE_MIDDLE),
								new LazyHeaders.Builder()
										.addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
										.build());

						FutureTarget<Bitmap> futureTarget = Glide.with(activity.getApplicationContext())
								.load(glideUrl)
								.asBitmap()
								.into(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL);

						// Blocks this background thread until Glide finishes; a failed load is
						// logged and the image skipped, so the rest still go out.
						Bitmap bitmap = futureTarget.get();
						if (bitmap != null) {
							File f = PhotoAlbumManager.createTempFilePath();
							mPhotoAlbumManager.saveBitmap(bitmap, f);
							Uri uri = FileProvider.getUriForFile(GrowthDetail.this, "obvetra.application.evvolin.fileprovider", f);
							sendUris.add(uri);
							// The file on disk already holds the pixels, so the bitmap is released
							// right away.
							bitmap.recycle();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				} else {
					File f = new File(imageInfo.getLocalImagePath());
					Uri uri = FileProvider.getUriForFile(GrowthDetail.this, "obvetra.application.evvolin.fileprovider", f);
					sendUris.add(uri);
				}
			}
			// True when at least one image could be prepared.
			return sendUris.size() > 0 ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!Util.isActivityAlive(activity)) {
				return;
			}

			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {}
			}

			if(result) {
				Intent it = new Intent();
				it.setAction(Intent.ACTION_SEND_MULTIPLE);
				String subject = activity.getApplicationContext().getString(R.string._evvolin_share_);
				it.putExtra(Intent.EXTRA_SUBJECT, subject);
				it.setType("image/jpeg");
				it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendUris);
				activity.startActivity(it);
			} else {
				Util.showToast(activity, activity.getString(R.string.no_photo_to_share));
			}
		}
	}

	/**
	 * Create mode fills only the day and its date; measurement fields stay empty.
	 */
	private void prepareInputOfCreate(){
		etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDays)));
		
		tvDateFromDays.setText(getDateStringFromDays(mDays));
	}
	
	/**
	 * Fills every input from a record. Values appear in the app's unit settings, with the day
	 * taken from mDays rather than from the record.
	 */
	private void prepareInputOfGrowthData(DiaryRecordItem diaryItem){
		etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDays)));
		tvDateFromDays.setText(getDateStringFromDays(mDays));
		
		float value;
		
		/*
		 * 레거시 데이터의 경우
		 * 입력된 데이터의 단위 정보가 없는 경우
		 * : 경고 메시지, 수치가 이전 단위로 저장된 것이기 때문에,
		 * 애플리케이션 설정 단위로 저장하라는 메시지
		 * 
		 * 저장된 정보가 그대로 표시되고 사용자가 확인하고 저장 시 애플리케이션 설정 단위로 저장하는 방식 (수치 동기화)
		 * 
		 * 최신 스위치 데이터
		 * 1. 저장된 정보가 존재하는 경우
		 * 2. 애플리케이션 설정 단위로 환산하여 표시
		 * 3. 현재 설정에 따라 단위 변경 시 (환산 전) 값을 환산하여 표시
		 */
		
		boolean bNeedToWarnByUnit = false;
		// When bNeedToConvertValue is true the stored number is shown unchanged; when false it
		// passes through UnitUtils with the record's saved unit.
		boolean bNeedToConvertValue = false;
		String msg = "";
		
		// legacy data
		if((diaryItem.getHeightUnit() == null && !mSettingsLengthUnit.equals("cm"))
				|| (diaryItem.getWeightUnit() == null && !mSettingsWeightUnit.equals("kg"))
				|| (diaryItem.getHeadSizeUnit() == null && !mSettingsLengthUnit.equals("cm"))) {
			// Any missing unit under a non-metric setting counts as legacy data: the numbers are
			// shown as stored together with a warning.
			msg = getString(R.string.warn_legacy_data_so_need_to_check_unit_and_value);
			
			bNeedToWarnByUnit = true;
			bNeedToConvertValue = true;
		} else if((diaryItem.getHeightUnit() == null && mSettingsLengthUnit.equals("cm"))
				&& (diaryItem.getWeightUnit() == null && mSettingsWeightUnit.equals("kg"))
				&& (diaryItem.getHeadSizeUnit() == null && mSettingsLengthUnit.equals("cm"))) {
			// All three units missing while settings are cm and kg: the values are shown as stored
			// with no warning.
			bNeedToWarnByUnit = false;
			bNeedToConvertValue = true;
		} else {
			// Otherwise, for example all units saved and matching the settings, each value is
			// converted from its saved unit and no warning appears.
			bNeedToWarnByUnit = false;
			bNeedToConvertValue = false;
		}

		// saved unit differs from the current setting
		if((diaryItem.getHeightUnit() != null || diaryItem.getWeightUnit() != null || diaryItem.getHeadSizeUnit() != null)
				&& (!mSettingsLengthUnit.equals(diaryItem.getHeightUnit())
						|| !mSettingsWeightUnit.equals(diaryItem.getWeightUnit())
						|| !mSettingsLengthUnit.equals(diaryItem.getHeadSizeUnit()))) {
			// When any unit is saved and any one differs from the current setting, the values are
			// converted and the different-unit warning replaces the legacy one.
			msg = getString(R.string.warn_different_unit_between_saved_and_current);
			bNeedToWarnByUnit = true;
			bNeedToConvertValue = false;
		}
		
		if(bNeedToWarnByUnit) {
			Util.showToast(this, msg);
		}
		
		// init & convert height
		value = diaryItem.getHeight();
		if(!bNeedToConvertValue) {
			value = UnitUtils.convertLengthValue(value, diaryItem.getHeightUnit());
		}
		if(value <= 0) {
			etHeight.setText("");
		} else {
			etHeight.setText(getString(R.string.format_float_value_d_point_1, value));
		}
		
		// init & convert weight
		value = diaryItem.getWeight();
		if(!bNeedToConvertValue) {
			value = UnitUtils.convertWeightValue(value, diaryItem.getWeightUnit());
		}
		// Weight and head size use the d_point_1 format from 10 upward and d_point_2 below, while
		// height always uses d_point_1; zero or negative leaves the field empty.
		if(value >= 10){
			etWeight.setText(getString(R.string.format_float_value_d_point_1, value));			
		} else if(value <= 0) {
			etWeight.setText("");
		} else {
			etWeight.setText(getString(R.string.format_float_value_d_point_2, value));
		}
		
		// init & convert head
		value = diaryItem.getHead();
		if(!bNeedToConvertValue) {
			value = UnitUtils.convertLengthValue(value, diaryItem.getHeadSizeUnit());
		}
		if(value >= 10){
			etHead.setText(getString(R.string.format_float_value_d_point_1, value));						
		} else if(value <= 0) {
			etHead.setText("");
		} else {
			etHead.setText(getString(R.string.format_float_value_d_point_2, value));
		}
		
		etGrowth.setText(diaryItem.getGrowth());

		// The scope text shown here is read back by setSharedByView when the record is saved.
		slShared.setSettingText(getSharedScopeText(diaryItem.getSharedScope(), diaryItem.getShareType()));

		// Replaces the contents of mEditImageInfo with the record's images.
		getImageInfoListFromDiaryRecordItem(mEditImageInfo, diaryItem);
		mImageAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the given list and fills it with the record's images: an embedded image becomes one
	 * local temp file, otherwise server image ids are added.
	 */
	private void getImageInfoListFromDiaryRecordItem(ArrayList<ImageInfo> imageInfos, DiaryRecordItem diaryItem) {
		if (imageInfos == null) {
			imageInfos = new ArrayList<>();
		} else {
			imageInfos.clear();
		}
		byte[] imageBytes = diaryItem.getImage();

		// The embedded bytes are decoded and written to a temp file, so the list holds one local
		// path instead of raw bytes.
		if(imageBytes != null){
			ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes);
			Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream);
			File f = PhotoAlbumManager.createTempFilePath();
			mPhotoAlbumManager.saveBitmap(imageBitmap, f);
			imageInfos.add(new ImageInfo.LocalImageInfo(f.getAbsolutePath()));
		} else if (dbHelper instanceof DiaryDatabaseHelper) {
			String serverImageID = diaryItem.getImageId();

			// A record without a diary id or an image id leaves the list empty.
			if(diaryItem.getDiaryId() == null || TextUtils.isEmpty(serverImageID)) {
				return;
			}

			// With more than one image, the JSON array in getImages supplies every id; otherwise
			// the single image id is used.
			if (diaryItem.getImageNum() > 1) {
				String serverImages = diaryItem.getImages();
				Gson gson = new Gson();
				Image[] images = gson.fromJson(serverImages, Image[].class);
				if (images != null && images.length > 0) {
					for (Image image : images) {
						imageInfos.add(new ImageInfo.ServerImageInfo(image.get_id()));
					}
				}
			} else {
				imageInfos.add(new ImageInfo.ServerImageInfo(serverImageID));
			}
		}
	}

	/**
	 * Fills the read-only view from a record, using the same unit decision as
	 * prepareInputOfGrowthData but with "-" instead of empty text.
	 */
	private void refreshUI(DiaryRecordItem item) {
		de_tvDateFromDays.setText(getDateStringFromMillis(item.getDateMillis()));
		
		float height;
		float weight;
		float head;
		
		/*
		 * 레거시 데이터의 경우
		 * 입력된 데이터의 단위 정보가 없는 경우
		 * : 경고 메시지, 수치가 이전 단위로 저장된 것이기 때문에,
		 * 애플리케이션 설정 단위로 저장하라는 메시지
		 * 
		 * 저장된 정보가 그대로 표시되고 사용자가 확인하고 저장 시 애플리케이션 설정 단위로 저장하는 방식 (수치 동기화)
		 * 
		 * 최신 스위치 데이터
		 * 1. 저장된 정보가 존재하는 경우
		 * 2. 애플리케이션 설정 단위로 환산하여 표시
		 * 3. 현재 설정에 따라 단위 변경 시 (환산 전) 값을 환산하여 표시
		 */
		
		boolean bNeedToWarnByUnit = false;
		// Same meaning as in prepareInputOfGrowthData: true shows the stored number, false
		// converts it from the saved unit.
		boolean bNeedToConvertValue = false;
		String msg = "";
		
		// legacy data
		if((item.getHeightUnit() == null && !mSettingsLengthUnit.equals("cm"))
				|| (item.getWeightUnit() == null && !mSettingsWeightUnit.equals("kg"))
				|| (item.getHeadSizeUnit() == null && !mSettingsLengthUnit.equals("cm"))) {
			msg = getString(R.string.warn_legacy_data_so_need_to_check_unit_and_value);
			
			bNeedToWarnByUnit = true;
			bNeedToConvertValue = true;
		} else if((item.getHeightUnit() == null && mSettingsLengthUnit.equals("cm"))
				&& (item.getWeightUnit() == null && mSettingsWeightUnit.equals("kg"))
				&& (item.getHeadSizeUnit() == null && mSettingsLengthUnit.equals("cm"))) {
			bNeedToWarnByUnit = false;
			bNeedToConvertValue = true;
		} else {
			bNeedToWarnByUnit = false;
			bNeedToConvertValue = false;
		}

		// saved unit differs from the current setting
		if((item.getHeightUnit() != null || item.getWeightUnit() != null || item.getHeadSizeUnit() != null)
				&& (!mSettingsLengthUnit.equals(item.getHeightUnit())
						|| !mSettingsWeightUnit.equals(item.getWeightUnit())
						|| !mSettingsLengthUnit.equals(item.getHeadSizeUnit()))) {
			msg = getString(R.string.warn_different_unit_between_saved_and_current);
			bNeedToWarnByUnit = true;
			bNeedToConvertValue = false;
		}
		
		if(bNeedToWarnByUnit) {
			Util.showToast(this, msg);
		}
		
		// init & convert height
		height = item.getHeight();
		if(!bNeedToConvertValue) {
			height = UnitUtils.convertLengthValue(height, item.getHeightUnit());
		}
		// Zero or negative means no measurement and is shown as "-".
		if(height <= 0) {
			de_tvHeight.setText("-");
		} else {
			de_tvHeight.setText(getString(R.string.format_float_value_d_point_1, height));
		}
		
		de_tvHeightUnit.setText(mSettingsLengthUnitForUI);
		
		// init & convert weight
		weight = item.getWeight();
		if(!bNeedToConvertValue) {
			weight = UnitUtils.convertWeightValue(weight, item.getWeightUnit());
		}
		if(weight >= 10){
			de_tvWeight.setText(getString(R.string.format_float_value_d_point_1, weight));
		} else if(weight <= 0) {
			de_tvWeight.setText("-");
		} else {
			de_tvWeight.setText(getString(R.string.format_float_value_d_point_2, weight));
		}
		de_tvWeightUnit.setText(mSettingsWeightUnitForUI);
		
		// init & convert head
		head = item.getHead();
		if(!bNeedToConvertValue) {
			head = UnitUtils.convertLengthValue(head, item.getHeadSizeUnit());
		}
		if(head >= 10){
			de_tvHead.setText(getString(R.string.format_float_value_d_point_1, head));
		} else if(head <= 0) {
			de_tvHead.setText("-");
		} else {
			de_tvHead.setText(getString(R.string.format_float_value_d_point_2, head));
		}

		de_tvHeadUnit.setText(mSettingsLengthUnitForUI);
		// The measurement block is hidden only when all three values are zero or below after
		// conversion.
		if(height <= 0.f && weight <= 0.f && head <= 0.f) {
			de_lyGrowth.setVisibility(View.GONE);
		} else {
			de_lyGrowth.setVisibility(View.VISIBLE);
		}
		
		// An empty note hides its text view rather than showing blank space.
		if(TextUtils.isEmpty(item.getGrowth())) {
			de_tvGrowth.setVisibility(View.GONE);
		} else {
			de_tvGrowth.setVisibility(View.VISIBLE);
			de_tvGrowth.setText(item.getGrowth());
		}

		// Replaces the detail image list, which the export command also reads.
		getImageInfoListFromDiaryRecordItem(mDetailImageInfo, item);
		de_imageAdapter.notifyDataSetChanged();

		// Public records show the combined icon; every other scope shows the locked one.
		de_tvShared.setText(getSharedScopeText(item.getSharedScope(), item.getShareType()));
		de_ivShared.setImageResource(getSharedResId(item.getSharedScope()));
	}
	
    /**
     * Increments the action counter stored through dbHelper before inserting; the counter wraps to
     * 0 when the increment reaches Long.MAX_VALUE.
     */
    private long insertEvent(DiaryRecordItem item) {
        mCurrentCount = dbHelper.getActionCount();
        mCurrentCount++;
        if(mCurrentCount == Long.MAX_VALUE) {
            mCurrentCount = 0;
        }
        dbHelper.setActionCount(mCurrentCount);
        
        return dbHelper.insertEvent(item);
    }

    /**
     * Today mode updates the today row and bumps the counter. Past-date mode updates the pattern
     * row, then mirrors the change into a today row with the same diary id.
     */
    private long updateEventByEventData(DiaryRecordItem item) {
		if(isTodayDateMode()) {
			long result;
			mCurrentCount = dbHelper.getActionCount();
			mCurrentCount++;
			dbHelper.setActionCount(mCurrentCount);

			result = dbHelper.updateEvent(item);

			return result;
		} else {
			long result;
			// A negative result skips the mirror step and is returned as is.
			result = dbHelper.updateEventToPatternData(item);

			if(result >= 0) {
				DiaryRecordItem todayItem;

				long rowID = item.getRowId();
				String diaryId = item.getDiaryId();
				todayItem = dbHelper.getEventData(mCurrentBabyId, diaryId);

				if (todayItem != null && todayItem.getRowId() >= 0) {
					// The item's row id is swapped to the today row only for this update and then
					// restored, so the caller keeps the pattern row id; the returned result is
					// that of the today update.
					item.setId(todayItem.getRowId());
					result = dbHelper.updateEvent(item);
					item.setId(rowID);
				}
			}

			return result;
		}
    }

	/**
	 * Today mode deletes one row; past-date mode deletes the pattern row and then any today row
	 * with the same diary id, returning the last result.
	 */
	public boolean deleteEvent(DiaryRecordItem item) {
		if(isTodayDateMode()) {
			return dbHelper.deleteEvent(item.getRowId());
		} else {
			boolean result = true;
			result = dbHelper.deleteEventToPatternData(item.getRowId());

			if(result) {
				String diaryId = item.getDiaryId();
				DiaryRecordItem todayItem = dbHelper.getEventData(mCurrentBabyId, diaryId);

				if (todayItem != null && todayItem.getRowId() >= 0) {
					result = dbHelper.deleteEvent(todayItem.getRowId());
				}
			}

			return result;
		}
    }

	/**
	 * Called with false from onResume.
	 */
	private void createDB(boolean resetData) {
		dbHelper.createDatabase(resetData);
    }

	/**
	 * Age day 1 is the birth date itself, so day 30 is the birth date plus 29 days; an unknown
	 * birthday or a day of 0 or less gives today.
	 */
	private Calendar getDateCalendarByAgeDay(int ageDay) {
		Calendar cal;

		if(birthCalendar == null || ageDay <= 0){
			cal = Calendar.getInstance();
		} else {
			cal = (Calendar) birthCalendar.clone();

			cal.add(Calendar.DATE, ageDay - 1);
		}

		return cal;
	}

	/**
	 * Opens a date picker at the day in etDays and writes the chosen date back as a day count.
	 */
	private OnClickListener onSelectDate = new OnClickListener() {
        @Override
        public void onClick(View v) {
		    if(birthCalendar == null) {
			    Util.showToast(GrowthDetail.this, getString(R.string.set_birthday));
			    return;
		    }

            Util.sendGAEvent(getApplication(), "GrowthDetail", "Click Button", "SelectDate");

            // An empty field is treated as 0, which getDateCalendarByAgeDay turns into today's
            // date.
            if(etDays.getText().toString().equals("")) etDays.setText("0");
			mDays = SettingsUtil.getInstance().setGrowthDay(Integer.parseInt(etDays.getText().toString()));

			Context baseContext = Util.getSafeContextForDatePicker(GrowthDetail.this);
			Calendar calendar = getDateCalendarByAgeDay(mDays);

			new DatePickerDialog(
					baseContext,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
											  int monthOfYear, int dayOfMonth) {
							Log.d(TAG, "year=" + year + ", month=" + monthOfYear + ", dayOfMonth=" + dayOfMonth);

							// Both dates are reduced to the start of their day so the time of day
							// does not change the count.
							long birthDayMillis = EvvoLinUtils.getStartOfDay(birthCalendar);

							Calendar aClickedCalendar = Calendar.getInstance();
							aClickedCalendar.set(year, monthOfYear, dayOfMonth);
							long clickedDateMillis = EvvoLinUtils.getStartOfDay(aClickedCalendar);
							// dates before the birthday count as the birthday
							long standardMillis = birthDayMillis > clickedDateMillis ? birthDayMillis : clickedDateMillis;
							// A picked date before the birthday is replaced by the birthday.
							int dayFromBirthday = (int) EvvoLinUtils.getDaysBetween(birthDayMillis, standardMillis);

							mDays = dayFromBirthday;

							// This setText also runs the etDays watcher, which recomputes mDays
							// from the displayed value and updates the date label.
							etDays.setText(String.valueOf(SettingsUtil.getInstance()
									.getGrowthDay(dayFromBirthday)));
						}
					},
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
	};

	/**
	 * Steps the day down by one, clamped to 1..DAYS_MAX; at day 1 the result stays 1.
	 */
	private OnClickListener onMinus = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	if(etDays.getText().toString().equals("")) etDays.setText("0");
			mDays = SettingsUtil.getInstance().setGrowthDay(Integer.parseInt(etDays.getText().toString()));
			
        	mDays--;
        	Log.d(TAG, mDays+"(-1)");
        	if(mDays <= 0) mDays = 1;
        	else if(mDays > DAYS_MAX) mDays = DAYS_MAX;
			
			etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDays)));
        }
	};

	/**
	 * Steps the day up by one, clamped to 1..DAYS_MAX; at DAYS_MAX the result stays DAYS_MAX.
	 */
	private OnClickListener onPlus = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	if(etDays.getText().toString().equals("")) etDays.setText("0");
			mDays = SettingsUtil.getInstance().setGrowthDay(Integer.parseInt(etDays.getText().toString()));
			
        	mDays++;
        	Log.d(TAG, mDays + "(+1)");
        	if(mDays <= 0) mDays = 1;
        	else if(mDays > DAYS_MAX) mDays = DAYS_MAX;
			
			etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDays)));
        }
	};
	
	/**
	 * Writes the calculator's weight into the form; results of 0 or less leave the field
	 * unchanged.
	 */
	private WeightCalculatorDialog.DialogListener mWeightCalculatorDialogListener = new WeightCalculatorDialog.DialogListener() {
		@Override
		public void onFinishDialog(float calculatedWeight) {
			if(calculatedWeight > 0){
				etWeight.setText(getString(R.string.format_float_value_d_point_2, calculatedWeight));
			}
		}
	};

    /**
     * Writes the form into the given item and returns that same object. It returns null only when
     * the day field is empty, after refilling the field and showing a toast.
     */
    public DiaryRecordItem prepareDiaryRecordItemFromInput(DiaryRecordItem item){
    	int defaultValue;
    	int growthDay;
        float height;
        float weight;
        float head;
        int maxWeight;
        int maxHeight;
        int maxHead;

        defaultValue = mBirthBaseDay;
        maxWeight = getResources().getInteger(R.integer.max_weight);
        maxHeight = getResources().getInteger(R.integer.max_height);
        maxHead = getResources().getInteger(R.integer.max_head);

        // An empty day field stops the save instead of falling back to a default day.
        if(etDays.getText().toString().equals("")) {
        	etDays.setText(Integer.toString(SettingsUtil.getInstance().getGrowthDay(mDays)));
        	showToast(getString(R.string.check_days_value));
        	return null;
        }
        
        // Days range : 1 ~ DAYS_MAX
        try{
			// A day that fails to parse becomes 1; any value is then clamped to 1..DAYS_MAX.
			growthDay = SettingsUtil.getInstance()
					.setGrowthDay(Integer.parseInt(etDays.getText().toString()));
        } catch(Exception e) {
        	Log.w(TAG, "Error while parsing Days");
        	growthDay = 1;
        }
        
        if(growthDay <= 0) growthDay = 1;
        else if(growthDay > DAYS_MAX) growthDay = DAYS_MAX;

        if(etHeight.getText().toString().equals("")) {
        	etHeight.setText("");
        	height = 0;
        } else {
        	try{
        		// A comma decimal separator is accepted, so "3,5" is read as 3.5; unparseable text
        		// becomes 0, and the value is clamped to 0..max_height.
        		height = Float.parseFloat(etHeight.getText().toString().replace(',', '.'));
	        } catch(Exception e) {
	        	Log.w(TAG, "Error while parsing Height");
	        	height = 0;
	        }
        }
        if(height < 0) height = 0;
        else if(height > maxHeight) height = maxHeight;
        
        if(etWeight.getText().toString().equals("")) {
        	etWeight.setText("");
        	weight = 0;
        } else {
	        try{
	        	weight = Float.parseFloat(etWeight.getText().toString().replace(',', '.'));
	        } catch(Exception e) {
	        	Log.w(TAG, "Error while parsing Weight");
	        	weight = 0;
	        }
        }
        if(weight < 0) weight = 0;
        else if(weight > maxWeight) weight = maxWeight;
        
        if(etHead.getText().toString().equals("")) {
        	etHead.setText("");
        	head = 0;
        } else {
        	try{
        		head = Float.parseFloat(etHead.getText().toString().replace(',', '.'));
	        } catch(Exception e) {
	        	Log.w(TAG, "Error while parsing Head size");
	        	head = 0;
	        }
        }
        if(head < 0) head = 0;
        else if(head > maxHead) head = maxHead;
        
        String growthNote = etGrowth.getText().toString();

		String debugMsg = String.format("growth info: %d chars, %d bytes",
				growthNote.length(), growthNote.getBytes().length);
        Log.d(TAG, debugMsg);
        // New data is always stored in the system units, so records saved here carry non-null
        // units.
        String heightUnit = mSettingsLengthUnit;
        String weightUnit = mSettingsWeightUnit;
        String headUnit = mSettingsLengthUnit;
        item.setData(growthDay,
				defaultValue,
				height,
				weight,
				head,
				growthNote,
				heightUnit,
				weightUnit,
				headUnit,
				null);
		// Scope and share type come from the displayed sharing text, not from the item's previous
		// values.
		setSharedByView(item);

		// Since dbHelper is declared as DiaryDatabaseHelper, this runs whenever dbHelper is not
		// null: it links the baby and derives the date from the birthday and day.
		if (dbHelper instanceof DiaryDatabaseHelper) {
			item.setBabyOid(mCurrentBabyId);
			item.setDate(EvvoLinUtils.getDateIso8601StringByAgeDay(birthCalendar, growthDay));

			// update dateMillis
			Date dateMillis = BackendUtil.getDateFromISO8601String(item.getDate());
			// dateMillis is parsed back from the ISO string so both fields describe the same day;
			// a failed parse keeps the old millis.
			if(dateMillis != null) {
				item.setDateMillis(dateMillis.getTime());
			}

			item.setUpdatedAt(System.currentTimeMillis());
			// The item starts clean, with its update time set to now.
			item.setDirty(0);
		}

		return item;
    }

    static boolean hasContentToShare(DiaryRecordItem item) {
    	boolean isEmptyGrowthNote = TextUtils.isEmpty(item.getGrowth());
    	boolean isEmptyMeasureItem = (item.getHeight() > 0 || item.getWeight() > 0 || item.getHead() > 0) ? false : true;
    	boolean isEmptyImage = (item.getImageNum() > 0) ? false : true;
    	
    	boolean share = false;
    	if("T".equals(item.getShareType())) {
        	if(!isEmptyGrowthNote || !isEmptyMeasureItem) {
        		share = true;
        	}        		
    	} else if("I".equals(item.getShareType())) {
        	if(!isEmptyImage) {
        		share = true;
        	}        		
    	} else if("B".equals(item.getShareType())) {
        	if(!isEmptyGrowthNote || !isEmptyMeasureItem || !isEmptyImage) {
        		share = true;
        	}
    	}
    	
    	return share;
    }
    
	/**
	 * Builds a record from the form into mDiaryRecordItem and creates it on the server; the local
	 * insert happens only after the server reports success.
	 */
	private void addNewEvent() {
		DiaryRecordItem item;

		// Passes mDiaryRecordItem itself, so the form's values are written into the current
		// record.
		item = prepareDiaryRecordItemFromInput(mDiaryRecordItem);
		if(item == null) {
			Log.w(TAG, "addNewEvent(): skipped!");
			Util.showToast(this, getString(R.string.error_failed_to_save));
			mIsSaving = false;
			return;
		}

		// A public record with nothing to share is refused before any network call, and saving is
		// unlocked for another try.
		if("public".equals(item.getSharedScope())
				&& !hasContentToShare(item)) {
			Util.showToast(this, getString(R.string.not_shared_because_of_no_content_to_share));
			mIsSaving = false;
			return;
		}

		DiaryRecordSyncManager.DiaryRecordTask.OnFinish onFinishAdd =
				new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
					@Override
					public void done(boolean ok, DiaryRecordItem result) {
						if (ok) {
							mUpdated = true;
							// The closing animation ends later and refreshes from
							// mDiaryRecordItem, which is set to the server result a few lines
							// below, before that callback runs.
							closeInputLayout();
							// The server result is stored locally and its new local row id written
							// back into it.
							long id = insertEvent(result);
							result.setId(id);
							mDiaryRecordItem = result;

							Util.sendGAEvent(getApplication(), "GrowthDetail", "Click Button", "Save New", id);

							String msg = getString(R.string.growth_item_added);
							Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
							toast.show();

							BabyListItem babylistItem = BabyListManager.getInstance().getBabyListItem(mCurrentBabyId);
							if (babylistItem != null) {
								// A record for day 1 also sets the baby's birth weight in the
								// saved weight unit.
								if(mDiaryRecordItem.getDays() == 1) {
									babylistItem.setBirthWeight(result.getWeight(), result.getWeightUnit());
								}
							}

							deleteDraft();

						} else {
							// Only failure unlocks saving; after success mIsSaving stays true
							// until the panel is opened again.
							mIsSaving = false;
							Log.e(TAG, "insertEvent() Error!");
						}
					}
				};
		// The edit images go to the task for upload together with the record.
		new DiaryRecordSyncManager.DiaryRecordTask(
				this,
				item,
				DiaryRecordSyncManager.DiaryRecordTask.Action.CREATE,
				onFinishAdd).execute(mEditImageInfo);
	}

	/**
	 * Receives the policy dialog choice: true after OK, false after Cancel.
	 */
	interface PolicyConfirmListener {
		
		void confirmed(boolean isConfirmed);
	}
	
	/**
	 * Sets scope and share type on the record itself, sends a share change to the server and on
	 * success updates the local row and the detail view.
	 */
	private void saveShareConfigToServer(DiaryRecordItem item, boolean isPublic, boolean textOnly) {
		DiaryRecordItem inputItem = item;

		if(inputItem == null) {
			Log.w(TAG, "saveShareConfigToServer(): skipped!");
			Util.showToast(this, getString(R.string.error_failed_to_save));
			return;
		}

		if(isPublic){
			inputItem.setSharedScope("public");
		} else {
			inputItem.setSharedScope("family");
		}
		
		if(textOnly) {
			inputItem.setShareType("T");			
		} else {
			inputItem.setShareType("B");						
		}
		
		
		// Public sharing with no content of the chosen type is refused after the fields above have
		// already been set on the item.
		if(isPublic && !hasContentToShare(item)) {
			Util.showToast(this, getString(R.string.not_shared_because_of_no_content_to_share));
			return;
		}

		DiaryRecordSyncManager.DiaryRecordTask.OnFinish onFinishShareChanged =
				new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
					@Override
					public void done(boolean ok, DiaryRecordItem result) {
						if (ok) {
							// The server's result is written locally and then redrawn.
							updateEventByEventData(result);
							mUpdated = true;

							String msg = getString(R.string.success_sync);

							Toast toast = Toast.makeText(
									getApplicationContext(), msg, Toast.LENGTH_SHORT);
									toast.show();

									// 화면 업데이트
									refreshUI(result);
						} else {
							Log.e(TAG, "change Public Config Error!");
						}
					}
	        	};
		// Share changes send no images.
		new DiaryRecordSyncManager.DiaryRecordTask(this,
				inputItem,
				DiaryRecordSyncManager.DiaryRecordTask.Action.CHANGE_SHARE,
				onFinishShareChanged).execute((ArrayList<ImageInfo>) null);
	}

	// 수정 모드(수정 저장)
	private void saveModificationToServer(DiaryRecordItem item) {
		// Writes the form into the record, sends an update with the edited images and on success
		// stores it locally, closes the panel and redraws.
		DiaryRecordItem inputItem;

		inputItem = prepareDiaryRecordItemFromInput(item);
		if(inputItem == null) {
			Log.w(TAG, "saveModificationToServer(): skipped!");
			Util.showToast(this, getString(R.string.error_failed_to_save));
			mIsSaving = false;
			return;
		}

		// Same public content check as addNewEvent; failure unlocks saving.
		if("public".equals(inputItem.getSharedScope())
				&& !hasContentToShare(inputItem)) {
			Util.showToast(this, getString(R.string.not_shared_because_of_no_content_to_share));
			mIsSaving = false;
			return;
		}

		DiaryRecordSyncManager.DiaryRecordTask.OnFinish onFinishUpdate =
				new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
					@Override
					public void done(boolean ok, DiaryRecordItem result) {
						if (ok) {
							updateEventByEventData(result);
							mUpdated = true;

							String msg = getString(R.string.growth_item_modified);

							Toast toast = Toast.makeText(
									getApplicationContext(), msg, Toast.LENGTH_SHORT);
							toast.show();

							closeInputLayout();

							// The server result becomes the current record before the panel's
							// closing animation refreshes from it.
							mDiaryRecordItem = result;
									refreshUI(result);

									btSaveModification.setVisibility(View.GONE);
									btSave.setVisibility(View.VISIBLE);

							Util.sendGAEvent(getApplication(), "GrowthDetail", "Click Button", "Save Modification");
						} else {
							mIsSaving = false;
							Log.e(TAG, "update Event() Error!");
						}
					}
	        	};

		new DiaryRecordSyncManager.DiaryRecordTask(
				this,
				inputItem,
				DiaryRecordSyncManager.DiaryRecordTask.Action.UPDATE,
				onFinishUpdate).execute(mEditImageInfo);
	}

	/**
	 * Deletes on the server first; the local rows go only after the server reports success.
	 */
	private void deleteDiaryToServer(DiaryRecordItem item) {
		DiaryRecordItem deleteItem;

		deleteItem = item;
		if(deleteItem == null) {
			Log.w(TAG, "deleteDiaryToServer(): skipped!");
			Util.showToast(this, getString(R.string.error_failed_to_save));
			return;
		}

		DiaryRecordSyncManager.DiaryRecordTask.OnFinish onFinishDelete =
				new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
					@Override
					public void done(boolean ok, DiaryRecordItem result) {
						if (ok) {
							// Once the server delete succeeded the screen finishes with the
							// removed result even if the local delete fails; only the toast
							// differs.
							if (deleteEvent(result)) {
								Toast toast = Toast.makeText(getApplicationContext(),
										getString(R.string.removed), Toast.LENGTH_SHORT);
								toast.show();
							} else {
								Toast toast = Toast.makeText(getApplicationContext(),
										getString(R.string.error_while_removing), Toast.LENGTH_SHORT);
								toast.show();
							}

							finishWithResultCode(true);
						} else {
							mIsSaving = false;
							Log.e(TAG, "delete Event() Error!");
						}
					}
	        	};

		new DiaryRecordSyncManager.DiaryRecordTask(
				this,
				deleteItem,
				DiaryRecordSyncManager.DiaryRecordTask.Action.DELETE,
				onFinishDelete).execute((ArrayList<ImageInfo>) null);
	}

	/**
	 * mIsSaving makes a second tap a no-op while the create task is in flight.
	 */
	private OnClickListener onSave = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mIsSaving) return;
			mIsSaving = true;
			
			addNewEvent();
		}
	};

	/**
	 * Saving a modification requires a birthday because the record's date is computed from it.
	 */
	private OnClickListener onSaveModification = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	if(birthCalendar == null) {
    			Util.showToast(GrowthDetail.this, 
    					getString(R.string.enter_birthday_and_pregnancy_diary_will_be_supported_soon));
    			return;
        	}
        	
    		if(mIsSaving) return;
    		mIsSaving = true;

    		saveModificationToServer(mDiaryRecordItem);
        }
	};

	/**
	 * Uses the same two-press rule as the back key while the panel is open.
	 */
	private OnClickListener onCancel = new OnClickListener() {
        @Override
        public void onClick(View v) {
			Util.sendGAEvent(getApplication(), "GrowthDetail", "Click Button", "Cancel Save");
        	if(!doCancel()) {
        		finishWithResultCode(false);
        	}
        }
	};

	/**
	 * Starts cropping for a tapped image. The crop works on a temp copy so the original file is
	 * never changed; the result position is the tile's index.
	 */
	private OnClickListener onImageCrop = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if(SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI){
				Log.w(TAG, "skip because of rapid duplicated click");
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();

			// Set before leaving for the crop screen so onPause writes no draft.
			mIsNotCheckDraft = true;

			ThreadImageView threadImageView = (ThreadImageView) v;

			ImageInfo imageInfo = threadImageView.getImageInfo();

			// 여기서 크롭작업.
			if (imageInfo.isLocalImage()) {
				File targetFile = PhotoAlbumManager.createTempFilePath();
				Util.copyFile(GrowthDetail.this,
						new File(imageInfo.getLocalImagePath()),
						targetFile);

				mCropCallImagePath = targetFile.getAbsolutePath();
				// Local tiles are found by path; a path that is not in the list gives -1 and the
				// crop result is appended.
				mCropCallIndex = containsImageIndex(imageInfo.getLocalImagePath());

				File picture = PhotoAlbumManager.createTempFilePath();
				PhotoAlbumManager.startCropImageActivity(
						GrowthDetail.this,
						Uri.fromFile(new File(mCropCallImagePath)),
						Uri.fromFile(picture)
				);
			} else {
				// Server images are fetched as a bitmap first, saved to a temp file and cropped
				// from there, keyed by server id.
				threadImageView.glideUrlBitmap(new ThreadImageView.OnBitmapListener() {
					@Override
					public void onReceived(ThreadImageView imageView, Bitmap bitmap) {
						ImageInfo info = imageView.getImageInfo();
						File targetFile = PhotoAlbumManager.createTempFilePath();
						if(targetFile == null) {
							Util.showToast(GrowthDetail.this, getString(R.string.error_file_not_created_for_image));
							bitmap.recycle();
							return;
						}

						mPhotoAlbumManager.saveBitmap(bitmap, targetFile);

						mCropCallImagePath = targetFile.getAbsolutePath();
						mCropCallIndex = containsImageIndex(info.getServerImageId());

						bitmap.recycle();
						File picture = PhotoAlbumManager.createTempFilePath();

						PhotoAlbumManager.startCropImageActivity(
								GrowthDetail.this,
								Uri.fromFile(new File(mCropCallImagePath)),
								Uri.fromFile(picture)
						);
					}

					@Override
					public void onError(ThreadImageView imageView) {
						Util.showToast(GrowthDetail.this, getString(R.string.error_upload_image_title));
					}
				});
			}
		}
	};

	/**
	 * Removing an image only changes the edit list; server images are affected only when the
	 * record is saved.
	 */
	private ThreadImageView.OnDeleteListener onImageDelete = new ThreadImageView.OnDeleteListener() {
		@Override
		public void onDelete(ThreadImageView threadImageView, ImageInfo item) {
			if (mEditImageInfo.contains(item)) {
				mEditImageInfo.remove(item);
				mImageAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Opens the picker asking only for the remaining room; with a limit of 5 and 2 images it asks
	 * for 3.
	 */
	private OnClickListener onStartPicker = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.sendGAEvent(getApplication(), "GrowthDetail", "Click Button", "Get Picture");
			int max = mMaxImageCountOfDiary - (mImageAdapter == null ? 0 : mEditImageInfo.size());
			PhotoAlbumManager.startPhotoAlbumManagerForDiary(GrowthDetail.this, max);

			// Set after launching the picker so the pause that follows writes no draft.
			mIsNotCheckDraft = true;
		}
	};

	/**
	 * Opens the panel with the save button for a new record.
	 */
	private void showInputOfGrowthData(){
		showInputOfGrowthData(false);
	}
	
	/**
	 * Slides the input panel in. Edit mode skips the birthday check because a record already
	 * exists; create mode needs a birthday and returns early without one.
	 */
	private void showInputOfGrowthData(boolean editMode){
		supportInvalidateOptionsMenu();
		getToolbarText();
    	
		if(!editMode && birthCalendar == null) {
			Util.showToast(this,
					getString(R.string.enter_birthday_and_pregnancy_diary_will_be_supported_soon));
			return;
		}
		
		// Opening the panel unlocks saving left locked by an earlier successful save.
		mIsSaving = false;
		
		openDBIfClosed();
		
		// The panel starts one full height above its place and slides down over 300 ms.
		float iHeight = -inputLayout.getHeight();
		
		inputLayout.setFocusable(true);
		inputLayout.setVisibility(View.VISIBLE);
		TranslateAnimation anim = 
				new TranslateAnimation(0, 0, iHeight, 0);
		anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
		anim.setDuration(300);
		anim.setFillAfter(false);
		inputLayout.startAnimation(anim);
		
		if(editMode){
			btSaveModification.setVisibility(View.VISIBLE);
			btSave.setVisibility(View.GONE);
		} else {
			btSaveModification.setVisibility(View.GONE);
			btSave.setVisibility(View.VISIBLE);
		}

		// Warns when the day is at or beyond the maximum, comparing the displayed day values.
		if(SettingsUtil.getInstance().getGrowthDay(mDays) >= SettingsUtil.getInstance().getGrowthDay(DAYS_MAX)) {
        	Toast toast = Toast.makeText(getApplicationContext(), 
        			getString(R.string.warning_about_max_n_day, SettingsUtil.getInstance().getGrowthDay(DAYS_MAX)),
        			Toast.LENGTH_LONG);
        	toast.show();
        }
	}

    /**
     * Slides the panel up, and at the end hides it, clears the form and images and redraws the
     * detail view from mDiaryRecordItem.
     */
    private void closeInputLayout(){
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden even when the panel is already closed.
        imm.hideSoftInputFromWindow(etDays.getWindowToken(),0);
        
        if(inputLayout.getVisibility() != View.VISIBLE) return;
    	
        float iHeight = -inputLayout.getHeight();
        
        TranslateAnimation anim = 
        		new TranslateAnimation(0, 0, 0, iHeight);

		anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
		anim.setDuration(300);
		anim.setFillAfter(false);
		
		// mIsInputLayoutClosing covers the 300 ms slide so back presses during it are ignored by
		// doCancel.
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mIsInputLayoutClosing = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mIsInputLayoutClosing = false;
				inputLayout.setVisibility(View.GONE);
				inputLayout.setFocusable(false);

				etHeight.setText("");
				etWeight.setText("");
				etHead.setText("");
				etGrowth.setText("");

				// The edit images are dropped here; reopening the editor refills them from the
				// record.
				mEditImageInfo.clear();

				refreshUI(mDiaryRecordItem);
				getToolbarText();
				supportInvalidateOptionsMenu();
			}
		});
		
		inputLayout.startAnimation(anim);
    }
    
	/**
	 * Every exit in this class goes through here. It removes the draft and blocks a new one from
	 * onPause, then returns the current record in the result intent.
	 */
	private void finishWithResultCode(boolean deleteAction) {
		mIsNotCheckDraft = true;
		
		deleteDraft();
		Intent intent = getIntent();
        // The launching intent is reused as the result, carrying mDiaryRecordItem with any server
        // or local changes.
        intent.putExtra("DiaryRecordItem", mDiaryRecordItem);
        
        int result = Activity.RESULT_CANCELED;
        if(deleteAction) {
        	result = Growth.RESULT_REMOVED;
        } else {
        	if(mUpdated) {
        		result = Activity.RESULT_OK;        		
        	}
        }

        setResult(result, intent);
		finish();
	}
	
	/**
	 * Days from birth as plain digits, 1 when the birthday is unknown or the date is not after it.
	 */
	private String getDateStringOnlyNumber(long dateMillis) {
		long dateDiff = 1;
		if(birthCalendar != null && birthCalendar.getTimeInMillis() < dateMillis) {
			dateDiff = EvvoLinUtils.getDaysBetween(birthCalendar.getTimeInMillis(), dateMillis);
		} else {
			dateDiff = 1;
		}
		return Long.toString(dateDiff);
	}
	
	
	@Override
	protected int getCurrentNavItemID() {
		return -1;
	}

	/**
	 * While editing the title says create or edit; otherwise it shows the record's day, or the
	 * public diaries title in MODE_OTHER_DETAIL.
	 */
	private void getToolbarText() {
		String s;
		if(inputLayout.getVisibility() == View.VISIBLE){
			if(CALL_MODE == MODE_CREATE) {
				s = getString(R.string.growth_create);
			} else {
				s = getString(R.string.growth_edit);
			}
		} else {
			if(CALL_MODE == MODE_OTHER_DETAIL) {
				s = getString(R.string.public_diaries);
			} else {
				s = getDateStringByAgeDay(SettingsUtil.getInstance().getGrowthDay(mDays));
			}
		}

		mToolbar.setTitle(s);
	}

	/**
	 * Positive days use the n_days text, zero or negative the n_days_ago text.
	 */
	private String getDateStringByAgeDay(int ageDay) {
		if(ageDay > 0){
			return getString(R.string.n_days, ageDay);
		} else {
			return getString(R.string.n_days_ago, ageDay);
		}
	}

	// 공유 Dialog 출력

	private void showChangeSharedSchopeDialog() {
		// Dialog index 0 is full sharing, 1 partial and 2 none, matched to the text by
		// getSharedScopeIndex.
		SharedScopeDialog dialog = new SharedScopeDialog(this);

		dialog.setDefault(getSharedScopeIndex(slShared.getSettingText()));
		dialog.setListener(new SharedScopeDialog.OnSelectScopeListener() {
			@Override
			public void onSelectScope(int index) {
				Log.d(TAG, "onSelectScope(" + index + ")");

				// 공개 설정시 공개 정책 보여 주기
				if(index != 2) {
					// The notice is shown without waiting, so the choice below is applied first;
					// cancelling the notice later resets the text to none. Already-confirmed users
					// get no notice and no callback.
					showShareDiaryPolicyNotice(GrowthDetail.this, new PolicyConfirmListener() {
						@Override
						public void confirmed(boolean isConfirmed) {
							if(!isConfirmed){
								slShared.setSettingText(getString(R.string.shared_none));
							}
						}
					});
				}

				// The displayed text is the only place the choice lives until setSharedByView
				// reads it on save.
				if (index == 0) {
					slShared.setSettingText(getString(R.string.shared_full));
				} else if (index == 1) {
					slShared.setSettingText(getString(R.string.shared_partial));
				} else {
					slShared.setSettingText(getString(R.string.shared_none));
				}
			}
		});
		dialog.getDialog().show();
	}

	/**
	 * Public with B shows full sharing, public with any other type shows partial, and every other
	 * scope shows none.
	 */
	private String getSharedScopeText(String sharedScope, String shareType) {
		String sharedScopeString;

		if ("public".equals(sharedScope)) {
			if ("B".equals(shareType)) {
				sharedScopeString = getString(R.string.shared_full);
			} else {
				sharedScopeString = getString(R.string.shared_partial);
			}
		} else {
			sharedScopeString = getString(R.string.shared_none);
		}

		return sharedScopeString;
	}

	/**
	 * Maps the displayed text back to the dialog index, defaulting to 2 for anything unrecognized.
	 */
	private int getSharedScopeIndex(String text) {
		int index;
		if (getString(R.string.shared_full).equals(text)) {
			index = 0;
		} else if (getString(R.string.shared_partial).equals(text)) {
			index = 1;
		} else {
			index = 2;
		}

		return index;
	}
	
	// view 에서 shareType 과 sharedScope 설정
	private void setSharedByView(DiaryRecordItem item) {
		// Full becomes public with B, partial public with T, and anything else family with T; so a
		// family record with type B is saved back as family with T.
		String s = slShared.getSettingText();

		if (s.equals(getString(R.string.shared_full))) {
			item.setSharedScope("public");
			item.setShareType("B");
		} else if (s.equals(getString(R.string.shared_partial))) {
			item.setSharedScope("public");
			item.setShareType("T");
		} else {
			item.setSharedScope("family");
			item.setShareType("T");
		}
	}
	
	/**
	 * Icon for the read-only view: public gets the combined icon, all else the locked one.
	 */
	private int getSharedResId(String sharedScope) {
		int resId;

		if("public".equals(sharedScope)) {
			resId = R.drawable.ic_combined;
		} else {
			resId = R.drawable.ic_locked;
		}

		return resId;
	}
	
	/**
	 * Finds an edit image by server id or local path and returns its index, or -1 for an empty key
	 * or no match.
	 */
	private int containsImageIndex(String imagePath) {
		if(!TextUtils.isEmpty(imagePath) && mEditImageInfo.size() > 0) {
			for(int i = 0; i < mEditImageInfo.size(); i++) {
				ImageInfo p = mEditImageInfo.get(i);
				if((p.isSeverImage() && imagePath.equals(p.getServerImageId()))
						|| (p.isLocalImage() && imagePath.equals(p.getLocalImagePath()))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * A draft is worth saving only in create mode, when no hand-off blocked it, and when any image
	 * or measurement or note field has content.
	 */
	private boolean isNeedSaveDraft() {
		if(CALL_MODE == MODE_CREATE && !mIsAlreadyCheckDraft && !mIsNotCheckDraft) {
			if(mEditImageInfo.size() > 0 || etGrowth.getText().length() > 0 ||
					etHead.getText().length() > 0 || etWeight.getText().length() > 0 ||
					etHeight.getText().length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the edit images and, while below mMaxImageCountOfDiary, an add tile after them. With a
	 * limit of 5 and 3 images there are 4 items: positions 0 to 2 are images and 3 is the add
	 * tile. The count is also capped at mMaxAvailableViewImageCountOfDiary.
	 */
	public class GrowthImageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int VIEW_TYPE_IMAGES = 0;
		private static final int VIEW_TYPE_ADD = 1;

		public void updateList() {
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// At the image limit every position is an image and no add tile exists.
			if(mEditImageInfo.size() < mMaxImageCountOfDiary) {
				if(position < mEditImageInfo.size()) {
					return VIEW_TYPE_IMAGES;
				} else {
					return VIEW_TYPE_ADD;
				}
			} else {
				return VIEW_TYPE_IMAGES;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.item_growth_input_image, parent, false);
			return new ItemViewHolder(v, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			onItemViewBind((ItemViewHolder) holder, position);
		}

		public void onItemViewBind(ItemViewHolder holder, int position) {
			holder.setValue(getItem(position));
		}

		@Override
		public int getItemCount() {
			// One extra item for the add tile when it is shown, never more than the view cap.
			int count = isShowAddImageView() ? mEditImageInfo.size() + 1 : mEditImageInfo.size();
			return Math.min(count, mMaxAvailableViewImageCountOfDiary);
		}

		public boolean isShowAddImageView() {
			boolean bHas = mEditImageInfo.size() < mMaxImageCountOfDiary;

			return bHas;
		}

		/**
		 * Returns null for the add tile position, so the tile is initialized with no image.
		 */
		public ImageInfo getItem(int position) {
			if(position < mEditImageInfo.size() && mEditImageInfo.size() > 0) {
				return mEditImageInfo.get(position);
			} else {
				return null;
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public ThreadImageView iv;

			public ItemViewHolder(View v, int viewType) {
				super(v);

				iv = (ThreadImageView) v.findViewById(R.id.iv);
				// Image tiles crop on tap and can be deleted; the add tile opens the picker.
				if (viewType == VIEW_TYPE_IMAGES) {
					iv.setOnClickListener(onImageCrop);
					iv.setOnDeleteClickListener(onImageDelete);
				} else {
					iv.setOnClickListener(onStartPicker);
					v.setTag(this);
				}
			}

			public void setValue(ImageInfo item) {
				iv.init(item);
			}
		}
	}

	/**
	 * Read-only list of the record's images, one row per entry of mDetailImageInfo.
	 */
	public class DetailImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.list_item_growth_detail_image, parent, false);
			return new ItemViewHolder(v, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			onItemViewBind((ItemViewHolder) holder, position);
		}

		public void onItemViewBind(ItemViewHolder holder, int position) {
			holder.setValue(getItem(position));
		}

		@Override
		public int getItemCount() {
			int count = mDetailImageInfo.size();
			return count;
		}

		public ImageInfo getItem(int position) {
			return mDetailImageInfo.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public ImageView iv;

			public ItemViewHolder(View v, int viewType) {
				super(v);

				iv = (ImageView) v.findViewById(R.id.iv);
				v.setTag(iv);

			}

			public void setValue(ImageInfo item) {
				// Every entry is loaded by its server id through Glide, sending the access token
				// as a cookie, with a placeholder while loading and an error icon on failure.
				GlideUrl glideUrl = new GlideUrl(
						ImageApi.getImageUrlWithImageId(item.getServerImageId(), Image.SIZE_TYPE_MIDDLE),
						new LazyHeaders.Builder()
								.addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
								.build());

				Glide
						.with(iv.getContext())
						.load(glideUrl)
						.placeholder(R.drawable.img_placeholder_thread)
						.error(R.drawable.ic_error)
						.into(iv);
			}
		}
	}

	// Draft 저장
	private void saveDraftToPref() {
		// The draft is the form content as a record plus the image paths, stored under keys that
		// include the baby id in "evvolin_growth_pref". draftImageString stays null when there
		// are no images.
		mDraftItem = new DiaryRecordItem();
		// Built from a fresh item so mDiaryRecordItem is not changed by writing the draft.
		mDraftItem = prepareDiaryRecordItemFromInput(mDraftItem);

		Gson g = new Gson();
		String draftDiaryItemString = g.toJson(mDraftItem, DiaryRecordItem.class);
		String draftImageString = null;
		if(mEditImageInfo.size() > 0) {
			// The paths go into a local array that shadows the field, so mDraftImagePath itself is
			// left untouched.
			String[] mDraftImagePath = new String[mEditImageInfo.size()];
			for(int i = 0; i < mEditImageInfo.size(); i++) {
				mDraftImagePath[i] = ((ImageInfo.LocalImageInfo)mEditImageInfo.get(i)).getLocalImagePath();
			}
			draftImageString = g.toJson(mDraftImagePath, String[].class);
		}
		// Putting a null string removes that key, so a form with no images leaves no image draft
		// behind.
		getSharedPreferences("evvolin_growth_pref", 0).edit()
				.putString(getDraftPrefKey(mCurrentBabyId), draftDiaryItemString)
				.putString(getDraftImagePrefKey(mCurrentBabyId), draftImageString)
				.apply();
	}

	/**
	 * Keys include the baby id, so each baby has its own draft.
	 */
	private String getDraftPrefKey(String babyId) {
		return "growth_create_draft_from_id_" + babyId;
	}
	
	private String getDraftImagePrefKey(String babyId) {
		return "growth_create_draft_image_from_id_" + babyId;
	}

	/**
	 * Reads the current baby's draft into the fields; a missing or empty entry leaves each field
	 * as it was.
	 */
	private void getDraft() {
		SharedPreferences pref = getSharedPreferences("evvolin_growth_pref", 0);
		String draftDiaryItemString = pref.getString(getDraftPrefKey(mCurrentBabyId), null);
		if(!TextUtils.isEmpty(draftDiaryItemString)) {
			Gson g = new Gson();
			mDraftItem = g.fromJson(draftDiaryItemString, DiaryRecordItem.class);
		}
		
		String draftImageString = pref.getString(getDraftImagePrefKey(mCurrentBabyId), null);
		if(!TextUtils.isEmpty(draftImageString)) {
			Gson g = new Gson();
			mDraftImagePath = g.fromJson(draftImageString, String[].class);
		}
	}

	// Draft 값 화면 적용
	private void setViewFromDraft(DiaryRecordItem diaryItem, String[] imagePath) {
		// Filling the form from the draft also clears mEditImageInfo, which the loop below then
		// fills from the draft paths.
		if(diaryItem != null) {
			prepareInputOfGrowthData(diaryItem);
		}

		if(imagePath != null) {
			for (String imagePath1 : imagePath) {
				mEditImageInfo.add(new ImageInfo.LocalImageInfo(imagePath1));
			}

			mImageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes both draft entries for the current baby and clears the in-memory copies, so a later
	 * getDraft starts from nothing.
	 */
	private void deleteDraft() {
		getSharedPreferences("evvolin_growth_pref", 0).edit()
				.remove(getDraftPrefKey(mCurrentBabyId))
				.remove(getDraftImagePrefKey(mCurrentBabyId))
				.apply();
		mDraftItem = null;
		mDraftImagePath = null;
	}
}
