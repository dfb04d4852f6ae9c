/*
 * User-facing playback commands: start with a MicRecord, pause, resume, stop, seek and pick a
 * Profile, plus confirming or cancelling a delete.
 */
package com.jalbevex.listeningdevice.media.interfaces;

import com.jalbevex.listeningdevice.models.audio.MicRecord;
import com.jalbevex.listeningdevice.models.profile.Profile;

public interface IPlayerUserIntentions {
    void startPlayback(MicRecord source);
    void pause();
    void resumePlayback();
    void stopPlayback();
    /**
     * The position is in milliseconds, the unit IDectonePlayer.seekTo takes.
     */
    void seekTo(long milliseconds);
    void setProfile(Profile profile);
    void confirmDeleting();
    void stopDeleting();
}
