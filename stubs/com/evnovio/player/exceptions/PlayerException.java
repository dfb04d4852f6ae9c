// Stand-in for the maker's player library, which no registry serves. Only the members the app
// calls are here.

package com.evnovio.player.exceptions;

/**
 * An error reported to IPlayer.EventListener.onError.
 */
public class PlayerException extends Exception {
    public PlayerException(String message) {
        super(message);
    }

    public PlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
