// Stand-in for ExoPlayer r1's upstream.DefaultAllocator (written from its callers).
package com.google.android.exoplayer.upstream;

/** An Allocator of buffers of one size. */
public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
