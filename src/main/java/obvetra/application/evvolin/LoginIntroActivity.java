/*
 * Shows a five-page swipeable intro whose last page has register and login buttons, and keeps a
 * row of dot indicators in step with the selected page. Register and Login are opened for a
 * result. A returned code other than the register and back codes is saved in the "evvolin_pref"
 * preferences and also passed on with setResult. The next onResume reads that saved code and
 * finishes with it if it is above zero; otherwise it calls BackendApi.deleteUserAndBabyDatas.
 * onStop clears the saved code, so it only lasts from one onActivityResult to the onResume that
 * follows.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import obvetra.application.evvolin.backend.api.BackendApi;

public class LoginIntroActivity extends StandaloneBaseActivity {

  /**
   * Sets how many indicator dots are built; IntroAdapter.getCount returns its own literal 5, so
   * both must change together.
   */
  private static final int COUNT_PAGES_OF_INTRO = 5;

  private static final String TAG = "LoginIntroActivity";

  private static final String PREF_KEY_RESULT_CODE_FOR_STEP1 = "PrefKeyResultCodeForStep1";
  /**
   * Stored in the "evvolin_pref" file so the value outlasts the gap between onActivityResult and
   * the next onResume. apply() writes to disk in the background, but the next read already sees
   * the value.
   */
  public static void setResultCodeForStep1(Context context, int result_code) {
    SharedPreferences prefs = context.getSharedPreferences(
        "evvolin_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_RESULT_CODE_FOR_STEP1, result_code).apply();
  }

  /**
   * Returns -1 when the key is absent, which onResume treats the same as any code of zero or
   * below.
   */
  public static int getResultCodeForStep1(Context context) {
    int ret = -1;
    SharedPreferences prefs = context.getSharedPreferences(
        "evvolin_pref", Context.MODE_PRIVATE);
    if (prefs.contains(PREF_KEY_RESULT_CODE_FOR_STEP1)) {
      ret = prefs.getInt(PREF_KEY_RESULT_CODE_FOR_STEP1, -1);
    }
    return ret;
  }

  /**
   * Called from onStop so a code saved for one return is not read again on a later resume.
   */
  public static void removeResultCodeForStep1(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(
        "evvolin_pref", Context.MODE_PRIVATE);

    if (prefs.contains(PREF_KEY_RESULT_CODE_FOR_STEP1)) {
      prefs.edit().remove(PREF_KEY_RESULT_CODE_FOR_STEP1).apply();
    }
  }

  public static final String EXTRA_IS_MODECHANGE = "extra_modechange";

  /**
   * A child returning this code makes this activity open Register itself instead of passing the
   * code on.
   */
  public static final int RESULT_GO_REGISTER = 707;

  private ViewPager mViewPager;
  private ViewGroup vgBottomPages;
  private int mCountOfPages = 0;

  private int mCurrentPage = 0;

  /**
   * Shared by both buttons, so a tap on either within 1000 ms of the last accepted tap is dropped.
   */
  private long mLastClickTime = 0;

  private boolean isModeChange = false;

  private long backKeyPressedTime = 0;

  @Override
  public void onBackPressed() {
    // Without the mode-change extra the back press does nothing, because super.onBackPressed is
    // never called.
    if (isModeChange) {
      setResult(ModeChangeActivity.RESULT_BACK);
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // A window feature must be requested before content is added, so this comes before
    // super.onCreate and setContentView.
    this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    isModeChange = getIntent().getBooleanExtra(EXTRA_IS_MODECHANGE, false);

    setContentView(R.layout.activity_login_intro);

    mCountOfPages = COUNT_PAGES_OF_INTRO;

    mViewPager = (ViewPager) findViewById(R.id.intro_view_pager);
    vgBottomPages = (ViewGroup) findViewById(R.id.page_indicator);

    IntroAdapter introAdapter = new IntroAdapter();

    mViewPager.setAdapter(introAdapter);
    mViewPager.setPageMargin(0);
    // Keeps one page on each side alive; pages further away go through destroyItem and are
    // inflated again when revisited.
    mViewPager.setOffscreenPageLimit(1);
    mViewPager.addOnPageChangeListener(viewPagerChangedListener);
    // Each dot is an 8dp square with 4dp side margins; setVgBottomPages uses the number of dots to
    // find the last page.
    for (int i = 0; i < mCountOfPages; i++) {
      View page = new View(getApplicationContext());
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          (int) Util.dpToPx(getApplicationContext(), 8),
          (int) Util.dpToPx(getApplicationContext(), 8));
      layoutParams.setMargins((int) Util.dpToPx(getApplicationContext(), 4), 0,
          (int) Util.dpToPx(getApplicationContext(), 4), 0);
      page.setLayoutParams(layoutParams);
      page.setBackgroundResource(R.drawable.circle_alpha);
      vgBottomPages.addView(page);
    }

    mCurrentPage = 0;
    // Page 0 hides the indicator row and makes the first dot white.
    setVgBottomPages(mCurrentPage);

    Util.sendGAScreenName(getApplication(), getClass().getSimpleName());
  }

  @Override
  public void onStart() {
    super.onStart();
    Util.reportAnalyticsActivityStart(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only a code above zero finishes the activity; codes of zero or below take the else branch.
    int result_step1 = getResultCodeForStep1(getApplicationContext());
    if (result_step1 > 0) {
      setResult(result_step1);
      finish();
    } else {
      // 刪除寶寶與用戶資料
      BackendApi.deleteUserAndBabyDatas(getApplicationContext(), true, false, false,
          false);
    }

    if (mViewPager != null) {
      // Restores the page last recorded by setVgBottomPages after the pager comes back into view.
      mViewPager.setCurrentItem(mCurrentPage);
    }
  }

  @Override
  public void onStop() {
    removeResultCodeForStep1(getApplicationContext());
    Util.reportAnalyticsActivityStop(this);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    mViewPager.removeOnPageChangeListener(viewPagerChangedListener);

    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int result, Intent data) {
    super.onActivityResult(requestCode, result, data);
    // requestCode is ignored, since Register and Login both use 100. For example, Login returning
    // 3 saves 3 and sets it as this activity's result, and the onResume that follows finishes with
    // 3. The mode-change back code is neither saved nor forwarded.
    if (result == RESULT_GO_REGISTER) {
      startActivityRegister();
    } else if (result != ModeChangeActivity.RESULT_BACK) {
      setResultCodeForStep1(getApplicationContext(), result);
      setResult(result);
    }
  }

  /**
   * With five dots, pages 0 and 4 hide the row, while on pages 1 to 3 it is shown with dot i white
   * and the rest alpha. Visibility is only set when it differs from the current value.
   */
  private void setVgBottomPages(int currentPage) {

    final int c = vgBottomPages.getChildCount();
    int v = vgBottomPages.getVisibility();
    // indicator is hidden on the first and last page
    if ((currentPage == 0) || (currentPage == c - 1)) {
      if (v != View.GONE) {
        vgBottomPages.setVisibility(View.GONE);
      }
    } else {
      if (v != View.VISIBLE) {
        vgBottomPages.setVisibility(View.VISIBLE);
      }
    }
    for (int i = 0; i < c; i++) {
      View view = vgBottomPages.getChildAt(i);
      if (i == currentPage) {
        view.setBackgroundResource(R.drawable.circle_white);
      } else {
        view.setBackgroundResource(R.drawable.circle_alpha);
      }
    }
    // onResume reads this value to move the pager back to the same page.
    mCurrentPage = currentPage;
  }

  private ViewPager.OnPageChangeListener viewPagerChangedListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
      setVgBottomPages(index);
    }
  };

  /**
   * Builds each intro page from its own layout on demand; only position 4 gets button handlers.
   */
  class IntroAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return 5;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      // instantiateItem returns the page view itself as the key, so equality with the view
      // identifies it.
      return arg0.equals(arg1);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
    }

    @Override
    public Parcelable saveState() {
      return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Object instantiateItem(ViewGroup arg0, int pos) {

      View v = null;
      switch (pos) {
        case 0:
          // The layout is inflated with no parent and then added to the container below.
          v = View.inflate(arg0.getContext(), R.layout.loginintro_0, null);
          break;
        case 1:
          v = View.inflate(arg0.getContext(), R.layout.loginintro_1, null);
          break;
        case 2:
          v = View.inflate(arg0.getContext(), R.layout.loginintro_2, null);
          break;
        case 3:
          v = View.inflate(arg0.getContext(), R.layout.loginintro_3, null);
          break;
        case 4:
          v = View.inflate(arg0.getContext(), R.layout.loginintro_4, null);
          ((Button) v.findViewById(R.id.btRegister)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              if (SystemClock.elapsedRealtime() - mLastClickTime
                  < 1000L) {
                Log.w(TAG, "skip because of rapid duplicated click");
                return;
              }
              mLastClickTime = SystemClock.elapsedRealtime();

              startActivityRegister();
            }
          });

          ((Button) v.findViewById(R.id.btLogin)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              if (SystemClock.elapsedRealtime() - mLastClickTime
                  < 1000L) {
                Log.w(TAG, "skip because of rapid duplicated click");
                return;
              }
              mLastClickTime = SystemClock.elapsedRealtime();

              startActivityLogin();
            }
          });
          break;
      }
      // Adding at index 0 puts the page behind any children already in the container; the view is
      // returned as the page key.
      arg0.addView(v, 0);

      return v;
    }

    @Override
    public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
      // The key object is the page view, so it can be removed directly.
      arg0.removeView((View) arg2);
    }

    @Override
    public void startUpdate(View arg0) {
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      if (observer != null)
        super.unregisterDataSetObserver(observer);
    }
  }

  private void startActivityRegister() {
    // SINGLE_TOP keeps a second Register from being stacked if one is already on top.
    Intent intent = new Intent(LoginIntroActivity.this, RegisterActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivityForResult(intent, 100);
  }

  private void startActivityLogin() {
    Intent intent = new Intent(LoginIntroActivity.this, LoginActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivityForResult(intent, 100);
  }
}
