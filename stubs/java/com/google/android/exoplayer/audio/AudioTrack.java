// Stand-in for ExoPlayer r1's audio.AudioTrack (written from its callers): only its two exception types.
package com.google.android.exoplayer.audio;

/** The audio output. The stand-in plays no audio, so only its error types are here. */
public final class AudioTrack {

    private AudioTrack() {
    }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
