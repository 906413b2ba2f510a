/*
 * Checks the display activity held in display, together with ServerDisplay's static helpers for
 * shell commands and MAC addresses. The shell tests run commands through the device shell and read
 * its log under DEVICE_STATE.
 */
package com.belrenor.solstice.server;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;

public class ServerDisplayTest extends AppTest
{
	@Test
	public void startLoadsEngineCreatesHelpersAndGivesMonitorThePort() throws Exception
	{
		ServerDisplay s = display.get();
		assertSame(RuntimeEnvironment.getApplication(), ServerDisplay.getAppContext());
		assertFalse(logs("AirPlayGalsarioJava", "Start binding service").isEmpty());
		assertNotNull(s.mTimeDateManager);
		// WifiQuery's receiver hands the broadcast to the engine.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, 3).putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 2));
		ShadowLooper.idleMainLooper();
		// States 3 and 2 are WifiManager's enabled and enabling values, and they reach the engine
		// as sent.
		assertTrue(logged("onWifiStateChange state=3 prevState=2"));
		// The monitor got the port: its first pass probes the engine, which logs each greeting.
		await(() -> logged("greeted "));
		assertFalse(s.isFinishing());
	}

	@Test
	public void runShellCommandWaitsForOutputOrOnlyStarts() throws Exception
	{
		// The nanosecond value makes the property differ from any value left by an earlier run.
		String value = Long.toString(System.nanoTime()), noWait = "getprop test.shell " + value;
		// The waiting form returns the command's output, including its trailing newline.
		assertEquals(value + "\n", ServerDisplay.runShellCommand("setprop test.shell " + value + "; getprop test.shell"));
		// The non-waiting form returns an empty string at once, so the log is polled for up to 100
		// × 50 ms.
		assertEquals("", ServerDisplay.runShellCommand(noWait, false));
		String log = System.getenv("DEVICE_STATE") + "/log";
		for (int i = 0; i < 100 && !Files.readAllLines(Paths.get(log)).contains(noWait); i++)
			Thread.sleep(50);
		assertTrue(Files.readAllLines(Paths.get(log)).contains(noWait));
	}

	@Test
	public void resetMACAddressRestoresTheFirstReadMAC()
	{
		String mac = ServerDisplay.runShellCommand("cat /sys/class/net/wlan0/address").trim();
		assertFalse(ServerDisplay.needMACReset("wlan0"));
		// Picks whichever of the two addresses differs from the current one, so the change is
		// real.
		String other = mac.equals("02:00:00:00:00:01") ? "02:00:00:00:00:02" : "02:00:00:00:00:01";
		ServerDisplay.runShellCommand("ip link set wlan0 address " + other);
		assertTrue(ServerDisplay.needMACReset("wlan0"));
		ServerDisplay.resetMACAddress("wlan0");
		assertFalse(ServerDisplay.needMACReset("wlan0"));
		// The restored address is the one read at the start.
		assertEquals(mac + "\n", ServerDisplay.runShellCommand("cat /sys/class/net/wlan0/address"));
	}
}
