/*
 * Lets the user pick one baby from a full-screen list and confirm the choice in a second dialog.
 * setBabies fills the shared adapter with baby entries, up to the max_baby resource count. When
 * there is room it adds one extra entry built from the user's own profile, carrying the ADD_BABY
 * id. getDialog attaches that adapter, records the row the user taps and stores the caller's
 * confirm listener. The OK button opens the confirm dialog for the tapped row, and that dialog's
 * OK runs the listener. selectedBabyId reports the chosen row's id, and closeDialog dismisses both
 * dialogs.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;

/**
 * It shows baby list and select a baby.
 *
 */

public class BabyChoiceDialog {
    public static final String TAG = "BabyChoiceDialog";
    /**
     * Position of the tapped row in the adapter, or -1 while nothing is tapped; selectedBabyId,
     * the OK handler and the radio buttons all read it.
     */
    private int selectedBabyIndex = -1;
    /**
     * Elapsed-realtime stamp of the last accepted OK press, used to drop presses less than a
     * second apart.
     */
    private long mLastClickTime = 0;
    /**
     * Starts at 0 and is replaced in the constructor by the max_baby integer resource. It caps the
     * baby rows and decides whether the extra user row is added.
     */
    private int MAX_BABY = 0;

    private Activity mActivity;
    private Context mContext;

    private ListViewAdapter mAdapter;
    /**
     * mDialog is the selection dialog from getDialog and mConfirmDialog the latest one from
     * getConfirmDialog; each stays null until its method runs.
     */
    private Dialog mDialog, mConfirmDialog;
    /**
     * Stored by getDialog and attached to the confirm dialog's OK button, so getDialog has to run
     * before an OK press opens a confirm dialog.
     */
    private View.OnClickListener mConfirmListener;

    /**
     * OK handler of the selection dialog: it does nothing until a row is tapped, then builds and
     * shows a new confirm dialog for that row.
     */
    View.OnClickListener onBabySelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Do nothing if no select
            if (selectedBabyIndex < 0)  {
                Log.w(TAG, "non-select baby");
                return;
            }
            // avoid rapid duplicated click event
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                Log.w(TAG, "skip because of rapid duplicated click");
                return;
            }
            // For example, an accepted press at elapsed time 5000 ms makes a press at 5600 ms
            // skip. A press at 6100 ms passes and becomes the new stamp.
            mLastClickTime = SystemClock.elapsedRealtime();

            // show confirm dialog
            getConfirmDialog().show();
        }
    };

    /**
     * The adapter is created here and shared by setBabies, getDialog and getConfirmDialog, so the
     * list data outlives each dialog built from it.
     */
    public BabyChoiceDialog(Activity activity) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mAdapter = new ListViewAdapter();
        MAX_BABY = mContext.getResources().getInteger(R.integer.max_baby);
    }

    /**
     * Replaces the adapter's rows but does not call notifyDataSetChanged, so a list already on
     * screen shows the change only on its next refresh. Babies beyond the cap are dropped. With a
     * cap of 3, two babies give two rows plus the user row, while five babies give three rows and
     * no user row.
     */
    public void setBabies(@NonNull ArrayList<BabyListItem> babies, @NonNull BabyProfile user) {
        mAdapter.mListViewItemList.clear();
        int loopEnd = Math.min(MAX_BABY, babies.size());
        for(int i = 0; i < loopEnd; i++) {
            BabyListItem babyListItem = babies.get(i);
            BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();

            ListViewItem listViewItem = new ListViewItem();
            listViewItem.setName(babyProfileResult.getName());
            // Born babies show their birth date; unborn ones show the due date followed by the
            // scheduled label.
            if (babyProfileResult.isWas_born()) {
                listViewItem.setBabyBirth(BabyListItem.getBirthDateFormatForPref(babyProfileResult.getBirthMillisInCurrentTimezone()));
            } else {
                listViewItem.setBabyBirth(BabyListItem.getBirthDateFormatForPref(babyProfileResult.getDueDateMillisInCurrentTimezone()) + " " + mContext.getResources().getString(R.string.scheduled));
            }
            listViewItem.setImageFile(babyListItem.getDownloadedImageForIcon());
            listViewItem.setOldBaby(false);
            listViewItem.setBabyId(babyProfileResult.get_id());
            listViewItem.setBirth(babyProfileResult.isWas_born());
            listViewItem.setBabyGender(babyProfileResult.getGender());

            mAdapter.mListViewItemList.add(listViewItem);
        }

        // if baby count is smaller than max, append Old-Baby item
        if(mAdapter.mListViewItemList.size() < MAX_BABY) {
            // Add "Add baby" icon
            ListViewItem listViewItem = new ListViewItem();
            // The extra row reuses the user's own profile: name, birthday or due date, gender, and
            // a profile_image.jpg file from the app's files directory. It is flagged isOldBaby and
            // given the ADD_BABY id.
            listViewItem.setName(user.getName());
            String date = null;
            if (user.isWas_born()) {
                date = user.getBirthday();
            } else {
                date = user.getDue_date();
            }

            // A missing date shows the no_information text instead of a date.
            if(date == null) {
                listViewItem.setBabyBirth(mContext.getResources().getString(R.string.no_information));
            } else {
                try {
                    // The stored date is parsed as a yyyyMMdd string and reformatted like the baby
                    // rows. When the user is not born yet, it gets the scheduled label.
                    Date birthday = new SimpleDateFormat("yyyyMMdd").parse(date);
                    listViewItem.setBabyBirth(BabyListItem.getBirthDateFormatForPref(birthday.getTime()) + (user.isWas_born() ? "" : " " + mContext.getResources().getString(R.string.scheduled)));
                } catch (ParseException e) {
                    // not-formatted birthday found!
                    Log.e(TAG, Log.getStackTraceString(e));
                    // An unparseable value is shown as stored rather than dropped.
                    listViewItem.setBabyBirth(date);
                }
            }
            listViewItem.setImageFile(new File(mContext.getFilesDir(), "profile_image.jpg"));
            listViewItem.setOldBaby(true);
            listViewItem.setBabyId(ListViewItem.ADD_BABY);
            listViewItem.setBirth(user.isWas_born());
            listViewItem.setBabyGender(user.getGender());

            mAdapter.mListViewItemList.add(listViewItem);
        }

    }
    /**
     * Returns the tapped row's id, which is ADD_BABY for the user row, or null when no row is
     * tapped.
     */
    public String selectedBabyId()  {
        if (selectedBabyIndex < 0) return null;

        ListViewItem item = (ListViewItem) mAdapter.getItem(selectedBabyIndex);
        return item.getBabyId();
    }

    /**
     * Return Dialog inflated with baby list data
     */
    public Dialog getDialog(View.OnClickListener confirmListener) {
        // Builds a new full-screen dialog on every call, replacing the stored mDialog reference.
        mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen); // Full Screen
        mDialog.setContentView(R.layout.dialog_select_baby);

        ListView listView = (ListView) mDialog.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping only records the position; refreshing the whole adapter redraws every
                // radio button so that only this row is checked.
                selectedBabyIndex = position;
                mAdapter.notifyDataSetChanged(); // little overhead but easy
            }
        });
        listView.setAdapter(mAdapter);

        Button btOk = (Button)mDialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(onBabySelectedListener);

        // Back presses and outside touches are ignored, so the dialog stays open until dismissed
        // from code.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mConfirmListener = confirmListener;

        return mDialog;
    }

    public void closeDialog() {
        // Skips dismissal when Util.isActivityAlive reports the activity as gone. Otherwise it
        // dismisses the confirm dialog before the selection dialog, each only if it is showing.
        if(!Util.isActivityAlive(mActivity)) {
            return;
        }

        if(mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }

        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Builds a new confirm dialog on each call and needs selectedBabyIndex to name a valid row,
     * which the OK handler checks before calling it.
     */
    public Dialog getConfirmDialog() {
        mConfirmDialog = new Dialog(mActivity, R.style.customDialogTheme);
        mConfirmDialog.setContentView(R.layout.dialog_select_baby_confirm);

        ListViewItem item = (ListViewItem)mAdapter.getItem(selectedBabyIndex);
        ImageView image = (ImageView) mConfirmDialog.findViewById(R.id.baby_icon) ;
        TextView name = (TextView) mConfirmDialog.findViewById(R.id.baby_name) ;
        TextView birth = (TextView) mConfirmDialog.findViewById(R.id.baby_birth) ;

        File babyImageFile = item.getImageFile();
        // With no image file on disk the icon is left as inflated, unlike the list rows, which
        // load a default drawable.
        if(babyImageFile != null && babyImageFile.exists()) {
            Glide.with(mContext.getApplicationContext())
                    .load(babyImageFile)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(image);
        }

        name.setText(item.getName());
        // The birth line is the stored date text followed by the gender label in parentheses, as
        // in the list row.
        birth.setText(item.getBabyBirth() + " (" + mContext.getResources().getString(item.getBabyResourceString()) + ")");

        TextView dialogTitleTV = (TextView) mConfirmDialog.findViewById(R.id.dialog_title) ;

        // The user row gets the create-confirm title; baby rows get the plain select title.
        if ( item.isOldBaby ) {
            dialogTitleTV.setText(R.string.select_baby_create_confirm_title);
        } else {
            dialogTitleTV.setText(R.string.select_baby_confirm_title);
        }


        Button btOk = (Button)mConfirmDialog.findViewById(R.id.btOk);
        // OK runs the listener passed to getDialog and closes nothing here; Cancel dismisses only
        // this confirm dialog, leaving the selection dialog open.
        btOk.setOnClickListener(mConfirmListener);

        Button btCancel = (Button)mConfirmDialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
            }
        });

        mConfirmDialog.setCancelable(false);
        mConfirmDialog.setCanceledOnTouchOutside(false);

        return mConfirmDialog;
    }

    /**
     * Plain row model shared by the list and the confirm dialog.
     */
    public static class ListViewItem {
        public static final String ADD_BABY = "ADD_BABY";
        private File imageFile;
        private String name;
        /**
         * Defaults to ADD_BABY, so a row whose id is never set reads as the user row by id.
         */
        private String babyId = ADD_BABY;
        private String babyBirth;
        private boolean isOldBaby;
        private boolean isBirth = true;
        private String babyGender;

        public ListViewItem() {
            super();
        }

        public File getImageFile() {
            return imageFile;
        }

        public void setImageFile(File imageFile) {
            this.imageFile = imageFile;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBabyId() {
            return babyId;
        }

        public void setBabyId(String babyId) {
            this.babyId = babyId;
        }

        public String getBabyBirth() {
            return babyBirth;
        }

        public void setBabyBirth(String babyBirth) {
            this.babyBirth = babyBirth;
        }

        public boolean isOldBaby() {
            return isOldBaby;
        }

        public void setOldBaby(boolean oldBaby) {
            this.isOldBaby = oldBaby;
        }

        public boolean isBirth() { return isBirth; }

        public void setBirth(boolean isBirth) { this.isBirth = isBirth; }

        public String getBabyGender() { return babyGender; }

        public void setBabyGender(String babyGender) { this.babyGender = babyGender; }

        /**
         * Maps the gender code to a label: "M" gives the boy label, "F" the girl label, and any
         * other value the unknown label.
         */
        public int getBabyResourceString() {
            if (babyGender.equals("M")) {
                return R.string.tr_generic_boyBaby;
            } else if (babyGender.equals("F")) {
                return R.string.tr_generic_girlBaby;
            } else{
                return R.string.baby_sex_unknown;
            }
        }
    }

    /**
     * Reads selectedBabyIndex from the outer dialog to set each row's radio button.
     */
    public class ListViewAdapter extends BaseAdapter {
        // adapter에 추가된 데이터를 저장하기 위한 ArrayList
        private ArrayList<ListViewItem> mListViewItemList = new ArrayList<ListViewItem>() ;
        // ListViewAdapter의 생성자
        public ListViewAdapter() {
        }

        @Override
        public int getCount() {
            return mListViewItemList.size() ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();

            // "baby_select_dialog_list_item" Layout을 inflate하여 convertView 참조 획득.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.baby_select_dialog_list_item, parent, false);
            }

            View existBabyInfoView = convertView.findViewById(R.id.ly_existBabyInfo);
            View oldBabyView = convertView.findViewById(R.id.ly_oldBaby);
            ListViewItem listViewItem = mListViewItemList.get(position);
            // The user row shows only its ly_oldBaby layout; other rows show the baby layout,
            // filled with image, name and birth line.
            if ( listViewItem.isOldBaby() ) {
                existBabyInfoView.setVisibility(View.GONE);
                oldBabyView.setVisibility(View.VISIBLE);

            } else {
                existBabyInfoView.setVisibility(View.VISIBLE);
                oldBabyView.setVisibility(View.GONE);

                // 아기 이미지
                ImageView image = (ImageView) convertView.findViewById(R.id.baby_icon) ;
                // 아기 이름
                TextView name = (TextView) convertView.findViewById(R.id.baby_name) ;
                // 생년월일
                TextView birth = (TextView) convertView.findViewById(R.id.baby_birth) ;

                // An image file that exists is loaded circle-cropped through Glide; otherwise the
                // default profile drawable is loaded the same way, so a recycled row never keeps
                // an earlier baby's picture.
                if( listViewItem.getImageFile() != null && listViewItem.getImageFile().exists()) {
                    Glide.with(context.getApplicationContext())
                            .load(listViewItem.getImageFile())
                            .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                            .into(image);
                } else {
                    Glide.with(context.getApplicationContext())
                            .load(R.drawable.icn_profile_default)
                            .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                            .into(image);
                }

                name.setText(listViewItem.getName());
                birth.setText(listViewItem.getBabyBirth() + " (" + mContext.getResources().getString(listViewItem.getBabyResourceString()) + ")");

            }

            RadioButton mRadio = (RadioButton) convertView.findViewById(R.id.btRadio);

            // Both states are set because a recycled row would otherwise keep a stale check.
            if (selectedBabyIndex == position) {
                mRadio.setChecked(true);
            } else {
                mRadio.setChecked(false);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mListViewItemList.get(position) ;
        }
    }
}
