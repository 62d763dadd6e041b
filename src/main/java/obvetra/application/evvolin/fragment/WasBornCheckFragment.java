/*
 * Asks whether the baby is already born and routes the profile flow to match. initData takes the
 * temporary baby profile from ProfileActivity, or a new empty one when none exists. Each button
 * sets was_born on it, stores it back as the temporary profile and replaces this fragment with the
 * born-baby or the expecting-baby creation screen.
 */
package obvetra.application.evvolin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.backend.model.BabyProfile;

public class WasBornCheckFragment extends ProfileFragment {

    private static final String TAG = "WasBornCheckFragment";

    private SettingsUtil mSettingsUtil;
    /**
     * Shared with other steps through ProfileActivity's temporary profile, so values set earlier
     * are kept when was_born is added.
     */
    private BabyProfile mWillCreateBaby;

    public WasBornCheckFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setActivityToolbar() {
        // Unlike the user profile step, this screen shows the back button.
        mCallerActivity.showBackButton(true);
    }

    @Override
    public void initData() {
        mSettingsUtil = SettingsUtil.getInstance();
        mWillCreateBaby = ProfileActivity.getBabyProfileTempForCreateBaby();

        if (mWillCreateBaby == null) {
            mWillCreateBaby = new BabyProfile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containner, Bundle saveInstanceState) {
        super.onCreateView(inflater, containner, saveInstanceState);

        View root = inflater.inflate(R.layout.wasbornprofile, containner, false);

        Button btYes = (Button) root.findViewById(R.id.btYes);
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWillCreateBaby.setWas_born(true);
                // Storing the profile back before replacing the fragment lets the next screen read
                // it with was_born set, including when it was newly created in initData.
                ProfileActivity.putBabyProfileTempForCreateBaby(mWillCreateBaby);
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BABY, true);
            }
        });

        Button btNo = (Button) root.findViewById(R.id.btNo);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWillCreateBaby.setWas_born(false);
                ProfileActivity.putBabyProfileTempForCreateBaby(mWillCreateBaby);
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BEFORE_BABY, true);
            }
        });

        return root;
    }

}
