/*
 * Hosts the growth report for the currently selected baby. On creation it refuses to open, with a
 * toast, when there is no current baby, the baby is not born yet, or the birth falls at or after
 * the start of today. In those cases it finishes before any fragment is shown. The report fragment
 * is placed without a back-stack entry, while the birth-input fragment is pushed on the back
 * stack, so Back first returns to the report and only then finishes the activity. A notice dialog
 * is reachable from the options menu.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;

public class GrowthReportActivity extends BaseActivity {
    private final String TAG = "GroupGrowth";
    private Toolbar mToolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.group_report_activity);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Each early exit calls finish and then returns, so showFragment is never reached for a
        // baby without valid report days.
        BabyListItem mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();

        if(mCurrentBaby == null){
            Util.showToast(this, getString(R.string.fail_current_baby));
            finish();
            return;
        }

        // Today's start is the cut-off, so a baby born earlier today is still rejected because the
        // report needs at least one whole day.
        long mTodayMillis = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());
        if(!mCurrentBaby.getBabyProfileResult().isWas_born()
                || mCurrentBaby.getBabyProfileResult().getBirthMillisInCurrentTimezone() >= mTodayMillis
                ) {
            Util.showToast(this, getString(R.string.fail_not_invalid_growth_report_days));
            finish();
            return;
        }

        showFragment();
    }

    @Override
    public void onResume(){
        super.onResume();
        runSync();
    }

    public void runSync(){
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * The toolbar is configured here, after onCreate has set it as the support action bar; an
     * activity finished early in onCreate may still reach this point with mToolbar already
     * assigned.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mToolbar.setTitle(getString(R.string.growth_report_title));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.growth_report_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Clearing before inflating stops the notice item from being added twice, because
        // onCreateOptionsMenu already inflated the same menu.
        menu.clear();
        this.getMenuInflater().inflate(R.menu.growth_report_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.ID_NOTICE:
                showNoticeDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * SINGLE_TOP reuses the activity if it is already on top of the task instead of stacking a
     * second copy.
     */
    private static void callActivity(Activity activity) {
        Intent i = new Intent(activity, GrowthReportActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }

    /**
     * Added to the back stack so onBackPressed pops back to the report. commitAllowingStateLoss
     * lets the swap go through even after the activity state is saved, at the cost of possibly
     * losing it on restore.
     */
    public void showBirthGriwthInputFragment(){
        GrowthReportBirthInputFragment mFragment = GrowthReportBirthInputFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.fragment_area, mFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Not added to the back stack, so this fragment is the base that Back cannot pop.
     */
    public void showFragment(){
        GrowthReportFragment mFragment = new GrowthReportFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.fragment_area, mFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        FragmentManager mFragManager = getSupportFragmentManager();
        if(mFragManager.getBackStackEntryCount() > 0)
            mFragManager.popBackStack();
        else
            finish();
    }

    private void showNoticeDialog(){
        final Dialog dialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_notice_growth_report);
        dialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Returning true for every key consumes all key events while the dialog is open; only Back
        // has an effect, and it dismisses.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK)
                    dialog.dismiss();
                return true;
            }
        });

        // Copies the window's current attributes first so that only size and gravity change,
        // making the transparent-background dialog fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window mWindow = dialog.getWindow();
        lp.copyFrom(mWindow.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        mWindow.setAttributes(lp);
        dialog.show();
    }

    @Override
    protected int getCurrentNavItemID() { return R.id.growth_report; }
}
