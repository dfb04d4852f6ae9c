/*
 * Checked exception given to listeners' onError, with a message and an optional underlying cause.
 */
package com.jalbevex.listeningdevice.media.player.exceptions;

public class DectonePlayerException extends Exception {
    public DectonePlayerException(String message) {
        super(message);
    }

    public DectonePlayerException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
