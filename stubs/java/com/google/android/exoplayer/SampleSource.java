// Stand-in for ExoPlayer r1's SampleSource (written from its callers).
package com.google.android.exoplayer;

import android.media.MediaFormat;

import java.io.IOException;

/** A source of media that the renderers share. */
public interface SampleSource {

    /**
     * Stand-in plumbing, not r1's API: reads the whole stream once (later calls return the same
     * result) and returns its MP4 header's values: KEY_DURATION in microseconds, and KEY_MIME,
     * KEY_WIDTH and KEY_HEIGHT when the stream has a video track. Called on the playback thread.
     */
    MediaFormat load() throws IOException;
}
