// Stand-in for ExoPlayer r1's upstream.Allocator (written from its callers).
package com.google.android.exoplayer.upstream;

/** Hands out buffers for loaded media. The stand-in keeps no media, so it asks for none. */
public interface Allocator {
}
