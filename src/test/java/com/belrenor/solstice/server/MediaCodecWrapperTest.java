/*
 * Feeds 1000-byte zero samples to MediaCodecWrapper and checks what the engine records about
 * decoded frames and sizes. endStream() ends every test: after signalEndOfStream, the output
 * thread must be gone and the decoder released. The tests cover surface output, pacing by
 * timestamp against a set stream time, the byte-buffer path used when the surface decoder is busy,
 * and the pid changes caused by killing the media server.
 */
package com.belrenor.solstice.server;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.*;

/** VP8 stream decoding through the device's decoder. */
public class MediaCodecWrapperTest extends AppTest
{
	static final byte[] SAMPLE = new byte[1000];
	static final String SIZES = " width=640 height=480 actualWidth=640 actualHeight=480";

	static void endStream(MediaCodecWrapper w)
	{
		w.signalEndOfStream();
		// Checked at once with no wait, so signalEndOfStream must not return before the output
		// thread has ended.
		assertFalse(((Thread) ReflectionHelpers.getField(w, "mOutputThread")).isAlive());
		// A released decoder has dropped the buffers that start() took.
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(w, "mDecoder"), "mCachedInputBuffers"));
	}

	@Test
	public void decodesToSurfaceTextureAndReportsFrameAndCroppedSize() throws Exception
	{
		MediaCodecWrapper w = new MediaCodecWrapper("s");
		w.setTexture(1);
		w.provideInputData(SAMPLE, SAMPLE.length);
		await(() -> engine("onDecodeCompletedNative id=s info=null").size() == 1);
		assertEquals(1, engine("onFrameSizeChangedNative id=s" + SIZES).size());
		endStream(w);
	}

	@Test
	public void pacesSamplesByTimestampAgainstStreamTime() throws Exception
	{
		MediaCodecWrapper w = new MediaCodecWrapper("p");
		w.setTexture(2);
		AtomicLong base = ReflectionHelpers.getField(ReflectionHelpers.getField(w, "mOutputSyncRunnable"), "mSystemBaseTime");
		w.setStreamTime(400);
		// Stream time 400 puts the base 400 ms in the past, allowing 50 ms of tolerance.
		assertEquals(System.currentTimeMillis() - 400, base.get(), 50);
		long start = System.currentTimeMillis();
		w.provideInputDataWithTimestamp(-1, SAMPLE, SAMPLE.length);   // at once, clock reset
		w.provideInputDataWithTimestamp(500, SAMPLE, SAMPLE.length);  // restarts the clock, 500 ms ahead
		w.provideInputDataWithTimestamp(-1, SAMPLE, SAMPLE.length);
		await(() -> engine("onDecodeCompletedNative id=p").size() == 2);
		// The first two samples finish within 400 ms, and the third is held until at least 400 ms
		// have passed.
		assertTrue(System.currentTimeMillis() - start < 400);
		await(() -> engine("onDecodeCompletedNative id=p").size() == 3);
		assertTrue(System.currentTimeMillis() - start >= 400);
		// The pacing base must fall back to zero after the last sample.
		await(() -> base.get() == 0);
		endStream(w);
	}

	@Test
	public void fallsBackToByteBuffersWhenSurfaceConfigureFails() throws Exception
	{
		DeviceHost.surfaceDecoderBusy = true;
		MediaCodecWrapper w = new MediaCodecWrapper("b");
		w.setTexture(3);
		w.provideInputData(SAMPLE, SAMPLE.length);
		// 460800 is 640 × 480 × 3 / 2, the capacity the engine is told for the byte-buffer output.
		await(() -> engine("onDecodeCompletedNative id=b capacity=460800").size() == 1);
		assertEquals(1, engine("onFrameSizeChangedNative id=b" + SIZES).size());
		endStream(w);
	}

	@Test
	public void killMediaServerAndCrashMediaServerProcessKillIt() throws Exception
	{
		Path pid = Paths.get(System.getenv("DEVICE_STATE"), "pid", "mediaserver");
		MediaCodecWrapper.killMediaServer();
		int first = Integer.parseInt(Files.readAllLines(pid).get(0));
		MediaCodecWrapper.killMediaServer();
		assertEquals(first + 1, Integer.parseInt(Files.readAllLines(pid).get(0)));  // init restarts it with the next pid
		DeviceHost.setModel("Nuvola NP-1");
		// Under this model, createInstance returns the plain MediaPlayerWrapper, as
		// MediaPlayerWrapperTest checks, and its crash call is the third kill, which gives first +
		// 2.
		MediaPlayerWrapper w = MediaPlayerWrapper.createInstance(new java.net.URL(MediaPlayerWrapperTest.MEDIA), "m", true);
		w.crashMediaServerProcess();
		assertEquals(first + 2, Integer.parseInt(Files.readAllLines(pid).get(0)));
		w.release();
	}
}
