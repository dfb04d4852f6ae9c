/*
 * Plays a test tone at one frequency on one ear of a stereo stream, slowly raising its level until
 * the caller stops it or 15 seconds pass, and reports the level reached. startTone builds a
 * ToneThread, which writes sine samples to a streaming AudioTrack on its own thread. When the loop
 * ends, the thread sends the frequency index, the final level in dB and the ear through
 * mEventHandler, so the listener runs on the looper captured in the constructor. An interrupted
 * tone is reported through onComplete, and a tone that ran to its end through onCompleteSelf.
 */
package com.jalbevex.listeningdevice.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.jalbevex.listeningdevice.App;
import com.evnovio.petralex.C;

public class Tone {
    private static final boolean SHOW_LOG = false;
    private static final String TAG = "Tone";
    /**
     * May be null, in which case tones still play but no result is delivered.
     */
    private final OnGenerateToneComplete mListener;
    private final int mSampleRate;
    /**
     * Only the newest thread is held here; a replaced thread keeps running until it sees its
     * interrupt flag.
     */
    private ToneThread mThread;
    private final Handler mEventHandler;

    public enum Ear {
        LEFT,
        RIGHT
    }

    private class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            if (Tone.this.mListener == null) {
                return;
            }
            // The array layout is set by ToneThread.run: frequency index, level in dB, then ear.
            Object[] result = (Object[]) msg.obj;
            int index = ((Integer) result[0]).intValue();
            double db = ((Double) result[1]).doubleValue();
            Ear currentEar = (Ear) result[2];
            // The value 1 marks an interrupted tone, meaning the user stopped it, and 0 marks a
            // tone that reached its time limit.
            if (msg.what == 1) {
                Tone.this.mListener.onComplete(index, db, currentEar);
            } else {
                Tone.this.mListener.onCompleteSelf(index, db, currentEar);
            }
        }
    }

    private class ToneThread extends Thread {
        private final int mTimeEnd;
        private final Ear mCurrentEar;
        private int mCurrentIndexOfFrequency;
        private final double mFrequencyOfTone;

        private ToneThread(int currentIndexOfFrequency, Ear currentEar) {
            // Counts stereo frames, so the limit is 15 seconds, e.g. 720000 frames at 48000 Hz.
            this.mTimeEnd = Tone.this.mSampleRate * 15;
            this.mCurrentIndexOfFrequency = 0;
            if (currentEar == null) {
                throw new IllegalArgumentException("argument ears = null");
            }
            this.mCurrentIndexOfFrequency = currentIndexOfFrequency;
            // An index outside C.FREQUENCIES throws here, on the caller's thread, before any audio
            // starts.
            this.mFrequencyOfTone = C.FREQUENCIES[currentIndexOfFrequency];
            this.mCurrentEar = currentEar;
        }

        private void stopThread() {
            interrupt();
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            Log.d(Tone.TAG, "Thread start " + this.mFrequencyOfTone + "   index = " + this.mCurrentIndexOfFrequency);
            // Urgent-audio priority, set to keep writes from underrunning.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int bufferSize = AudioTrack.getMinBufferSize(Tone.this.mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(Tone.this.mSampleRate).build();
            AudioManager audioManager = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
            int audioSessionId = audioManager.generateAudioSessionId();
            AudioTrack audioTrack = new AudioTrack(audioAttributes, format, bufferSize, AudioTrack.MODE_STREAM, audioSessionId);
            // If the track fails to initialise, it is released and the thread ends without any
            // listener callback.
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.release();
                return;
            }
            audioTrack.play();
            int samplesPerWrite = 1024;
            short[] audioData = new short[1024];
            double gain = 0.0d;
            short left = 0;
            short right = 0;
            // Gain ramps from -100 dB up to 0 dB, reaching full level 3 seconds before the end.
            double amplitude = 1.0d / (this.mTimeEnd - (Tone.this.mSampleRate * 3));
            int timeNow = 0;
            // The limit and interrupt flag are checked only between writes, so up to 511 extra
            // frames can play after either.
            while (timeNow < this.mTimeEnd && !isInterrupted()) {
                int i = 0;
                while (i < samplesPerWrite / 2) {
                    timeNow++;
                    if (gain < 1.0d) {
                        gain += amplitude;
                        if (gain > 1.0d) {
                            gain = 1.0d;
                        }
                    }
                    // Maps gain 0..1 linearly onto -100..0 dB and scales a full-range 16-bit sine
                    // by that factor, with the phase taken from the frame count.
                    short sample = (short) (Math.sin(this.mFrequencyOfTone * 6.283185307179586d * timeNow / Tone.this.mSampleRate) * 32767.0d * Math.pow(10.0d, ((gain - 1.0d) * 100.0d) / 20.0d));
                    // Only the chosen ear's slot is updated, so the other channel stays at 0 for
                    // the whole tone.
                    if (this.mCurrentEar == Ear.LEFT) {
                        left = sample;
                    }
                    if (this.mCurrentEar == Ear.RIGHT) {
                        right = sample;
                    }
                    int j = i * 2;
                    audioData[j] = left;
                    audioData[j + 1] = right;
                    i++;
                }
                // In streaming mode this write blocks until the track accepts the data, which
                // paces the loop to real time.
                audioTrack.write(audioData, 0, samplesPerWrite);
            }
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            if (Tone.this.mEventHandler != null) {
                // Reports the level as the gain fraction mapped back to dB, e.g. gain 0.5 gives
                // -50.0.
                Object[] obj = {Integer.valueOf(this.mCurrentIndexOfFrequency), Double.valueOf((gain - 1.0d) * 100.0d), this.mCurrentEar};
                Tone.this.mEventHandler.obtainMessage(isInterrupted() ? 1 : 0, obj).sendToTarget();
            } else if (Tone.this.mListener != null) {
                if (isInterrupted()) {
                    Tone.this.mListener.onComplete(this.mCurrentIndexOfFrequency, (gain - 1.0d) * 100.0d, this.mCurrentEar);
                } else {
                    Tone.this.mListener.onCompleteSelf(this.mCurrentIndexOfFrequency, (gain - 1.0d) * 100.0d, this.mCurrentEar);
                }
            }
            Log.d(Tone.TAG, "Thread end " + this.mFrequencyOfTone + "   index = " + this.mCurrentIndexOfFrequency);
        }
    }

    /**
     * Interrupts any running tone without waiting for it, so that tone still reports onComplete
     * later, after this new one has started.
     */
    public void startTone(int index, Ear ear) {
        ToneThread toneThread = this.mThread;
        if (toneThread != null) {
            toneThread.stopThread();
        }
        this.mThread = new ToneThread(index, ear);
        this.mThread.start();
    }

    public void stopTone() {
        ToneThread toneThread = this.mThread;
        if (toneThread != null) {
            toneThread.stopThread();
        }
        // Clearing the field lets a later startTone skip interrupting a thread that has already
        // been stopped.
        this.mThread = null;
    }

    public interface OnGenerateToneComplete {
        void onComplete(int index, double db, Ear ear);

        void onCompleteSelf(int index, double db, Ear ear);
    }

    public Tone(OnGenerateToneComplete listener) {
        this.mListener = listener;
        // Callbacks go to the constructing thread's looper when it has one, otherwise to the main
        // looper.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.mEventHandler = new EventHandler(looper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                this.mEventHandler = new EventHandler(mainLooper);
            } else {
                this.mEventHandler = null;
            }
        }
        // The tone uses the device's native output rate, which sets both the 15-second frame count
        // and the sine step.
        this.mSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }
}
