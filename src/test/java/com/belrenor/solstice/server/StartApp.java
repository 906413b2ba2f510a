package com.belrenor.solstice.server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, run by the README's start command: starts the app under Robolectric, runs its main
 * looper for -Dseconds=N while printing the app's log lines, then destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void run() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		long seconds = Long.getLong("seconds", 10);
		DeviceHost.install();
		ActivityController<ServerDisplay> display = DeviceHost.start();
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end && !display.get().isFinishing()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		DeviceHost.stop(display);
	}
}
