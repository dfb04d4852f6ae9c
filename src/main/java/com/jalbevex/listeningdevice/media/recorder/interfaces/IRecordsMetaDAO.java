/*
 * Declares synchronous save, delete and load-all operations for record metadata, with save and
 * delete reporting success as a boolean.
 */
package com.jalbevex.listeningdevice.media.recorder.interfaces;

import com.jalbevex.listeningdevice.models.audio.MicRecord;

import java.util.List;

/**
 * All methods are synchronous
 */
public interface IRecordsMetaDAO {

    boolean saveRecord(MicRecord record);

    boolean delete(MicRecord record);

    List<MicRecord> getAllRecords();
}
