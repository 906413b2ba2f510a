// Stand-in for the device the app is installed on: wires the app's service, the device's shell and
// the separate apps the app talks to into Robolectric, as installing them on a device would.
// The start (StartApp) and every test go through this one place.
package com.belrenor.solstice.server;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost
{
	/** The device-shell stand-in, which runShellCommand runs instead of the device's shell. */
	public static final String SHELL = new File("stubs/shell/device-shell").getAbsolutePath();

	static ServiceController<MonitorService> monitor;

	private DeviceHost()
	{
	}

	/** Installs the host's part; call it before ServerDisplay starts. */
	public static void install()
	{
		System.setProperty(ServerDisplay.SHELL_PROPERTY, SHELL);
		Application app = RuntimeEnvironment.getApplication();
		monitor = Robolectric.buildService(MonitorService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MonitorService.class), monitor.get().onBind(null));
	}

	/** Starts the app the way the launcher does, through the manifest's launcher intent. */
	public static ActivityController<ServerDisplay> start()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<ServerDisplay> display = Robolectric.buildActivity(ServerDisplay.class, launch).setup();
		ShadowLooper.idleMainLooper();
		return display;
	}

	/** Destroys the display and stops the monitor, so no thread outlives the test. */
	public static void stop(ActivityController<ServerDisplay> display)
	{
		if (!display.get().isDestroyed())
			display.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		monitor.destroy();
	}
}
