/*
 * Runs MediaPlayerWrapper under the model for which createInstance returns the plain wrapper over
 * the device MediaPlayer, with playback driven through Robolectric's ShadowMediaPlayer. setUp
 * registers the media URL with a 1000 ms duration before each test, open() creates the wrapper and
 * gives it texture 1, and sized() fires the wrapper's own size listener. The tests check that
 * playing waits for both prepare and size, that controls reach the player, and that errors reach
 * the engine.
 */
package com.belrenor.solstice.server;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Media on the "Nuvola NP-1": the device's MediaPlayer plays the engine's URL. */
public class MediaPlayerWrapperTest extends AppTest
{
	static final String MEDIA = "http://127.0.0.1:8080/media/clip.mp4";

	@Before
	public void setUp()
	{
		DeviceHost.setModel("Nuvola NP-1");
		// The 1000 is the clip's duration in ms, which onPreparedNative reports.
		DeviceHost.addMedia(MEDIA, 1000);
	}

	static MediaPlayerWrapper open(String url, String id, boolean playOnPrepared) throws Exception
	{
		MediaPlayerWrapper w = MediaPlayerWrapper.createInstance(new URL(url), id, playOnPrepared);
		assertEquals(MediaPlayerWrapper.class, w.getClass());
		w.setTexture(1);
		return w;
	}

	/** The player reports the video size, as a device's does once it knows it. */
	static void sized(MediaPlayerWrapper w)
	{
		// The listener is read from the player by reflection, so it can be called directly with a
		// 640x360 size.
		MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(w.mPlayer, "mOnVideoSizeChangedListener");
		l.onVideoSizeChanged(w.mPlayer, 640, 360);
	}

	@Test
	public void playsOncePreparedAndSizedToCompletion() throws Exception
	{
		MediaPlayerWrapper w = open(MEDIA, "m", true);
		ShadowLooper.idleMainLooper();
		assertTrue(logged("onPreparedNative id=m duration=1000"));
		// The player is prepared but not yet sized, so playing has not begun even though
		// playOnPrepared was true.
		assertFalse(w.isPlaying());
		sized(w);
		assertTrue(logged("onVideoSizeChangedNative id=m width=640 height=360"));
		assertTrue(w.isPlaying());
		w.pause();
		w.seekTo(300);
		w.setVolume(0.5f);
		w.setLooping(true);
		ShadowLooper.idleMainLooper();
		ShadowMediaPlayer player = shadowOf(w.mPlayer);
		assertFalse(w.isPlaying());
		assertEquals(300, w.mPlayer.getCurrentPosition());
		assertEquals(0.5f, player.getLeftVolume(), 0);
		assertTrue(w.mPlayer.isLooping());
		w.setLooping(false);
		w.play();
		// From position 300, 700 ms of looper time reaches the 1000 ms end, so completion is
		// reported.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertTrue(logged("onCompletionNative id=m"));
		w.release();
		// After release, the player is in its END state.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void startsOnlyWhenAskedOnceBothKnownInEitherOrderAndErrorsReachEngine() throws Exception
	{
		MediaPlayerWrapper a = open(MEDIA, "a", true), b = open(MEDIA, "b", false);
		// Both wrappers are sized before the looper runs, so the size is known before prepare;
		// once idle, only a, which was asked to play, starts.
		sized(a);
		sized(b);
		assertFalse(a.isPlaying());
		ShadowLooper.idleMainLooper();
		assertTrue(a.isPlaying());
		assertFalse(b.isPlaying());
		shadowOf(a.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO reach the engine as 1 and -1004, followed by a
		// completion.
		assertTrue(logged("onErrorNative id=a what=1 extra=-1004"));
		assertTrue(logged("onCompletionNative id=a"));
		a.release();
		b.release();
	}

	@Test
	public void rejectedSourceReportsMinusOneMinusTwoAndReleaseWorksWithoutTexture() throws Exception
	{
		String gone = "http://127.0.0.1:8080/media/gone.mp4";
		// Setting this URL as a data source now throws, so the player never prepares.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("rejected"));
		MediaPlayerWrapper w = open(gone, "gone", true);
		ShadowLooper.idleMainLooper();
		assertTrue(logged("onErrorNative id=gone what=-1 extra=-2"));
		assertFalse(logged("onPreparedNative id=gone"));
		w.release();
		// A wrapper that never got a texture can still be released.
		MediaPlayerWrapper unused = MediaPlayerWrapper.createInstance(new URL(MEDIA), "unused", true);
		unused.release();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(unused.mPlayer).getState());
	}
}
