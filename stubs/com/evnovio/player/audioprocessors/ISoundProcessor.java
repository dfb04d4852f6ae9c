// Stand-in for the maker's player library, which no registry serves. Only the members the app
// calls are here.

package com.evnovio.player.audioprocessors;

import com.evnovio.player.Format;

/**
 * A processor that Player passes every buffer through before it is played.
 */
public interface ISoundProcessor {
    /**
     * Takes the format of the buffers to come and returns the format of the buffers process will
     * return.
     */
    Format configure(Format format);

    short[] process(short[] input, Format format);

    Format getFormat();
}
