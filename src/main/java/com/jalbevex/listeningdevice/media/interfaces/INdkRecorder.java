/*
 * Lower-level recorder contract with a settable path and the same start, route, pause, resume and
 * stop steps, plus amplitude and tick queries, two of which may return null.
 */
package com.jalbevex.listeningdevice.media.interfaces;

import androidx.annotation.Nullable;

import com.evnovio.petralex.Tick;

public interface INdkRecorder {
    void setPath(String path);
    boolean startRecordToBuffer();
    boolean routeRecordToFile();
    boolean pauseRecorder();
    boolean resumeRecorder();
    boolean stopRecorder();
    String saveRecord();
    double addMark();
    @Nullable
    float[] getAllAmplitudes();
    float[] getLastAmplitudes(int len);
    @Nullable
    Tick getCurrentTick();
}
