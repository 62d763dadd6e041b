/*
 * Shows one thread's comments as a paged list and lets the user post, reply, edit and delete
 * comments through ActivityRecordSyncManager. List loads, uploads and deletes all report to one
 * shared listener. That listener clears the adapter when the start index is zero, appends the
 * returned page and stores the next start index; when the returned index equals the requested one,
 * the list is treated as complete. The fields mNextStartIndex, isLast, mOrderType, mIsDoingSync
 * and mActionType carry state between the request methods and that listener, so each action resets
 * the index and end flag before it asks for data. onCreateView must run before onResume, because
 * the toolbar, the input manager and the write manager used there are set up in onCreateView.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.data.thread.ThreadCommentAdapter;
import obvetra.application.evvolin.dialog.thread.CommentEditDialog;
import obvetra.application.evvolin.dialog.thread.CommentReplyDialog;
import obvetra.application.evvolin.ui.thread.CommentContextMenu;
import obvetra.application.evvolin.ui.thread.CommentContextMenuManager;
import obvetra.application.evvolin.ui.thread.CommentWriteManager;

public class ThreadCommentListFragment extends ThreadFragment {
	private final String TAG = "ThreadList";
	private Toolbar toolbar;
	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ViewGroup mContentView;
	private Context mCtx;
	private View mRootView;
	private String thread_oid;
	/**
	 * Time of the last accepted send tap, taken from SystemClock.elapsedRealtime, so it is not
	 * affected by changes to the wall clock.
	 */
	private long mLastClickTime = 0;
	private RadioGroup mRgOrder;
	// 1: oldest first, -1: most recent first
	private int mOrderType = 1;
	/**
	 * Comes from the fragment arguments; when true, the next onResume focuses the comment box and
	 * opens the keyboard once.
	 */
	private boolean writeMode = false;
	private ThreadCommentAdapter mThreadAdapter;
	private final int ACTION_DEFAULT = 0;
	private final int ACTION_UPLOAD_COMMENT = 4;
	private final int ACTION_REMOVE_COMMENT = 5;
	private final int ACTION_EDIT_COMMENT = 6;
	/**
	 * Records which action started the pending request, so the shared listener can choose the
	 * toast and refreshUI can choose the scroll target.
	 */
	private int mActionType = ACTION_DEFAULT;
	/**
	 * Start index for the next list request; it is reset to 0 whenever the list must be rebuilt
	 * from the first page.
	 */
	private int mNextStartIndex;
	private CommentWriteManager writeManager;
	/**
	 * True while an upload is in flight; it stops the bottom-of-list scroll from loading more
	 * pages.
	 */
	private boolean isWritingComment = false;
	private boolean mIsDoingSync = false;
	/**
	 * Minimum gap in milliseconds between two accepted send taps.
	 */
	private static long NOT_TOUCH_TIME_MILLI = 1000;
	/**
	 * Set once the server returns the same index that was requested; runSync then sends no more
	 * list requests.
	 */
	private boolean isLast;
	private InputMethodManager imm;

	public ThreadCommentListFragment() {

	}

	/**
	 * initFromIntent reads these two keys back when the view is created.
	 */
	static ThreadCommentListFragment newInstance(String oid, boolean writeMode) {
		ThreadCommentListFragment f = new ThreadCommentListFragment();
		Bundle b = new Bundle();
		b.putString("extra_thread_oid", oid);
		b.putBoolean("extra_thread_write_mode", writeMode);
		f.setArguments(b);
		return f;
	}

	public void setThreadId(String oid) {
		this.thread_oid = oid;
	}

	public void startWriteMode(boolean write) {
		this.writeMode = write;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used to get the input manager and to inflate the empty-list
		// placeholder.
		mCtx = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must run before onResume, which reads writeMode.
		initFromIntent();

		imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every new view starts paging again from the first page.
		this.mNextStartIndex = 0;
		isLast = false;

		mRootView = inflater.inflate(R.layout.thread_comment_list_fragment, container, false);
		// Returning true consumes any touch that reaches the root view, so it is not dispatched
		// further.
		mRootView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
        });

		mContentView = (ViewGroup) mRootView.findViewById(R.id.main);
		toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);

		mRgOrder = (RadioGroup) mRootView.findViewById(R.id.rgOrder);
		RadioButton rDefault = (RadioButton) mRootView.findViewById(R.id.older);

		// Checked before the listener is attached, so this default selection does not trigger a
		// sync; it matches mOrderType = 1.
		rDefault.setChecked(true);
		mRgOrder.setOnCheckedChangeListener(mRadioGroupListener);

		View writeWrap = mRootView.findViewById(R.id.layoutComment);
		writeManager = new CommentWriteManager(getActivity(), writeWrap, getResources().getInteger(R.integer.max_thread_comment_length),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 중복 클릭 처리.
						if ((SystemClock.elapsedRealtime() - mLastClickTime) < NOT_TOUCH_TIME_MILLI) {
							return;
						}
						mLastClickTime = SystemClock.elapsedRealtime();

						runUploadComment();
					}
				});

		mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.contentView);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Index 0 makes the listener clear the adapter, so the refresh replaces the list
				// instead of appending to it.
				mNextStartIndex = 0;
				isLast = false;
				runSync();
			}
		});

		mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_comment);
		LinearLayoutManager lm = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(lm);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// 스크롤 위치가 0보다 작으면
				int scrollY = 0;
				boolean enable = false;
				if (recyclerView != null && recyclerView.getChildCount() != 0) {
					View firstVisibleItem = recyclerView.getChildAt(0);
					// A first child whose top is at -30 px gives scrollY 30, which disables
					// pull-to-refresh; a top of 0 or more enables it.
					scrollY = -firstVisibleItem.getTop();
				}

				enable = scrollY <= 0;
				mSwipeRefreshLayout.setEnabled(enable);

				// A list that cannot scroll further down has reached its bottom, so the next page
				// is requested unless an upload or a sync is already running.
				if (!recyclerView.canScrollVertically(1) && !isWritingComment) { // 1==아래
					if (!mIsDoingSync) {
						runSync();
					}
				} else {
					// Any other scroll closes an open context menu.
					hideContextMenuView();
				}
			}
		});
		// The adapter starts with no data; pages arrive through addData in the sync listener.
		mThreadAdapter = new ThreadCommentAdapter(null, 0, new CommentContextMenu.OnCommentContextMenuListener() {
			@Override
			public void onMenuSelected(View viewAnchor, int menuType, Object obj) {
				hideContextMenuView();
				// 0: reply, 1: edit, 2: remove
				if (menuType == 0) {
					((ThreadActivity)getActivity()).showWriteCommentReplyFragment(mThreadAdapter.getReplyList((CommentItem) obj), new CommentReplyDialog.OnSendFinishListener() {
						@Override
						public void onFinished(String thread_id, String comment_id) {
							mNextStartIndex = 0;
							isLast = false;
							runSync();
						}
					});
				} else if (menuType == 1) {
					((ThreadActivity)getActivity()).showEditCommentFragment((CommentItem) obj, new CommentEditDialog.OnSendFinishListener() {
						@Override
						public void onFinished(String thread_id, String comment_id) {
							mNextStartIndex = 0;
							isLast = false;
							runSync();
						}
					});
				} else if (menuType == 2) {
					showRemoveDialog(obj);
				}
			}

			@Override
			public void onClose() {
				hideContextMenuView();
			}
		});
		mRecyclerView.setAdapter(mThreadAdapter);

		mIsDoingSync = false;

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		toolbar.setTitle(getString(R.string.thread_title));
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});

		// The 500 ms delay gives the view time to attach before it takes focus; the flag is
		// cleared so later resumes do not open the keyboard again.
		if (writeMode) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					writeManager.getEditText().requestFocus();
					imm.showSoftInput(writeManager.getEditText(), 0);
				}
			}, 500);
			writeMode = false;
		}

		// Every resume sends a list request from the current mNextStartIndex, so after the first
		// load it asks for the page that follows the loaded ones.
		runSync();
	}

	@Override
	public boolean doOnBackPressed() {
		super.doOnBackPressed();

		View focusView = getActivity().getCurrentFocus();
		if (focusView != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
		hideContextMenuView();

		return false;
	}

	@Override
	public void onBackEvent() {

		// Skipped while a request is pending; otherwise the toolbar becomes the action bar again
		// and the list syncs.
		if (!mIsDoingSync) {
			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

			runSync();
		}
	}

	private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
			// An id other than these two leaves the order unchanged but still restarts the list
			// from the top.
			switch (checkedId) {
				case R.id.older:
					mOrderType = 1;
					break;
				case R.id.recent:
					mOrderType = -1;
					break;
			}

			mNextStartIndex = 0;
			isLast = false;
			mRecyclerView.smoothScrollToPosition(0);
			runSync();
		}
	};

	private void initFromIntent() {
		// When the key is absent, thread_oid keeps its current value.
		setThreadId(getArguments().getString("extra_thread_oid", thread_oid));
		startWriteMode(getArguments().getBoolean("extra_thread_write_mode", false));
	}

	private void refreshUI() {

		if (mThreadAdapter != null && mThreadAdapter.getDataCount() > 0) {
			// A count above 500 is shown as 500 followed by "+"; for example, 612 comments give
			// the title for 500 plus "+".
			if (mThreadAdapter.getDataCount() > 500) {
				String title = getString(R.string.thread_comment_list_title, 500) + "+";
				toolbar.setTitle(title);
			} else {
                toolbar.setTitle(getString(R.string.thread_comment_list_title, mThreadAdapter.getDataCount()));
            }
		} else {
			toolbar.setTitle(getString(R.string.thread_comment_list_title, 0));
		}

		checkNotExistLayout();

		mThreadAdapter.notifyDataSetChanged();
		// After an upload the input is cleared and the list scrolls to the end where the newest
		// comment sits: the top when the newest are first, the last item otherwise.
		if (mActionType == ACTION_UPLOAD_COMMENT) {
			writeManager.clearComment();
			if (mOrderType == -1) {
				mRecyclerView.smoothScrollToPosition(0);
			} else {
				mRecyclerView.smoothScrollToPosition(mThreadAdapter.getItemCount()-1);
			}
		}
	}

	public void hideContextMenuView() {
		CommentContextMenuManager manager = CommentContextMenuManager.getInstance();

		if (manager.isShow()) {
			manager.hideContextMenu();
		}
	}

	private void checkNotExistLayout() {
		// The findViewById check keeps the placeholder from being inflated a second time on
		// repeated refreshes.
		if (mThreadAdapter.getDataCount() <= 0) {
			if ( mContentView.findViewById(R.id.layout_not_exist) == null) {
				LayoutInflater.from(mCtx).inflate(R.layout.layout_not_exist_comment, mContentView, true);
			}
		} else {
			View exist = mContentView.findViewById(R.id.layout_not_exist);
			if (exist != null) {
				ViewGroup parent = (ViewGroup) exist.getParent();
				parent.removeView(exist);
			}
		}
	}

	public void showRemoveDialog(final Object obj) {
		// Only the OK button deletes; the dialog is dismissed first and then the delete request
		// starts.
		final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
		TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView desc = (TextView) dialog.findViewById(R.id.dialog_msg);

		title.setText(getString(R.string.thread_comment_remove_confirm_title));
		desc.setText(getString(R.string.thread_remove_confirm));
		dialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
				runDeleteComment((CommentItem) obj);
			}
		});

		dialog.show();
	}

	private ActivityRecordSyncManager.OnSyncWithDataFinishListener onSynFinishListener = new ActivityRecordSyncManager.OnSyncWithDataFinishListener()
	{
		@Override
		public void done(ActivityRecordSyncManager.SyncResult ret, Object data)
		{
			// A result that arrives after the list was left is dropped.
			if (!isAdded()) return;
			// Stops the pull-to-refresh spinner whether the request succeeded or not.
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}

			// Cleared before the result is checked, so a failed request still allows the next
			// sync.
			mIsDoingSync = false;

			// On failure, or when no data comes back, the list is left as it was, and mActionType
			// and isWritingComment keep their values.
			if (ret.isOK())
			{
				if (data != null) {

					// A start index of 0 means a first-page load, so the new page replaces the old
					// data.
					if (mNextStartIndex == 0) {
						mThreadAdapter.clearData();
					}

					CommentListResult r = (CommentListResult) data;
					int next = r.getNext();

					// 이전 startIndex와 값이 같다면 마지막 페이지로 판단한다.
					if (mNextStartIndex == next) {
						isLast = true;
					}

					mThreadAdapter.addData(Arrays.asList(r.getList()));
					mThreadAdapter.setEndOfPages(isLast);
					mNextStartIndex = next;

					if (mActionType == ACTION_REMOVE_COMMENT) {
						Util.showToast(getActivity(), getString(R.string.thread_comment_remove_completed));
					} else if (mActionType == ACTION_UPLOAD_COMMENT) {
						Util.showToast(getActivity(), getString(R.string.thread_comment_upload_completed));
					}
					isWritingComment = false;
					refreshUI();

					// Reset only after refreshUI, because refreshUI reads mActionType to decide
					// whether to clear the input and scroll.
					mActionType = ACTION_DEFAULT;
				}
			}
		}
	};

	/**
	 * Hides the keyboard, marks a sync as running and resets the action type; when isLast is set,
	 * no request is sent and the listener is not called.
	 */
	private void runSync() {
		View focusView = getActivity().getCurrentFocus();
		if (focusView != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
		mIsDoingSync = true;
		mActionType = ACTION_DEFAULT;

		if (!isLast) {
			ActivityRecordSyncManager.getInstance().runCommentListTask(getActivity(), thread_oid, mNextStartIndex, mOrderType, onSynFinishListener);
		}
	}

	/**
	 * The upload request passes index 0, so the listener replaces the list with the first page
	 * returned after the upload; isWritingComment stays true until that result succeeds.
	 */
	private void runUploadComment() {
		isWritingComment = true;
		mActionType = ACTION_UPLOAD_COMMENT;
		View focusView = getActivity().getCurrentFocus();
		if (focusView != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}

		mNextStartIndex = 0;
		isLast = false;
		mIsDoingSync = true;
		ActivityRecordSyncManager.getInstance().runUploadComment(getActivity(), thread_oid, null,
				writeManager.getComment(), mNextStartIndex, mOrderType, onSynFinishListener);
	}

	/**
	 * Passes no start index; the index is reset to 0 so that the list returned after the delete
	 * replaces the current data.
	 */
	private void runDeleteComment(CommentItem item) {
		mActionType = ACTION_REMOVE_COMMENT;
		View focusView = getActivity().getCurrentFocus();
		if (focusView != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}

		mNextStartIndex = 0;
		isLast = false;
		mIsDoingSync = true;
		ActivityRecordSyncManager.getInstance().runRemoveCommentWithList(getActivity(), thread_oid, item.get_id(), mOrderType, onSynFinishListener);
	}
}
