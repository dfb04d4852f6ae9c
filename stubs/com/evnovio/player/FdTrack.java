// Stand-in for the maker's player library, which no registry serves. Only the members the app
// calls are here.

package com.evnovio.player;

import java.io.FileDescriptor;

/**
 * A track given as an open file descriptor and the length of its audio in bytes, counted from
 * the start of the file.
 */
public class FdTrack {
    private final FileDescriptor mFd;
    private final long mLength;

    public FdTrack(FileDescriptor fd, long length) {
        mFd = fd;
        mLength = length;
    }
}
