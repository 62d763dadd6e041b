/*
 * Lets the user edit the current baby's profile (name, picture, due date, birthday, gender,
 * relation and growth sizes) and saves it when the user goes back. initData reads the cached user,
 * the current baby item and the unit settings. onCreateView wires the widgets, fills them through
 * setDataFromExistUser and records baseline values in the mPrev fields. Listeners set isChanged or
 * isImageChanged as the user edits. onBack runs doUpdateBabyProfile, which parses and validates
 * the input and then either finishes or saves through updateSync. A delayed handler message clears
 * isChanged after setup and offers to switch an unborn baby to born.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;
import obvetra.application.evvolin.ui.SettingLayout;

public class EditBabyProfileFragment extends ProfileFragment {
	private static final String TAG = "EditBabyProfileFragment";

	private EditText etName;
	private ImageView ivPicture;

	private ListView lvCaregiver;

	private View viewAll; //View for whole sub ui elements
	private View ly_parent; //LinearLayout for father,mother
	private RadioGroup rg_relation;//RadioGroup for father,mother
	private TextView tvBirthday;
	private TextView tvBeforeBirthday;
	private View ly_beforeBirthday;
	private View ly_birthday;
	private View ly_gender; //linearlayout of gender after birth
	private RadioGroup rg_gender;
    /**
     * setSettingText receives the unit label for each row, while getEditString and setEditString
     * carry the number typed or shown.
     */
    private SettingLayout s_weight, s_height, s_head;

	private UserProfile mUserProfile;
	private BabyListItem mCurrentBaby;

	private Calendar mBirthCalendar;
	private Calendar mBeforeBirthCalendar;

	private View mainContent;
	private InputMethodManager mImManager;

	/**
	 * Current form values that updateSync copies into the profile it sends.
	 */
	String mChangedName;
	String mSelectedGender;
	String mRelation;

	/**
	 * Baseline values from the loaded profile, compared in doUpdateBabyProfile with the parsed
	 * input to detect edits. Height and head are rounded to one decimal and weight to two, the
	 * same precision used to show them, so an untouched field parses back to its baseline.
	 */
	String mPrevName;
    float mPrevHeight;
    float mPrevWeight;
    float mPrevHead;

	//it whould be added for changed member data
	boolean isChanged = false;
	/**
	 * Set by removePhoto and by a picked picture. It makes updateSync send an image argument, and
	 * lets doUpdateBabyProfile save even when no field changed.
	 */
	boolean isImageChanged = false;
	/**
	 * mLengthUnit and mWeightUnit come from the system unit settings and are sent with the
	 * numbers. The ForUI variants are only shown as labels beside the fields.
	 */
	private String mLengthUnit;
	float mHeight;
    private String mWeightUnit;
    float mWeight;
    float mHead;
	
	private String mLengthUnitForUI;
    private String mWeightUnitForUI;

    /**
     * Upper bound for an entered weight. It is Baby.MAX_BABY_BIRTH_WEIGHT_KG passed through the
     * same UnitUtils.convertWeightValue used to convert the stored weight before it is shown in
     * the field.
     */
    float MAX_BABY_WEIGHT;

	@Override
	public void setActivityToolbar() {
		mCallerActivity.showBackButton(true);
	}

	@Override
	public void initData() {
		// When mCurrentBaby is null, setDataFromExistUser leaves the widgets unfilled and sets an
		// empty baseline name.
		mUserProfile = User.getCurrentUserFromCache();
		mCurrentBaby =  BabyListManager.getInstance().getCurrentBabyListItem();
		mLengthUnit = UnitUtils.getSystemLengthUnit(getContext());
        mWeightUnit = UnitUtils.getSystemWeightUnit(getContext());
        mLengthUnitForUI = UnitUtils.getLengthUnit(getContext());
        mWeightUnitForUI = UnitUtils.getWeightUnit(getContext());
        MAX_BABY_WEIGHT = UnitUtils.convertWeightValue(Baby.MAX_BABY_BIRTH_WEIGHT_KG, "kg");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.edit_babyprofile, container, false);

        // Used by the name field's listeners to hide the soft keyboard.
        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		mainContent = v.findViewById(R.id.main_contents);
		// Tapping the background moves focus to the container. The name field then loses focus,
		// which hides the keyboard and captures the typed name.
		mainContent.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditBabyProfileFragment.this.mainContent.requestFocus();
			}
		});

		ivPicture = (ImageView) v.findViewById(R.id.ivBabyPicture);
		View view = v.findViewById(R.id.layout_picture);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPhotoSettingDialog();
			}
		});

		etName = (EditText) v.findViewById(R.id.etBabyName);
		// On losing focus, the text is copied into mChangedName. On gaining focus, the cursor
		// moves to the end of the text.
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
					mChangedName = etName.getText().toString();
				}else{
					//To focus cursor at last of edit text
					etName.setSelection(etName.length());
				}
			}
		});
		// Any editor action marks the profile changed. Only Done is consumed: it moves focus off
		// the field and closes the keyboard. Other actions return false, so their default handling
		// still runs.
		etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				isChanged = true;
				if(actionId==EditorInfo.IME_ACTION_DONE){
					EditBabyProfileFragment.this.mainContent.requestFocus();
					mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
					return true;

				}else {
					return false;
				}
			}
		});

		// Both calendars start at the current date and are overwritten from the profile's dates in
		// setDataFromExistUser. They seed the date pickers, and updateSync formats them as
		// yyyyMMdd.
		mBirthCalendar = Calendar.getInstance();
		ly_birthday = v.findViewById(R.id.layer_birth);
		ly_birthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerForBirthdayChange();
			}
		});

		tvBirthday = (TextView) v.findViewById(R.id.tvBirthday);

		mBeforeBirthCalendar = Calendar.getInstance();
		tvBeforeBirthday = (TextView) v.findViewById(R.id.tvBeforeBirthday);
		tvBeforeBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerForBeforeBirthdayChange();
			}
		});

		ly_gender =  v.findViewById(R.id.layer_gender);
		rg_gender = (RadioGroup) v.findViewById(R.id.rBabyGender);

		// Gender is kept as "M" or "F", and any other id leaves mSelectedGender unchanged.
		// Checking a button from code also fires this listener, so isChanged becomes true during
		// setup as well.
		rg_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				isChanged = true;
				switch (checkedId) {
					case R.id.rboy:
						mSelectedGender = "M";
						break;
					case R.id.rgirl:
						mSelectedGender = "F";
						break;
					default:
						break;
				}
			}
		});

		ly_parent =  v.findViewById(R.id.layer_relation_me);
		rg_relation = (RadioGroup) v.findViewById(R.id.rRelation);

		// Relation is kept as "dad" or "mom"; any other id leaves mRelation unchanged.
		rg_relation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				isChanged = true;
				switch (checkedId) {
					case R.id.rDad:
						mRelation = "dad";
						break;
					case R.id.rMom:
						mRelation = "mom";
						break;
					default:
						break;
				}
			}
		});

        s_weight = (SettingLayout) v.findViewById(R.id.sWeight);
        s_height = (SettingLayout) v.findViewById(R.id.sHeight);
        s_head = (SettingLayout) v.findViewById(R.id.sHead);

		// Filling the radio groups here fires their listeners, so isChanged may already be true
		// when this returns.
		setDataFromExistUser(v);

		// Kept so the handler can refill the widgets after the baby is switched to born.
		viewAll = v;

		// Handled on the main thread about half a second later, after the initial fill; onDestroy
		// removes it if the fragment goes first.
		mCreateCompleteHandler.sendEmptyMessageDelayed(0, 500);

		return v;
	}

	/**
	 * Always returns true. The activity is finished only through goNextAction, once nothing needs
	 * saving or the save has finished or been abandoned.
	 */
	@Override
	public boolean onBack() {
		doUpdateBabyProfile();
		return true;
	}

	/**
	 * The name is trimmed. Each number field accepts a comma separator, so "3,45" becomes 3.45,
	 * and an empty field becomes 0. If a field fails to parse, parsing stops there, and that field
	 * and any after it keep their earlier values. An empty name, or a non-empty weight not above 0
	 * or above MAX_BABY_WEIGHT, stops with a toast and nothing is saved.
	 */
	private void doUpdateBabyProfile() {
		// Update edit text
		mChangedName = etName.getText().toString();
		if( mChangedName != null) {
			mChangedName = mChangedName.trim();
		}
        try {
            String newHeightTemp = s_height.getEditString();
            if (TextUtils.isEmpty(newHeightTemp)) {
                mHeight = 0f;
            } else {
                mHeight = Float.parseFloat(newHeightTemp.replace(',', '.'));
            }
            String newHeadTemp = s_weight.getEditString();
            if (TextUtils.isEmpty(newHeadTemp)) {
                mWeight = 0f;
            } else {
                mWeight = Float.parseFloat(newHeadTemp.replace(',', '.'));
            }
            String newHeadTemp1 = s_head.getEditString();
            if (TextUtils.isEmpty(newHeadTemp1)) {
                mHead = 0f;
            } else {
                mHead = Float.parseFloat(newHeadTemp1.replace(',', '.'));
            }
        }
        catch (NumberFormatException e) {
            // Nothing to do
        }

        // A typed name counts even without an editor action, and any numeric difference from the
        // rounded baseline counts. With a baseline of 52.3, leaving "52.3" untouched is not a
        // change.
        if( !mPrevName.equals(mChangedName) ||
                mPrevHeight != mHeight ||
                mPrevWeight != mWeight ||
                mPrevHead != mHead) {
			isChanged = true;
		}

		if( TextUtils.isEmpty(mChangedName) ) {
			Util.showToastDefaultMessage(mCallerActivity, getString(R.string.tr_generic_babyNickName));
			return;
		}

		// The check is skipped for an empty weight field, which then goes into the profile as 0.
		if( !TextUtils.isEmpty(s_weight.getEditString()) &&
                (mWeight <= 0 || mWeight > MAX_BABY_WEIGHT) ) {
			Util.showToastDefaultMessage(mCallerActivity, getString(R.string.format_float_value_and_unit_d_point_2, new Object[] {mWeight, mWeightUnit}));
			return;
		}

		// With nothing changed, the screen closes without a network call.
		if( !isChanged &&
			!isImageChanged ) {
			goNextAction();
			return;
		}
		updateSync();
	}

	/**
	 * The icon file is cropped to a circle and uses its modification time as the Glide signature,
	 * so a replaced file at the same path is loaded again rather than taken from cache. A missing
	 * file shows the default icon. A date is parsed as yyyyMMdd only if it has at least eight
	 * characters, and a parse failure leaves the calendar and label as they were. Birthday, gender
	 * and growth rows are shown only for a born baby.
	 */
	private void setDataFromExistUser(View v) {
		if( mCurrentBaby != null ) {
            BabyProfile bp = mCurrentBaby.getBabyProfileResult().toBabyProfile();
            File imageFile = mCurrentBaby.getDownloadedImageForIcon();

            boolean showDefaultImage = true;
            if( imageFile != null && imageFile.exists()) {
                Glide.with(this).load(imageFile)
                        .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                        .signature(new StringSignature(String.valueOf(imageFile.lastModified())))
                        .into(ivPicture);
                showDefaultImage = false;
            }
            if( showDefaultImage ) {
                Glide.with(this).load(R.drawable.icn_profile_default)
                        .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                        .into(ivPicture);
            }
            mPrevName = bp.getName();
            mChangedName = mPrevName;
			etName.setText(mChangedName);
            mSelectedGender = bp.getGender();

            String dueDatetxt = bp.getDue_date();
            if(dueDatetxt!=null && dueDatetxt.length()>=8){
				SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
				Date date = null;
				try {
					date = format1.parse(dueDatetxt);
					mBeforeBirthCalendar.setTimeInMillis(date.getTime());
					tvBeforeBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), date.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
            }
						
			if(bp.isWas_born()){
				ly_birthday.setVisibility(View.VISIBLE);
				ly_gender.setVisibility(View.VISIBLE);
				String birthDatetxt = bp.getBirthday();
				if(birthDatetxt!=null && birthDatetxt.length()>=8){
					SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
					Date date = null;
					try {
						date = format1.parse(birthDatetxt);
						mBirthCalendar.setTimeInMillis(date.getTime());
						tvBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), date.getTime()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// Any gender other than "M" or "F", including null, checks the boy button, and
				// through the listener sets mSelectedGender to "M".
				if ("M".equals(mSelectedGender)) {
					((RadioButton) v.findViewById(R.id.rboy)).setChecked(true);
				} else if ("F".equals(mSelectedGender)) {
					((RadioButton) v.findViewById(R.id.rgirl)).setChecked(true);
				} else {
					((RadioButton) v.findViewById(R.id.rboy)).setChecked(true);
				}
                s_height.setSettingText(mLengthUnitForUI);
                s_weight.setSettingText(mWeightUnitForUI);
                s_head.setSettingText(mLengthUnitForUI);

                if( bp.getGrowthDataHeight() > 0 ) {
                    // Each value is converted with its stored unit, then rounded. A converted
                    // height of 52.34 gives round(523.4) = 523, which becomes 52.3. A weight of
                    // 3.456 gives round(345.6) = 346, which becomes 3.46. Zero or negative values
                    // give a 0 baseline and leave the field unfilled.
                    mPrevHeight = Math.round(UnitUtils.convertLengthValue(bp.getGrowthDataHeight(), bp.getGrowthDataHeightUnit()) * 10f) / 10f;
                } else {
                    mPrevHeight = 0f;
                }

                if( bp.getGrowthDataWeight() > 0 ) {
                    mPrevWeight = Math.round(UnitUtils.convertWeightValue(bp.getGrowthDataWeight(), bp.getGrowthDataWeightUnit()) * 100f) / 100f;
                } else {
                    mPrevWeight = 0f;
                }
                if( bp.getGrowthDataHead() > 0 ) {
                    mPrevHead = Math.round(UnitUtils.convertLengthValue(bp.getGrowthDataHead(), bp.getGrowthDataHeadUnit()) * 10f) / 10f;
                } else {
                    mPrevHead = 0f;
                }
                if( mPrevHeight > 0) {
                    s_height.setEditString(getString(R.string.format_float_value_d_point_1, new Object[] {mPrevHeight}));
                }
                if( mPrevWeight > 0) {
                    s_weight.setEditString(getString(R.string.format_float_value_d_point_2, new Object[] {mPrevWeight}));
                }
                if( mPrevHead > 0) {
                    s_head.setEditString(getString(R.string.format_float_value_d_point_1, new Object[] {mPrevHead}));
                }

			}
			else{
				ly_birthday.setVisibility(View.GONE);
				ly_gender.setVisibility(View.GONE);
			}
			
            // A relation other than "mom" or "dad" checks no button, so mRelation stays unset
            // unless the user picks one.
            String relation = mCurrentBaby.getMyRelation();
			if( "mom".equals(relation) ) {
				RadioButton radioMom = (RadioButton) v.findViewById(R.id.rMom);
				radioMom.setChecked(true);
			} else if( "dad".equals(relation) ) {
				RadioButton radioDad = (RadioButton) v.findViewById(R.id.rDad);
				radioDad.setChecked(true);
			}
        } else {
			// Without a baby, the baseline name is empty, so the name comparison in
			// doUpdateBabyProfile still has a string to compare.
			mPrevName = "";
		}
	}

	/**
	 * Item 0 asks the host ProfileActivity to get a photo, whose result arrives in
	 * onActivityResultListener. Item 1 removes the photo. The cast expects the host to be a
	 * ProfileActivity.
	 */
	private void showPhotoSettingDialog() {
		new AlertDialog.Builder(mCallerActivity)
				.setTitle(R.string.photo_setting)
				.setSingleChoiceItems(R.array.photo_setting, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								ProfileActivity profileActivity = (ProfileActivity) getActivity();
								profileActivity.getPhoto();

								break;
							case 1:
								removePhoto();
								break;
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Remove Photo
	 */
	private void removePhoto() {
		// Deletes the temp picture and clears the icon file and image list on the cached baby
		// item, then shows the default icon. isImageChanged makes the next save send the removal.
		ImageApi.removeTempImageFileCreateBaby(mCallerActivity);
		Util.showToast(mCallerActivity, getString(R.string.removed));
        mCurrentBaby.setDownloadedImageForIcon(null);
        mCurrentBaby.getBabyProfileResult().setImages(null);
        Glide.with(this).load(R.drawable.icn_profile_default)
                .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                .into(ivPicture);
        isImageChanged = true;
	}

	/**
	 * Show Date picker Dialog for Change
	 */
	private void showDatePickerForBirthdayChange() {
		// Opens on the date in mBirthCalendar. On confirm, the calendar takes the picked date with
		// hour, minute, second and millisecond at their minimum, which is midnight. The label is
		// then reformatted and the profile marked changed.
		Context contextThemeWrapper = Util.getSafeContextForDatePicker(mCallerActivity);

		DatePickerDialog dialog = new DatePickerDialog(contextThemeWrapper,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						Calendar datePickerCal = Calendar.getInstance();
						datePickerCal.set(year, month, dayOfMonth);
						mBirthCalendar.set(year, month, dayOfMonth);
						mBirthCalendar.set(Calendar.HOUR_OF_DAY, mBirthCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
						mBirthCalendar.set(Calendar.MINUTE, mBirthCalendar.getActualMinimum(Calendar.MINUTE));
						mBirthCalendar.set(Calendar.SECOND, mBirthCalendar.getActualMinimum(Calendar.SECOND));
						mBirthCalendar.set(Calendar.MILLISECOND, mBirthCalendar.getActualMinimum(Calendar.MILLISECOND));
						tvBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), mBirthCalendar.getTimeInMillis()));
                        isChanged = true;
					}
				},
				mBirthCalendar.get(Calendar.YEAR),
				mBirthCalendar.get(Calendar.MONTH),
				mBirthCalendar.get(Calendar.DAY_OF_MONTH)
		);
		dialog.show();
	}

	/**
	 * Show Date picker Dialog for Change
	 */
	private void showDatePickerForBeforeBirthdayChange() {
		// Same flow for the due date held in mBeforeBirthCalendar.
		Context contextThemeWrapper = Util.getSafeContextForDatePicker(mCallerActivity);

		DatePickerDialog dialog = new DatePickerDialog(contextThemeWrapper, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar datePickerCal = Calendar.getInstance();
                datePickerCal.set(year, month, dayOfMonth);
				mBeforeBirthCalendar.set(year, month, dayOfMonth);
				mBeforeBirthCalendar.set(Calendar.HOUR_OF_DAY, mBeforeBirthCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
				mBeforeBirthCalendar.set(Calendar.MINUTE, mBeforeBirthCalendar.getActualMinimum(Calendar.MINUTE));
				mBeforeBirthCalendar.set(Calendar.SECOND, mBeforeBirthCalendar.getActualMinimum(Calendar.SECOND));
				mBeforeBirthCalendar.set(Calendar.MILLISECOND, mBeforeBirthCalendar.getActualMinimum(Calendar.MILLISECOND));
				tvBeforeBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), mBeforeBirthCalendar.getTimeInMillis()));
                isChanged = true;
			}
		},
				mBeforeBirthCalendar.get(Calendar.YEAR),
				mBeforeBirthCalendar.get(Calendar.MONTH),
				mBeforeBirthCalendar.get(Calendar.DAY_OF_MONTH)
		);
		dialog.show();
	}

	/**
	 * Show toast message
	 * @param editText
	 * @param message
	 */
	private void showErrorToast(View editText, String message) {
		Toast.makeText(mCallerActivity, message, Toast.LENGTH_SHORT).show();
		editText.hasFocus();
	}

	/**
	 * Starts from the cached profile and overwrites it with the edited fields. An unborn baby's
	 * birthday is given the due date, so both fields carry the same yyyyMMdd value; a born baby's
	 * birthday comes from mBirthCalendar. The numbers go with the system units, and the time zone
	 * is the device default.
	 */
	private void updateSync() {
		BabyProfile profile = mCurrentBaby.getBabyProfileResult().toBabyProfile();

		/*
		 * name
		 * picture
		 * birthday
		 * due-date
		 * gender
		 * relation
		 */
		profile.setName(mChangedName);
		if (!profile.isWas_born()) { //before born
			profile.setBirthday(new SimpleDateFormat("yyyyMMdd").format(mBeforeBirthCalendar.getTime()));
		} else { //after born
			profile.setBirthday(new SimpleDateFormat("yyyyMMdd").format(mBirthCalendar.getTime()));
		}
		profile.setDue_date(new SimpleDateFormat("yyyyMMdd").format(mBeforeBirthCalendar.getTime()));
		profile.setGender(mSelectedGender);
		profile.setRelation(mRelation);
		profile.setTz(Util.getDefaultTimezoneId());

		profile.setGrowthDataHeight(mHeight, mLengthUnit);
		profile.setGrowthDataWeight(mWeight, mWeightUnit);
		profile.setGrowthDataHead(mHead, mLengthUnit);

		// The image argument is null when the picture is untouched. It is the temp file's absolute
		// path once a picture was picked, and an empty string when the picture changed but no temp
		// file was set.
		String imgPath = null;
		if(isImageChanged){
			if(tempBabyImageFile!=null){
				imgPath = tempBabyImageFile.getAbsolutePath();
			}else{
				imgPath = "";
			}
		}else {
			imgPath = null;
		}


		BabyApiManager.getInstance().runUpdateBabyProfile(getActivity(), profile, imgPath,
				new BabyApiManager.OnSyncFinishListener() {
					@Override
					public void done(BabyApiManager.SyncResult result) {
						// Success closes the screen. On failure, BackendApi.handleGeneralError
						// handles the error code first, and only when it returns false does the
						// retry dialog appear.
						if (result.isOK()) {
							goNextAction();
						} else {
							String retCode = result.getErrorCode();
							if (!BackendApi.handleGeneralError(mCallerActivity, retCode, result.getMessageString(mCallerActivity))) {
								showNotSavedDialog();
							}
						}
					}
				});
	}

	/**
	 * Set from ImageApi when the picker returns; onDestroy deletes the file if it still exists.
	 */
	File tempBabyImageFile;

	/**
	 * Shows the picture picked for the baby
	 */
	@Override
	public void onActivityResultListener(int requestCode, int resultCode, Intent data) {
		super.onActivityResultListener(requestCode, resultCode, data);
		// Only an OK result from the image picker is taken as a new picture.
		if (resultCode == Activity.RESULT_OK && requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER) {
			isImageChanged = true;
			tempBabyImageFile = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
			setBabyImage(tempBabyImageFile);
		}
	}

	/**
	 * Uses the same circle crop and modification-time signature as setDataFromExistUser; a missing
	 * file falls back to the default icon.
	 */
	private void setBabyImage(File imageFile) {
		if( imageFile != null &&
				imageFile.exists()) {
			Glide.with(this).load(imageFile)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .signature(new StringSignature(String.valueOf(imageFile.lastModified())))
					.into(ivPicture);
		} else {
			Glide.with(this).load(R.drawable.icn_profile_default)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(ivPicture);
		}
	}

	/**
	 * Resets both change flags before finishing the host activity.
	 */
	public void goNextAction(){
		isChanged = false;
		isImageChanged = false;
		mCallerActivity.finish();
	}

	@Override
	public void onDestroy() {
		// Drops the pending setup message so its dialog cannot open after the fragment is
		// destroyed.
		mCreateCompleteHandler.removeCallbacksAndMessages(null);
		if(tempBabyImageFile!=null && tempBabyImageFile.exists()){
			tempBabyImageFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * Not cancellable, so the user must choose. The left button drops the edits and closes; the
	 * right button runs updateSync again with the same values.
	 */
	public void showNotSavedDialog(){
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_warning);
		dialog.setCancelable(false);

		TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_msg);

		title.setText(R.string.fail_edit_profile_retry_title);
		message.setText(R.string.fail_edit_profile_retry_message);
		ImageButton btnLeft = (ImageButton) dialog.findViewById(R.id.btCancel);
		ImageButton btnRight = (ImageButton) dialog.findViewById(R.id.btOk);

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				dialog.dismiss();

				goNextAction();
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				dialog.dismiss();

				updateSync();
			}
		});

		dialog.show();
	}

	/**
	 * Handles the message posted at the end of onCreateView. Clearing isChanged discards the marks
	 * made while the form was filled from code. For an unborn baby, it asks whether the baby has
	 * been born. Confirming marks the cached profile as born, with no birthday and a zero birth
	 * timestamp, and refills the form to show the birthday, gender and growth rows. That refill
	 * sets isChanged again through the radio listeners, so the switch is saved.
	 */
	Handler mCreateCompleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isChanged = false;

			if( !mCurrentBaby.getBabyProfileResult().isWas_born()) {
				final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
				dialog.setContentView(R.layout.dialog_twobutton_warning);

				TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
				TextView message = (TextView) dialog.findViewById(R.id.dialog_msg);

				title.setText(R.string.is_birth_baby);
				message.setText(getResources().getString(R.string.change_to_born_baby, mCurrentBaby.getBabyName()));
				ImageButton btnLeft = (ImageButton) dialog.findViewById(R.id.btCancel);
				ImageButton btnRight = (ImageButton) dialog.findViewById(R.id.btOk);

				btnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mCurrentBaby.getBabyProfileResult().setWas_born(true);
						mCurrentBaby.getBabyProfileResult().setBirthday(null);
						mCurrentBaby.getBabyProfileResult().setBirth_dts(0.0);
						setDataFromExistUser(viewAll);
					}
				});
				dialog.show();
			}
		}
	};
}
