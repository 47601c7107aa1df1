/*
 * Drives one MediaPlayer through a small state machine held in mState, and every change goes
 * through setState, which tells the listeners and starts or stops the progress ticks. A toggle
 * request pauses, resumes or calls play. play makes the player on first use or resets it, prepares
 * it synchronously and starts it. The player's completion and error callbacks both end in Stopped.
 * While the state stays Playing, progress is posted every 500 ms to a main-thread Handler, so
 * those listener calls run on the main thread.
 */
package com.belritix.smartmansions.musicplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belritix.smartmansions.app.SmartMansion;
import com.belritix.smartmansions.utils.FileLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one audio file of the tour content at a time with a MediaPlayer, and reports its state
 * and, while playing, its progress to the listeners. Paths are relative to the content storage.
 * After destroy() the service can play again: the next request makes a new MediaPlayer.
 */
public class MusicService implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "MusicService";
    private static final int PROGRESS_INTERVAL = 500;

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback without
     * breaking the loop that is calling it.
     */
    private final List<MusicPlayerListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first play and again after destroy. Outside play it is touched only in
     * Playing or Paused, states that play reaches only after creating it.
     */
    private MediaPlayer mPlayer;
    private String mPath;
    private MusicPlayerListener.State mState = MusicPlayerListener.State.Stopped;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while Playing, so the chain ends by itself once the
            // state changes.
            if (mState == MusicPlayerListener.State.Playing) {
                for (MusicPlayerListener listener : mListeners) {
                    listener.onMusicPlayerProgressChanged(mPath, getProperDuration(), getCurrentPlayPosition());
                }
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public MusicService(Context context) {
    }

    /**
     * Stopped: plays the path from the start. Playing: pauses. Paused: resumes the same path, or
     * plays another path from the start.
     */
    public void processTogglePlaybackRequest(String path) {
        // Example: Paused on a.mp3, a request for b.mp3 plays b.mp3 from the start, and a request
        // for a.mp3 resumes. While Playing the path is not looked at, so any request pauses.
        FileLog.d(TAG, "processTogglePlaybackRequest " + path + " in state " + mState);
        if (mState == MusicPlayerListener.State.Playing) {
            mPlayer.pause();
            setState(MusicPlayerListener.State.Paused);
        } else if (mState == MusicPlayerListener.State.Paused && TextUtils.equals(path, mPath)) {
            mPlayer.start();
            setState(MusicPlayerListener.State.Playing);
        } else {
            play(path);
        }
    }

    private void play(String path) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        } else {
            // reset puts a used player back into the idle state, the only state in which
            // setDataSource is allowed.
            mPlayer.reset();
        }
        mPath = path;
        // Listeners see Preparing before the blocking prepare, then Playing or, on failure,
        // Stopped.
        setState(MusicPlayerListener.State.Preparing);
        try {
            mPlayer.setDataSource(new File(SmartMansion.getContentStoragePath(), path).getAbsolutePath());
            mPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            FileLog.d(TAG, "cannot play " + path + ": " + e);
            mPlayer.reset();
            setState(MusicPlayerListener.State.Stopped);
            return;
        }
        mPlayer.start();
        // Listeners are told to scroll to the path before they hear Playing.
        for (MusicPlayerListener listener : mListeners) {
            listener.scrollToCurrentPlayingSong(path);
        }
        setState(MusicPlayerListener.State.Playing);
    }

    public void processStopRequest() {
        if (mState == MusicPlayerListener.State.Playing || mState == MusicPlayerListener.State.Paused) {
            // stop leaves the player needing a new prepare, which the next play gets after its
            // reset. In Stopped or Preparing this does nothing.
            mPlayer.stop();
            setState(MusicPlayerListener.State.Stopped);
        }
    }

    public void processSeekRequest(int position) {
        if (mState == MusicPlayerListener.State.Playing || mState == MusicPlayerListener.State.Paused) {
            // The position is in milliseconds. It is ignored unless a file is loaded.
            mPlayer.seekTo(position);
        }
    }

    public MusicPlayerListener.State getState() {
        return mState;
    }

    public int getProperDuration() {
        // Asks the player only once it is prepared. Other states report 0, for example a listener
        // asking during Preparing.
        if (mState == MusicPlayerListener.State.Playing || mState == MusicPlayerListener.State.Paused) {
            return mPlayer.getDuration();
        }
        return 0;
    }

    public int getCurrentPlayPosition() {
        if (mState == MusicPlayerListener.State.Playing || mState == MusicPlayerListener.State.Paused) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void addMusicPlayerListener(MusicPlayerListener listener) {
        // Adding the same listener twice has no effect, so it is called once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMusicPlayerListener(MusicPlayerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Releases the MediaPlayer.
     */
    public void destroy() {
        // Pending ticks are removed first, so none runs against the released player.
        mHandler.removeCallbacks(mProgressRunnable);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Set directly, not through setState, so listeners are not told of this Stopped.
        mState = MusicPlayerListener.State.Stopped;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        FileLog.d(TAG, "onCompletion " + mPath);
        // The player keeps its finished file loaded; the next toggle calls play, which resets it.
        setState(MusicPlayerListener.State.Stopped);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        FileLog.d(TAG, "onError " + what + " " + extra + " for " + mPath);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        mPlayer.reset();
        setState(MusicPlayerListener.State.Stopped);
        return true;
    }

    private void setState(MusicPlayerListener.State state) {
        mState = state;
        // Removing before posting keeps at most one tick chain running, however often Playing is
        // set.
        mHandler.removeCallbacks(mProgressRunnable);
        if (state == MusicPlayerListener.State.Playing) {
            mHandler.post(mProgressRunnable);
        }
        for (MusicPlayerListener listener : mListeners) {
            listener.onMusicPlayerStatusChanged(state);
        }
    }
}
