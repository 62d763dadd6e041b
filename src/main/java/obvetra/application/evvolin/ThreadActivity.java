/*
 * Hosts the thread screens as a stack of ThreadFragment instances in R.id.fragment_area and holds
 * the in-memory list of ThreadList entries that those fragments read and change through the
 * ThreadListViewContract methods. Fragments are pushed with their class name as both tag and
 * back-stack name, which is how getActiveFragment and getTopFragment find the top one again. The
 * back-stack listener shows the banner again unless a detail fragment is on top, then forwards the
 * event to that fragment. Every change to the list calls notifyChanged, which tells each
 * registered observer. isUpdate tells fragments to reload; onCreate and showFragment set it, an
 * edit returning RESULT_OK clears it, and RES_NEED_UPDATE sets it again.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.data.thread.ThreadListChangeObserver;
import obvetra.application.evvolin.data.thread.ThreadListViewContract;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.dialog.thread.CommentEditDialog;
import obvetra.application.evvolin.dialog.thread.CommentReplyDialog;

public class ThreadActivity extends BaseActivity implements ThreadListViewContract {
  /**
   * TAG - 로깅용 TAG값
   */
  private final String TAG = "thread";
  /**
   * Read by fragments through isNeedUpdateList to decide whether the list must be loaded again
   * instead of reused.
   */
  private boolean isUpdate = false;
  /** 포지션 기억 */
  private String mScrollPositionThreadId;
  /**
   * 새로 로딩된 리스트가 반영된 리스트 데이터
   */
  private List<ThreadList> mThreadList;
  /**
   * Created on the first registerObserver call, so it is null until then and every reader checks
   * for null first.
   */
  private List<ThreadListChangeObserver> observerList;

  private FragmentManager.OnBackStackChangedListener mFragBackStackListener =
      new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
          if (getSupportFragmentManager() != null) {
            ThreadFragment frag = getActiveFragment();
            // No fragment work is done when there is no thread fragment or the activity is no
            // longer alive.
            if (frag == null || frag.isDetached() || !Util.isActivityAlive(ThreadActivity.this)) {
              return;
            }
            // The banner comes back for every fragment except the detail view; nothing here hides
            // it again.
            if (!(frag instanceof ThreadDetailFragment)) {
              showAdBanner();
            }
            frag.onBackStackChangedEvent();
          }
        }
      };

  public void showAdBanner() {
    findViewById(R.id.adArea).setVisibility(View.VISIBLE);
  }

  public void hideAdBanner() {
    findViewById(R.id.adArea).setVisibility(View.GONE);
  }

  private ThreadFragment getTopFragment(FragmentManager fm) {
    // Only back-stack entries count, so the root fragment added without addToBackStack is never
    // returned; with an empty stack the result is null.
    int index = fm.getBackStackEntryCount() - 1;
    if (index < 0) {
      return null;
    }
    FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(index);
    String tag = backEntry.getName();
    ThreadFragment fragment = (ThreadFragment) fm.findFragmentByTag(tag);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inflateContents(R.layout.thread_activity);
    setAdsContainer(R.id.ads);

    mThreadList = new ArrayList<>();
    getSupportFragmentManager().addOnBackStackChangedListener(mFragBackStackListener);
    // Only a fresh start creates the root list fragment, because after recreation the fragment
    // manager restores the existing fragments and another root would be stacked on top of them.
    if (savedInstanceState == null) {
      showFragment();
    } else {
      // The restored fragments stay in place; the list data starts empty, so it is loaded again.
      isUpdate = true;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void showFragment() {
    isUpdate = true;
    ThreadListFragment threadListFragment = ThreadListFragment.newInstance(
      ThreadTagProvider.getInstance(), this
    );
    pushFragment(threadListFragment, true, false);
  }

  @Override
  public void onBackPressed() {
    ThreadFragment activeFragment = getActiveFragment();
    // 버튼을 처리한다면...
    if (activeFragment == null || (activeFragment != null && !activeFragment.doOnBackPressed())) {
      doBackPressed();
    }
  }

  @Override
  protected int getCurrentNavItemID() {
    return R.id.thread;
  }

  public ThreadFragment getActiveFragment() {
    // With no back-stack entries the root is found by scanning the attached fragments for the
    // first ThreadFragment; otherwise the top entry's name is used as a tag, which works because
    // pushFragment uses the class name for both.
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      for (Fragment fragment : fragments) {
        if (fragment instanceof ThreadFragment) {
          return (ThreadFragment) fragment;
        }
      }
      return null;
    }
    String tag = getSupportFragmentManager().getBackStackEntryAt(
        getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
    ThreadFragment baseFragment = (ThreadFragment) getSupportFragmentManager().findFragmentByTag(tag);
    return baseFragment;
  }

  public void doBackPressed() {
    FragmentManager fm = getSupportFragmentManager();
    // Pops one pushed fragment; once only the root is left, back closes the activity.
    if (fm.getBackStackEntryCount() > 0) {
      fm.popBackStack();
    } else {
      finish();
    }
  }

  public void showEditActivity(ThreadItem item) {
    // A null item opens the editor for a new thread; the outcome comes back through
    // onActivityResult under ThreadEditActivity.REQUEST_CODE.
    ThreadEditActivity.callActivityForEditThread(this, item);
  }

  public void showDetailFragment(String thread_id) {
    pushFragment(ThreadDetailFragment.newInstance(
      ThreadTagProvider.getInstance(), this, thread_id), true);
  }

  public void showCommentListFragment(String thread_id, boolean isFullSize){
    pushFragment(ThreadCommentListFragment.newInstance(thread_id, isFullSize), true);
  }

  public void showWriteCommentReplyFragment(List<CommentItem> parentCommentItem,
                                            CommentReplyDialog.OnSendFinishListener finishListener) {
    new CommentReplyDialog(this)
        .caller(this)
        .setParentItem(parentCommentItem)
        .setFinishListener(finishListener)
        .show();
  }

  public void showEditCommentFragment(CommentItem commentItem,
                                      CommentEditDialog.OnSendFinishListener finishListener) {
    new CommentEditDialog(this)
        .caller(this)
        .setItem(commentItem)
        .setFinishListener(finishListener)
        .show();
  }

  /**
   * Fragment를 백스택에 추가하여 보여준다.
   *
   * @param animate 전환 애니메이션을 적용한다면 true, 아니면 false
   */
  public void pushFragment(ThreadFragment frag, boolean animate) {
    // Non-root fragments are added on top and recorded in the back stack so the back key can pop
    // them.
    pushFragment(frag, false, animate);
  }

  public void pushFragment(@NonNull ThreadFragment frag, boolean isRootFragment, boolean animate) {
    ThreadFragment topFrag = getTopFragment(getSupportFragmentManager());
    // Class names are compared, so a second detail fragment is dropped even when it shows a
    // different thread id.
    if (topFrag != null &&
        topFrag.getClass().getName().equals(frag.getClass().getName())) { // top과 같은 Fragment라면 무시
      return;
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (animate) {
      transaction.setCustomAnimations(
          R.anim.frag_enter, R.anim.frag_exit,
          R.anim.pop_enter, R.anim.pop_exit);
    }
    if (isRootFragment) {
      // The root replaces whatever is in the container and is not put on the back stack, so back
      // on the root finishes the activity.
      transaction.replace(R.id.fragment_area, frag, frag.getClass().getName());
    } else {
      transaction.add(R.id.fragment_area, frag, frag.getClass().getName());
    }
    if (isRootFragment == false) {
      transaction.addToBackStack(frag.getClass().getName());
    }
    transaction.commit();
  }

  /**
   * Dialog를 띄우기 위한 Transaction
   */
  public void showDialogFragment(DialogFragment dialogFragment) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // Removing a dialog of the same class first keeps at most one dialog per class tag;
    // addToBackStack(null) lets back dismiss it.
    Fragment prev = getSupportFragmentManager().findFragmentByTag(dialogFragment.getClass().getName());
    if (prev != null) ft.remove(prev);
    ft.addToBackStack(null);
    dialogFragment.show(ft, dialogFragment.getClass().getName());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case ThreadEditActivity.REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          // On success only the returned item is patched in place, so no reload is requested.
          isUpdate = false;
          ThreadItem changedItem = (ThreadItem) data.getSerializableExtra(
              ThreadItem.class.getName());
          if(changedItem != null){
            setItem(changedItem);
          }
        } else if (resultCode == ThreadEditActivity.RES_NEED_UPDATE) {
          isUpdate = true;
          // With three entries this stores the id at index 0; on an empty list the call does
          // nothing and the old id stays.
          setScrollPosition(0);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void startNewThread() {
    showEditActivity(null);
  }

  @Override
  public void startDetailView(String _id) {
    // 선택된 포지션 저장
    setScrollPosition(getIndex(_id));
    // 디테일 뷰 시작
    showDetailFragment(_id);
  }

  @Override
  public void startEditView(ThreadItem item) {
    showEditActivity(item);
  }

  @Override
  public void clear() {
    mThreadList.clear();
    notifyChanged();
  }

  @Override
  public List<ThreadList> getAllList() {
    // Returns the field itself, so changes made through it reach this list but do not call
    // notifyChanged.
    return mThreadList;
  }

  @Override
  public void addList(ThreadList[] list) {
    // Entries are appended in array order without checking for duplicates; getItem and getIndex
    // then find the first match.
    mThreadList.addAll(Arrays.asList(list));
    notifyChanged();
  }

  @Override
  public ThreadList getItem(String _id) {
    for (ThreadList item : mThreadList) {
      if (item.get_id().equals(_id)) {
        return item;
      }
    }
    return null;
  }

  @Override
  public void setItem(ThreadItem item) {
    // An id that is not in the list is ignored and no observer is notified.
    ThreadList target = getItem(item.get_id());

    if(target != null) {
      target.set(item);
      notifyChanged();
    }
  }

  @Override
  public void removeItem(String _id) {
    ThreadList target = getItem(_id);
    if(target != null) {
      mThreadList.remove(target);
      notifyChanged();
    }
  }

  @Override
  public int getIndex(String _id) {
    // An empty list and a missing id both give -1.
    if (mThreadList == null || mThreadList.size() <= 0) {
      return -1;
    }

    for (int i = 0; i < mThreadList.size(); i++) {
      if (mThreadList.get(i).get_id().equals(_id)) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public void setScrollPosition(String _scrollPositionThreadId) {
    mScrollPositionThreadId = _scrollPositionThreadId;
  }

  @Override
  public void setScrollPosition(int position) {
    // Out-of-range positions, including -1 from getIndex, leave the saved id unchanged; position 5
    // on a three-entry list is ignored.
    if (mThreadList == null || position < 0 || mThreadList.size() <= position) {
      return;
    }

    mScrollPositionThreadId = mThreadList.get(position).get_id();
  }

  @Override
  public int getScrollPosition() {
    return getIndex(mScrollPositionThreadId);
  }

  @Override
  public String getScrollPositionThreadId() {
    return mScrollPositionThreadId;
  }

  @Override
  public boolean isNeedUpdateList() {
    return isUpdate;
  }

  @Override
  public void setNeedUpdateList(boolean needUpdate) {
    isUpdate = needUpdate;
  }

  @Override
  public void registerObserver(ThreadListChangeObserver observer) {
    if(observerList == null){
      observerList = new ArrayList<>();
    }
    // Registering the same observer twice has no effect, so each observer is told once per change.
    if(observerList.contains(observer)) {
      return;
    }
    observerList.add(observer);
  }

  @Override
  public void unregisterObserver(ThreadListChangeObserver observer) {
    if(observerList == null) {
      return;
    }
    if(observerList.contains(observer)) {
      observerList.remove(observer);
    }
  }

  @Override
  public void notifyChanged() {
    if(observerList == null){
      return;
    }
    // Observers are called one after another in registration order, on the thread that changed the
    // list.
    for(ThreadListChangeObserver observer : observerList) {
      observer.notifyChanged();
    }
  }

}
