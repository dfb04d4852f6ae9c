/*
 * Turns 16-bit samples into a 0..1 level: the mean absolute amplitude is converted to dB against
 * Short.MAX_VALUE, then offset and scaled by MAX.
 */
package com.jalbevex.listeningdevice.utils;

public class NaturalNoiseCalculator {

    private final static double MAX = 20 * Math.log10(Short.MAX_VALUE);

    public float calculate(short[] samples) {
        if(samples == null || samples.length == 0)
            return 0;

        double sum = 0;
        for (int i = 0; i < samples.length; i++) {
            sum += Math.abs(samples[i]);
        }

        double averageMagnitude = sum / samples.length;

        double db = 20 * Math.log10(averageMagnitude / Short.MAX_VALUE);

        // A full-scale average gives db 0 and level 1; an average of 1 gives db -MAX and level 0.
        float level = (float) ((db + MAX) / MAX);

        return APIKt.clampf(level, 0, 1);
    }

}
