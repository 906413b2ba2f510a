// Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer (written from its callers).
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

/**
 * The video renderer: creates a decoder for the stream's video track, configures it through
 * configureCodec, starts it and reports the video size. It decodes nothing.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onDrawnToSurface(Surface surface);
    }

    /** Message type for the output Surface. */
    public static final int MSG_SET_SURFACE = 1;

    private final EventListener eventListener;
    private final int videoScalingMode;
    private Surface surface;
    private MediaCodec codec;

    /**
     * This stub ignores context, mediaCodecSelector, allowedJoiningTimeMs and
     * maxDroppedFrameCountToNotify. ExoPlayer uses them and raises onDroppedFrames, which this
     * stub never does.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source, eventHandler, eventListener);
        this.eventListener = eventListener;
        this.videoScalingMode = videoScalingMode;
    }

    /** Configures the codec for the format, rendering to the Surface given by MSG_SET_SURFACE. */
    protected void configureCodec(MediaCodec codec, boolean codecIsAdaptive, MediaFormat format, MediaCrypto crypto) {
        codec.configure(format, surface, crypto, 0);
        codec.setVideoScalingMode(videoScalingMode);
        Log.i("ExoPlayer", "video renderer: codec configured on " + Thread.currentThread().getName());
    }

    @Override
    long prepare() throws ExoPlaybackException {
        MediaFormat stream = loadSource();
        if (stream.containsKey(MediaFormat.KEY_MIME)) {
            String mime = stream.getString(MediaFormat.KEY_MIME);
            final int width = stream.getInteger(MediaFormat.KEY_WIDTH);
            final int height = stream.getInteger(MediaFormat.KEY_HEIGHT);
            try {
                codec = MediaCodec.createDecoderByType(mime);
                configureCodec(codec, false, MediaFormat.createVideoFormat(mime, width, height), null);
                codec.start();
            }
            catch (Exception e) {
                release();
                DecoderInitializationException error = new DecoderInitializationException(mime, e);
                reportDecoderInitializationError(error);
                throw new ExoPlaybackException(error);
            }
            // Rotation 0 and pixel ratio 1 are fixed here, while ExoPlayer reads them from the
            // track's format.
            postEvent(() -> eventListener.onVideoSizeChanged(width, height, 0, 1f));
        }
        return stream.getLong(MediaFormat.KEY_DURATION);
    }

    @Override
    void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            // The Surface is only stored here, so a Surface sent after prepare reaches no codec.
            // ExoPlayer reinitializes a running codec on the new Surface.
            surface = (Surface) message;
            Log.i("ExoPlayer", "video renderer: surface " + message);
        }
    }

    @Override
    void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}
