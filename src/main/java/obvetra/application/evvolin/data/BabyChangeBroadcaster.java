/*
 * Lets listeners register and unregister to be told a baby's oid when the baby changes.
 */
package obvetra.application.evvolin.data;

public interface BabyChangeBroadcaster
{
    void addOnBabyChangeListener(BabyChangeBroadcaster.OnBabyChangeListener listener);
    void removeOnBabyChangeListener(BabyChangeBroadcaster.OnBabyChangeListener listener);

    public interface OnBabyChangeListener {
        void onBabyChanged(String baby_oid);
    }
}
