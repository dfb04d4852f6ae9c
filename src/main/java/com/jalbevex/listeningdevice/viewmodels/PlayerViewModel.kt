/*
 * Drives playback of a recorded MicRecord through the shared player and turns player events into
 * integer commands and progress values for the UI. Creating it stops the live effect profile and
 * installs the player's event listener; user actions from IPlayerUserIntentions then call the
 * player directly. Preparing a record posts HEAVY_PROCESS_START and the player's STATE_PREPARED
 * callback ends it, and a finished playback re-prepares the same source. After a seek, progress
 * callbacks are dropped for a fixed count so the UI does not jump back to stale positions.
 */
package com.jalbevex.listeningdevice.viewmodels

import android.media.AudioManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbevex.listeningdevice.media.interfaces.IDectonePlayer
import com.jalbevex.listeningdevice.media.interfaces.IPlayerUserIntentions
import com.jalbevex.listeningdevice.media.player.DectonePlayerState
import com.jalbevex.listeningdevice.media.player.exceptions.DectonePlayerException
import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsRepository
import com.jalbevex.listeningdevice.models.audio.MicRecord
import com.jalbevex.listeningdevice.models.ndk.MediaManager
import com.jalbevex.listeningdevice.models.profile.Profile

class PlayerViewModel : ViewModel(), IPlayerUserIntentions {
    companion object {
        /**
         * Player is busy with pre-processing
         */
        const val HEAVY_PROCESS_START = 1

        /**
         * Player finish pre-processing
         */
        const val HEAVY_PROCESS_STOP = 2

        /**
         * Deleting canceled
         */
        const val DELETING_CANCELED = 3

        /**
         * Close player
         */
        const val CLOSE_PLAYER = 4

        /**
         * Playback started
         */
        const val PLAYBACK_STARTED = 5

        /**
         * Playback paused
         */
        const val PLAYBACK_PAUSED = 7

        /**
         * Playback finished
         */
        const val PLAYBACK_FINISHED = 8

    }

    /**
     * Set by seekTo and cleared by the progress callback once passCount passes 50.
     */
    private var isAfterSeek = false
    private var passCount: Int = 0

    private val recordsRepository: IRecordsRepository = MediaManager.getRecordsRepository()

    private val dectonePlayer: IDectonePlayer = MediaManager.getDectonePlayer()

    private val _commands = MutableLiveData<Int>()
    val commands: LiveData<Int> = _commands

    private val _progress = MutableLiveData<Long>()
    val progress: LiveData<Long> = _progress

    init {
        // Stops any live profile on the effect before the player takes over audio.
        MediaManager.getDectoneEffect().stopProfile()
        dectonePlayer.apply {
            // Only STATE_PAUSED, STATE_PLAYING, STATE_EOF and STATE_PREPARED are mapped to
            // commands; all other states are ignored. postValue may be called from any thread.
            // Only the last value posted before the main thread runs is delivered.
            setEventListener(object : IDectonePlayer.EventListener {
                override fun onStateChanged(state: Int) {
                    when (state) {
                        DectonePlayerState.STATE_PAUSED -> _commands.postValue(PLAYBACK_PAUSED)
                        DectonePlayerState.STATE_PLAYING -> _commands.postValue(PLAYBACK_STARTED)
                        DectonePlayerState.STATE_EOF -> {
                            _commands.postValue(PLAYBACK_FINISHED)
                            // Prepares the same source again at end of file, so the UI gets
                            // HEAVY_PROCESS_START and later HEAVY_PROCESS_STOP when it is ready to
                            // replay.
                            preparePlayer(dectonePlayer.getCurrentSource())
                        }
                        DectonePlayerState.STATE_PREPARED -> _commands.postValue(HEAVY_PROCESS_STOP)
                    }
                }

                override fun onProgressChanged(progress: Long) {

                    /**
                     * After seekTo the player may still report old positions for a while,
                     * so progress updates are skipped for about 50 callbacks
                     */

                    if (isAfterSeek) {
                        // passCount is compared before it is incremented, so callbacks with counts
                        // 0 to 50 are dropped, and the 52nd one, with count 51, resets the state
                        // and is dropped too; posting resumes with the next callback.
                        if (passCount++ > 50) {
                            isAfterSeek = false
                            passCount = 0
                        }
                    } else {
                        _progress.postValue(progress)
                    }
                }

                override fun onError(e: DectonePlayerException) {
                }

            })
        }
    }

    fun getCurrentRecord(): MicRecord = dectonePlayer.getCurrentSource()


    override fun startPlayback(record: MicRecord) {
        preparePlayer(record)
    }


    override fun resumePlayback() {
        // When focus is not granted playback is not started and no command is emitted.
        if (MediaManager.requestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return
        }

        dectonePlayer.play()
    }

    override fun pause() {
        dectonePlayer.pause()
    }

    override fun stopPlayback() {
        dectonePlayer.pause()
        // Clears the player's profile as well, unlike pause.
        dectonePlayer.setProfile(null)
    }

    override fun seekTo(progress: Long) {
        // Raised before seeking so position callbacks sent during the seek are ignored; playback
        // is left paused and must be resumed separately.
        isAfterSeek = true
        dectonePlayer.pause()
        dectonePlayer.seekTo(progress)
    }

    /**
     * Try delete record and notify
     */
    override fun confirmDeleting() {
        val record = dectonePlayer.getCurrentSource()

        // These three setValue calls run one after another on the main thread, so active observers
        // see START, then CLOSE_PLAYER on a successful delete or DELETING_CANCELED on failure,
        // then STOP.
        _commands.value = HEAVY_PROCESS_START
        _commands.value = if (recordsRepository.delete(record)) CLOSE_PLAYER else DELETING_CANCELED
        _commands.value = HEAVY_PROCESS_STOP
    }

    override fun stopDeleting() {
        _commands.value = DELETING_CANCELED
    }

    override fun setProfile(profile: Profile?) {
        dectonePlayer.setProfile(profile)
    }

    /**
     * Deleting is allowed only while the player is not playing.
     */
    fun canDeleteRecord(): Boolean = !dectonePlayer.isPlaying()

    fun closePlayer() {
        // Only pauses; unlike stopPlayback it keeps the player's profile.
        dectonePlayer.pause()
        _commands.value = CLOSE_PLAYER
    }

    private fun preparePlayer(record: MicRecord) {
        // The matching HEAVY_PROCESS_STOP arrives from the player's STATE_PREPARED callback, not
        // from this method.
        _commands.value = HEAVY_PROCESS_START
        dectonePlayer.init(record)
    }

}
