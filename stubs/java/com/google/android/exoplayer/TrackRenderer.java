// Stand-in for ExoPlayer r1's TrackRenderer (written from its callers).
package com.google.android.exoplayer;

/** A renderer of one track. The player calls these methods on its playback thread. */
public abstract class TrackRenderer {

    /** Prepares the renderer and returns its track's duration in microseconds. */
    abstract long prepare() throws ExoPlaybackException;

    /** Takes a message sent through ExoPlayer.sendMessage or blockingSendMessage. */
    abstract void handleMessage(int messageType, Object message);

    /** Frees what prepare took. */
    void release() {
    }
}
