// Stand-in for ExoPlayer r1's upstream.DataSource (written from its callers).
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/** Where media bytes come from. */
public interface DataSource {

    /** Opens the range of the spec; returns the number of bytes that can be read. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /** Reads up to readLength bytes into buffer at offset; returns how many, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
