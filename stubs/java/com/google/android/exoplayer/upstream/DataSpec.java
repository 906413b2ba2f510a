// Stand-in for ExoPlayer r1's upstream.DataSpec (written from its callers).
package com.google.android.exoplayer.upstream;

import android.net.Uri;

/** A range of a stream to open: from position, length bytes, or to the end when length is -1. */
public final class DataSpec {

    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
