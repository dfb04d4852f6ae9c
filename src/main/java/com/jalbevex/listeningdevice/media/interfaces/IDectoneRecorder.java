/*
 * Recorder contract: capture into a buffer, route capture to a file, pause, resume, stop, add
 * markers and save records. State is available both as LiveData and through a direct getter, and a
 * Listener hears progress, stops and save outcomes.
 */
package com.jalbevex.listeningdevice.media.interfaces;

import androidx.lifecycle.LiveData;

import com.jalbevex.listeningdevice.models.audio.MicRecord;

public interface IDectoneRecorder {
    enum State {IDLE, RECORDING_TO_BUFFER, RECORDING_TO_FILE, PAUSED}

    LiveData<State> state();
    State getState();
    long getProgress();

    interface Listener {
        void onProgressChanged(short rmsDbfs, long elapsedMs);
        void onStopped();
        void onSaved(MicRecord record);
        void onSaveFail(MicRecord record);
        void onSaveStarted();
    }

    boolean startRecordToBuffer();
    boolean routeRecordToFile();
    boolean pauseRecorder();
    boolean resumeRecorder();
    boolean stopRecorder();

    long addMarker();
    void saveRecord(String dstPath);
    void saveRecord();
    void setListener(Listener listener);

    byte[] getHeadRegistry();
}
