package obvetra.application.evvolin.data.thread;

import java.util.List;

import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;

/**
 * The board's shared thread list and navigation, kept by the hosting activity (ThreadActivity)
 * for its fragments. Observers hear about every change to the list.
 */
public interface ThreadListViewContract {
    void startNewThread();

    void startDetailView(String _id);

    void startEditView(ThreadItem item);

    void clear();

    List<ThreadList> getAllList();

    void addList(ThreadList[] list);

    ThreadList getItem(String _id);

    void setItem(ThreadItem item);

    void removeItem(String _id);

    int getIndex(String _id);

    void setScrollPosition(String _scrollPositionThreadId);

    void setScrollPosition(int position);

    int getScrollPosition();

    String getScrollPositionThreadId();

    boolean isNeedUpdateList();

    void setNeedUpdateList(boolean needUpdate);

    void registerObserver(ThreadListChangeObserver observer);

    void unregisterObserver(ThreadListChangeObserver observer);

    void notifyChanged();
}
