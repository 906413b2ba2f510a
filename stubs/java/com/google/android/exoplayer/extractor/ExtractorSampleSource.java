// Stand-in for ExoPlayer r1's extractor.ExtractorSampleSource (written from its callers).
package com.google.android.exoplayer.extractor;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A SampleSource that reads an MP4 stream from a DataSource, from position 0 to its end, and
 * keeps only its header values: the duration from mvhd, and the first track with a width and
 * height in tkhd as the video track, its codec from the first entry of its stsd.
 */
public final class ExtractorSampleSource implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private static final long LENGTH_UNBOUNDED = -1;

    private final Uri uri;
    private final DataSource dataSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private MediaFormat format;

    /**
     * This stub ignores allocator and requestedBufferSize because it keeps no samples. ExoPlayer
     * loads the media into buffers taken from the allocator.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public synchronized MediaFormat load() throws IOException {
        if (format == null) {
            try {
                format = readStream();
            }
            catch (final IOException e) {
                // A failed read is posted and thrown at once, and format stays null, so a later
                // call reads the stream again. ExoPlayer retries a failed load a few times before
                // it surfaces the error.
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
                }
                throw e;
            }
        }
        return format;
    }

    /** Reads every top-level box to the end of the stream, keeping the moov box's bytes. */
    private MediaFormat readStream() throws IOException {
        byte[] moov = null;
        // Only MP4 is understood here. ExoPlayer's ExtractorSampleSource tries several container
        // extractors when none is given.
        dataSource.open(new DataSpec(uri, 0, LENGTH_UNBOUNDED));
        try {
            byte[] header = new byte[16];
            while (readFully(header, 8) == 8) {
                long size = u32(header, 0);
                String type = fourcc(header, 4);
                int headerSize = 8;
                if (size == 1) {
                    if (readFully(header, 8) < 8) {
                        break;
                    }
                    size = u64(header, 0);
                    headerSize = 16;
                }
                if (size != 0 && size < headerSize) {
                    throw new IOException("Bad MP4 box size " + size + " of " + type);
                }
                if (type.equals("moov") && moov == null) {
                    if (size == 0 || size - headerSize > Integer.MAX_VALUE) {
                        throw new IOException("Unsupported moov box size " + size);
                    }
                    moov = new byte[(int) (size - headerSize)];
                    if (readFully(moov, moov.length) < moov.length) {
                        throw new IOException("Stream ended inside the moov box");
                    }
                }
                else if (skip(size == 0 ? Long.MAX_VALUE : size - headerSize)) {
                    break;
                }
            }
        }
        finally {
            dataSource.close();
        }
        if (moov == null) {
            throw new IOException("No moov box in the stream");
        }
        return parseMoov(moov);
    }

    /** Reads up to length bytes into buffer; fewer only at the end of the stream. */
    private int readFully(byte[] buffer, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int read = dataSource.read(buffer, done, length - done);
            if (read == -1) {
                break;
            }
            done += read;
        }
        return done;
    }

    /** Reads and drops count bytes; true when the stream ended first. */
    private boolean skip(long count) throws IOException {
        byte[] scratch = new byte[64 * 1024];
        while (count > 0) {
            int read = dataSource.read(scratch, 0, (int) Math.min(count, scratch.length));
            if (read == -1) {
                return true;
            }
            count -= read;
        }
        return false;
    }

    private static MediaFormat parseMoov(byte[] moov) throws IOException {
        int[] all = {0, moov.length};
        int[] mvhd = child(moov, all, "mvhd");
        if (mvhd == null) {
            throw new IOException("No mvhd box in moov");
        }
        boolean wide = moov[mvhd[0]] == 1;  // version 1 has 64-bit times and duration
        need(mvhd, wide ? 32 : 20, "mvhd");
        long timescale = u32(moov, mvhd[0] + (wide ? 20 : 12));
        long duration = wide ? u64(moov, mvhd[0] + 24) : u32(moov, mvhd[0] + 16);
        if (timescale == 0) {
            throw new IOException("mvhd timescale is 0");
        }
        MediaFormat format = new MediaFormat();
        format.setLong(MediaFormat.KEY_DURATION, duration * 1000000L / timescale);

        // Only the first track with a width and height is kept, and no audio track is described.
        // ExoPlayer exposes each track it can parse.
        for (int[] trak : children(moov, all, "trak")) {
            int[] tkhd = child(moov, trak, "tkhd");
            if (tkhd == null) {
                continue;
            }
            // Version and flags, the times, track id and duration (24 bytes, 36 in version 1), then
            // 52 bytes of layer, volume and matrix, then width and height.
            int sizeAt = tkhd[0] + (moov[tkhd[0]] == 1 ? 36 : 24) + 52;
            need(tkhd, sizeAt + 8 - tkhd[0], "tkhd");
            int width = (int) (u32(moov, sizeAt) >>> 16);   // 16.16 fixed point
            int height = (int) (u32(moov, sizeAt + 4) >>> 16);
            if (width > 0 && height > 0) {
                format.setString(MediaFormat.KEY_MIME, mimeType(sampleEntry(moov, trak)));
                format.setInteger(MediaFormat.KEY_WIDTH, width);
                format.setInteger(MediaFormat.KEY_HEIGHT, height);
                break;
            }
        }
        return format;
    }

    /** The type of the first sample description in trak/mdia/minf/stbl/stsd, or null. */
    private static String sampleEntry(byte[] b, int[] trak) throws IOException {
        int[] box = trak;
        for (String type : new String[] {"mdia", "minf", "stbl", "stsd"}) {
            box = child(b, box, type);
            if (box == null) {
                return null;
            }
        }
        // stsd: version/flags, entry count, then the entries as boxes.
        return box[1] - box[0] >= 16 ? fourcc(b, box[0] + 12) : null;
    }

    private static String mimeType(String sampleEntry) {
        // A missing or unknown sample entry becomes AVC in this stub. ExoPlayer's MP4 parsing
        // drops a track whose sample entry it does not recognise.
        if (sampleEntry == null) {
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
        switch (sampleEntry) {
            case "hvc1":
            case "hev1":
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "vp08":
                return MediaFormat.MIMETYPE_VIDEO_VP8;
            case "vp09":
                return MediaFormat.MIMETYPE_VIDEO_VP9;
            case "mp4v":
                return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "s263":
                return MediaFormat.MIMETYPE_VIDEO_H263;
            default:  // avc1, avc3 and anything unknown
                return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    /** Payload bounds {start, end} of the child boxes of the given type inside box. */
    private static List<int[]> children(byte[] b, int[] box, String type) throws IOException {
        List<int[]> found = new ArrayList<>();
        int at = box[0];
        while (at + 8 <= box[1]) {
            long size = u32(b, at);
            int headerSize = 8;
            if (size == 1 && at + 16 <= box[1]) {
                size = u64(b, at + 8);
                headerSize = 16;
            }
            else if (size == 0) {
                size = box[1] - at;
            }
            if (size < headerSize || size > box[1] - at) {
                throw new IOException("Bad MP4 box size " + size + " at " + at);
            }
            if (fourcc(b, at + 4).equals(type)) {
                found.add(new int[] {at + headerSize, at + (int) size});
            }
            at += (int) size;
        }
        return found;
    }

    private static int[] child(byte[] b, int[] box, String type) throws IOException {
        List<int[]> found = children(b, box, type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void need(int[] box, int length, String type) throws IOException {
        if (box[1] - box[0] < length) {
            throw new IOException("Short " + type + " box");
        }
    }

    private static String fourcc(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.ISO_8859_1);
    }

    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xffL) << 16) | ((b[at + 2] & 0xffL) << 8) | (b[at + 3] & 0xffL);
    }

    private static long u64(byte[] b, int at) {
        return (u32(b, at) << 32) | u32(b, at + 4);
    }
}
