/*
 * Adapts the com.evnovio Player to IDectonePlayer. The constructor builds one Player and passes it
 * the DectoneProcessor. The Player's callbacks turn its integer states into DectonePlayerState
 * values, store them for isPlaying, and forward state, progress and errors to the single
 * registered EventListener. init records the MicRecord and points the Player at its path. play,
 * pause and seekTo call the Player directly, and setProfile turns the processor on or off.
 */
package com.jalbevex.listeningdevice.media.player;

import android.util.Log;

import androidx.annotation.NonNull;

import com.jalbevex.listeningdevice.media.interfaces.IDectonePlayer;
import com.jalbevex.listeningdevice.media.player.exceptions.DectonePlayerException;
import com.jalbevex.listeningdevice.media.recorder.processors.DectoneProcessor;
import com.jalbevex.listeningdevice.models.audio.MicRecord;
import com.jalbevex.listeningdevice.models.profile.Profile;
import com.evnovio.player.IPlayer;
import com.evnovio.player.Player;
import com.evnovio.player.PlayerState;
import com.evnovio.player.exceptions.PlayerException;

    public class JDectonePlayer implements IDectonePlayer {
        private static final String TAG = "JDectonePlayer";
        private static final Boolean SHOW_LOG = false;

        /**
         * Only one listener is held, so setEventListener replaces any earlier one rather than
         * adding to it.
         */
        private EventListener mPlayerEventListener;

        /**
         * Written only by the Player's state callback; isPlaying reads it, so it reflects the last
         * reported state, not the last command issued.
         */
        private DectonePlayerState mDectonePlayerState;

        private Player mPlayer;

        private MicRecord mCurrentSource;

        /**
         * The same processor instance is given to the Player, so profile changes made through
         * setProfile apply to that Player's playback.
         */
        private final DectoneProcessor mSoundProcessor;

        public JDectonePlayer() {
            mSoundProcessor = new DectoneProcessor();
            createInternalPlayer();
        }

        private void createInternalPlayer()  {
            mDectonePlayerState = new DectonePlayerState();

            mPlayer = new Player(new IPlayer.EventListener() {
                @Override
                public void onStateChanged(@NonNull PlayerState state) {
                    Log.d(TAG, "EventListener.onStateChanged " + state.getIntState());
                    // Starts as UNINITIALIZED, so a code outside 1 to 7 is reported as
                    // uninitialized rather than passed through.
                    @DectonePlayerState.State int currentState = DectonePlayerState.STATE_UNINITIALIZED;
                    // map the internal player's state codes to DectonePlayerState values
                    switch (state.getIntState()) {
                        // The Player reports consecutive codes, while DectonePlayerState uses bit
                        // values, so each is translated; for example code 3 becomes STATE_PLAYING,
                        // which is 8.
                        case 1:
                            currentState = DectonePlayerState.STATE_IDLE;
                            break;

                        case 2:
                            currentState = DectonePlayerState.STATE_PREPARED;
                            break;

                        case 3:
                            currentState = DectonePlayerState.STATE_PLAYING;
                            break;

                        case 4:
                            currentState = DectonePlayerState.STATE_PAUSED;
                            break;

                        case 5:
                            currentState = DectonePlayerState.STATE_RELEASED;
                            break;

                        case 6:
                            currentState = DectonePlayerState.STATE_TRANSITION;
                            break;

                        case 7:
                            currentState = DectonePlayerState.STATE_EOF;
                            break;
                    }

                    // The stored state is updated before the listener is called, so isPlaying
                    // already gives the new state if the listener calls it.
                    if(mDectonePlayerState != null)
                        mDectonePlayerState.setCurrentState(currentState);
                    if (mPlayerEventListener != null) {
                        mPlayerEventListener.onStateChanged(currentState);
                        Log.d(TAG, "EventListener.onStateChanged -> mPlayerEventListener.onStateChanged ");
                    }
                }

                @Override
                public void onProgressChanged(long progress) {
                    if (mPlayerEventListener != null) {
                        mPlayerEventListener.onProgressChanged(progress);
                    }
                }

                @Override
                public void onError(@NonNull PlayerException exception) {
                    Log.d(TAG, exception.getMessage());
                    if (mPlayerEventListener != null) {
                        // The Player's exception is wrapped with its message and kept as the
                        // cause, so listeners only see DectonePlayerException.
                        mPlayerEventListener.onError(new DectonePlayerException(exception.getMessage(), exception));
                    }
                }
            }, mSoundProcessor);
        }

        @Override
        public void setEventListener(@NonNull EventListener eventListener) {
            mPlayerEventListener = eventListener;
        }

        @Override
        public void removeEventListener(@NonNull EventListener eventListener) {
            // Clears the slot only when the given listener is the current one, so removing an old
            // listener cannot drop a newer one.
            if (eventListener.equals(mPlayerEventListener)) {
                mPlayerEventListener = null;
            }
        }

        @Override
        public void init(MicRecord source) {
            // The source is stored even when null; setData then skips the Player, so
            // getCurrentSource returns null while the Player keeps its previous data source.
            mCurrentSource = source;
            setData();
        }

        @Override
        public void play() {
            // Starting and resuming both go through the Player's resume call.
            mPlayer.resume();
        }

        @Override
        public void pause() {
            mPlayer.pause();
        }

        @Override
        public DectonePlayerState getState() {
            throw new UnsupportedOperationException("Not implemented yet");
        }


        @Override
        public MicRecord getCurrentSource() {
            return mCurrentSource;
        }

        @Override
        public boolean isPlaying() {
            return mDectonePlayerState.isPlaying();
        }

        @Override
        public void seekTo(long milliseconds) {
            mPlayer.seekTo(milliseconds);
        }

        @Override
        public void release() {
            throw new RuntimeException("Not implemented yet");
        }

        @Override
        public void setProfile(Profile profile) {
            // Включаем или выключаем эффект
            mSoundProcessor.setActive(profile != null);
            // применяем настройки профиля к эффекту
            if (profile != null) {
                mSoundProcessor.setProfile(profile);
            }
        }

        @Override
        public Profile getCurrentProfile(){
            return mSoundProcessor.getProfile();
        }

        private void setData() {
            if (mCurrentSource == null)
                return;

            mPlayer.setDataSource(mCurrentSource.getPath());
        }
    }
