// Stand-in for the maker's player library, which no registry serves. Only the members the app
// calls are here.

package com.evnovio.player;

/**
 * The states Player reports, with their int codes.
 */
public enum PlayerState {
    PREPARED(2),
    PLAYING(3),
    PAUSED(4),
    EOF(7);

    private final int mIntState;

    PlayerState(int intState) {
        mIntState = intState;
    }

    public int getIntState() {
        return mIntState;
    }
}
