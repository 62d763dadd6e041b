/*
 * Plays one raw audio resource on an endless loop through a SoundPool that play creates anew. play
 * builds a single-stream pool, registers this object as its load listener and starts loading;
 * sound starts only later, in onLoadComplete, at the kept volume or at full volume, depending on
 * the callback. A read/write lock guards mSoundPool: play and stop replace or release it under the
 * write lock, while onLoadComplete and setVolume take the read lock and do nothing when the pool
 * is null. release just calls stop.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SoundPoolPlayer implements SoundPool.OnLoadCompleteListener, LullabyService.LullabyPlayer {
	
	private static final String TAG = "SoundPoolPlayer";
    /**
     * Write lock while mSoundPool is replaced or released; read lock while it is only used.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	
	private SoundPool mSoundPool;
	private int mSoundId;
	/**
	 * Set by SoundPool.play in onLoadComplete; setVolume needs it to reach the playing stream.
	 */
	private int mStreamId;
	private Context mContext;
	
	/**
	 * Starts at 1.0 and is reset to 1.0 when the callback does not ask to keep the volume.
	 */
	private float mVolume;

    private boolean mIsPlaying;
	
	private LullabyService.CallbackForSoundPoolPlayer mCallback;

	public SoundPoolPlayer(Context context, LullabyService.CallbackForSoundPoolPlayer callback) {
		mContext = context;
		mCallback = callback;
		mVolume = 1.0f;
	}

	@Override
	public void onLoadComplete(SoundPool pool, int sampleId, int status) {
		Log.w(TAG, "onLoadComplete");
		float vol;
		if (mCallback.needToKeepVolume()) {
			Log.w(TAG, "needToKeepVolume: "+ mVolume);
			vol = mVolume;
		} else {
			mVolume = 1.0f;
			vol = 1.0f;
		}

        rwl.readLock().lock();
		// stop may have released the pool while loading was in progress, so the null check under
		// the lock skips playing in that case.
		if(mSoundPool != null) {
			mStreamId = mSoundPool.play(sampleId, vol, vol, 1, -1 , 1.0f);
            mIsPlaying = true;
		}
        rwl.readLock().unlock();
	}

	@Override
	public void play(int rawId) {
		rwl.writeLock().lock();
        // SoundPool.Builder with AudioAttributes exists from API 21; older devices use the legacy
        // constructor with the music stream and one stream.
        if (Build.VERSION.SDK_INT >= 21) {
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setMaxStreams(1)
                    .build();
        } else {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        mSoundPool.setOnLoadCompleteListener(this);
        mSoundId = mSoundPool.load(mContext, rawId, 1);
        // Marked playing as soon as loading starts, before any sound is heard.
        mIsPlaying = true;
        rwl.writeLock().unlock();
	}

	@Override
	public void stop() {
        rwl.writeLock().lock();
		// Stops, unloads and releases the pool, then nulls it so that a late onLoadComplete or
		// setVolume call does nothing.
		if (mSoundPool != null) {
			mSoundPool.stop(mSoundId);
			mSoundPool.unload(mSoundId);
			mSoundPool.release();
			mSoundPool = null;
            mIsPlaying = false;
		}
        rwl.writeLock().unlock();
	}

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void setVolume(float volume) {
        rwl.readLock().lock();
        if (mSoundPool != null) {
            mVolume = volume;
            mSoundPool.setVolume(mStreamId, mVolume, mVolume);
        }
        rwl.readLock().unlock();
    }

    @Override
    public void release() {
        stop();
    }
}
