/*
 * Mutable, serialisable metadata for one recording: title, length, date, id, file name, path and
 * amplitude bytes. Fields start as empty strings, zero and an empty array rather than null. The
 * natural order runs by date, oldest first.
 */
package com.jalbevex.listeningdevice.models.audio;

import java.io.Serializable;

public class MicRecord implements Comparable<MicRecord>, Serializable {
    private String mTitle = "";
    private long mLength = 0;
    private long mDate = 0;
    private String mUID = "";
    private String mFileName = "";
    private String mPath = "";
    /**
     * The empty-array default lets toString read the length without a null check, as long as no
     * caller sets null.
     */
    private byte[] mAmplitudes = new byte[0];

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        this.mLength = length;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        this.mDate = date;
    }

    public String getUID() {
        return mUID;
    }

    public void setUID(String uid) {
        this.mUID = uid;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public byte[] getAmplitudes() {
        return mAmplitudes;
    }

    public void setAmplitudes(byte[] amplitudes) {
        this.mAmplitudes = amplitudes;
    }

    @Override
    public String toString() {
        // Prints only the number of amplitude bytes, not their values.
        return "Record{" +
                "Title='" + mTitle + '\'' +
                ", Length=" + mLength +
                ", Date=" + mDate +
                ", UID='" + mUID + '\'' +
                ", FileName='" + mFileName + '\'' +
                ", Path='" + mPath + '\'' +
                ", Amplitudes = " + mAmplitudes.length +
                '}';
    }

    @Override
    public int compareTo(MicRecord o) {
        // Compares dates only: 100 against 200 gives -1. Records with equal dates compare as 0
        // whatever their other fields hold.
        return getDate() < o.getDate() ? -1 : getDate() == o.getDate() ? 0 : 1;
    }
}
