// Stand-in for the maker's native hearing-aid engine (microphone capture, hearing-aid processing,
// playback and recording), which no registry serves. Only the members the app calls are here.

package com.evnovio.petralex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The bridge to the engine. It keeps the engine's state
 * (configured, streams started, effect on or off, options), records the microphone through
 * AudioRecord, and processes the player's buffers by output gain and balance only; it does no
 * hearing-aid processing, and it cannot pick IO devices itself.
 * <p>
 * Recording: nativeRecordToCircularBuffer starts reading the microphone into a one-second circular
 * buffer; from nativeRouteRecordToFile on, what is read is also written to the path given to
 * nativeConfigureWith as 16-bit little-endian mono PCM at the configured sample rate, with one
 * level kept per 100 ms written.
 */
public final class Petralex2Bridge {
    public static final Petralex2Bridge INSTANCE = new Petralex2Bridge();

    private static final String TAG = "Petralex2Bridge";
    /**
     * Levels are kept per 100 ms of recorded audio, that is sampleRate / 10 samples.
     */
    private static final int LEVELS_PER_SECOND = 10;

    private String mRecordPath;
    private int mSampleRate;
    private int mFramesPerBuffer;
    private boolean mStreamsStarted;
    private boolean mPetralexOn;
    private PetralexOptions mOptions;
    private volatile int mStandaloneChannels = 1;

    private CaptureThread mCapture;
    private short[] mCircularBuffer = new short[0];
    private int mCircularPosition;

    private OutputStream mRecordFile;
    private boolean mWritingToFile;
    private long mRecordedSamples;
    private final List<Float> mAmplitudes = new ArrayList<>();
    private int mBlockPeak;
    private int mBlockSamples;

    private Petralex2Bridge() {
    }

    /**
     * Keeps the stream settings and the record path. The api and the IO device ids are not used:
     * this engine records from the default microphone.
     */
    public synchronized boolean nativeConfigureWith(int api, int sampleRate, int framesPerBuffer,
                                                    int recIOId, int playIOId, String path) {
        mSampleRate = sampleRate;
        mFramesPerBuffer = framesPerBuffer;
        mRecordPath = path;
        return true;
    }

    /**
     * Streams start only once configured.
     */
    public synchronized boolean nativeStartStreams() {
        mStreamsStarted = mRecordPath != null;
        return mStreamsStarted;
    }

    /**
     * Returns whether the streams run afterwards.
     */
    public synchronized boolean nativeRestartStreams(int recIOId, int playIOId) {
        return mStreamsStarted;
    }

    /**
     * Always false: the caller routes the IO devices itself.
     */
    public boolean nativeCanChooseIODevices() {
        return false;
    }

    /**
     * Stops any recording and drops the configuration; the effect is off afterwards.
     */
    public boolean nativeRelease() {
        nativeStopRecord();
        synchronized (this) {
            mStreamsStarted = false;
            mPetralexOn = false;
            mRecordPath = null;
        }
        return true;
    }

    /**
     * The effect can be on only while the streams run. Returns whether it is on afterwards.
     */
    public synchronized boolean nativeSetPetralexOn(boolean on) {
        mPetralexOn = on && mStreamsStarted;
        return mPetralexOn;
    }

    public synchronized boolean nativePetralexIsOn() {
        return mPetralexOn;
    }

    public synchronized boolean nativeSetPetralexOptions(PetralexOptions options) {
        mOptions = options;
        return true;
    }

    /**
     * Sets up the standalone processing used for playback.
     */
    public void nativeConfigureStandalonePetralex(int sampleRate, int channels) {
        mStandaloneChannels = channels;
    }

    /**
     * Takes the frames of input (256 mono samples from the player) and returns them as interleaved
     * stereo (L, R, L, R, ...), scaled by the options' output gain and panned by their balance: a
     * balance of -1 silences the right channel, 1 the left one. Results are clipped to 16 bits.
     */
    public short[] nativePetralexProcess(short[] input, PetralexOptions options) {
        int channels = mStandaloneChannels;
        int frames = input.length / channels;
        double gain = options.getOutputGain();
        double balance = options.getBalance();
        double leftGain = gain * Math.min(1.0, 1.0 - balance);
        double rightGain = gain * Math.min(1.0, 1.0 + balance);
        short[] output = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            short sample = input[i * channels];
            output[i * 2] = clip(sample * leftGain);
            output[i * 2 + 1] = clip(sample * rightGain);
        }
        return output;
    }

    /**
     * Starts reading the microphone into the circular buffer. Returns true when reading runs
     * afterwards, false when AudioRecord could not start.
     */
    public synchronized boolean nativeRecordToCircularBuffer() {
        if (mCapture != null) {
            return true;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, mFramesPerBuffer * 2 * 2));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            return false;
        }
        mCircularBuffer = new short[mSampleRate];
        mCircularPosition = 0;
        mCapture = new CaptureThread(record, mFramesPerBuffer);
        mCapture.start();
        return true;
    }

    /**
     * Starts the record file anew and writes to it what the microphone delivers from now on. Needs
     * the microphone to be read already.
     */
    public synchronized boolean nativeRouteRecordToFile() {
        if (mCapture == null) {
            return false;
        }
        closeRecordFile();
        try {
            mRecordFile = new BufferedOutputStream(new FileOutputStream(mRecordPath, false));
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + mRecordPath + ": " + e);
            return false;
        }
        mWritingToFile = true;
        mRecordedSamples = 0;
        mAmplitudes.clear();
        mBlockPeak = 0;
        mBlockSamples = 0;
        return true;
    }

    /**
     * Stops writing to the record file; the microphone is still read.
     */
    public synchronized boolean nativePauseRecord() {
        if (mRecordFile == null) {
            return false;
        }
        mWritingToFile = false;
        return true;
    }

    public synchronized boolean nativeResumeRecord() {
        if (mRecordFile == null) {
            return false;
        }
        mWritingToFile = true;
        return true;
    }

    /**
     * Closes the record file and stops reading the microphone.
     */
    public boolean nativeStopRecord() {
        CaptureThread capture;
        synchronized (this) {
            capture = mCapture;
            mCapture = null;
            closeRecordFile();
        }
        // Joined outside the lock: the capture thread takes it for every chunk it stores.
        if (capture != null) {
            capture.finish();
        }
        return true;
    }

    /**
     * Completes the record file and returns its path.
     */
    public synchronized String nativeSaveRecord() {
        closeRecordFile();
        return mRecordPath;
    }

    /**
     * Fills tick with the duration recorded to the file and the peak level of the latest 100 ms
     * read from the microphone.
     */
    public synchronized void nativeUpdateTick(Tick tick) {
        int count = Math.min(mSampleRate / LEVELS_PER_SECOND, mCircularBuffer.length);
        int peak = 0;
        for (int i = 1; i <= count; i++) {
            int index = (mCircularPosition - i + mCircularBuffer.length) % mCircularBuffer.length;
            peak = Math.max(peak, Math.abs(mCircularBuffer[index]));
        }
        tick.update(level(peak), recordedMs());
    }

    /**
     * One level per 100 ms recorded to the file, from 0 to 1.
     */
    public synchronized float[] nativeAllAmplitudes() {
        return levels(0);
    }

    /**
     * The last count levels of nativeAllAmplitudes, or all of them when there are fewer.
     */
    public synchronized float[] nativeLastAmplitudes(int count) {
        return levels(Math.max(0, mAmplitudes.size() - count));
    }

    /**
     * Returns the mark's time: the duration recorded to the file so far, in ms.
     */
    public synchronized long nativeAddMark() {
        return recordedMs();
    }

    /**
     * Called by the capture thread, holding the lock, with each chunk read.
     */
    private void onCaptured(short[] chunk, int count) {
        for (int i = 0; i < count; i++) {
            mCircularBuffer[mCircularPosition] = chunk[i];
            mCircularPosition = (mCircularPosition + 1) % mCircularBuffer.length;
        }
        if (!mWritingToFile) {
            return;
        }
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            bytes.putShort(chunk[i]);
        }
        try {
            mRecordFile.write(bytes.array());
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + mRecordPath + ": " + e);
            closeRecordFile();
            return;
        }
        mRecordedSamples += count;
        int blockSize = mSampleRate / LEVELS_PER_SECOND;
        for (int i = 0; i < count; i++) {
            mBlockPeak = Math.max(mBlockPeak, Math.abs(chunk[i]));
            mBlockSamples++;
            if (mBlockSamples == blockSize) {
                mAmplitudes.add(level(mBlockPeak));
                mBlockPeak = 0;
                mBlockSamples = 0;
            }
        }
    }

    private void closeRecordFile() {
        mWritingToFile = false;
        if (mRecordFile == null) {
            return;
        }
        try {
            mRecordFile.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close " + mRecordPath + ": " + e);
        }
        mRecordFile = null;
    }

    private long recordedMs() {
        return mSampleRate == 0 ? 0 : mRecordedSamples * 1000 / mSampleRate;
    }

    private float[] levels(int from) {
        float[] levels = new float[mAmplitudes.size() - from];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = mAmplitudes.get(from + i);
        }
        return levels;
    }

    /**
     * A peak of full scale (32768) gives 1.
     */
    private static float level(int peak) {
        return peak / 32768f;
    }

    private static short clip(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    /**
     * Reads the microphone until finish() and hands each chunk to onCaptured.
     */
    private final class CaptureThread extends Thread {
        private final AudioRecord mRecord;
        private final int mChunkSize;

        private CaptureThread(AudioRecord record, int chunkSize) {
            super("Petralex capture");
            mRecord = record;
            mChunkSize = chunkSize;
        }

        @Override
        public void run() {
            short[] chunk = new short[mChunkSize];
            while (!isInterrupted()) {
                int count = mRecord.read(chunk, 0, chunk.length);
                // A negative count is an AudioRecord error: reading ends.
                if (count < 0) {
                    break;
                }
                synchronized (Petralex2Bridge.this) {
                    // Stopped while this chunk was read: it is dropped.
                    if (mCapture != this) {
                        break;
                    }
                    onCaptured(chunk, count);
                }
            }
        }

        private void finish() {
            interrupt();
            // stop() also ends a read that is waiting for audio.
            mRecord.stop();
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecord.release();
        }
    }
}
