// Stand-in for the maker's player library, which no registry serves. Only the members the app
// calls are here.

package com.evnovio.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.evnovio.player.audioprocessors.ISoundProcessor;
import com.evnovio.player.exceptions.PlayerException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Plays a record file as the engine writes it: 16-bit little-endian mono PCM at the device's
 * output sample rate, up to the trailer that the app appends to a record (its metadata, the
 * metadata's size as a 4-byte int, a 1-byte type and the 8-byte record id at the very end); a file
 * without that id at its end is all audio. Each buffer of 256 samples goes through the
 * ISoundProcessor, and what it returns (in the format it was configured to return) is written to
 * an AudioTrack, on a thread of its own. States, progress and errors reach the listener on the
 * main thread.
 */
public class Player implements IPlayer {
    private static final int FRAMES_COUNT = 256;
    /**
     * Used when the platform reports no native output rate.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * The last 8 bytes of a record file that has a trailer.
     */
    private static final long RECORD_ID = 1234567890L;
    /**
     * The trailer's fixed part: the metadata's size, the type and the record id.
     */
    private static final int TRAILER_FIXED_LENGTH = 4 + 1 + 8;

    private final EventListener mListener;
    private final ISoundProcessor mProcessor;
    private final Handler mEventHandler = new Handler(Looper.getMainLooper());

    private RandomAccessFile mSource;
    private long mSamplesCount;
    private int mSampleRate;
    private Format mFormat;
    private AudioTrack mTrack;

    /**
     * Position in samples; guarded by this, as is mThread.
     */
    private long mPosition;
    private PlaybackThread mThread;

    public Player(EventListener listener, ISoundProcessor processor) {
        mListener = listener;
        mProcessor = processor;
    }

    /**
     * Stops any playback, opens the file at path from its start, configures the processor with a
     * mono Format of the rate and makes the AudioTrack for the format the processor returns.
     */
    @Override
    public void setDataSource(String path) {
        stopPlayback();
        closeSource();
        try {
            mSource = new RandomAccessFile(path, "r");
            mSamplesCount = audioLength(mSource) / 2;
        } catch (IOException e) {
            closeSource();
            reportError(new PlayerException("Cannot open " + path, e));
            return;
        }
        synchronized (this) {
            mPosition = 0;
        }
        int rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        mSampleRate = rate > 0 ? rate : DEFAULT_SAMPLE_RATE;
        mFormat = mProcessor.configure(new Format(mSampleRate, 1));
        mTrack = createTrack(mFormat);
        if (mTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            closeSource();
            reportError(new PlayerException("Cannot create an AudioTrack for " + path));
            return;
        }
        reportState(PlayerState.PREPARED);
    }

    @Override
    public void resume() {
        if (mTrack == null) {
            reportError(new PlayerException("No data source"));
            return;
        }
        PlaybackThread thread;
        synchronized (this) {
            if (mThread != null) {
                return;
            }
            thread = new PlaybackThread();
            mThread = thread;
        }
        mTrack.play();
        reportState(PlayerState.PLAYING);
        thread.start();
    }

    @Override
    public void pause() {
        if (stopPlayback()) {
            mTrack.pause();
            reportState(PlayerState.PAUSED);
        }
    }

    /**
     * Moves the position, also while playing; past the end it moves to the end.
     */
    @Override
    public synchronized void seekTo(long milliseconds) {
        mPosition = Math.min(milliseconds * mSampleRate / 1000, mSamplesCount);
    }

    /**
     * Ends the playback thread, if any, and returns whether there was one.
     */
    private boolean stopPlayback() {
        PlaybackThread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread == null) {
            return false;
        }
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * The length in bytes of the file's audio, which ends where its trailer begins.
     */
    private static long audioLength(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < TRAILER_FIXED_LENGTH) {
            return length;
        }
        file.seek(length - 8);
        if (file.readLong() != RECORD_ID) {
            return length;
        }
        file.seek(length - TRAILER_FIXED_LENGTH);
        return length - TRAILER_FIXED_LENGTH - file.readInt();
    }

    private void closeSource() {
        if (mTrack != null) {
            mTrack.release();
            mTrack = null;
        }
        if (mSource != null) {
            try {
                mSource.close();
            } catch (IOException ignore) {
            }
            mSource = null;
        }
    }

    private static AudioTrack createTrack(Format format) {
        int channelMask = format.getChannelCount() == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(format.getSampleRate(), channelMask,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(format.getSampleRate())
                .setChannelMask(channelMask)
                .build();
        return new AudioTrack(attributes, audioFormat,
                Math.max(minBufferSize, FRAMES_COUNT * format.getChannelCount() * 2),
                AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    private void reportState(PlayerState state) {
        mEventHandler.post(() -> mListener.onStateChanged(state));
    }

    private void reportProgress(long progress) {
        mEventHandler.post(() -> mListener.onProgressChanged(progress));
    }

    private void reportError(PlayerException exception) {
        mEventHandler.post(() -> mListener.onError(exception));
    }

    private class PlaybackThread extends Thread {
        private PlaybackThread() {
            super("Player playback");
        }

        @Override
        public void run() {
            byte[] bytes = new byte[FRAMES_COUNT * 2];
            short[] input = new short[FRAMES_COUNT];
            try {
                while (!isInterrupted()) {
                    long position;
                    synchronized (Player.this) {
                        position = mPosition;
                    }
                    if (position >= mSamplesCount) {
                        finishAtEnd();
                        return;
                    }
                    // The last buffer is filled up with silence.
                    int count = (int) Math.min(FRAMES_COUNT, mSamplesCount - position);
                    mSource.seek(position * 2);
                    mSource.readFully(bytes, 0, count * 2);
                    ByteBuffer.wrap(bytes, 0, count * 2).order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer().get(input, 0, count);
                    Arrays.fill(input, count, FRAMES_COUNT, (short) 0);

                    short[] output = mProcessor.process(input, mFormat);
                    // AudioTrack takes 16-bit samples as bytes in native order.
                    ByteBuffer out = ByteBuffer.allocate(output.length * 2).order(ByteOrder.nativeOrder());
                    out.asShortBuffer().put(output);
                    mTrack.write(out.array(), 0, out.capacity());

                    long progress;
                    synchronized (Player.this) {
                        // A seek made while this buffer played keeps its position.
                        if (mPosition == position) {
                            mPosition = position + count;
                        }
                        progress = mPosition * 1000 / mSampleRate;
                    }
                    reportProgress(progress);
                }
            } catch (IOException e) {
                leave(false);
                reportError(new PlayerException("Cannot read the record", e));
            }
        }

        /**
         * Unless pause() or setDataSource() took this thread over, lets the track play out what it
         * holds and reports EOF.
         */
        private void finishAtEnd() {
            if (leave(true)) {
                reportState(PlayerState.EOF);
            }
        }

        /**
         * If mThread is still this thread, clears it and stops the track (at the end, letting it
         * play out what it holds) or pauses it; returns whether it was. The track is handled under
         * the lock, so a setDataSource that follows cannot release it in between.
         */
        private boolean leave(boolean atEnd) {
            synchronized (Player.this) {
                if (mThread != this) {
                    return false;
                }
                mThread = null;
                if (atEnd) {
                    mTrack.stop();
                } else {
                    mTrack.pause();
                }
                return true;
            }
        }
    }
}
