/*
 * Collects a baby's name, photo, relation and due date, plus birthday, gender and birth weight in
 * the create-baby mode, then hands the filled profile to a confirmation step. initData picks the
 * mode from the "arg_id" argument and reuses the temporary profile held by ProfileActivity, so
 * values already kept there are shown again through setDataFromExistBaby. onCreateView wires
 * pickers and listeners whose callbacks write into this fragment's fields. onNext checks those
 * fields in a fixed order, copies them into the profile, stores it back in ProfileActivity and
 * replaces the fragment with the confirm step under the returned key. The photo dialog, the
 * activity result and removePhoto all work on the same temporary image file.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.ui.CustomBitmapPool;

public class CreateBabyProfileFragment extends ProfileFragment {
  private static final String TAG = CreateBabyProfileFragment.class.getSimpleName();
  /**
   * Root of the inflated layout, kept after onCreateView so later code can reach its children.
   */
  private View allView;
  /**
   * Profile being built; it comes from ProfileActivity's temporary slot when one exists, and
   * onNext writes every collected value into it.
   */
  private BabyProfile createBabyProfile;
  private TextView tvBirthday;
  private TextView tvBeforeBirthday;
  private TextView tvWeightUnit;
  private ImageView ivPicture;
  private EditText etName;
  private EditText etWeight;
  private RadioGroup rg_gender;
  private RadioGroup rg_relation;
  private LinearLayout ly_gender;
  private LinearLayout ly_birth;
  private LinearLayout ly_weight;
  /**
   * Birthday picked so far; it stays null outside the create-baby mode until onNext copies the due
   * date into it.
   */
  private Calendar mBirthCalendarInit;
  /**
   * Due date picked so far; it starts at the current moment, so the picker opens on today until a
   * date is chosen or loaded.
   */
  private Calendar mBeforeBirthCalendarInit;
  /**
   * "U" means no gender chosen yet; in the create-baby mode onNext refuses to continue while it is
   * still "U".
   */
  private String mSelectedGender = "U";
  private String mRelation;
  /**
   * Set only by a real birthday choice or a parsed stored birthday; onNext requires it in the
   * create-baby mode.
   */
  private boolean isSetBirthday = false;
  /**
   * Set by a due-date choice, a parsed stored due date, or autoSettingDueDateText; onNext always
   * requires it.
   */
  private boolean isSetBeforeBirthday = false;
  private SettingsUtil mSettingsUtil;
  /**
   * Mode read from the "arg_id" argument; only ProfileActivity.FRAGMENT_CREATE_BABY shows and
   * checks gender, birthday and weight.
   */
  private int fragmentId;
  private View mainContent;
  private InputMethodManager mImManager;
  /**
   * Unit code stored next to the weight in onNext; the unit toggle switches it between "kg" and
   * "lb".
   */
  private String mWeightUnit;
  /**
   * Unit text shown beside the weight field and inside the out-of-range message.
   */
  private String mWeightUnitForUI;
  /**
   * Upper bound for an entered weight, taken from the kilogram constant in Baby and converted by
   * UnitUtils.
   */
  private float MAX_BABY_WEIGHT;

  /**
   * The id passed here is stored under "arg_id" and read back in initData to choose which fields
   * the screen shows.
   */
  public static CreateBabyProfileFragment newInstance(int id) {
    CreateBabyProfileFragment fragment = new CreateBabyProfileFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("arg_id", id);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  protected void initData() {
    if (getArguments() != null) {
      fragmentId = getArguments().getInt("arg_id");
    }
    mSettingsUtil = SettingsUtil.getInstance();
    // A profile left in ProfileActivity's temporary slot is reused, so its values prefill the
    // form; without one a blank profile is started.
    createBabyProfile = ProfileActivity.getBabyProfileTempForCreateBaby();
    if(createBabyProfile == null) {
      createBabyProfile = new BabyProfile();
    }
    mWeightUnit = UnitUtils.getSystemWeightUnit(getContext());
    mWeightUnitForUI = UnitUtils.getWeightUnit(getContext());
    MAX_BABY_WEIGHT = UnitUtils.convertWeightValue(Baby.MAX_BABY_BIRTH_WEIGHT_KG, "kg");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Every view lookup below uses this root, and it must be fully wired before
    // setDataFromExistBaby fills it at the end.
    View something = inflater.inflate(R.layout.createbabyprofile, container, false);
    mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Tapping the empty area takes the focus away from the input fields.
    mainContent = something.findViewById(R.id.main_contents);
    mainContent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mainContent.requestFocus();
      }
    });

    ly_gender = (LinearLayout) something.findViewById(R.id.layer_gender);
    ly_birth = (LinearLayout) something.findViewById(R.id.layer_birth);
    ivPicture = (ImageView) something.findViewById(R.id.ivBabyPicture);

    View layoutPicture = something.findViewById(R.id.layout_picture);
    layoutPicture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPhotoSettingDialog();
      }
    });

    etName = (EditText) something.findViewById(R.id.etBabyName);
    etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        // Losing focus hides the soft keyboard, so moving focus to mainContent is enough to close
        // it.
        if(!b) mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
      }
    });
    // Done moves focus to the empty area, which fires the focus listener above and hides the
    // keyboard; returning true consumes the action, and other actions return false so default
    // handling still runs.
    etName.setOnEditorActionListener((view, actionId, event) -> {
      switch (actionId) {
        case EditorInfo.IME_ACTION_DONE:
          mainContent.requestFocus();
          return true;
        default:
          break;
      }
      return false;
    });

    mBeforeBirthCalendarInit = Calendar.getInstance();
    tvBeforeBirthday = (TextView) something.findViewById(R.id.tvBeforeBirthday);
    tvBeforeBirthday.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Context context = Util.getSafeContextForDatePicker(mCallerActivity);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();

            calendar.set(year, monthOfYear, dayOfMonth);
            calendar.set(year, monthOfYear, dayOfMonth);
            // Each time field is set to its minimum so the stored value is the start of the chosen
            // day, which keeps the yyyyMMdd text written in onNext on that same day.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            tvBeforeBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), calendar.getTimeInMillis()));
            // Only a time after the epoch replaces the stored calendar; the label and the set flag
            // are updated in either case.
            if(calendar.getTimeInMillis() > 0) {
              mBeforeBirthCalendarInit = calendar;
            }
            tvBeforeBirthday.setTextColor(getResources().getColor(R.color.textBlack));
            isSetBeforeBirthday = true;
          }
        }, mBeforeBirthCalendarInit.get(Calendar.YEAR),

            mBeforeBirthCalendarInit.get(Calendar.MONTH), mBeforeBirthCalendarInit.get(Calendar.DATE)).show();
      }
    });

    ly_weight = (LinearLayout) something.findViewById(R.id.ly_weight);
    etWeight = (EditText) something.findViewById(R.id.etWeight);
    etWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        // The name field's window token is passed here too; both fields sit in the same window,
        // which is what hiding the keyboard needs.
        if(!b) mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
      }
    });

    tvWeightUnit = (TextView) something.findViewById(R.id.tvWeightUnit);
    tvWeightUnit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Any unit other than "kg" switches to "kg". mWeightUnit is the unit stored with the
        // weight in onNext.
        mWeightUnit = ("kg".equals(mWeightUnit)) ? "lb" : "kg";

        // The code from the toggle is mapped to the text shown on screen, and that text is also
        // saved as the weight unit setting.
        String unitFromSystem = UnitUtils.getWeightUnitFromSystem(mCallerActivity.getApplicationContext(), mWeightUnit);
        SettingsUtil.getInstance().setWeightUnit(unitFromSystem);
        tvWeightUnit.setText(unitFromSystem);
        mWeightUnitForUI = unitFromSystem;
        MAX_BABY_WEIGHT = UnitUtils.convertWeightValue(Baby.MAX_BABY_BIRTH_WEIGHT_KG, "kg");

        Util.showToast(mCallerActivity, getString(R.string.changed_weight_unit));
      }
    });

    // Gender, birthday and weight exist only in the create-baby mode; in the other mode their
    // views are hidden and tvBirthday, rg_gender and mBirthCalendarInit are left unset.
    if(fragmentId == ProfileActivity.FRAGMENT_CREATE_BABY) {
      ly_gender.setVisibility(View.VISIBLE);
      ly_birth.setVisibility(View.VISIBLE);
      ly_weight.setVisibility(View.VISIBLE);

      mBirthCalendarInit = Calendar.getInstance();
      mBirthCalendarInit.set(mBirthCalendarInit.get(Calendar.YEAR), mBirthCalendarInit.get(Calendar.MONTH), mBirthCalendarInit.get(Calendar.DATE));

      tvBirthday = (TextView) something.findViewById(R.id.tvBirthday);
      tvBirthday.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Context context = Util.getSafeContextForDatePicker(mCallerActivity);
          new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              Calendar calendar = Calendar.getInstance();

              calendar.set(year, monthOfYear, dayOfMonth);
              calendar.set(year, monthOfYear, dayOfMonth);
              calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
              calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
              calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
              calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
              tvBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), calendar.getTimeInMillis()));
              if(calendar.getTimeInMillis() > 0) {
                mBirthCalendarInit = calendar;
              }
              tvBirthday.setTextColor(getResources().getColor(R.color.textBlack));

              isSetBirthday = true;
              // Picking a birthday before any due date copies the birthday into the due date, so
              // the due-date check in onNext already passes; a due date chosen earlier is kept.
              if(!isSetBeforeBirthday) {
                autoSettingDueDateText(mBirthCalendarInit, tvBeforeBirthday);
              }
            }
          }, mBirthCalendarInit.get(Calendar.YEAR),

              mBirthCalendarInit.get(Calendar.MONTH), mBirthCalendarInit.get(Calendar.DATE)).show();
        }
      });

      rg_gender = (RadioGroup) something.findViewById(R.id.rBabyGender);
      rg_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          // Only the two known buttons change the gender; any other id leaves the previous value,
          // including "U".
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
    } else {
      ly_gender.setVisibility(View.GONE);
      ly_birth.setVisibility(View.GONE);
      ly_weight.setVisibility(View.GONE);
    }

    rg_relation = (RadioGroup) something.findViewById(R.id.rRelation);
    rg_relation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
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
    RadioButton rb_mom = (RadioButton) something.findViewById(R.id.rMom);
    // Mom is the default relation, and the field is set here as well so onNext never stores a null
    // relation.
    rb_mom.setChecked(true);
    mRelation = "mom";

    Button btNext = (Button) something.findViewById(R.id.btNext);

    btNext.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onNext();
      }
    });

    allView = something;
    // Runs last because it writes into views that are looked up above and depends on the mode
    // checks having created tvBirthday and mBirthCalendarInit.
    setDataFromExistBaby(allView);

    return something;
  }

  private void setDataFromExistBaby(View view) {
    // A saved profile image is copied into the create-baby temp file so the shown picture and a
    // later confirm step use the same file.
    File localFile = new File(mCallerActivity.getFilesDir(), "profile_image.jpg");
    if (localFile.exists()) {
      File createBabyImageFile = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
      Util.copyFile(mCallerActivity.getApplicationContext(), localFile,createBabyImageFile);
      // The signature is the source file's modification time, so Glide's cache key changes
      // whenever that file is rewritten and a stale picture is not shown.
      Glide.with(this).load(createBabyImageFile).bitmapTransform(new CropCircleTransformation(new CustomBitmapPool())).signature(new StringSignature(String.valueOf(localFile.lastModified()))).into(this.ivPicture);
    }

    etName.setText(createBabyProfile.getName());
    // Stored dates are eight digits in year, month, day order, the same pattern onNext uses when
    // writing them back.
    DateFormat birthdayDateFormat = new SimpleDateFormat("yyyyMMdd");

    if (fragmentId == ProfileActivity.FRAGMENT_CREATE_BABY) {
      RadioButton genderButton;
      String gender = createBabyProfile.getGender();
      if (gender != null) {
        if (gender.equals("M")) {
          genderButton = (RadioButton) view.findViewById(R.id.rboy);
          genderButton.setChecked(true);
        } else if(gender.equals("F")) {
          genderButton = (RadioButton) view.findViewById(R.id.rgirl);
          genderButton.setChecked(true);
        }
      }

      String birth = createBabyProfile.getBirthday();
      if (birth != null) {
        try {
          // A parse failure is only printed; the label keeps its placeholder and isSetBirthday
          // stays false, so onNext will ask for a birthday.
          Date birthdayDate = birthdayDateFormat.parse(birth);

          mBirthCalendarInit.setTimeInMillis(birthdayDate.getTime());
          tvBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), birthdayDate.getTime()));
          tvBirthday.setTextColor(getResources().getColor(R.color.textBlack));
          isSetBirthday = true;
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }

      tvWeightUnit.setText(mWeightUnitForUI);

      float weight = createBabyProfile.getGrowthDataWeight();
      // A weight of zero or less counts as not entered and leaves the field empty; otherwise the
      // stored value and its own unit are passed to UnitUtils and printed with the two-decimal
      // format.
      if(weight > 0f) {
        etWeight.setText(getString(R.string.format_float_value_d_point_2, UnitUtils.convertWeightValue(createBabyProfile.getGrowthDataWeight(), createBabyProfile.getGrowthDataWeightUnit())));
      }
    }

    String beforeBirth = createBabyProfile.getDue_date();
    if (beforeBirth != null) {
      try {
        Date beforeBirthdayDate = birthdayDateFormat.parse(beforeBirth);

        mBeforeBirthCalendarInit.setTimeInMillis(beforeBirthdayDate.getTime());
        tvBeforeBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), beforeBirthdayDate.getTime()));
        tvBeforeBirthday.setTextColor(getResources().getColor(R.color.textBlack));
        isSetBeforeBirthday = true;
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    else {
      // Without a stored due date, a stored birthday stands in for it, but only when the profile
      // is marked as born; otherwise the due date stays unset and must be picked.
      try {
        String beforeBirth2 = createBabyProfile.getBirthday();
        if (beforeBirth2 != null) {
          Date beforeBirthdayDate = birthdayDateFormat.parse(beforeBirth2);
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(beforeBirthdayDate.getTime());

          if(createBabyProfile.isWas_born()) {
            autoSettingDueDateText(cal, tvBeforeBirthday);
          }
        }
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void setActivityToolbar() {
    mCallerActivity.showBackButton(true);
  }

  /**
   * Always returns true; each failed check shows a toast and stops before anything is written to
   * the profile. The checks run as name, then birthday and gender in the create-baby mode, then
   * due date, then the optional weight.
   */
  public boolean onNext() {
    String babyName = etName.getText().toString();
    // Trimming makes a name of only spaces empty, so it is rejected like a blank field.
    if(babyName != null) {
      babyName = babyName.trim();
    }

    if (TextUtils.isEmpty(babyName)) {
      Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babyNickName));
      return true;
    }

    if(fragmentId == ProfileActivity.FRAGMENT_CREATE_BABY) {
      if (isSetBirthday == false) {
        Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babyBirthday));
        return true;
      }

      if (mSelectedGender == "U") {
        Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babySex));
        return true;
      }
    }

    if (isSetBeforeBirthday == false) {
      Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babyDueDate));
      return true;
    }

    float babyWeight = 0f;
    // An empty weight field is allowed and stores 0; any text present must parse to a value above
    // 0 and at most MAX_BABY_WEIGHT.
    if(etWeight.getText().length() > 0) {
      try {
        String str = etWeight.getText().toString();
        if (!TextUtils.isEmpty(str)) {
          // Commas become dots so either decimal mark parses: "3,2" is read as 3.2, while text
          // that is not a number falls to 0 and is rejected below.
          babyWeight = Float.parseFloat(str.replace(',', '.'));
        } else {
          babyWeight = 0f;
        }
      } catch (NumberFormatException e) {
        babyWeight = 0f;
      }
      if(babyWeight <= 0f || babyWeight > MAX_BABY_WEIGHT) {
        // The message shows the parsed value with the current unit, and selecting the whole text
        // lets the next keystrokes replace it.
        Util.showToastDefaultMessage(getActivity(), getString(R.string.format_float_value_and_unit_d_point_2, babyWeight, mWeightUnitForUI));
        etWeight.requestFocus();
        etWeight.setSelection(0, etWeight.getText().length());
        return true;
      }
    }
    createBabyProfile.setName(babyName);

    // Outside the create-baby mode no birthday is ever picked, so the due date is written as the
    // birthday too.
    if(mBirthCalendarInit == null) {
      mBirthCalendarInit = Calendar.getInstance();
      mBirthCalendarInit.setTime(mBeforeBirthCalendarInit.getTime());
    }
    createBabyProfile.setBirthday(new SimpleDateFormat("yyyyMMdd").format(mBirthCalendarInit.getTimeInMillis()));
    createBabyProfile.setDue_date(new SimpleDateFormat("yyyyMMdd").format(mBeforeBirthCalendarInit.getTimeInMillis()));
    createBabyProfile.setGender(mSelectedGender);
    // Only the create-baby mode marks the baby as born; setDataFromExistBaby reads this flag when
    // a due date is missing.
    createBabyProfile.setWas_born((fragmentId == ProfileActivity.FRAGMENT_CREATE_BABY) ? true : false);
    createBabyProfile.setRelation(mRelation);
    createBabyProfile.setTz(Util.getDefaultTimezoneId());
    createBabyProfile.setGrowthDataWeight(babyWeight, mWeightUnit);

    // The profile goes back into ProfileActivity's temporary slot, and the returned key tells the
    // confirm fragment which profile to show.
    String tempBabyProfileKey = ProfileActivity.putBabyProfileTempForCreateBaby(createBabyProfile);
    mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY, true, tempBabyProfileKey);
    return true;
  }

  @Override
  public void onActivityResultListener(int requestCode, int resultCode, Intent data) {
    super.onActivityResultListener(requestCode, resultCode, data);
    // Only RESULT_OK for the image picker request reloads the picture. If the temp file is missing,
    // the default icon is shown.
    if (resultCode == Activity.RESULT_OK && requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER) {
      File tempImage = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
      if(tempImage != null && tempImage.exists()) {
        Glide.with(this).load(tempImage).bitmapTransform(new CropCircleTransformation(new CustomBitmapPool())).signature(new StringSignature(String.valueOf(tempImage.lastModified()))).into(this.ivPicture);
      } else {
        Glide.with(this).load(R.drawable.icn_profile_default).bitmapTransform(new CropCircleTransformation(new CustomBitmapPool())).into(this.ivPicture);
      }
    }
  }

  private void showPhotoSettingDialog() {
    // No item is preselected; index 0 asks the activity to fetch a photo and index 1 deletes the
    // temp image, and the dialog closes after any choice.
    new AlertDialog.Builder(mCallerActivity).setTitle(R.string.photo_setting).setSingleChoiceItems(R.array.photo_setting, -1, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case 0: // get photo
            ((ProfileActivity)getActivity()).getPhoto();
            break;
          case 1:
            removePhoto();
            break;
          default:
            break;
        }

        dialog.dismiss();
      }
    }).show();
  }

  private void removePhoto() {
    // Only the create-baby temp file is removed; profile_image.jpg is left alone and is copied in
    // again the next time setDataFromExistBaby runs.
    ImageApi.removeTempImageFileCreateBaby(mCallerActivity);

    Util.showToast(mCallerActivity, getString(R.string.removed));
    Glide.with(this).load(R.drawable.icn_profile_default).bitmapTransform(new CropCircleTransformation(new CustomBitmapPool())).into(ivPicture);
  }

  private void animationView(View view) {
    AlphaAnimation anim = new AlphaAnimation(1f, 0.4f); // fade between full and 40% opacity
    anim.setDuration(400);
    // With three repeats in reverse mode the view fades four times in total, out, in, out, in,
    // over 1600 ms, and ends back at full opacity.
    anim.setRepeatCount(3);
    anim.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.
    view.startAnimation(anim); //to start animation
  }

  /**
   * The parameter names match the fields: the birth calendar given here is only read, and the
   * due-date field is what gets changed. Only year, month and day are copied, so
   * mBeforeBirthCalendarInit keeps its own time of day. The date is marked as set, the label is
   * filled, and a toast plus a short blink show the user it was filled automatically.
   */
  private void autoSettingDueDateText(Calendar mBirthCalendarInit, TextView tvBeforeBirthday) {
    mBeforeBirthCalendarInit.set(mBirthCalendarInit.get(Calendar.YEAR), mBirthCalendarInit.get(Calendar.MONTH), mBirthCalendarInit.get(Calendar.DATE));
    isSetBeforeBirthday = true;
    tvBeforeBirthday.setText(EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), mBeforeBirthCalendarInit.getTimeInMillis()));
    tvBeforeBirthday.setTextColor(getResources().getColor(R.color.textBlack));

    Util.showToast(mCallerActivity, getResources().getString(R.string.noti_auth_set_due_date), Toast.LENGTH_SHORT);
    animationView(tvBeforeBirthday);
  }
}
