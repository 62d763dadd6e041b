/*
 * Shows a baby's vaccination schedule in a two-tab pager, a list tab and a status tab, backed by a
 * shared VaccineListProvider. The activity sets the provider up in onResume and clears it in
 * onPause. When the provider reports a change, every live tab fragment is marked stale and only
 * the visible one refreshes at once; a single-item update is uploaded in the background and its
 * dirty flag is cleared on success. A down-sync from the backend runs through a Handler guarded by
 * isDoingDownSync, started from the menu or automatically when the local status cursor is empty
 * and the baby's first sync has not happened. Alarm notifications reach the activity through
 * intents built by the static factories, and onNewIntent either switches baby or forwards the
 * vaccine id and index to the visible fragment.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.api.VaccineRecordSyncManager;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;
import obvetra.application.evvolin.ui.SlidingTabLayout;

public class VaccineActivity extends BabyChangeActivity implements
		VaccineListProvider.OnVaccineDataChangedListener {
	private static final String TAG = "VaccineActivity";
	@SuppressWarnings("unused")
	private String[] mEditTabTypes;
	static final String DAYS = "arg_days";
	/**
	 * Start values read from the launching intent; setInitialize copies them into every tab
	 * fragment's arguments, and onNewIntent resets id and index to null and -1 once it has handled
	 * an intent.
	 */
	private int mDays = 0;
	private String mVaccineId = null;
	private int mVaccineIndex = 0;

	// for tab-ed
	ViewPager mViewPager = null;
	/**
	 * Stays null until the first onResume calls initAdapters; onResume treats a null adapter or an
	 * empty visible slot as the signal to rebuild.
	 */
	MyViewPagerAdapter mViewPagerAdapter = null;
	SlidingTabLayout mSlidingTabLayout;

	/**
	 * Preferences key for the tab opened first; onCreate reads it with a default of the first tab.
	 */
	static final String PREF_KEY_CURRENT_TAB = "saved_tab";
	public static final String PREF = "evvolin_vaccine_pref";
	int mCurrentTabIndex = 0;

	private Toolbar mToolbar;
	ImageButton mCurrentBabyButton;

	/**
	 * Assigned in onResume before initAdapters runs, so every fragment that setInitialize prepares
	 * receives a non-null provider.
	 */
	private VaccineListProvider mProvider;
	private VaccineDatabaseHelper mDbHelper;

	/**
	 * Source of the export text; ExportTask fails while it is null.
	 */
	private VaccineListItem[] mTotalList;
	/**
	 * Keeps down-syncs from overlapping: the handler sets it before starting and the sync callback
	 * clears it; checkAndDownSyncFirst also reads it.
	 */
	private boolean isDoingDownSync = false;
	/**
	 * Any message starts a down-sync for the current baby unless one is already running; the
	 * message content is ignored, so every trigger goes through this one guard.
	 */
	private Handler mSyncHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (isDoingDownSync == false) {
				isDoingDownSync = true;
				final String babyId = BabyListManager.getInstance()
						.getCurrentBabyId();
				VaccineRecordSyncManager.getInstance().runSyncTask(
						VaccineActivity.this, babyId,
						new VaccineRecordSyncManager.OnSyncFinishListener() {

							@Override
							public void done(VaccineRecordSyncManager.SyncResult result) {
								// Cleared before the refresh so that a new sync can be requested
								// as soon as this one reports back.
								isDoingDownSync = false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Reloads the baby id captured when the sync started, even
										// if the user has switched baby since; the call is posted
										// to the UI thread.
										mProvider.notifyDatasetChanged(babyId,
												true);
									}
								});
								if (result.isOK()) {
									Util.showToast(VaccineActivity.this,
											getString(R.string.success_sync));
								} else {
									Util.showFailedToSyncToast(
											VaccineActivity.this,
											result.getErrorCode());
								}
							}
						});
			}
		}
	};

	/**
	 * Maps page 0 to the vaccine list and page 1 to the status view, and keeps the live fragment
	 * of each page so the activity can reach it for refresh, pause/resume and back handling.
	 */
	class MyViewPagerAdapter extends
			SlidingTabLayout.SlidingTabPagerAdapter {
		private String mTabTitles[];
		private VaccineFragment[] mFragments;
		private Context mCtx;

		public MyViewPagerAdapter(FragmentManager fm, Context ctx) {
			super(fm);
			mCtx = ctx;
			mTabTitles = new String[] {
					mCtx.getString(R.string.vaccine_day),
					mCtx.getString(R.string.vaccine_status) };
			// One slot per tab; instantiateItem fills a slot and destroyItem empties it.
			mFragments = new VaccineFragment[mTabTitles.length];
		}

		@Override
		public Fragment getItem(int pos) {
			VaccineFragment retFrag = null;
			// Any position other than 0 or 1 yields null and gets no setup.
			if (pos == 0) {
				retFrag = new VaccineListFragment();
			} else if (pos == 1) {
				retFrag = new VaccineStatusFragment();
			}

			if (retFrag != null)
				setInitialize(retFrag);
			return retFrag;
		}

		/**
		 * Gives a fragment its arguments (days, current baby, vaccine index and id), registers it
		 * for baby-change callbacks and hands it the provider. It runs from both getItem and
		 * instantiateItem, so a fragment the FragmentManager reuses also gets the current values.
		 */
		private void setInitialize(VaccineFragment frag) {
			Bundle args = new Bundle();
			args.putInt("days", mDays);
			args.putString("extra_baby_id", BabyListManager.getInstance()
					.getCurrentBabyId());
			args.putInt("extra_vaccine_index", mVaccineIndex);
			args.putString("extra_vaccine_id", mVaccineId);

			frag.setArguments(args);
			addOnBabyChangeListener(frag);
			frag.setVaccineListProvider(mProvider);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			VaccineFragment fragment = (VaccineFragment) super
					.instantiateItem(container, pos);
			// The slot is written before the null check, so a null result clears it.
			mFragments[pos] = fragment;
			if (fragment != null) {
				setInitialize(fragment);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int pos, Object object) {

			super.destroyItem(container, pos, object);
			// Emptying the slot makes getFragment return null, and every caller skips null
			// fragments.
			mFragments[pos] = null;
		}

		@Override
		public int getCount() {
			return mTabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			return mTabTitles[pos];
		}

		/**
		 * Returns null for an index out of range or a page not yet instantiated, for example
		 * getFragment(2) with two tabs.
		 */
		public VaccineFragment getFragment(int arg) {
			if (arg >= 0 && arg < getCount())
				return mFragments[arg];
			else
				return null;
		}
	}

	/**
	 * Runs after onCreate, so mToolbar and the support action bar already exist when the title and
	 * back arrow are set.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TextView title = (TextView) mToolbar.findViewById(R.id.toolbarTitle);
		title.setText(getString(R.string.vaccination));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContents(R.layout.vaccine_activity);
		setAdsContainer(R.id.ads_in);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// With a non-null parent the inflater attaches the layout and returns that parent, so the
		// baby icon is looked up inside the toolbar.
		ViewGroup root = (ViewGroup) getLayoutInflater().inflate(
				R.layout.growth_button_on_toolbar, mToolbar);
		mCurrentBabyButton = (ImageButton) root.findViewById(R.id.babyIcon);
		mCurrentBabyButton.setOnClickListener(onBabyChangeClickListener);
		setCurrentBabyImage(BabyListManager.getInstance()
				.getCurrentBabyListItem());
		findViewById(R.id.baby_change_list_content).setOnClickListener(
				onBabyListLayoutClickListener);

		// These extras are read only at creation; with SINGLE_TOP, later intents reach onNewIntent
		// instead.
		Intent startIntent = getIntent();
		mDays = startIntent.getIntExtra("days", 0);
		mVaccineId = startIntent.getStringExtra("extra_vaccine_id");
		mVaccineIndex = startIntent.getIntExtra("extra_vaccine_index", 0);

		// Mode 0 is private mode.
		SharedPreferences prefs = getSharedPreferences(PREF, 0);
		mCurrentTabIndex = prefs.getInt(PREF_KEY_CURRENT_TAB, 0);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator,
				android.R.id.text1);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(
				R.color.lightBlue));
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int i, float v, int i2) {

					}

					@Override
					public void onPageSelected(int i) {
						// Resume the selected page's fragment and pause the others.
						for (int j = 0; j < mViewPagerAdapter.getCount(); j++) {
							VaccineFragment frag = mViewPagerAdapter
									.getFragment(j);
							if (frag != null) {
								if (j == i) {
									frag.onViewPagerResume();
								} else {
									frag.onViewPagerPause();
								}
							}
						}
					}

					@Override
					public void onPageScrollStateChanged(int i) {

					}
				});

		// Disable drag opening gesture of NavigationView.
		getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Must run after mProvider is set, because the adapter passes the provider to each fragment;
	 * it also restores the saved tab before linking the tab strip.
	 */
	private void initAdapters() {
		mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager(),
				this);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setCurrentItem(mCurrentTabIndex);
		mSlidingTabLayout.setViewPager(mViewPager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean hasMenu = super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.vaccine_menu, menu);
		return hasMenu;
	}

	/**
	 * Shared debounce for every menu item, including up navigation: a tap at 5000 ms and another
	 * at 5600 ms elapsed are 600 ms apart, so the second is consumed and ignored.
	 */
	private long mLastClickTime = 0;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// skip rapid duplicated click events.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			Log.w(TAG, "skip because of rapid duplicated click");
			return true;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		int id = item.getItemId();
		switch (id) {
		case R.id.ID_DOWN_SYNC:
			// Goes through the handler so a manual sync obeys the same overlap guard.
			mSyncHandler.sendEmptyMessage(0);
			return true;
		case R.id.ID_NOTICE:
			showNoticeDialog();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
			getDrawerLayout().closeDrawer(Gravity.LEFT);
		} else {
			VaccineFragment vFrag = mViewPagerAdapter
					.getFragment(mViewPager.getCurrentItem());

			if (vFrag != null) {
				if (vFrag.allowBack()) {
					super.onBackPressed();
				} else {
					return;
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Uploads one changed item. On success the dirty flag is set to 0 using the baby, vaccine and
	 * index returned by the server; on failure a toast shows the error code. Either way the item's
	 * baby is reloaded so the list shows the new state.
	 */
	private void runUploadTask(final VaccineListItem item) {
		VaccineRecordSyncManager.runUpdateTask(this, item,
				new VaccineRecordSyncManager.UpdateVaccineTask.OnFinish() {

					@Override
					public void done(VaccineRecordSyncManager.SyncResult result,
							VaccineItemResult vaccineItem) {
						if (result.isOK()) {
							// Update dirty flag.
							mDbHelper
									.updateDirty(vaccineItem.getBaby_oid(),
											vaccineItem.getVaccine_id(),
											vaccineItem.getVaccine_index(), 0);
						} else {
							Util.showFailedToSyncToast(VaccineActivity.this,
									result.getErrorCode());
						}
						mProvider.notifyDatasetChanged(item.getBaby_oid(), true);
					}
				});
	}

	/**
	 * Two-button dialog whose OK button is relabelled as retry and reruns runUploadTask for the
	 * same item; cancel only dismisses.
	 */
	private void showFailUploadVaccineItem(final VaccineListItem item) {
		final Dialog dialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_msg);

		tvTitle.setText(getString(R.string.fail_upload_vaccine_title));
		tvMessage.setText(getString(R.string.fail_upload_vaccine_message));

		dialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button button = (Button) dialog.findViewById(R.id.btOk_button);
		button.setText(getString(R.string.retry));
		button.setTextColor(getResources().getColor(R.color.primaryBlue));

		dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				runUploadTask(item);
			}
		});

		dialog.show();
	}

	/**
	 * Full-screen notice dialog. Both buttons dismiss it, and the key listener returns true for
	 * every key, so Back dismisses and all other keys are consumed.
	 */
	private void showNoticeDialog() {
		final Dialog dialog = new Dialog(this,
				R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_notice_vaccine);
		dialog.findViewById(R.id.btCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.btClose).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});

		TextView tvLink = (TextView) dialog.findViewById(R.id.tvLink);
		// Linkify appends the transformed match to the scheme; returning an empty string makes
		// every match link to the scheme resource string alone.
		Linkify.TransformFilter filter = new Linkify.TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				return "";
			}
		};

		// Text in tvLink matching the pattern resource becomes a link.
		Linkify.addLinks(tvLink, Pattern.compile(getString(R.string.vaccine_notice_dialog_message_pattern)),
				getString(R.string.vaccine_notice_dialog_message_link),
				null, filter);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps the dialog's other window settings while only
		// size and gravity change.
		params.copyFrom(dialog.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.CENTER;

		dialog.getWindow().setAttributes(params);
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Order matters: the provider is initialized and this activity registered as its listener
		// before initAdapters, so fragments created there get a ready provider.
		mDbHelper = VaccineDatabaseHelper.getInstance(getApplicationContext());
		mProvider = VaccineListProvider.getInstance(getApplicationContext());
		mProvider.init();
		mProvider.setOnVaccineDataChangedListener(this);

		boolean cameFromFirstTime = false;
		// The adapter is rebuilt on first resume or when the visible page's fragment is gone, and
		// cameFromFirstTime is then passed to the provider for the reload.
		if (mViewPagerAdapter == null
				|| mViewPager == null
				|| mViewPagerAdapter.getFragment(mViewPager.getCurrentItem()) == null) {
			initAdapters();
			cameFromFirstTime = true;
		}
		String babyId = BabyListManager.getInstance().getCurrentBabyId();
		mProvider.notifyDatasetChanged(babyId, cameFromFirstTime);

		// Runs after the reload so it reads the status cursor of the current baby.
		checkAndDownSyncFirst();
		
		// When isFirstShowNoticeDialog returns false the notice is shown and the current time is
		// stored through putFirstShowNoticeDialog.
		if (!Vaccine.isFirstShowNoticeDialog()) {
			showNoticeDialog();
			Vaccine.putFirstShowNoticeDialog(System.currentTimeMillis());
		}
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause; the next onResume calls init again.
		mProvider.clear();
		super.onPause();
	}

	@Override
	public void onChanged(String babyId, VaccineListItem[] totalList) {
		if (mViewPagerAdapter != null) {
			for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
				VaccineFragment frag = mViewPagerAdapter.getFragment(i);
				if (frag != null) {
					frag.setNeedRefresh(true);
				}
			}
			VaccineFragment frag = mViewPagerAdapter
					.getFragment(mViewPager.getCurrentItem());
			if (frag != null) {
				frag.setVaccineListProvider(mProvider);
				frag.requstRefresh();
				frag.setNeedRefresh(false);
			}
		}
	}

	@Override
	public void onUpdated(String babyId, VaccineListItem item) {
		runUploadTask(item);
	}

	private void setCurrentBabyImage(BabyListItem baby) {
		// Both branches crop to a circle; a baby without an image gets the default profile
		// drawable.
		if (baby.isImageAvailable()) {
			Glide.with(this)
					.load(baby.getDownloadedImageForIcon())
					.bitmapTransform(
							new CropCircleTransformation(new CustomBitmapPool()))
					.into(mCurrentBabyButton);
		} else {
			Glide.with(this).load(R.drawable.icn_profile_default)
					.bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
					.into(mCurrentBabyButton);
		}
	}

	@Override
	protected void onBabySelected(BabyListItem baby) {
		super.onBabySelected(baby);

		setCurrentBabyImage(baby);
		mProvider.notifyDatasetChanged(baby.getBabyId(), true);
		checkAndDownSyncFirst();
		broadcastBabyChanged();
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, VaccineActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance and delivers the intent to
		// onNewIntent instead of creating a new activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	public static Intent createIntentFromAlarm(Context context, String babyId,
            String vaccineId, String vaccineName, int index, int totalIndex) {
	    return VaccineActivity.addExtraVaccineInfoFromAlarm(VaccineActivity.createIntent(context),
	            babyId, vaccineId, vaccineName, index, totalIndex);
	}

	public static Intent createIntentFromAlarm(Context context, VaccineAlarmItem item) {
	  return VaccineActivity.addExtraVaccineInfoFromAlarm(VaccineActivity.createIntent(context), item);
	}

	public static Intent addExtraVaccineInfoFromAlarm(Intent intent, String babyId,
			String vaccineId, String vaccineName, int index, int totalIndex) {
		// onNewIntent checks this marker.
		intent.putExtra("alarm_msg_type", Constant.ALARM_MSG_KEY_VACCINE_COMPLETE);
		// Keys read back by onNewIntent: baby id, vaccine id and index; the name and total index
		// are carried along with them.
		intent.putExtra("extra_baby_id", babyId);
		intent.putExtra("extra_vaccine_id", vaccineId);
		intent.putExtra("extra_vaccine_name", vaccineName);
		intent.putExtra("extra_vaccine_index", index);
		intent.putExtra("extra_vaccine_total_index", totalIndex);
		return intent;
	}
	
	/**
	 * Unpacks the alarm item into the same extras as the overload above.
	 */
	public static Intent addExtraVaccineInfoFromAlarm(Intent intent, VaccineAlarmItem item) {
	  return addExtraVaccineInfoFromAlarm(intent, item.getBaby_id(), item.getVaccine_id(),
	  		item.getVaccine_name(), item.getIndex(), item.getTotalIndex());
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.w(TAG, "onNewIntent called!");

		// Intents without the alarm marker read as -1 and skip straight to the reset at the end.
		int type = intent.getIntExtra("alarm_msg_type", -1);
		if (type == Constant.ALARM_MSG_KEY_VACCINE_COMPLETE) {
			String babyId = BabyListManager.getInstance().getCurrentBabyId();
			String selectedBabyId = intent
					.getStringExtra("extra_baby_id");
			// Nothing happens unless both the current and the requested baby ids are present.
			if (selectedBabyId != null && babyId != null) {
				if (!babyId.equals(selectedBabyId)) {
					BabyListItem selectedBaby = BabyListManager.getInstance()
							.getBabyListItem(selectedBabyId);
					// An alarm for a baby no longer in the list shows a toast and closes the
					// activity.
					if (selectedBaby == null) {
						Util.showToast(VaccineActivity.this, getString(R.string.fail_not_exist_selected_baby));
						finish();
					} else {
						// When the baby differs, the baby is switched; the vaccine id and index
						// from this intent are not forwarded in this branch.
						onBabySelected(selectedBaby);
					}
				} else {
					mVaccineId = intent.getStringExtra("extra_vaccine_id");
					// Defaults to -1 when the intent carries no index.
					mVaccineIndex = intent.getIntExtra(
							"extra_vaccine_index", -1);

					if (mViewPagerAdapter != null && mViewPager != null) {
						VaccineFragment frag = mViewPagerAdapter
								.getFragment(mViewPager.getCurrentItem());
						if (frag != null) {
							if (!frag.isDetached()) {
								Bundle args = new Bundle();
								args.putInt(
										"extra_vaccine_index",
										mVaccineIndex);
								args.putString(
										"extra_vaccine_id",
										mVaccineId);
								// putAll merges into existing arguments, so keys such as days are
								// kept.
								if (frag.getArguments() != null) {
									frag.getArguments().putAll(args);
								} else {
									frag.setArguments(args);
								}
							}
						}
					}
				}
			}
		}

		// Reset in every case so the alarm target is not copied into fragments that setInitialize
		// prepares later.
		mVaccineId = null;
		mVaccineIndex = -1;
	}

	/**
	 * Starts a down-sync only when none is running, the status cursor exists and has no rows, and
	 * the manager reports that the current baby's first sync is not done, for example a new baby
	 * with no local records.
	 */
	protected void checkAndDownSyncFirst() {
		Cursor result = mProvider.getVaccineStatusCursor();
		
		boolean readyToDoTransaction = false;
		if (isDoingDownSync == false && result != null
				&& result.getCount() == 0) {
			readyToDoTransaction = true;
		}

		VaccineRecordSyncManager target = VaccineRecordSyncManager
				.getInstance();
		final String babyId = BabyListManager.getInstance().getCurrentBabyId();
		if (readyToDoTransaction && !isDoingDownSync
				&& !target.getFirstSyncDone(babyId)) {
			mSyncHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Toggles the baby picker inside the container: it is inflated and shown when absent, removed
	 * and hidden when present. Picking a baby closes the picker before onBabySelected runs.
	 */
	private View.OnClickListener onBabyChangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout changeMenuLayout = (LinearLayout) findViewById(R.id.baby_change_list_content);
			View popup = changeMenuLayout.findViewById(R.id.baby_change_list);
			if (popup == null) {
				changeMenuLayout.addView(inflater.inflate(R.layout.baby_change_list, null));
				ListView listView = (ListView) changeMenuLayout.findViewById(R.id.baby_change_list);
				// Called before mBabyListAdapter is read on the next line; its return value is not
				// used here.
				getBabyListAdapter();
				listView.setAdapter(mBabyListAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						View popup = changeMenuLayout.findViewById(R.id.baby_change_list);
						if (popup != null) {
							changeMenuLayout.removeView(popup);
						}
						changeMenuLayout.setVisibility(View.GONE);
						onBabySelected(mBabyListAdapter.getItemAt(i));
					}
				});
				changeMenuLayout.setVisibility(View.VISIBLE);
			} else {
				changeMenuLayout.removeView(popup);
				changeMenuLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Tapping the container outside the list closes the picker.
	 */
	private View.OnClickListener onBabyListLayoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			LinearLayout popupParent = (LinearLayout) findViewById(R.id.baby_change_list_content);
			View popup = popupParent.findViewById(R.id.baby_change_list);
			if (popup != null) {
				popupParent.removeView(popup);
			}

			popupParent.setVisibility(View.GONE);
		}
	};

	/**
	 * Builds a plain-text summary of mTotalList in the background and offers it through a share
	 * chooser, with a spinner that cannot be cancelled in the meantime.
	 */
	class ExportTask extends AsyncTask<Void, String, Boolean> {
		private ProgressDialog progressDialog;
		private Activity activity;
		private StringBuffer bf;
		
		public ExportTask(final Activity activity) {
			this.activity = activity;
			progressDialog = new ProgressDialog(activity);
		}

		@Override
		protected void onPreExecute() {
			// With the activity gone the dialog is never shown, so onPostExecute checks isShowing
			// before dismissing.
			if (!Util.isActivityAlive(activity)) {
				return;
			}

			progressDialog.setMessage(activity
					.getString(R.string.doing_sync));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (mTotalList == null) return false;

			long birthday = BackendUtil.getBirthdayCalendar().getTimeInMillis();
			boolean isBirthdaySet = BackendUtil.isBirthdaySet();

			// An unset birthday is passed to the helpers as 0.
			if (!isBirthdaySet)
				birthday = 0;

			bf = new StringBuffer();
			Context context = activity.getApplicationContext();
			for (VaccineListItem item : mTotalList) {
				// flu_laiv entries are left out when the helper reports them as past this year's
				// period start.
				if ("flu_laiv".equals(item.getVaccine_id())
						&& VaccineListItemHelper.isOverThisYearPeriodStart(
								context, birthday, item))
					continue;
				// Each entry reads "[name] type", then status, then the recommended period, then
				// optional shot-date and memo lines, and ends with a blank line.
				bf.append("[");
				bf.append(VaccineListItemHelper.getVaccineNameString(context,
						item.getVaccine_name(), item.getIndex(),
						item.getTotal_index()));
				bf.append("] ");
				bf.append(VaccineListItemHelper.getTypeString(context,
						item.getType()));
				bf.append("\n");
				bf.append(VaccineListItemHelper.getStatusString(
						context, item.getStatus(), false));
				bf.append("\n");
				bf.append(context
						.getString(R.string.vaccine_recommend));
				bf.append(VaccineListItemHelper
						.getRecommendDurationString(context, birthday,
								item));
				bf.append("\n");
				if ("shot".equals(item.getStatus())) {
					bf.append(context.getString(R.string.vaccine_shot));
					// A shot time equal to its own day start, as computed by
					// getStartMillisFromDayMillis, prints as a date only; any other time prints
					// date and time in the device's 12- or 24-hour format.
					if (EvvoLinUtils
							.getStartMillisFromDayMillis(item
									.getShot_millis()) == item
							.getShot_millis()) {
						bf.append(EvvoLinUtils
								.getVaccineDateString(item.getShot_millis()));
					} else {
						bf.append(EvvoLinUtils
								.getVaccineDateAndTimeString(
										item.getShot_millis(),
										Util.is24Format(getApplicationContext())));
					}
					bf.append("\n");
				}
				if (!TextUtils.isEmpty(item.getMemo())) {
					bf.append(context.getString(R.string.vaccine_memo));
					bf.append(item.getMemo());
					bf.append("\n");
				}
				bf.append("\n");
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (!Util.isActivityAlive(activity)) {
				return;
			}

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// A null list returns false, and that case as well as a missing buffer shows the
			// failure toast instead of sharing.
			if (!isSuccess || bf == null) {
				Util.showToast(activity, activity.getString(R.string.fail_export_vaccine), Toast.LENGTH_SHORT);
				return;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string._evvolin_share_));
			shareIntent.putExtra(Intent.EXTRA_TEXT, bf.toString());
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent,
					VaccineActivity.this.getString(R.string.select_where_to_send)));
		}
	}
	
	@Override
	protected int getCurrentNavItemID() {
		return -1;
	}
}
