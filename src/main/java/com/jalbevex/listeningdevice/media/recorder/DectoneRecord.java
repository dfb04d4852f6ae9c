package com.jalbevex.listeningdevice.media.recorder;

import com.google.gson.Gson;
import com.jalbevex.listeningdevice.models.audio.MicRecord;
import com.evnovio.player.FdTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * A record file is the audio bytes followed by a trailer: the JSON metadata, its length as a
 * 4-byte int, a 1-byte type, and an 8-byte FILE_ID at the very end.
 */
public class DectoneRecord {
    private FdTrack mFdTrack;
    private MicRecord mMetaData;
    private byte[] mContentInBytes;
    private long mRecordLength;

    private RandomAccessFile mRafRecord;

    private static final int LENGTH_FILE_ID = 8; // in bytes
    private static final long FILE_ID = 1234567890L;
    private static final int LENGTH_SIZE_CONTENT_SECTION = 4; // in bytes
    private static final int LENGTH_TYPE_SECTION = 1; // in bytes
    /**
     * The fixed trailer is 8 + 1 + 4 = 13 bytes, read backwards from the end of the file.
     */
    private static final int LENGTH_META = LENGTH_FILE_ID + LENGTH_TYPE_SECTION + LENGTH_SIZE_CONTENT_SECTION;

    private static final byte TYPE_TEXT = 100;

    private static final String TYPE_ENCODING = "UTF-8";

    /**
     * A file that does not end with FILE_ID leaves the metadata bytes and the track null.
     */
    public DectoneRecord(String path) throws IOException {
        try {
            pullMetadata(path);
        } finally {
            // Only a track keeps the file open, so a file without one, or one that failed to
            // read, is closed here.
            if (mFdTrack == null)
                safeCloseFile(mRafRecord);
        }
    }

    public FdTrack getFdTrack() {
        return mFdTrack;
    }

    public MicRecord getMetaData(){
        try {
            // The metadata is parsed once and cached, so later calls return the same object. A file
            // without the trailer has no metadata bytes and gives null.
            if(mMetaData == null && mContentInBytes != null)
                mMetaData = new Gson().fromJson(new String(mContentInBytes, TYPE_ENCODING), MicRecord.class);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return mMetaData;
    }

    public static boolean create(MicRecord meta) {
        RandomAccessFile raf = null;
        try {
            // Mode "rw" does not truncate, so the trailer is appended after the audio that is
            // already in the file.
            raf = new RandomAccessFile(new File(meta.getPath()), "rw");

            long fileLength = raf.length();
            raf.seek(fileLength);

            String jsonMeta = new Gson().toJson(meta);
            byte[] content = jsonMeta.getBytes(TYPE_ENCODING);

            // write content section
            raf.write(content);
            // to find start content section write lenght
            raf.writeInt(content.length);
            // type of the content section
            raf.writeByte(TYPE_TEXT);
            // The write order is fixed because the reader walks back from the end: the id must
            // come last, then the type, then the length.
            raf.writeLong(FILE_ID); // и последним завершаем файл нашим уникальным идентификатором

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return false;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        } finally {
            // The file is closed on both success and failure.
            safeCloseFile(raf);
        }
    }

    private void pullMetadata(String path) throws IOException {
        mRafRecord = new RandomAccessFile(path, "r");
        long fileLength = mRafRecord.length();

        // check if end files this ID
        mRafRecord.seek(fileLength - LENGTH_FILE_ID);
        // For a 10,000-byte file with 200 bytes of JSON, the length int sits at 9,987, the audio
        // is 10,000 - 13 - 200 = 9,787 bytes, and the JSON starts at 9,787.
        if (mRafRecord.readLong() == FILE_ID) {
            // move pointer to start content section
            mRafRecord.seek(fileLength - LENGTH_META);

            // get size of content section
            int sizeContentSection = mRafRecord.readInt();
            // calc offset of content section + type section + lenght section
            mRecordLength = fileLength - LENGTH_META - sizeContentSection;

            // set pointer to start content section
            mRafRecord.seek(mRecordLength);

            // сколько памяти выделить, если в файле о размере сообщении говорится просто большое место??
            mContentInBytes = new byte[sizeContentSection];
            mRafRecord.readFully(mContentInBytes);

            // mRafRecord stays open because FdTrack receives its descriptor, limited to the audio
            // length.
            mFdTrack = new FdTrack(mRafRecord.getFD(),mRecordLength);
        }
    }

    private static void safeCloseFile(RandomAccessFile raf) {
        if(raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
