/*
 * Base activity that keeps a list of baby-change listeners and, when a subclass calls
 * broadcastBabyChanged, hands each of them the current baby id from BabyListManager. Listeners are
 * added without duplicates, and the whole list is discarded in onPause, so they must register
 * again after each resume.
 */
package obvetra.application.evvolin;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.BabyChangeBroadcaster;

public abstract class BabyChangeActivity extends BaseActivity implements BabyChangeBroadcaster {
    protected static final String TAG = "BabyChangeActivity";

    /**
     * Created lazily on the first add, and null again after onPause.
     */
    protected ArrayList<OnBabyChangeListener> mBabyChangedListeners;

    protected void broadcastBabyChanged(){
        if(mBabyChangedListeners != null) {
            for(OnBabyChangeListener listener: mBabyChangedListeners){
                // Every listener receives the same id, read once per listener from the singleton.
                listener.onBabyChanged(BabyListManager.getInstance().getCurrentBabyId());
            }
        }
    }

    @Override
    public void addOnBabyChangeListener(OnBabyChangeListener listener) {
        if(mBabyChangedListeners == null){
            mBabyChangedListeners = new ArrayList<>();
        }

        // Adding the same listener twice is ignored, so it is notified only once per broadcast.
        if(!mBabyChangedListeners.contains(listener)) {
            mBabyChangedListeners.add(listener);
        }
    }

    @Override
    public void removeOnBabyChangeListener(OnBabyChangeListener listener) {
        if(mBabyChangedListeners == null){
            return;
        }

        if(mBabyChangedListeners.contains(listener)){
            mBabyChangedListeners.remove(listener);
        }
    }

    @Override
    public void onPause() {
        if(mBabyChangedListeners != null){
            mBabyChangedListeners.clear();
            // After this, broadcasts reach no one until a listener is added again.
            mBabyChangedListeners = null;
        }
        super.onPause();
    }
}
