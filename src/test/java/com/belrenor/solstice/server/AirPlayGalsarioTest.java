/*
 * Robolectric tests that start the display activity through AppTest and then drive its `air`
 * component against `app`, a receiver that records each service call, registered callback, session
 * volume and surface, and that plays the sending side by connecting, rotating, resizing and
 * disconnecting sessions. Assertions check the order of the service calls across repeated binds,
 * what unbinding does, and the engine log lines each session event produces. Two tests go further:
 * one replaces a session's SurfaceTexture to check texture updates and rotation-corrected
 * transform matrices, and another simulates the loss of the receiver service.
 */
package com.belrenor.solstice.server;

import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ServerDisplay's AirPlayGalsario against the receiver-app stand-in, which plays the senders. */
public class AirPlayGalsarioTest extends AppTest
{
	@Rule
	public final TestName name = new TestName();
	private AirPlayGalsario air;
	private AirPlayReceiver app;
	/**
	 * A column-major 4x4 matrix that the replacement SurfaceTexture hands back; each crop is
	 * copied into it before the read.
	 */
	private final float[] reported = new float[16];
	/**
	 * Counts updateTexImage calls on the replacement texture.
	 */
	private int updates;

	@Override
	void beforeStart()
	{
		// Only this test starts without the receiver installed, so the activity should bind to
		// nothing.
		if (name.getMethodName().equals("notInstalledNothingBound"))
			DeviceHost.uninstallAirPlay();
	}

	@Before
	public void setUp()
	{
		// The activity was started in AppTest.startApp, so its component already exists.
		air = display.get().mAirPlay;
		app = DeviceHost.airPlay;
	}

	private static ServiceConnection airPlayConnection()
	{
		// The component's connection is picked by its enclosing class; null means the component is
		// not bound.
		for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
			if (c.getClass().getEnclosingClass() == AirPlayGalsario.class)
				return c;
		return null;
	}

	/** The interface's last IPv4 address, as the code picks it; null when it has none or is down. */
	private static String ipv4(String name) throws Exception
	{
		NetworkInterface n = NetworkInterface.getByName(name);
		String ip = null;
		// Each match overwrites ip, so the last non-loopback IPv4 address wins; a missing or down
		// interface yields null.
		if (n != null && n.isUp())
			for (InetAddress a : Collections.list(n.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress())
					ip = a.getHostAddress();
		return ip;
	}

	@Test
	public void notInstalledNothingBound()
	{
		assertNull(airPlayConnection());
	}

	@Test
	public void bindReplaysSettingsInOrderAndEnableOnce() throws Exception
	{
		// Starting the activity binds once and registers exactly one callback.
		assertNotNull(airPlayConnection());
		assertEquals(1, app.callbacks.size());
		air.unbindService();
		air.setAirplayAdvertiseName("Hall");
		air.setAirplayPassword("pw");
		air.setBonjourEnabled(true);
		air.setServiceEnabled(true);
		air.bindService();
		// Runs the queued main-thread work so the connection's replay finishes before the next
		// unbind.
		ShadowLooper.idleMainLooper();
		air.unbindService();
		air.bindService();
		ShadowLooper.idleMainLooper();

		// Each bind replays, in this order: callback, name, password, then bonjourOn with eth0's
		// address, or wlan0's if eth0 has none; bonjourOn is left out when neither has one.
		List<String> replay = new ArrayList<String>(Arrays.asList("registerCallback", "setDeviceName Hall", "setDevicePassword pw"));
		String ip = ipv4("eth0") != null ? ipv4("eth0") : ipv4("wlan0");
		if (ip != null)
			replay.add("bonjourOn " + ip);
		List<String> expected = new ArrayList<String>(Arrays.asList("registerCallback", "unregisterCallback"));
		expected.addAll(replay);
		// The first rebind replays and then calls start; the second rebind replays but does not
		// call start again.
		expected.addAll(Arrays.asList("start", "unregisterCallback"));
		expected.addAll(replay);
		assertEquals(expected, app.calls);
		// One callback is left after the repeated binds, so rebinding does not pile up
		// registrations.
		assertEquals(1, app.callbacks.size());
	}

	@Test
	public void unbindUnregistersAndForceStops() throws Exception
	{
		File log = new File(System.getenv("DEVICE_STATE"), "log");
		// Only the log text written after this offset is checked, so commands logged before the
		// unbind cannot match.
		int before = (int) log.length();
		air.unbindService();
		assertTrue(app.callbacks.isEmpty());
		assertNull(airPlayConnection());
		assertTrue(new String(Files.readAllBytes(log.toPath())).substring(before)
				.contains("am force-stop com.galsario.m360.belrenor\n"));
	}

	@Test
	public void sessionsConnectMuteErrorAndEnd() throws Exception
	{
		app.connect("s1", "Phone");
		// The engine lines show the default names: a null name becomes "AirPlay Device", and s3,
		// which was started without a connect, is named "AirPlay".
		app.connect("s2", null);
		app.startSession("s3", 0x02);
		assertEquals(Arrays.asList("onDeviceConnectNative id=s1 name=Phone",
				"onDeviceConnectNative id=s2 name=AirPlay Device", "onDeviceConnectNative id=s3 name=AirPlay"),
				engine("onDeviceConnectNative"));
		// Flags 0x01 leave s1 at volume 0; flags 0x22 give volume 1 and report error 34, which is
		// 0x22 in decimal.
		app.startSession("s1", 0x01);
		assertEquals(0f, app.volumes.get("s1"), 0f);
		app.startSession("s1", 0x22);
		assertEquals(1f, app.volumes.get("s1"), 0f);
		assertEquals(Arrays.asList("onErrorNative id=s1 error=34"), engine("onErrorNative"));

		// Giving s1 a texture makes the component hand the receiver a surface; disconnecting s1
		// must remove and release it.
		air.setTextureId("s1", 1);
		Surface surface = app.surfaces.get("s1");
		app.disconnect("s1");
		assertFalse(app.surfaces.containsKey("s1"));
		assertFalse(surface.isValid());
		assertEquals(Arrays.asList("onDeviceDisconnectNative id=s1"), engine("onDeviceDisconnectNative"));
	}

	private static float[] map(float[] m, float u, float v)
	{
		// Applies a column-major matrix to (u, v, 0, 1) and keeps x and y; with the first crop and
		// v = 1, y = -0.9 + 0.95 = 0.05.
		return new float[] { m[0] * u + m[4] * v + m[12], m[1] * u + m[5] * v + m[13] };
	}

	@Test
	public void surfacesAndRotatedTransform() throws Exception
	{
		app.connect("s1", "Phone");
		air.setTextureId("s1", 1);
		Surface first = app.surfaces.get("s1");
		assertNotNull(first);
		// A second texture id replaces the session's surface with a new one.
		air.setTextureId("s1", 2);
		assertNotSame(first, app.surfaces.get("s1"));

		// Robolectric's SurfaceTexture does nothing: the session's gets one that counts updates and
		// reports the matrix in reported.
		Map<String, Object> sessions = ReflectionHelpers.getField(ReflectionHelpers.getField(air, "mSessionManager"), "mSessionMap");
		// The replacement texture is planted through the private mSessionManager and mSessionMap
		// fields.
		ReflectionHelpers.setField(sessions.get("s1"), "mSurfaceTexture", new SurfaceTexture(3) {
			@Override
			public void updateTexImage()
			{
				updates++;
			}

			@Override
			public void getTransformMatrix(float[] mtx)
			{
				System.arraycopy(reported, 0, mtx, 0, 16);
			}
		});
		air.updateTexture("s1");
		// An unknown session is ignored: updates stays at 1, and the buffer below keeps all its
		// 7s.
		air.updateTexture("unknown");
		assertEquals(1, updates);
		float[] buffer = new float[16];
		Arrays.fill(buffer, 7f);
		air.getTransformMatrix("unknown", buffer);
		assertArrayEquals(new float[] { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 }, buffer, 0f);

		// Flipped in y and cropped in y, then in x: the corrected matrix samples the reported one
		// at the rotated point.
		float[][] crops = { { 1, 0, 0, 0, 0, -0.9f, 0, 0, 0, 0, 1, 0, 0, 0.95f, 0, 1 },
				{ 0.95f, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0.02f, 1, 0, 1 } };
		for (int r = 0; r < 4; r++) {
			app.rotate("s1", r * 90);
			for (float[] crop : crops) {
				System.arraycopy(crop, 0, reported, 0, 16);
				air.getTransformMatrix("s1", buffer);
				for (float[] p : new float[][] { { 0, 0 }, { 1, 0 }, { 0, 1 } }) {
					float u = p[0], v = p[1];
					// For r = 0, 1, 2, 3 (0 to 270 degrees) ru and rv give the point that (u, v)
					// samples in the reported matrix; at 90 degrees (1, 0) maps to (1 - v, u) =
					// (1, 1).
					float[] ru = { u, 1 - v, 1 - u, v }, rv = { v, u, 1 - v, 1 - u };
					// So the corrected matrix must equal the reported crop applied after the
					// rotation, to within 1e-6.
					assertArrayEquals(r * 90 + " " + Arrays.toString(crop), map(crop, ru[r], rv[r]), map(buffer, u, v), 1e-6f);
				}
			}
		}
	}

	@Test
	public void sizesSwapAcrossRotationPairs() throws Exception
	{
		app.connect("s1", "Phone");
		app.resize("s1", 1920, 1080);
		app.rotate("s1", 90);
		app.rotate("s1", 270);
		app.resize("s1", 1280, 720);
		app.rotate("s1", 180);
		app.rotate("s1", 0);
		// Rotating to 90 swaps 1920x1080 to 1080x1920; 270 is in the same orientation pair and
		// adds no line; 1280x720 arrives while rotated, so it becomes 720x1280; 180 swaps it back,
		// and 0 adds nothing.
		assertEquals(Arrays.asList("onVideoSizeChangedNative id=s1 width=1920 height=1080",
				"onVideoSizeChangedNative id=s1 width=1080 height=1920",
				"onVideoSizeChangedNative id=s1 width=720 height=1280",
				"onVideoSizeChangedNative id=s1 width=1280 height=720"), engine("onVideoSizeChangedNative"));
	}

	@Test
	public void photoNewSurfaceTerminateAndServiceLoss() throws Exception
	{
		app.connect("s1", "Phone");
		// The 4x3 bitmap shows up in the engine line as photo=4x3.
		app.sendPhoto("s1", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		app.needNewSurface("s1");
		// Ending the session from this side must ask the receiver to stop it and tell the engine
		// it disconnected.
		air.terminateConnection("s1");
		assertEquals(Arrays.asList("onPhotoDataNative id=s1 photo=4x3"), engine("onPhotoDataNative"));
		assertEquals(Arrays.asList("onNeedNewSurfaceNative id=s1"), engine("onNeedNewSurfaceNative"));
		assertTrue(app.calls.contains("stopSession s1"));
		assertEquals(Arrays.asList("onDeviceDisconnectNative id=s1"), engine("onDeviceDisconnectNative"));

		app.connect("a", "A");
		app.connect("b", "B");
		air.setTextureId("a", 1);
		air.setTextureId("b", 2);
		Surface a = app.surfaces.get("a"), b = app.surfaces.get("b");
		// Simulates losing the receiver service while sessions a and b each hold a surface.
		airPlayConnection().onServiceDisconnected(null);
		assertFalse(a.isValid() || b.isValid());
		List<String> gone = engine("onDeviceDisconnectNative");
		// Both sessions must be reported gone; their order is not asserted.
		assertTrue(gone.containsAll(Arrays.asList("onDeviceDisconnectNative id=a", "onDeviceDisconnectNative id=b")));
		// One service-loss line follows, however many sessions were open.
		assertEquals(Arrays.asList("onServiceDisconnectedNative"), engine("onServiceDisconnectedNative"));
	}
}
