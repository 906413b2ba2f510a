// Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer (written from its callers).
package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.audio.AudioTrack;

/** The audio renderer: plays nothing, takes the volume. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);
        void onAudioTrackWriteError(AudioTrack.WriteException e);
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    /** Message type for the volume: a Float from 0 to 1. */
    public static final int MSG_SET_VOLUME = 1;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        Handler eventHandler, EventListener eventListener) {
        super(source, eventHandler, eventListener);
    }

    @Override
    long prepare() throws ExoPlaybackException {
        return loadSource().getLong(MediaFormat.KEY_DURATION);
    }

    @Override
    void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            Log.i("ExoPlayer", "audio renderer: volume " + message);
        }
    }
}
