// Stand-in for ExoPlayer r1's ExoPlaybackException (written from its callers).
package com.google.android.exoplayer;

/** An error that stopped playback, handed to ExoPlayer.Listener.onPlayerError. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
