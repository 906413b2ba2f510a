/*
 * Sends every call on both binder interfaces through a real transaction and checks that each
 * arrives unchanged. The receiver and the test's callback stub both return null from
 * queryLocalInterface, so Stub.asInterface returns a proxy and every argument is written to and
 * read back from a Parcel. The receiver's calls and callbacks fields show what reached it, and the
 * callback records each call it gets in got.
 */
package com.belrenor.solstice.server;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.IInterface;
import android.view.Surface;

import com.galsario.m360.oem.IOemService;
import com.galsario.m360.oem.IOemServiceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Both binder interfaces, with binders that hide their local interface, so each call is parcelled. */
@RunWith(RobolectricTestRunner.class)
public class OemBinderTest
{
	/**
	 * Each entry holds the call's name and arguments as Arrays.deepToString prints them.
	 */
	private final List<String> got = new ArrayList<String>();

	private void rec(Object... call)
	{
		// deepToString prints the contents of a nested byte array, which the final onAudioData
		// entry expects.
		got.add(Arrays.deepToString(call));
	}

	private final IOemServiceCallback.Stub callback = new IOemServiceCallback.Stub()
	{
		@Override
		public IInterface queryLocalInterface(String descriptor)
		{
			// With no local interface, asInterface wraps this stub in a proxy instead of returning
			// it.
			return null;
		}

		public void onState(int state) { rec("onState", state); }
		public void onSession(String id, int state) { rec("onSession", id, state); }
		public void onDevice(String id, String mac, int connected) { rec("onDevice", id, mac, connected); }
		public void onVolumeChange(String id, float gain) { rec("onVolumeChange", id, gain); }
		public void onVideoResize(String id, int w, int h) { rec("onVideoResize", id, w, h); }
		public void onVideoRotate(String id, int degrees) { rec("onVideoRotate", id, degrees); }
		public void onVideoLoading(String id, boolean loading) { rec("onVideoLoading", id, loading); }
		public void onVideoDrm(String id) { rec("onVideoDrm", id); }
		// A bitmap is recorded only by its size, and a null stays null after crossing the parcel.
		public void onPhotoData(String id, Bitmap p) { rec("onPhotoData", id, p == null ? null : p.getWidth() + "x" + p.getHeight()); }
		public void onNeedNewSurface(String id) { rec("onNeedNewSurface", id); }
		public void onAudioData(String id, long pts, int n, int f, int c, int rate, byte[] data) { rec("onAudioData", id, pts, n, f, c, rate, data); }
	};

	@Test
	public void callsCrossATransactionUnchanged() throws Exception
	{
		AirPlayReceiver receiver = new AirPlayReceiver()
		{
			@Override
			public IInterface queryLocalInterface(String descriptor)
			{
				return null;
			}
		};
		IOemService service = IOemService.Stub.asInterface(receiver);
		// A different object shows that the proxy was returned, so the calls will be parcelled.
		assertNotSame(receiver, service);
		service.start();
		service.stop();
		service.bonjourOn("192.0.2.7");
		service.bonjourOff();
		service.setDeviceName("Hall");
		service.setDevicePassword("pw");
		service.attachSurface("s", new Surface(new SurfaceTexture(1)));
		assertNotNull(receiver.surfaces.get("s"));
		// A null surface still lets the detach call arrive.
		service.detachSurface("s", null);
		service.setSessionVolume("s", 0.25f);
		service.registerCallback(callback);
		service.stopSession("s");
		service.unregisterCallback(callback);
		assertEquals(Arrays.asList("start", "stop", "bonjourOn 192.0.2.7", "bonjourOff", "setDeviceName Hall",
				"setDevicePassword pw", "attachSurface s", "detachSurface s", "setSessionVolume s 0.25",
				"registerCallback", "stopSession s", "unregisterCallback"), receiver.calls);
		// After unregistering, the receiver holds no callbacks.
		assertTrue(receiver.callbacks.isEmpty());

		IOemServiceCallback cb = IOemServiceCallback.Stub.asInterface(callback);
		assertNotSame(callback, cb);
		cb.onState(3);
		cb.onVolumeChange("s", 0.5f);
		cb.onVideoResize("s", 1920, 1080);
		cb.onVideoRotate("s", 270);
		cb.onVideoLoading("s", true);
		cb.onVideoDrm("s");
		cb.onPhotoData("s", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		cb.onPhotoData("s", null);
		cb.onNeedNewSurface("s");
		cb.onAudioData("s", 9L, 2, 1, 2, 48000, new byte[] { 1, 2 });
		// The first two entries were recorded before cb was used, so the receiver produced them
		// while acting on the service calls above; the rest follow cb's calls in order.
		assertEquals(Arrays.asList("[onSession, s, 0]", "[onDevice, s, null, 0]", "[onState, 3]",
				"[onVolumeChange, s, 0.5]", "[onVideoResize, s, 1920, 1080]", "[onVideoRotate, s, 270]",
				"[onVideoLoading, s, true]", "[onVideoDrm, s]", "[onPhotoData, s, 4x3]", "[onPhotoData, s, null]",
				"[onNeedNewSurface, s]", "[onAudioData, s, 9, 2, 1, 2, 48000, [1, 2]]"), got);
	}
}
