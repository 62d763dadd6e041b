/*
 * Base fragment for vaccine pages. It resolves which baby is shown, reloads the database helper,
 * day limit and birthday state each time it resumes, and warns when that data cannot support the
 * vaccine views. Subclasses supply refresh, back handling and reaction to baby changes. A pager
 * host calls onViewPagerResume, which runs a pending refresh once when setNeedRefresh(true) was
 * called.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.BabyChangeBroadcaster;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

public abstract class VaccineFragment extends Fragment implements
		BabyChangeBroadcaster.OnBabyChangeListener {

	private static final String TAG = "VaccineFragment";
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The settings singleton is initialized from the application context, which outlives this
        // fragment's activity.
        SettingsUtil.initializeInstance(getActivity().getApplicationContext());
		if (getArguments() != null) {
			// An explicit "extra_baby_id" argument takes precedence; without arguments, the list
			// manager's current baby is used.
			mCurrentBabyId = getArguments().getString("extra_baby_id", null);
		} else {
			mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();
		}
	}
	
	private Toast mToast = null;
	protected ViewGroup mRootView;
	
	protected int mMaxDays = 0;
	public static final String PREF = "evvolin_vaccine_pref";
	protected VaccineDatabaseHelper mDbHelper;
	protected VaccineListProvider mListProvider;
	protected boolean mNeedRefresh = false;
	protected String mCurrentBabyId = null;
	protected Calendar mBirthCalendar = null;
	protected boolean mIsBirth = false;

	@Override
	public void onResume() {
	    super.onResume();
	    mDbHelper =  VaccineDatabaseHelper.getInstance(getContext());
	    // Recomputed on every resume, so birthday and warnings reflect changes made while the
	    // fragment was paused.
	    mMaxDays = getResources().getInteger(R.integer.max_vaccine_day);
        initBirthdayInfo();
	    showNoticeBabyInfoWarning();
	}

	public void setVaccineListProvider(VaccineListProvider provider) {
		mListProvider = provider;
	}
	
	public void setNeedRefresh(boolean flag) {
		mNeedRefresh = flag;
	}
	
	public boolean isNeedRefresh() {
		return mNeedRefresh;
	}
	
	public void onViewPagerResume() {
		if(isNeedRefresh()){
			requstRefresh();
			setNeedRefresh(false);
		}
	}
	
	public void onViewPagerPause() {
		
	}
	
	public abstract void requstRefresh();
	
	public abstract boolean allowBack();

	@Override
	public abstract void onBabyChanged(String babyId);

    protected void initBirthdayInfo() {
        long millis  = BackendUtil.getBirthdayCalendar().getTimeInMillis();
        boolean isSet = BackendUtil.isBirthdaySet();
        new StringBuilder().append("get millis=").append(millis).append(", birthdaySet=").append(isSet);
        mBirthCalendar = Calendar.getInstance();
        if (isSet) {
            mBirthCalendar.setTimeInMillis(millis);
            // Born means the stored birth time is now or in the past; a future date counts as not
            // yet born.
            mIsBirth = mBirthCalendar.getTimeInMillis() > System.currentTimeMillis() ? false : true;
        } else {
            mIsBirth = false;
            // With no birthday set, the calendar holds the current time and the baby counts as not
            // born.
            mBirthCalendar = Calendar.getInstance();
        }
    }
    
    protected void showNoticeBabyInfoWarning() {
        // A missing baby id finishes the host activity, but execution continues, so the not-born
        // toast below can still be shown.
        if (TextUtils.isEmpty(mCurrentBabyId) || mBirthCalendar == null) {
            Util.showToast(getActivity(), getString(R.string.fail_current_baby));
            getActivity().finish();
        }
        if (!mIsBirth) {
            Util.showToast(getActivity(), getString(R.string.fail_not_yet_born_vaccine));
        }
    }
}
