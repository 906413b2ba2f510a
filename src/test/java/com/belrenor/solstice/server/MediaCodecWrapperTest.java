package com.belrenor.solstice.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/** VP8 stream decoding through the device's decoder. */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecWrapperTest
{
	static final byte[] SAMPLE = new byte[1000];
	static final String SIZES = " width=640 height=480 actualWidth=640 actualHeight=480";

	private ActivityController<ServerDisplay> display;

	@Before
	public void setUp()
	{
		DeviceHost.install();
		display = DeviceHost.start();
	}

	@After
	public void tearDown()
	{
		DeviceHost.stop(display);
	}

	static long count(String prefix)
	{
		return ShadowLog.getLogsForTag("SolsticeEngine").stream().filter(l -> l.msg.startsWith(prefix)).count();
	}

	static void await(BooleanSupplier ok) throws InterruptedException
	{
		for (int i = 0; i < 250 && !ok.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(ok.getAsBoolean());
	}

	static void endStream(MediaCodecWrapper w)
	{
		w.signalEndOfStream();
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
		await(() -> count("onDecodeCompletedNative id=s info=null") == 1);
		assertEquals(1, count("onFrameSizeChangedNative id=s" + SIZES));
		endStream(w);
	}

	@Test
	public void pacesSamplesByTimestampAgainstStreamTime() throws Exception
	{
		MediaCodecWrapper w = new MediaCodecWrapper("p");
		w.setTexture(2);
		AtomicLong base = ReflectionHelpers.getField(ReflectionHelpers.getField(w, "mOutputSyncRunnable"), "mSystemBaseTime");
		w.setStreamTime(400);
		assertEquals(System.currentTimeMillis() - 400, base.get(), 50);
		long start = System.currentTimeMillis();
		w.provideInputDataWithTimestamp(-1, SAMPLE, SAMPLE.length);   // at once, clock reset
		w.provideInputDataWithTimestamp(500, SAMPLE, SAMPLE.length);  // restarts the clock, 500 ms ahead
		w.provideInputDataWithTimestamp(-1, SAMPLE, SAMPLE.length);
		await(() -> count("onDecodeCompletedNative id=p") == 2);
		assertTrue(System.currentTimeMillis() - start < 400);
		await(() -> count("onDecodeCompletedNative id=p") == 3);
		assertTrue(System.currentTimeMillis() - start >= 400);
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
		await(() -> count("onDecodeCompletedNative id=b capacity=460800") == 1);
		assertEquals(1, count("onFrameSizeChangedNative id=b" + SIZES));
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
		MediaPlayerWrapper w = MediaPlayerWrapper.createInstance(new java.net.URL(MediaPlayerWrapperTest.MEDIA), "m", true);
		w.crashMediaServerProcess();
		assertEquals(first + 2, Integer.parseInt(Files.readAllLines(pid).get(0)));
		w.release();
	}
}
