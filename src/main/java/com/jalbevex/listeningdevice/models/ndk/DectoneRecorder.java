/*
 * Drives a native recorder through four recording states and reports progress and state changes to
 * the UI. Each public call is forwarded to the current state object, which acts only where the
 * call makes sense in that state and falls back to do-nothing defaults otherwise. State changes go
 * through setNewState, which starts or stops the foreground recording service and posts the new
 * state to LiveData. While recording, a timer task samples the recorder and feeds amplitudes and
 * length to the listener. Saving pauses the recorder, stores the scaled amplitude history in the
 * record, and saves it asynchronously; the recorder returns to IDLE on success or failure.
 */
package com.jalbevex.listeningdevice.models.ndk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.jalbevex.listeningdevice.App;
import com.jalbevex.listeningdevice.AppService;
import com.jalbevex.listeningdevice.media.interfaces.IDectoneRecorder;
import com.jalbevex.listeningdevice.media.interfaces.INdkRecorder;
import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsRepository;
import com.jalbevex.listeningdevice.models.audio.MicRecord;
import com.jalbevex.listeningdevice.utils.Constants;
import com.evnovio.petralex.Tick;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

final class DectoneRecorder implements IDectoneRecorder {
    private static final String TAG = "DectoneRecorder";

    /**
     * Native recorder; every state object calls it directly, and the timer task reads ticks from
     * it.
     */
    private final INdkRecorder mRecorder;
    private final IRecordsRepository mRecordsRepository;
    private final MutableLiveData<State> mStateLive = new MutableLiveData<>();

    /**
     * Maps each State value to its handler; filled once in the constructor, so setNewState always
     * finds one of the four handlers.
     */
    private final HashMap<State, IState> mHashStates;
    private IState mStateCurrent;
    private Listener mListener;
    /**
     * Set by addMarker and consumed by the next sampling tick, which then sends -1 instead of an
     * amplitude.
     */
    private boolean mIsMarked = false;

    /**
     * Replaced on every start by startRecordToBufferInternal; null until the first start, and the
     * timer task and save paths rely on it being set.
     */
    private MicRecord mCurrentRecord;


    private final Timer mProgressTimer = new Timer();
    /**
     * A cancelled TimerTask cannot be scheduled again, so startProgressUpdater makes a new task
     * each time and this one is only the first placeholder.
     */
    private TimerTask mUpdateTask = new UiUpdaterTask();

    DectoneRecorder(INdkRecorder recorder, IRecordsRepository recordsRepository) {
        mRecorder = recorder;
        mRecordsRepository = recordsRepository;

        mHashStates = new HashMap<>();

        IState state = new StateIdle();
        mHashStates.put(state.getState(), state);
        state = new StateRecordingToBuffer();
        mHashStates.put(state.getState(), state);
        state = new StateRecordingToFile();
        mHashStates.put(state.getState(), state);
        state = new StatePaused();
        mHashStates.put(state.getState(), state);

        // A new recorder always starts in IDLE, where only the two start calls do anything.
        mStateCurrent = mHashStates.get(State.IDLE);
    }

    /**
     * Extends the public interface so every state answers every public call; checkBoundsOrFinish
     * is called by the timer task on each tick.
     */
    private interface IState extends IDectoneRecorder {
        void checkBoundsOrFinish();

        void setState(IState state);
    }

    /**
     * Every public method forwards to the current state, so a call that is invalid in that state
     * returns ABaseState's default: false, 0, an empty array, or nothing.
     */
    @Override
    public long getProgress() {
        return mStateCurrent.getProgress();
    }

    @Override
    public byte[] getHeadRegistry() {
        return mStateCurrent.getHeadRegistry();
    }

    @Override
    public boolean routeRecordToFile() {
        return mStateCurrent.routeRecordToFile();
    }

    @Override
    public boolean stopRecorder() {
        return mStateCurrent.stopRecorder();
    }

    @Override
    public void saveRecord() {
        mStateCurrent.saveRecord();
    }

    @Override
    public void saveRecord(String title) {
        mStateCurrent.saveRecord(title);
    }

    @Override
    public long addMarker() {
        return mStateCurrent.addMarker();
    }

    @Override
    public State getState() {
        return mStateCurrent.getState();
    }

    @Override
    public void setListener(Listener l) {
        // Every state stores the listener in the shared mListener, so it survives state changes.
        mStateCurrent.setListener(l);
    }

    @Override
    public LiveData<State> state() {
        return mStateCurrent.state();
    }

    @Override
    public boolean startRecordToBuffer() {
        Log.d("recording" ,"startRecordToBuffer:"+getClass().getSimpleName());
        return mStateCurrent.startRecordToBuffer();
    }

    @Override
    public boolean pauseRecorder() {
        return mStateCurrent.pauseRecorder();
    }

    @Override
    public boolean resumeRecorder() {
        return mStateCurrent.resumeRecorder();
    }

    /**
     * Runs on the Timer thread every 25 ms, so it touches the recorder, the record and the
     * listener from outside the main thread.
     */
    class UiUpdaterTask extends TimerTask {

        @Override
        public void run() {
            // Only every fourth tick samples the recorder; other ticks report a zero amplitude
            counter++;
            // Sampling every fourth 25 ms tick gives one real amplitude per 100 ms; the three
            // ticks between report 0.
            byte amplitude = 0;
            if (counter == 4) {
                counter = 0;
                final Tick tick = mRecorder.getCurrentTick();
                amplitude = scaleAmplitude(tick.getStick());
                mCurrentRecord.setLength(tick.getDuration());
                // -1 is reserved for marks: a negative scaled value is turned into 1, so
                // scaleAmplitude(-0.2) gives -1, which becomes 1 here unless a mark is pending.
                if (mIsMarked) {
                    amplitude = -1;
                } else {
                    if (amplitude < 0) {
                        amplitude = 1;
                    }
                }
                mIsMarked = false;
            }
            // Only the file-recording state acts on this; the others inherit the empty check.
            mStateCurrent.checkBoundsOrFinish();
            if (mListener != null) {
                // On non-sampling ticks the length is the one stored at the last sample.
                mListener.onProgressChanged(amplitude, mCurrentRecord.getLength());
            }
        }
    }

    /**
     * Static, so the tick count is shared by all instances and kept between runs of the updater.
     */
    private static int counter = 0;

    /**
     * When isPause is true, the current task is cancelled first, which also sends onStopped to the
     * listener.
     */
    private void startProgressUpdater(boolean isPause) {
        if (isPause) {
            stopProgressUpdater();
        }
        mUpdateTask = new UiUpdaterTask();
        // First run after 500 ms, then every 25 ms.
        mProgressTimer.scheduleAtFixedRate(mUpdateTask, 500, 25);
    }

    private void stopProgressUpdater() {
        // Stops future runs only; a run already in progress finishes.
        mUpdateTask.cancel();
        if (mListener != null) {
            mListener.onStopped();
        }
    }

    /**
     * Creates a fresh record whose path is the repository's temp path, then returns whether the
     * native buffer recording started.
     */
    private boolean startRecordToBufferInternal() {
        Log.d("recording" ,"startRecordToBufferInternal:"+getClass().getSimpleName());
        mCurrentRecord = new MicRecord();
        final String tempPath = MediaManager.INSTANCE.getRecordsRepository().getTempPath();
        Log.d("recording" ,"TEMP_PATH: "+tempPath);
        mCurrentRecord.setPath(tempPath);
        return mRecorder.startRecordToBuffer();
    }

    /**
     * Converts the recorder's full amplitude history to bytes so the saved record carries its
     * waveform.
     */
    private void saveAmplitudes() {
        byte[] amplitudes;
        float[] rawAmplitudes = mRecorder.getAllAmplitudes();
        amplitudes = new byte[rawAmplitudes.length];
        for (int i = 0; i < rawAmplitudes.length; i++) {
            amplitudes[i] = scaleAmplitude(rawAmplitudes[i]);
        }
        mCurrentRecord.setAmplitudes(amplitudes);
    }

    /**
     * Scales a 0..1 amplitude to a byte: 0.5 gives 63 and 1.0 gives 127. A tiny value such as
     * 0.004 truncates to 0 and is raised to 1, so 0 is only sent on non-sampling ticks. Negative
     * input gives -1.
     */
    private byte scaleAmplitude(float v) {
        byte current;
        if (v < 0) {
            current = -1;
        } else {
            current = (byte) (v * 127);
            if (current == 0) {
                current = 1;
            }
        }
        return current;
    }

    /**
     * May be called from the Timer thread or a repository callback, so the state is published with
     * postValue rather than setValue.
     */
    private void setNewState(State state) {
        mStateCurrent = mHashStates.get(state);
        // IDLE and PAUSED broadcast a stop command for the dictaphone service; the two recording
        // states start it as a foreground service.
        if (state == State.IDLE || state == State.PAUSED) {
            Intent intent = new Intent("action_stop_app_service");
            intent.putExtra("service_key_command", Constants.STOP_DICTAPHONE);
            App.Companion.getContext().sendBroadcast(intent);
        } else {
            if ((state == State.RECORDING_TO_FILE || state == State.RECORDING_TO_BUFFER)) {
                Context context = App.Companion.getContext();
                Intent intent = new Intent(context, AppService.class);
                intent.putExtra("service_key_command", Constants.START_DICTAPHONE);
                context.startForegroundService(intent);
            }
        }
        mStateLive.postValue(state);
    }

    /**
     * Success and failure both return the recorder to IDLE before telling the listener, so
     * listener code sees IDLE as the current state.
     */
    private void handleSaveRecordAsync(final MicRecord record) {
        if (mListener != null) {
            mListener.onSaveStarted();
        }
        mRecordsRepository.saveRecordAsync(record, new IRecordsRepository.Result() {
            @Override
            public void onSuccess() {
                setNewState(State.IDLE);
                if (mListener != null) {
                    mListener.onSaved(record);
                }
            }

            @Override
            public void onFail() {
                setNewState(State.IDLE);
                if (mListener != null) {
                    mListener.onSaveFail(record);
                }
            }
        });
    }

    /**
     * The order matters: stop updates, pause the native recorder so the amplitude history is
     * final, copy it into the record, save natively, then hand the record to the repository. The
     * state does not change until the repository calls back.
     */
    private void saveRecordInternal() {
        stopProgressUpdater();
        mRecorder.pauseRecorder();
        saveAmplitudes();
        mRecorder.saveRecord();
        handleSaveRecordAsync(mCurrentRecord);
    }

    private byte[] scaleAllAmplitudes(final float[] amplitudes) {
        final byte[] result = new byte[amplitudes.length];
        for (int i = 0; i < amplitudes.length; i++) {
            result[i] = scaleAmplitude(amplitudes[i]);
        }
        return result;
    }

    /**
     * Defaults refuse every action, except that addMarker works in any state and setListener and
     * state() use the shared fields.
     */
    private abstract class ABaseState implements IState {

        @Override
        public long getProgress() {
            return 0;
        }

        @Override
        public void checkBoundsOrFinish() {

        }

        @Override
        public byte[] getHeadRegistry() {
            return new byte[0];
        }

        @Override
        public boolean startRecordToBuffer() {
            return false;
        }

        @Override
        public boolean routeRecordToFile() {
            return false;
        }

        @Override
        public boolean stopRecorder() {
            return false;
        }

        @Override
        public boolean pauseRecorder() {
            return false;
        }

        @Override
        public boolean resumeRecorder() {
            return false;
        }

        @Override
        public void saveRecord() {

        }

        @Override
        public void saveRecord(String title) {

        }

        @Override
        public long addMarker() {
            // The flag is set before the native mark so the next sampling tick shows the marker.
            mIsMarked = true;
            return (long) mRecorder.addMark();
        }

        @Override
        public void setListener(Listener l) {
            mListener = l;
        }

        @Override
        public LiveData<State> state() {
            return mStateLive;
        }

        @Override
        public void setState(IState state) {
            mStateCurrent = state;
        }

    }

    /**
     * From IDLE, starting is the only action.
     */
    private class StateIdle extends ABaseState {
        @Override
        public boolean startRecordToBuffer() {
            Log.d("recording", "startRecordToBuffer:"+getClass().getSimpleName());
            if (startRecordToBufferInternal()) {
                setNewState(State.RECORDING_TO_BUFFER);
                startProgressUpdater(false);
                return true;
            }
            // A failed native start throws here instead of returning false.
            throw new IllegalStateException("Cannot start record to buffer");
        }

        @Override
        public boolean routeRecordToFile() {
            // Starts buffer recording and then routes it to a file; if the start fails, routing is
            // skipped by short-circuit. Either failure stops the native recorder.
            if (startRecordToBufferInternal() && mRecorder.routeRecordToFile()) {
                startProgressUpdater(false);
                setNewState(State.RECORDING_TO_FILE);
                return true;
            }
            mRecorder.stopRecorder();
            return false;
        }

        @Override
        public State getState() {
            return State.IDLE;
        }

    }


    /**
     * Recording that is kept only in the buffer; it can become file recording, be saved, or be
     * stopped.
     */
    private class StateRecordingToBuffer extends ABaseState {
        @Override
        public byte[] getHeadRegistry() {
            // Returns the last 200 amplitudes, scaled like the live ones, for drawing the waveform
            // head.
            return scaleAllAmplitudes(mRecorder.getLastAmplitudes(200));
        }

        @Override
        public boolean stopRecorder() {
            mRecorder.stopRecorder();
            setNewState(State.IDLE);
            // stopProgressUpdater also tells the listener.
            stopProgressUpdater();
            return true;
        }

        @Override
        public boolean routeRecordToFile() {
            // The updater keeps running across the switch, so it is not restarted here.
            if (mRecorder.routeRecordToFile()) {
                setNewState(State.RECORDING_TO_FILE);
                return true;
            }
            return false;
        }

        @Override
        public void saveRecord() {
            saveRecordInternal();
        }

        @Override
        public void saveRecord(String title) {
            // Sets the title, then takes the same save path as the untitled version.
            mCurrentRecord.setTitle(title);
            saveRecord();
        }

        @Override
        public State getState() {
            return State.RECORDING_TO_BUFFER;
        }

    }

    /**
     * Only this state can pause, and only this state has a length limit.
     */
    private class StateRecordingToFile extends ABaseState {
        @Override
        public byte[] getHeadRegistry() {
            return scaleAllAmplitudes(mRecorder.getLastAmplitudes(200));
        }

        @Override
        public boolean stopRecorder() {
            mRecorder.stopRecorder();
            setNewState(State.IDLE);
            stopProgressUpdater();
            return true;
        }

        @Override
        public boolean pauseRecorder() {
            // Pauses natively, moves to PAUSED, then cancels the updater and notifies onStopped.
            mRecorder.pauseRecorder();
            setNewState(State.PAUSED);
            stopProgressUpdater();
            return true;
        }

        @Override
        public void saveRecord() {
            saveRecordInternal();
        }

        @Override
        public void saveRecord(String title) {
            mCurrentRecord.setTitle(title);
            saveRecord();
        }

        /**
         * Runs on each timer tick. Saving cancels the updater, so no later tick repeats the save
         * while the asynchronous save is pending.
         */
        @Override
        public void checkBoundsOrFinish() {
            // Save automatically once the record reaches 90 minutes
            if (mCurrentRecord.getLength() >= 5400000L) {
                mStateCurrent.saveRecord();
            }
        }

        @Override
        public State getState() {
            return State.RECORDING_TO_FILE;
        }

    }

    /**
     * Holds a paused file recording; resuming goes back to file recording, not to buffer.
     */
    private class StatePaused extends ABaseState {
        @Override
        public byte[] getHeadRegistry() {
            return scaleAllAmplitudes(mRecorder.getLastAmplitudes(200));
        }

        @Override
        public boolean stopRecorder() {
            // The updater was already cancelled on pause, so it is not stopped again here.
            mRecorder.stopRecorder();
            setNewState(State.IDLE);
            return true;
        }

        @Override
        public boolean resumeRecorder() {
            if (mRecorder.resumeRecorder()) {
                setNewState(State.RECORDING_TO_FILE);
                // Passing true cancels the old task again and sends onStopped before the new task
                // is scheduled.
                startProgressUpdater(true);
                return true;
            }
            return false;
        }

        @Override
        public void saveRecord() {
            saveRecordInternal();
        }

        @Override
        public void saveRecord(String title) {
            mCurrentRecord.setTitle(title);
            saveRecord();
        }

        @Override
        public State getState() {
            return State.PAUSED;
        }

    }

}
