/*
 * Stores record metadata inside the audio files. Saving appends a JSON trailer through
 * DectoneRecord.create. Listing scans the records directory and parses each file's trailer, and
 * deleting removes the file at the record's path.
 */
package com.jalbevex.listeningdevice.media.recorder;

import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsMetaDAO;
import com.jalbevex.listeningdevice.models.audio.MicRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InnerFileMetaDAO implements IRecordsMetaDAO {
    private static final String TAG = "InnerFileMetaDAO";

    @Override
    public boolean saveRecord(MicRecord meta) {
        return DectoneRecord.create(meta);
    }

    @Override
    public List<MicRecord> getAllRecords() {
        List<MicRecord> sources = new ArrayList<>(7);
        File dir = new File(RecordsRepository.getRecordsDirPath());

        if (dir.isDirectory()) {
            File[] listFile = dir.listFiles();
            if(listFile == null){
                return sources;
            }

            // Files without a trailer, or files that fail to read or parse, give null here and are
            // left out, so the list holds only readable records in listFiles order.
            for (File file : listFile) {
                MicRecord meta = readMetaFromFile(file);
                if (meta != null) {
                    sources.add(meta);
                }
            }
        }
        return sources;
    }

    @Override
    public boolean delete(MicRecord source) {
        // Returns File.delete's result, so a missing file gives false rather than an exception.
        String path = source.getPath();
        File file = new File(path);
        return file.delete();
    }

    private MicRecord readMetaFromFile(File file) {
        try {
            // Catching any Exception also covers runtime errors such as a Gson parse failure, so
            // one bad file cannot stop the directory scan.
            return new DectoneRecord(file.getPath()).getMetaData();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
