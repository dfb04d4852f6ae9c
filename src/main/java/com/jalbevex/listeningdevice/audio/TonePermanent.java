package com.jalbevex.listeningdevice.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import com.jalbevex.listeningdevice.App;
import com.jalbevex.listeningdevice.data.hearingtest.ToneInfo;
import com.evnovio.petralex.C;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays one tone on one ear at a steady level until it is stopped. Unlike Tone there is no ramp
 * and no listener: stopTone hands back what was playing, and the caller starts the next level
 * itself.
 */
public class TonePermanent {
    private static final String TAG = "TonePermanent";
    /**
     * Used when the platform reports no native output rate.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Stereo frames per write.
     */
    private static final int FRAMES_PER_WRITE = 512;
    private final int mSampleRate;
    private ToneThread mThread;

    private class ToneThread extends Thread {
        private final ToneInfo mToneInfo;
        private final double mFrequencyOfTone;
        private final double mAmplitude;

        private ToneThread(ToneInfo toneInfo) {
            this.mToneInfo = toneInfo;
            this.mFrequencyOfTone = C.FREQUENCIES[toneInfo.getFrequencyIndex()];
            // Full scale times 10^(dBFS / 20): for example -20 dBFS gives a peak of about 3277,
            // and 0 dBFS the full 32767.
            this.mAmplitude = 32767.0d * Math.pow(10.0d, toneInfo.getDb() / 20.0d);
        }

        private void stopThread() {
            interrupt();
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            Log.d(TAG, "Thread start " + this.mFrequencyOfTone + "   index = " + this.mToneInfo.getFrequencyIndex()
                    + "   ear = " + this.mToneInfo.getEar() + "   db = " + this.mToneInfo.getDb());
            // Urgent-audio priority, set to keep writes from underrunning.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int bufferSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(mSampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build();
            AudioManager audioManager = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
            int audioSessionId = audioManager.generateAudioSessionId();
            AudioTrack audioTrack = new AudioTrack(audioAttributes, format, bufferSize, AudioTrack.MODE_STREAM, audioSessionId);
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.release();
                return;
            }
            audioTrack.play();
            // Interleaved frames L, R, L, R, ... of 16-bit samples, written as bytes in native
            // order.
            ByteBuffer audioData = ByteBuffer.allocate(FRAMES_PER_WRITE * 2 * 2).order(ByteOrder.nativeOrder());
            boolean isLeft = this.mToneInfo.getEar() == Tone.Ear.LEFT;
            int timeNow = 0;
            while (!isInterrupted()) {
                audioData.clear();
                for (int i = 0; i < FRAMES_PER_WRITE; i++) {
                    short sample = (short) (Math.sin(this.mFrequencyOfTone * 2.0d * Math.PI * timeNow / mSampleRate) * this.mAmplitude);
                    // The frequencies are whole Hz, so the wave repeats every second and the frame
                    // count can wrap there.
                    timeNow = (timeNow + 1) % mSampleRate;
                    // Only the chosen ear gets the tone; the other channel stays silent.
                    audioData.putShort(isLeft ? sample : 0);
                    audioData.putShort(isLeft ? 0 : sample);
                }
                audioTrack.write(audioData.array(), 0, audioData.capacity());
            }
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            Log.d(TAG, "Thread end " + this.mFrequencyOfTone + "   index = " + this.mToneInfo.getFrequencyIndex());
        }
    }

    /**
     * Stops any tone, then plays C.FREQUENCIES[toneIndex] on ear at dbfs until stopTone.
     */
    public void startTone(int toneIndex, Tone.Ear ear, double dbfs) {
        stopTone();
        this.mThread = new ToneThread(new ToneInfo(toneIndex, ear, dbfs));
        this.mThread.start();
    }

    /**
     * Returns the tone it stopped as (tone index, ear, dB), or null when none was playing. The
     * thread is only interrupted, not joined: it finishes its current write and releases its
     * track on its own.
     */
    public ToneInfo stopTone() {
        ToneThread toneThread = this.mThread;
        if (toneThread == null) {
            return null;
        }
        toneThread.stopThread();
        this.mThread = null;
        return toneThread.mToneInfo;
    }

    public TonePermanent() {
        // The native output rate of the music stream, as Tone uses.
        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        this.mSampleRate = sampleRate > 0 ? sampleRate : DEFAULT_SAMPLE_RATE;
    }
}
