/*
 * Immutable pair of sample rate and channel count, limited to 44100 or 48000 Hz and to mono or
 * stereo. Equality and hashing use both fields.
 */
package com.jalbevex.listeningdevice.models.audio;

import java.util.Objects;

public class PcmFormat {
    public final int sampleRate;
    public final int channels;

    public PcmFormat(int sampleRate, int channels) {
        // Bad values throw at construction, so every instance holds one of four combinations.
        if (channels != 1 && channels != 2) {
            throw new IllegalArgumentException("Invalid channels " + channels);
        }
        if (sampleRate != 44100 && sampleRate != 48000) {
            throw new IllegalArgumentException("Invalid sampleRate " + sampleRate);
        }

        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PcmFormat)) return false;
        PcmFormat format = (PcmFormat) o;
        return sampleRate == format.sampleRate &&
                channels == format.channels;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sampleRate, channels);
    }
}
