// Stand-in for ExoPlayer r1's MediaCodecTrackRenderer (written from its callers).
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;

/** A renderer fed by a SampleSource, with its events delivered on the given Handler. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    /** A decoder for the track's mime type could not be created or started. */
    public static class DecoderInitializationException extends Exception {

        public DecoderInitializationException(String mimeType, Throwable cause) {
            super("Decoder init failed: " + mimeType, cause);
        }
    }

    private final SampleSource source;
    private final Handler eventHandler;
    private final EventListener eventListener;

    MediaCodecTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this.source = source;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** The source's header values; its IOException becomes the player's error. */
    MediaFormat loadSource() throws ExoPlaybackException {
        try {
            return source.load();
        }
        catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }

    /** Runs an event on the event Handler, when there is both a Handler and a listener. */
    void postEvent(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }

    void reportDecoderInitializationError(final DecoderInitializationException e) {
        postEvent(() -> eventListener.onDecoderInitializationError(e));
    }
}
