package obvetra.application.evvolin.data.thread;

/**
 * Told by a ThreadListViewContract whenever its thread list changes.
 */
public interface ThreadListChangeObserver {
    void notifyChanged();
}
