/*
 * Holds one player state as an int. Its STATE_* constants are distinct powers of two, and the
 * State annotation limits setCurrentState to them; only isPlaying reads the stored value back.
 */
package com.jalbevex.listeningdevice.media.player;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DectonePlayerState {
    /**
     * SOURCE retention means the IntDef check is done only by lint and tools, so nothing stops a
     * wrong int at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_UNINITIALIZED, STATE_IDLE, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_EOF, STATE_RELEASED, STATE_TRANSITION})
        public @interface State { }
        public static final int STATE_UNINITIALIZED = 1;
        public static final int STATE_IDLE = 2;
        public static final int STATE_PREPARED = 4;
        public static final int STATE_PLAYING = 8;
        public static final int STATE_PAUSED = 16;
        public static final int STATE_RELEASED = 32;
        public static final int STATE_TRANSITION = 64;
        public static final int STATE_EOF = 128;

        private int mCurrentState;

        /**
         * A new holder starts uninitialized until the first state callback arrives.
         */
        public DectonePlayerState() {
            mCurrentState = STATE_UNINITIALIZED;
        }

        public boolean isPlaying(){
            return mCurrentState == STATE_PLAYING;
        }

        public void setCurrentState(@State int newState) {
            mCurrentState = newState;
        }
    }
