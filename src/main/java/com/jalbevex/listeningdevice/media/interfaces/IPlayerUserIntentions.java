package com.jalbevex.listeningdevice.media.interfaces;

import com.jalbevex.listeningdevice.models.audio.MicRecord;
import com.jalbevex.listeningdevice.models.profile.Profile;

public interface IPlayerUserIntentions {
    void startPlayback(MicRecord source);
    void pause();
    void resumePlayback();
    void stopPlayback();
    /**
     * The argument is named in seconds, while IDectonePlayer.seekTo takes milliseconds, so convert
     * when passing it on.
     */
    void seekTo(long sec);
    void setProfile(Profile profile);
    void confirmDeleting();
    void stopDeleting();
}
