// Stand-in for the maker's player library, which no registry serves. Only the members the app
// calls are here.

package com.evnovio.player;

import com.evnovio.player.exceptions.PlayerException;

/**
 * What a player does, and what it reports.
 */
public interface IPlayer {
    /**
     * Loads a record from its path; reports PREPARED, or an error.
     */
    void setDataSource(String path);

    /**
     * Plays from the current position; reports PLAYING, then the progress, then EOF at the end.
     */
    void resume();

    /**
     * Stops playing at the current position; reports PAUSED when it was playing.
     */
    void pause();

    void seekTo(long milliseconds);

    /**
     * Receives a player's states, its progress in ms and its errors, on the main thread.
     */
    interface EventListener {
        void onStateChanged(PlayerState state);

        void onProgressChanged(long progress);

        void onError(PlayerException exception);
    }
}
