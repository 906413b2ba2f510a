package com.belrenor.solstice.server;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MonitorServiceTest extends AppTest
{
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Test
	public void engineAliveKeepsTheDisplay() throws Exception
	{
		assertNotNull(shadowOf(DeviceHost.monitor.get()).getLastForegroundNotification());
		await(() -> logged("greeted "));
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
		await(() -> {
			ShadowLooper.idleMainLooper();
			return display.get().isFinishing();
		});
		display.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		assertFalse(logs("stopMonitor", "Thread joined").isEmpty());
		assertTrue(app.getBoundServiceConnections().isEmpty());
		Intent started = app.getNextStartedActivity();
		assertEquals(ServerDisplay.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void silentPeerFailsTheProbeSoAPortChangeReturns() throws Exception
	{
		ServerSocket silent = new ServerSocket(0);
		List<Socket> held = new CopyOnWriteArrayList<>();
		Thread peer = new Thread(() -> {
			try {
				while (true)
					held.add(silent.accept());
			}
			catch (Exception e) {
				// closed below
			}
		});
		peer.start();
		Messenger monitor = new Messenger(DeviceHost.monitor.get().onBind(null));
		monitor.send(Message.obtain(null, MonitorService.MSG_SET_PORT, silent.getLocalPort(), 0));
		ShadowLooper.idleMainLooper();
		await(() -> !held.isEmpty());
		Runnable closePeer = () -> {
			try {
				silent.close();
				for (Socket s : held)
					s.close();
			}
			catch (IOException e) {
				// already closed
			}
		};
		// Closes the peer after 30 s, so that a probe that never times out fails this test rather than hanging it.
		Thread release = new Thread(() -> {
			try {
				Thread.sleep(30000);
				closePeer.run();
			}
			catch (InterruptedException e) {
				// the test is over
			}
		});
		release.setDaemon(true);
		release.start();
		long start = System.currentTimeMillis();
		monitor.send(Message.obtain(null, MonitorService.MSG_SET_PORT, ServerDisplay.ENGINE_PORT, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(System.currentTimeMillis() - start < 20000);
		closePeer.run();
		peer.join();
	}
}
