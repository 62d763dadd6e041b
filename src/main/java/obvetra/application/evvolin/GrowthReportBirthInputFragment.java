/*
 * A form that records a baby's growth at birth: it shows the current baby's name, gender and birth
 * date, and takes weight, height and head size. Pressing Done hides the keyboard and ignores
 * repeat presses within one second. It then requires a weight, copies the baby's current profile,
 * writes the clamped growth values into it and sends it through BabyApiManager. On success it goes
 * back through the host activity, which pops this fragment off the back stack, and shows a
 * confirmation toast.
 */
package obvetra.application.evvolin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SettingLayout;

public class GrowthReportBirthInputFragment extends Fragment{
    private final String TAG = "BirthInput";
    private View mRootView;
    private Context mCtx;
    private InputMethodManager imm;
    private BabyListItem mCurrentBaby;
    private TextView tvBirth, tvGender;
    private SettingLayout etHead, etHeight, etWeight;
    /**
     * The debounce window, measured against SystemClock.elapsedRealtime, so wall-clock changes do
     * not affect it.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000; //1 seconds
    private long mLastClickTime = 0;
    private Calendar mCalendar = null;

    static GrowthReportBirthInputFragment newInstance(){
        return new GrowthReportBirthInputFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The application context outlives the fragment and is used for resources,
        // preferences-based units and system services.
        mCtx = getActivity().getApplicationContext();
        imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.group_report_birth_input_fragment,
                container, false);

        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();

        // With no current baby, the bare layout is returned: the input fields stay unassigned and
        // Done gets no listener.
        if(mCurrentBaby == null) {
            return mRootView;
        }


        ((TextView)mRootView.findViewById(R.id.title)).setText(getString(R.string.group_birth_input_title, mCurrentBaby.getBabyName()));
        ((SettingLayout)mRootView.findViewById(R.id.sGender)).setSettingText(mCurrentBaby.getBabySexString(mCtx));
        ((SettingLayout)mRootView.findViewById(R.id.sBirth)).setSettingText(EvvoLinUtils.getFullDateStringFromMillis(mCtx, mCurrentBaby.getBabyProfileResult().getBirthMillisInCurrentTimezone()));
        etWeight = (SettingLayout)mRootView.findViewById(R.id.sWeight);
        etHeight = (SettingLayout)mRootView.findViewById(R.id.sHeight);
        etHead = (SettingLayout)mRootView.findViewById(R.id.sHead);
        ((Button)mRootView.findViewById(R.id.btDone)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focusedView = getActivity().getCurrentFocus();
                if(focusedView != null) {
                    // The keyboard is hidden before the debounce check, so even an ignored press
                    // closes it.
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
                // mLastClickTime is only updated on an accepted press. With an accepted press at
                // 5,000 ms, a press at 5,600 ms is ignored (600 < 1000), and one at 6,100 ms is
                // accepted.
                if(SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if(checkInput())
                    runSync();
            }
        });

        return mRootView;
    }

    /**
     * Shows a progress dialog, updates the profile off the main thread, refreshes the baby list
     * only when the update succeeded, and dismisses the dialog whatever the result.
     */
    class UpdateBabyProfileTask extends AsyncTask<BabyProfile, String, BackendResult<BabyProfileResult>> {
        ProgressDialog progress;

        private UpdateBabyProfileTask() {
        }

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(getActivity());
        }

        @Override
        protected BackendResult<BabyProfileResult> doInBackground(BabyProfile... params) {

            BackendResult<BabyProfileResult> result;
            result = Baby.updateBabyProfile(params[0]);
            if(result.isOk()){
                BabyListManager.getInstance().refresh();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(BackendResult<BabyProfileResult> result) {
            progress.dismiss();
        }
    }

    private void runSync(){
        // Builds a fresh BabyProfile from the stored result; updateGrowthData then fills in the
        // growth fields on that same object in place.
        BabyProfile mBabyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();

        updateGrowthData(mBabyProfile);

        BabyApiManager.getInstance().runUpdateBabyProfile(getActivity(), mBabyProfile, null, new BabyApiManager.OnSyncFinishListener(){
            @Override
            public void done(BabyApiManager.SyncResult result) {
                if(result.isOK()){
                    // onBackPressed here reaches the host's override, which pops this fragment
                    // because it was pushed on the back stack.
                    getActivity().onBackPressed();
                    Util.showToast(getActivity(), getString(R.string.group_input_birth_growth_done_toast));
                } else {
                    Util.showToast(getActivity(), getString(R.string.fail_send));
                }
            }
        });
    }

    /**
     * Each value is parsed as a float. Text that does not parse becomes 0, and the result is
     * clamped to the range from 0 to its resource maximum; for example, "-3" becomes 0 and any
     * value above max_height becomes max_height.
     */
    private BabyProfile updateGrowthData(BabyProfile mBabyProfile){
        float valueHeight = 0, valueWeight = 0, valueHead = 0;

        // Clamp each value to the configured maximum
        int max_weight = mCtx.getResources().getInteger(R.integer.max_weight);
        int max_height = mCtx.getResources().getInteger(R.integer.max_height);
        int max_head = mCtx.getResources().getInteger(R.integer.max_head);

        if(etWeight.getEditString().equals("")) {
            etHeight.setEditString("");
            valueHeight = 0;
        } else {
            try {
                valueHeight = Float.parseFloat(etHeight.getEditString());
            } catch (Exception e) {
                valueHeight = 0;
            }
        }
        if(valueHeight < 0)
            valueHeight = 0;
        else if(valueHeight > max_height)
            valueHeight = max_height;

        // An empty weight is stored as 0; checkInput normally blocks this case before runSync gets
        // here.
        if(etWeight.getEditString().equals("")) {
            etWeight.setEditString("");
            valueWeight = 0;
        } else {
            try {
                valueWeight = Float.parseFloat(etWeight.getEditString());
            } catch (Exception e) {
                valueWeight = 0;
            }
        }
        if(valueWeight < 0)
            valueWeight = 0;
        else if(valueWeight > max_weight)
            valueWeight = max_weight;

        if(etHead.getEditString().equals("")) {
            etHead.setEditString("");
            valueHead = 0;
        } else {
            try {
                valueHead = Float.parseFloat(etHead.getEditString());
            } catch (Exception e) {
                valueHead = 0;
            }
        }
        if(valueHead < 0)
            valueHead = 0;
        else if(valueHead > max_head)
            valueHead = max_head;

        // Head and height share the system length unit and weight uses the system weight unit, so
        // the numbers are stored in whatever units the user has chosen rather than being
        // converted.
        mBabyProfile.setGrowthDataHead(new GrowthData.ValueWithUnit(valueHead, UnitUtils.getSystemLengthUnit(mCtx)));
        mBabyProfile.setGrowthDataHeight(new GrowthData.ValueWithUnit(valueHeight, UnitUtils.getSystemLengthUnit(mCtx)));
        mBabyProfile.setGrowthDataWeight(new GrowthData.ValueWithUnit(valueWeight, UnitUtils.getSystemWeightUnit(mCtx)));

        return mBabyProfile;
    }

    /**
     * Weight is the only required field; an empty weight shows a toast and stops the send, while
     * empty height and head are accepted and later stored as 0.
     */
    private boolean checkInput(){
        if(etWeight.getEditString() == null || etWeight.getEditString().length() > 0)
            return true;
        else {
            Util.showToast(getActivity(), getString(R.string.fail_not_input_weight), 0);
            return false;
        }
    }
}
