// Stand-in for the maker's native hearing-aid engine (microphone capture, hearing-aid processing,
// playback and recording), which no registry serves. Only the members the app calls are here.

package com.evnovio.petralex;

/**
 * The engine's constants.
 */
public final class C {
    /**
     * The eight tone frequencies in Hz, in the order of the profile arrays: a hearing-test answer
     * for FREQUENCIES[i] is stored at index i.
     */
    public static final double[] FREQUENCIES = {125.0, 250.0, 500.0, 1000.0, 2000.0, 3000.0, 4000.0, 8000.0};

    private C() {
    }
}
