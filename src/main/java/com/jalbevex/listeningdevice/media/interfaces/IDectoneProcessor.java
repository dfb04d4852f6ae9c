/*
 * Processor contract: configured with sample rate and channel count, it processes 16-bit sample
 * blocks.
 */
package com.jalbevex.listeningdevice.media.interfaces;

import com.evnovio.petralex.PetralexOptions;

public interface IDectoneProcessor {
    void configure(int samplesPerSec, int channelsNum);
    short[] process(short[] in, PetralexOptions opt);
}
