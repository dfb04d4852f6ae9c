package com.jalbevex.listeningdevice.media.recorder;

import android.os.Environment;

import androidx.lifecycle.MutableLiveData;

import com.jalbevex.listeningdevice.App;
import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsMetaDAO;
import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsRepository;
import com.jalbevex.listeningdevice.models.audio.MicRecord;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Singleton repository that keeps an in-memory list of records sorted by date and publishes it
 * through LiveData. Record metadata is stored and loaded by the DAO.
 */
public class RecordsRepository implements IRecordsRepository {
    private static IRecordsRepository sInstance;

    private static final String RECORDS_DIR = "/records";
    private static final String TEMP_FILE_NAME = "temp_record";

    static final String SP_RECORDS_UID = "RECORDS_UID";

    private List<MicRecord> mMicRecords = new ArrayList<>();
    private final Object mLock = new Object();

    private MutableLiveData<List<MicRecord>> mLiveRecords = new MutableLiveData<>();

    private IRecordsMetaDAO mRecordsDAO;

    /**
     * The first load runs on a background thread, so getAllRecords() can have no value until that
     * load posts the list.
     */
    private RecordsRepository() {
        mRecordsDAO = new InnerFileMetaDAO();
        updateAsync();
    }

    /**
     * Creates the single instance lazily, on the first call.
     */
    public static IRecordsRepository getInstance() {
        if (sInstance == null) {
            sInstance = new RecordsRepository();
        }
        return sInstance;
    }

    /**
     * A record stored at the temp path is first moved to the records folder and renamed.
     * Then the record is validated and saved in DAO.
     */
    @Override
    public void saveRecordAsync(MicRecord micRecord, Result result){
        new Thread(() -> {
            /**
             * Move record from temp path to record path.
             * If record uses input tempPath - DONT forget to use getTempPath and place renaming title
             */
            if(micRecord.getPath().endsWith(TEMP_FILE_NAME)){
                // Kept before appendDataToMeta replaces the record's path with its final location.
                String path = micRecord.getPath();
                appendDataToMeta(micRecord);
                if (!FileUtils.move(path, micRecord.getPath())) {
                    result.onFail();
                    return;
                }
            }

            // If the move or any check fails, onFail is called and neither the DAO nor the list is
            // touched.
            try {
                validateRecordModel(micRecord);
            }catch (Exception ex){
                result.onFail();
                return;
            }
            // The in-memory list changes only after the DAO reports success. Both callbacks run on
            // this worker thread, not the main thread. The lock keeps the first load from reading
            // the folder before this save and replacing the list after it.
            synchronized (mLock) {
                if (mRecordsDAO.saveRecord(micRecord)) {
                    mMicRecords.add(micRecord);
                    Collections.sort(mMicRecords, new RecordsComparator());
                    // postValue is needed because this runs off the main thread. Observers receive
                    // a copy, which later saves and deletes leave as it is.
                    mLiveRecords.postValue(new ArrayList<>(mMicRecords));
                    result.onSuccess();
                } else {
                    result.onFail();
                }
            }
        }).start();
    }

    @Override
    public MutableLiveData<List<MicRecord>> getAllRecords(){
        return mLiveRecords;
    }

    @Override
    public boolean delete(MicRecord record){
        return deleteSync(record);
    }

    @Override
    public String getFilePathFor(MicRecord micRecord) {
        // Goes through appendDataToMeta, so each call gives the record a new UID, file name, path
        // and date, and also a title if it has none.
        return getRecordsDirPath() + '/' + appendDataToMeta(micRecord).getFileName();
    }

    @Override
    public String getTempPath() {
        // The temp file always lives in internal storage. saveRecordAsync recognises it by this
        // name at the end of the path.
        File temp = new File(getInternalRecordsDirPath(), TEMP_FILE_NAME);
        if(!temp.exists()){
            try {
                // A failure to create the file is ignored, and the path is returned either way.
                temp.createNewFile();
            } catch (IOException ignore) {}
        }
        return temp.getAbsolutePath();
    }

    /***
     * Choose path to records folder depending on external storage state
     * @return directory that exists
     */
    public static String getRecordsDirPath(){
        // External storage is used when it is mounted. validateRecordModel calls this again and
        // requires the record path to start with the result.
        File dir = isExternalStorageWritable() ? getExternalStorage() : getInternalStorage();
        return dir.getAbsolutePath();
    }

    /***
     * Gets path to the records folder in internal storage, creating the folder if needed
     */
    public static String getInternalRecordsDirPath(){
        File dir = getInternalStorage();
        return dir.getAbsolutePath();
    }

    @Override
    public boolean freeSpaceIsEnough(long recordLength){
        /**
         * Use the storage that records are saved to for calculating free space
         */
        File storage = new File(getRecordsDirPath());
        // Keeps a 10% margin against free bytes on that storage. With 1,000,000 bytes free,
        // recordLength must be below 900,000.
        return storage.getFreeSpace() * 0.9 > recordLength;
    }

    /**
     * Generates a new random record id
     */
    private String chooseRecordUid(){
        return UUID.randomUUID().toString();
    }

    /**
     * Throws IllegalArgumentException at the first empty string or zero length. The path must also
     * start with the current records directory.
     */
    private void validateRecordModel(MicRecord micRecord){
        if(micRecord.getTitle().equals("")){
            throw new IllegalArgumentException("Record title is empty");
        }
        if(micRecord.getLength() == 0){
            throw new IllegalArgumentException("Record cannot be 0 length");
        }
        if(micRecord.getFileName().equals("")){
            throw new IllegalArgumentException("Record file name cannot be empty");
        }
        if(micRecord.getUID().equals("")){
            throw new IllegalArgumentException("Record UID cannot be empty");
        }
        if(micRecord.getPath().equals("")){
            throw new IllegalArgumentException("Record path to save cannot be empty");
        }
        if(!micRecord.getPath().startsWith(RecordsRepository.getRecordsDirPath())){
            throw new IllegalArgumentException("Record folder should be " + RecordsRepository.getRecordsDirPath());
        }
    }

    /**
     * Changes and returns the same record. An empty title becomes the current time as
     * "yyyy_MM_dd_HH:mm:ss" in the default locale. The file name is the title plus ".aac", so two
     * records with the same title map to the same file.
     */
    private MicRecord appendDataToMeta(MicRecord micRecord){
        long timeMillis = System.currentTimeMillis();
        if(micRecord.getTitle().isEmpty()){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            micRecord.setTitle(dateFormat.format(timeMillis) + "_" + timeFormat.format(timeMillis));
        }
        micRecord.setUID(chooseRecordUid());
        micRecord.setFileName(micRecord.getTitle() + ".aac");
        micRecord.setPath(RecordsRepository.getRecordsDirPath() + '/' + micRecord.getFileName());
        micRecord.setDate(timeMillis);
        return micRecord;
    }

    private List<MicRecord> getRecords(long lowerMillis, long upperMillis){
        List<MicRecord> allRecords = mLiveRecords.getValue();
        List<MicRecord> records = new ArrayList<>();
        if(allRecords != null){
            for(MicRecord rec : allRecords){
                if(rec.getLength() >= lowerMillis && rec.getLength() <= upperMillis){
                    records.add(rec);
                }
            }
            Collections.sort(records, new RecordsComparator());
        }
        return records;
    }

    private void updateAsync(){
        new Thread(this::loadRecords).start();
    }

    /**
     * The list and its observers are updated before the DAO delete and whatever its result. The
     * returned value comes only from the DAO.
     */
    private boolean deleteSync(MicRecord record){
        synchronized (mLock) {
            mMicRecords.remove(record);
            Collections.sort(mMicRecords, new RecordsComparator());
            mLiveRecords.postValue(new ArrayList<>(mMicRecords));
        }
        return mRecordsDAO.delete(record);
    }

    private void deleteAsync(MicRecord record){
        new Thread(() ->
            deleteSync(record)
        ).start();
    }

    private void loadRecords(){
        // Replaces the in-memory list with the DAO's list and does not merge the two.
        synchronized (mLock) {
            mMicRecords = mRecordsDAO.getAllRecords();
            Collections.sort(mMicRecords, new RecordsComparator());
            mLiveRecords.postValue(new ArrayList<>(mMicRecords));
        }
    }

    private static File getExternalStorage(){
        // Even with its leading slash, RECORDS_DIR resolves under the parent directory. The result
        // of mkdir is ignored, so an existing folder is accepted.
        File dir = new File(App.Companion.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC), RECORDS_DIR);
        dir.mkdir();
        return dir;
    }

    private static File getInternalStorage(){
        File dir = new File(App.Companion.getContext().getFilesDir(), RECORDS_DIR);
        /**
         * Create dir if it does not exist yet
         */
        dir.mkdir();
        return dir;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
