/*
 * Checks SessionState's bit layout through its setters and get().
 */
package com.belrenor.solstice.server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SessionStateTest
{
	@Test
	public void eachSetterChangesItsOwnBitAndOnlyStartsMakeBusy()
	{
		// 0x0A sets bits 1 and 3, video and mirror; the later values place audio at bit 0, photo
		// at 2, drm lost at 4 and error at 5.
		SessionState s = new SessionState(0x0A);
		assertTrue(s.isVideoStart() && s.isMirrorStart() && s.isBusy());
		assertFalse(s.isAudioStart() || s.isPhotoStart() || s.isDrmLost() || s.isError());
		s.setVideoStart(false);
		s.setMirrorStart(false);
		s.setDrmLost(true);
		s.setError(true);
		assertEquals(0x30, s.get());
		assertTrue(s.isDrmLost() && s.isError());
		// Drm lost and error alone, 0x30, do not make the session busy.
		assertFalse(s.isBusy());
		s.setAudioStart(true);
		s.setPhotoStart(true);
		s.setError(false);
		assertEquals(0x15, s.get());
		assertTrue(s.isAudioStart() && s.isPhotoStart() && s.isBusy());
		s.setAudioStart(false);
		s.setPhotoStart(false);
		s.setDrmLost(false);
		assertEquals(0, s.get());
		assertEquals(0, new SessionState().get());
	}
}
