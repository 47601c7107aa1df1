package com.belritix.smartmansions.musicplayer;

/**
 * Receives the state and the progress of a MusicService.
 */
public interface MusicPlayerListener {

    enum State {
        Preparing, Playing, Paused, Stopped
    }

    void onMusicPlayerStatusChanged(State state);

    void onMusicPlayerProgressChanged(String path, int duration, int position);

    void scrollToCurrentPlayingSong(String path);
}
