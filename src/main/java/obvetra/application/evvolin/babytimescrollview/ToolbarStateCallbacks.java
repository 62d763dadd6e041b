package obvetra.application.evvolin.babytimescrollview;

/**
 * Lets a fragment ask its activity whether the toolbar is hidden by scrolling.
 */
public interface ToolbarStateCallbacks {
    boolean isToolbarHidden();
}
