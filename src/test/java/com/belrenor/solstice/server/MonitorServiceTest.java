package com.belrenor.solstice.server;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static com.belrenor.solstice.server.ServerDisplayTest.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest
{
	private ActivityController<ServerDisplay> display;
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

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

	/** Runs the main looper until the condition holds, for at most 10 s. */
	private static boolean await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	@Test
	public void engineAliveKeepsTheDisplay() throws Exception
	{
		assertNotNull(shadowOf(DeviceHost.monitor.get()).getLastForegroundNotification());
		assertTrue(await(() -> logged("SolsticeEngine", "greeted ")));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertFalse(display.get().isFinishing());
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void deadPortStopsTheDisplayAndStartsItAgain() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		new Messenger(DeviceHost.monitor.get().onBind(null))
				.send(Message.obtain(null, MonitorService.MSG_SET_PORT, port, 0));
		// A failed address asks the client to stop; the display goes, which unregisters it (during
		// the monitor's 2 s sleep) and stops the probes; the pass still ends with the failed
		// localhost, which starts the display.
		assertTrue(await(() -> display.get().isFinishing()));
		display.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		assertTrue(logged("stopMonitor", "Thread joined"));
		assertTrue(app.getBoundServiceConnections().isEmpty());
		Intent started = app.getNextStartedActivity();
		assertEquals(ServerDisplay.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
