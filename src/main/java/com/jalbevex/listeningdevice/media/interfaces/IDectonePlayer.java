/*
 * Contract for playing a MicRecord: init with a source, then play, pause, seek and release, with
 * state given as DectonePlayerState values. A nested EventListener receives state changes,
 * progress and errors, and a Profile can be set for playback.
 */
package com.jalbevex.listeningdevice.media.interfaces;

import androidx.annotation.NonNull;

import com.jalbevex.listeningdevice.media.player.DectonePlayerState;
import com.jalbevex.listeningdevice.media.player.exceptions.DectonePlayerException;
import com.jalbevex.listeningdevice.models.audio.MicRecord;
import com.jalbevex.listeningdevice.models.profile.Profile;

public interface IDectonePlayer {
    void init(MicRecord source);
    void play();
    void pause();
    void release();
    DectonePlayerState getState();
    MicRecord getCurrentSource();
    boolean isPlaying();
    void seekTo(long milliseconds);
    void setEventListener(@NonNull EventListener eventListener);
    void removeEventListener(@NonNull EventListener eventListener);
    void setProfile(Profile profile);
    Profile getCurrentProfile();

    interface EventListener {
        /**
         * The state passed here is one of the DectonePlayerState.STATE_* values, not the
         * underlying player's own codes.
         */
        void onStateChanged(@DectonePlayerState.State int state);
        void onProgressChanged(long progress);
        void onError(DectonePlayerException exception);
    }
}
