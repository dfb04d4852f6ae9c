package com.jalbevex.listeningdevice.media.recorder.interfaces;

import androidx.lifecycle.LiveData;

import com.jalbevex.listeningdevice.models.audio.MicRecord;

import java.util.List;

public interface IRecordsRepository {

    interface Result {
        void onSuccess();
        void onFail();
    }

    /**
     * Durations in milliseconds: 15 minutes is 900,000 and 90 minutes is 5,400,000. Both fit in an
     * int.
     */
    int LENGTH_15_IN_MILLIS = 1000 * 60 * 15;
    int LENGTH_90_IN_MILLIS = 1000 * 60 * 90;

    /**
     * Tries to save record (implementation might check something else like if record name is correct)
     */
    void saveRecordAsync(MicRecord record, Result result);

    LiveData<List<MicRecord>> getAllRecords();

    boolean delete(MicRecord record);

    String getFilePathFor(MicRecord micRecord);

    String getTempPath();

    boolean freeSpaceIsEnough(long recordLength);
}
