// Stand-in for the maker's native hearing-aid engine (microphone capture, hearing-aid processing,
// playback and recording), which no registry serves. Only the members the app calls are here.

package com.evnovio.petralex;

/**
 * The engine's recorder tick: the state of the recording at the
 * last Petralex2Bridge.nativeUpdateTick call, refreshed in place.
 */
public class Tick {
    private float mStick;
    private long mDuration;

    /**
     * Level of the latest recorded samples, from 0 (silence) to 1 (full scale).
     */
    public float getStick() {
        return mStick;
    }

    /**
     * Duration recorded to the file so far, in ms.
     */
    public long getDuration() {
        return mDuration;
    }

    void update(float stick, long duration) {
        mStick = stick;
        mDuration = duration;
    }
}
