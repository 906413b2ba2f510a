/*
 * Builds small MP4 files and plays them through the wrapper that MediaPlayerWrapper.createInstance
 * returns for them, checking the callbacks and data requests the engine records. box() and mp4()
 * write the file, open() creates the wrapper and gives it texture 1, and playbackThreads() counts
 * player threads so a test can see release end its own. The tests cover playback to the end,
 * controls and looping, files that fail to load, and a codec handed over after setTexture has
 * stopped waiting.
 */
package com.belrenor.solstice.server;

import android.os.Handler;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** Media on models other than "Nuvola NP-1": ExoPlayer pulls the file from the engine. */
public class ExoPlayerWrapperTest extends AppTest
{
	static byte[] box(String type, byte[]... content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] c : content)
			out.write(c, 0, c.length);
		// A box is a 4-byte big-endian size that counts its own 8-byte header, then the 4-byte
		// type, then the content, so box("mvhd", 100 bytes) is 108 bytes long.
		return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes())
				.put(out.toByteArray()).array();
	}

	/** A 320x240 MP4 of 1 s: 300000 bytes of media data, then the header (moov: mvhd, trak/tkhd). */
	static File mp4() throws Exception
	{
		File f = File.createTempFile("media file", ".mp4");
		f.deleteOnExit();
		// Offsets 12 and 16 of a version-0 mvhd hold the timescale and duration, and 1000 units at
		// 1000 per second give the duration=1000 the engine reports.
		byte[] mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, 1000).array();
		// Width and height sit at offsets 76 and 80 of the tkhd content as 16.16 fixed point,
		// hence 320 << 16.
		byte[] tkhd = ByteBuffer.allocate(84).putInt(76, 320 << 16).putInt(80, 240 << 16).array();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// With mdat first, the file holds a 300008-byte media box followed by a 216-byte moov
			// (8 + 108 + 100), 300224 bytes in all.
			out.write(box("mdat", new byte[300000]));
			out.write(box("moov", box("mvhd", mvhd), box("trak", box("tkhd", tkhd))));
		}
		return f;
	}

	static long playbackThreads()
	{
		// Matches the exact thread name, so the count before a test can be compared with the count
		// after release.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer playback")).count();
	}

	static MediaPlayerWrapper open(File f, boolean playOnPrepared) throws Exception
	{
		// A URL with the path as it is: java.net.URI refuses the space in the media file's name.
		MediaPlayerWrapper w = MediaPlayerWrapper.createInstance(new URL("file:" + f.getPath()), f.getPath(), playOnPrepared);
		assertTrue(w instanceof ExoPlayerWrapper);
		w.setTexture(1);
		return w;
	}

	@Test
	public void playsFilePulledFromEngineToItsEnd() throws Exception
	{
		File f = mp4();
		String id = f.getPath();
		long threads = playbackThreads();
		MediaPlayerWrapper w = open(f, true);
		assertFalse(logs("ExoPlayer", "video renderer: codec configured on " + Thread.currentThread().getName()).isEmpty());
		await(() -> logged("onPreparedNative id=" + id + " duration=1000"));
		await(() -> logged("onVideoSizeChangedNative id=" + id + " width=320 height=240"));
		assertTrue(w.isPlaying());
		// A codec configured again, with no setTexture waiting, is configured on the renderer's thread.
		CountDownLatch again = new CountDownLatch(1);
		boolean[] ran = { false };
		((ExoPlayerWrapper) w).receiveMediaCodecToRun(() -> ran[0] = true, again);
		assertTrue(ran[0]);
		assertEquals(0, again.getCount());
		assertTrue(logged("getVideoFileLength id=" + id + " length=" + f.length()));
		// The header comes last, so preparing took every chunk, each asked for in order.
		List<String> chunks = new ArrayList<>();
		// In 131072-byte chunks, the 300224-byte file is requested at offsets 0, 131072 and
		// 262144, and the last request is for 38080 bytes.
		for (long at = 0; at < f.length(); at += 131072)
			chunks.add("getVideoData id=" + id + " offset=" + at + " len=" + Math.min(131072, f.length() - at));
		// Requests of zero length are filtered out before the comparison.
		assertEquals(chunks, engine("getVideoData id=" + id).stream()
				.filter(l -> !l.endsWith(" len=0")).collect(Collectors.toList()));
		await(() -> logged("onCompletionNative id=" + id));
		assertFalse(w.isPlaying());
		w.release();
		// release must end the wrapper's own player thread, and the overall count must return to
		// its starting value.
		assertFalse(((Thread) ReflectionHelpers.getField(w, "mExoPlayerThread")).isAlive());
		assertEquals(threads, playbackThreads());
	}

	@Test
	public void controlsActOnPlayerAndLoopingSeeksBackAtEnd() throws Exception
	{
		File f = mp4();
		String id = f.getPath();
		ExoPlayerWrapper w = (ExoPlayerWrapper) open(f, false);
		await(() -> logged("onPreparedNative id=" + id));
		assertFalse(w.isPlaying());
		w.play();
		await(w::isPlaying);
		w.pause();
		await(() -> !w.isPlaying());
		// Seeks while paused; positions are reported only through onFrameAvailable, so the wait
		// keeps calling it until 900 shows up.
		w.seekTo(900);
		String at = "onFrameAvailableNative id=" + id + " position=";
		await(() -> {
			w.onFrameAvailable(null);
			return logged(at + "900");
		});
		w.setVolume(0.5f);
		await(() -> !logs("ExoPlayer", "audio renderer: volume 0.5").isEmpty());
		w.setLooping(true);
		w.play();
		Thread.sleep(500);  // past the end, 100 ms after play
		assertTrue(w.isPlaying());
		assertFalse(logged("onCompletionNative id=" + id));
		w.onFrameAvailable(null);
		List<String> positions = engine(at);
		// The last reported position is below 900, so looping went back to the start instead of
		// completing.
		assertTrue(Integer.parseInt(positions.get(positions.size() - 1).substring(at.length())) < 900);
		w.release();
	}

	@Test
	public void emptyFileOrLoadErrorReachesEngine() throws Exception
	{
		File empty = File.createTempFile("empty", ".mp4"), junk = File.createTempFile("junk", ".mp4");
		Files.write(junk.toPath(), "not an mp4 stream".getBytes());
		for (File f : new File[] {empty, junk}) {
			f.deleteOnExit();
			MediaPlayerWrapper w = open(f, true);
			// The zero-byte file and the text file both end in this same error, and neither is
			// ever reported as prepared.
			await(() -> logged("onErrorNative id=" + f.getPath() + " what=0 extra=0"));
			assertFalse(logged("onPreparedNative id=" + f.getPath()));
			w.release();
		}
	}

	@Test
	public void codecHandedOverAfterSetTextureTimedOutIsStillConfigured() throws Exception
	{
		File f = mp4();
		String id = f.getPath();
		MediaPlayerWrapper w = MediaPlayerWrapper.createInstance(new URL("file:" + id), id, true);
		// The player's thread is busy past setTexture's 3 s wait.
		CountDownLatch busy = new CountDownLatch(1);
		// Reaches the player thread's handler and queues a task that blocks until the latch is
		// counted down.
		Handler player = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(w, "mExoPlayerThread"), "getHandler");
		player.post(() -> {
			try {
				busy.await();
			}
			catch (InterruptedException e) {
				// ends the wait
			}
		});
		w.setTexture(1);
		// By the time setTexture returns from its expired wait, an error with what=1 has been
		// reported.
		assertTrue(logged("onErrorNative id=" + id + " what=1 extra=0"));
		busy.countDown();
		// Once the thread is freed, the late codec is still configured and preparing completes
		// with the full duration.
		await(() -> logged("onPreparedNative id=" + id + " duration=1000"));
		w.release();
	}
}
