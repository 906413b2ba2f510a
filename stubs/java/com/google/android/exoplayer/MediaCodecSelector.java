// Stand-in for ExoPlayer r1's MediaCodecSelector (written from its callers).
package com.google.android.exoplayer;

/** Chooses decoders. The stand-in always asks MediaCodec.createDecoderByType for the track's mime type. */
public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
