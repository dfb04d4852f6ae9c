/*
 * Links the recording screen to the recorder, records repository and effect that MediaManager
 * supplies. During init a recorder listener turns callbacks into integer commands and progress
 * events on LiveData. The screen starts, pauses, saves or cancels a recording through the view
 * model's methods and reads stateGUI and headFrame. clearCommand sets commands to COMMAND_NONE so
 * that an observer does not act again on a command it has already handled. Clearing the view model
 * stops the recorder.
 */
package com.jalbevex.listeningdevice.viewmodels

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbevex.listeningdevice.media.interfaces.IDectoneEffect
import com.jalbevex.listeningdevice.media.interfaces.IDectoneRecorder
import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsRepository
import com.jalbevex.listeningdevice.models.audio.MicRecord
import com.jalbevex.listeningdevice.models.ndk.MediaManager

class RecordingViewModel : ViewModel() {
    /**
     * Progress callbacks are posted here because setting a LiveData value directly is allowed only
     * on the main thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    private val recordsRepository: IRecordsRepository
    private val recorder: IDectoneRecorder
    private val dectoneEffect: IDectoneEffect
    private val _commands = MutableLiveData<Int>()
    val commands: LiveData<Int> = _commands

    private val _progressChanged = MutableLiveData<ProgressChanged>()
    val progressChanged: LiveData<ProgressChanged> = _progressChanged
    private val userRecords : LiveData<List<MicRecord>>
    private val recorderState : LiveData<IDectoneRecorder.State>

    fun getRecorderState(): LiveData<IDectoneRecorder.State> {
        return recorderState
    }

    fun clearCommand() {
        _commands.value = COMMAND_NONE
    }

    /**
     * Declared inner, so each instance holds a reference to the enclosing view model.
     */
    inner class ProgressChanged(
        var lastAmplitude: Byte,
        var progress: Long
    )

    init {
        recordsRepository = MediaManager.getRecordsRepository()
        recorder = MediaManager.getDectoneRecorder()
        dectoneEffect = MediaManager.getDectoneEffect()
        userRecords = recordsRepository.allRecords
        recorder.setListener(object : IDectoneRecorder.Listener {
            override fun onSaveStarted() {}
            override fun onStopped() {
                // postValue can be called from any thread, but if several commands are posted
                // before the main thread runs, observers see only the last one.
                _commands.postValue(COMMAND_STOPPED)
            }

            override fun onSaved(record: MicRecord) {
                _commands.postValue(COMMAND_SAVE_SUCCESS)
            }

            override fun onSaveFail(record: MicRecord) {
                _commands.postValue(COMMAND_SAVE_FAIL)
            }

            override fun onProgressChanged(amplitude: Short, currentPosition: Long) {
                handler.post {
                    // toByte keeps only the low 8 bits of the amplitude. For example, 300 becomes
                    // 44.
                    _progressChanged.value = ProgressChanged(amplitude.toByte(), currentPosition)
                }
            }
        })
        recorderState = recorder.state()
    }

    fun getUserRecords(): LiveData<List<MicRecord>> {
        return userRecords
    }

    fun onPlayRecord(record: MicRecord) {
        dectoneEffect.stopProfile()


        MediaManager.getDectonePlayer().init(record)
    }

    /**
     * Returns 0 after a pause, a resume or a successful start. Returns -1 when free space is below
     * the limit and -2 when routeRecordToFile fails. The space check runs only when a new file
     * recording is started.
     */
    fun onStartPauseRecordingToFile(): Int {
        val state = recorder.state
        if (state == IDectoneRecorder.State.RECORDING_TO_FILE) {
            recorder.pauseRecorder()
            return 0
        }
        if (state == IDectoneRecorder.State.PAUSED) {
            recorder.resumeRecorder()
            return 0
        }
        // 50 × 1024 × 1024 = 52,428,800 bytes.
        val requiredSpace: Long = 50 * 1024 * 1024L
        val spaceIsEnough: Boolean = recordsRepository.freeSpaceIsEnough(requiredSpace)
        if (!spaceIsEnough) {
            return -1
        }
        return if (!recorder.routeRecordToFile()) {
            -2
        } else 0
    }

    fun onSaveRecord(title: String?) {
        recorder.saveRecord(title)
    }

    // Widens each head byte to a 4-byte slot, padding the rest with zeros
    val headFrame: ByteArray
        get() {
            val headBytes = recorder.headRegistry
            // With 3 head bytes the array holds 12 bytes. Byte 1 lands at index 4, and indexes 5
            // to 7 stay 0.
            val arr = ByteArray(headBytes.size * 4)
            for (i in headBytes.indices) {
                arr[i * 4] = headBytes[i]
                for (j in 1..3) {
                    arr[i * 4 + j] = 0
                }
            }
            return arr
        }

    fun getTimerCurrent(): Long {
        return recorder.progress
    }

    /**
     * Stops the recorder whatever its state and always returns 0.
     */
    fun onCancelNameRecord(): Int {
        recorder.stopRecorder()
        return 0
    }

    /**
     * Any recorder state other than the three checked, idle included, maps to STATE_GUI_IDLE.
     */
    val stateGUI: Int
        get() {
            if (recorder.state == IDectoneRecorder.State.RECORDING_TO_BUFFER) {
                return STATE_GUI_RECORDING_TO_BUFFER
            }
            if (recorder.state == IDectoneRecorder.State.RECORDING_TO_FILE) {
                return STATE_GUI_RECORDING_TO_FILE
            }
            return if (recorder.state == IDectoneRecorder.State.PAUSED) {
                STATE_GUI_RECORDING_TO_FILE_PAUSE
            } else {
                STATE_GUI_IDLE
            }
        }

    override fun onCleared() {
        super.onCleared()
        // Stops the recorder so that it does not keep running after its owner is gone.
        recorder.stopRecorder()
    }

    /**
     * The GUI states (0 to 3) and the commands (-1 and 4 to 6) use values that do not overlap.
     */
    companion object {
        const val STATE_GUI_IDLE = 0x0
        const val STATE_GUI_RECORDING_TO_BUFFER = 0x1
        const val STATE_GUI_RECORDING_TO_FILE = 0x2
        const val STATE_GUI_RECORDING_TO_FILE_PAUSE = 0x3
        const val COMMAND_NONE = -1
        const val COMMAND_SAVE_FAIL = 0x4
        const val COMMAND_SAVE_SUCCESS = 0x5
        const val COMMAND_STOPPED = 0x6
    }
}
