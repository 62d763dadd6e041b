/*
 * Loops one raw audio resource for LullabyService without a gap. On Jelly Bean and later, two
 * MediaPlayer instances are chained with setNextMediaPlayer; when one finishes, onCompletion
 * rebuilds it and queues it behind the one now playing, so playback alternates between them.
 * Earlier versions use setLooping on a single player. A ReentrantReadWriteLock guards the player
 * fields: play, stop and onCompletion take the write lock, and setVolume takes the read lock.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LoopingMediaPlayer implements MediaPlayer.OnCompletionListener, LullabyService.LullabyPlayer {
  private Context mContext;
  private MediaPlayer mPlayer1;
  private MediaPlayer mPlayer2;
  private boolean mIsPlaying;
  private int mResId;
  /**
   * Kept so that players rebuilt in onCompletion start at the current volume; starts at 1.0.
   */
  private float mVolume;
  private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

  public LoopingMediaPlayer(Context context) {
    mContext = context;
    mVolume = 1.0f;
  }

  @Override
  public void play(int rawResId) {

    // Releases any players left from an earlier call before new ones are created for the new
    // resource.
    stop();

    rwl.writeLock().lock();
    try {
    mResId = rawResId;
    mPlayer1 = MediaPlayer.create(mContext, mResId);
    mPlayer1.setVolume(mVolume, mVolume);
    mPlayer1.start();
    // chain a second player for gapless looping where supported
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mPlayer2 = MediaPlayer.create(mContext, mResId);
      mPlayer2.setVolume(mVolume, mVolume);
      mPlayer1.setNextMediaPlayer(mPlayer2);
      // Both players get the completion listener, since either one may be the one that finishes.
      initPlayerLocked(mPlayer2);
    } else {
      mPlayer1.setLooping(true);
    }
    initPlayerLocked(mPlayer1);
    mIsPlaying = true;
    } finally {
      rwl.writeLock().unlock();
    }
  }

  @Override
  public boolean isPlaying() {
    return mIsPlaying;
  }

  @Override
  public void stop() {
    // Safe to call with no players; it then just clears mIsPlaying.
    rwl.writeLock().lock();

    if (mPlayer1 != null) {
      mPlayer1.stop();
      mPlayer1.release();
      mPlayer1 = null;
    }
    if (mPlayer2 != null) {
      mPlayer2.stop();
      mPlayer2.release();
      mPlayer2 = null;
    }
    mIsPlaying = false;

    rwl.writeLock().unlock();
  }

  @Override
  public void setVolume(float volume) {

    rwl.readLock().lock();
    // A volume set while nothing is playing is not stored, so it does not carry into the next
    // play.
    if (mIsPlaying) {

      mVolume = volume;
      if (mPlayer1 != null) {
        mPlayer1.setVolume(mVolume, mVolume);
      }
      if (mPlayer2 != null) {
        mPlayer2.setVolume(mVolume, mVolume);
      }
    }
    rwl.readLock().unlock();
  }

  @Override
  public void release() {
    stop();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    rwl.writeLock().lock();
    // recreate the finished player and queue it after the one now playing
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // For example, when player 1 finishes, player 2 is already playing; player 1 is released,
      // rebuilt from mResId and set as player 2's next player.
      if (mp == mPlayer1) {
        mPlayer1.release();
        mPlayer1 = MediaPlayer.create(mContext, mResId);
        mPlayer1.setVolume(mVolume, mVolume);
        initPlayerLocked(mPlayer1);
        mPlayer2.setNextMediaPlayer(mPlayer1);
      } else {
        mPlayer2.release();
        mPlayer2 = MediaPlayer.create(mContext, mResId);
        mPlayer2.setVolume(mVolume, mVolume);
        initPlayerLocked(mPlayer2);
        mPlayer1.setNextMediaPlayer(mPlayer2);
      }
    }
    rwl.writeLock().unlock();
  }

  private void initPlayerLocked(MediaPlayer mediaPlayer) {
    // Holds a partial wake lock while playing so the CPU keeps running with the screen off; this
    // needs the WAKE_LOCK permission.
    mediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
    mediaPlayer.setOnCompletionListener(this);
  }
}
