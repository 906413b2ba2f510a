// Stand-in for the device the app is installed on: wires the app's service, the device's shell, model,
// media and VP8 decoder, and the separate apps the app talks to into Robolectric, as installing them
// on a device would.
// The start (StartApp) and every test go through this one place.
package com.belrenor.solstice.server;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost
{
	/** The device-shell stand-in, which runShellCommand runs instead of the device's shell. */
	public static final String SHELL = new File("stubs/shell/device-shell").getAbsolutePath();

	static ServiceController<MonitorService> monitor;

	/** The AirPlay receiver app: its package and the action its service is bound with. */
	static final String AIRPLAY_PACKAGE = "com.galsario.m360.belrenor";
	static final String AIRPLAY_BIND = AIRPLAY_PACKAGE + ".BIND";
	/** The installed AirPlay receiver app's service, null once uninstallAirPlay ran. */
	static AirPlayReceiver airPlay;

	/** Set by a test: configuring the VP8 decoder for a Surface fails, as when the device's surface decoders are in use. */
	static volatile boolean surfaceDecoderBusy;

	/** The device's VP8 decoder: copies each sample into a 640x480 YUV frame buffer, and its output format
	 *  carries the crop rectangle (inclusive bounds) that a real decoder adds to width and height. */
	private static final ShadowMediaCodec.CodecConfig VP8_DECODER = new ShadowMediaCodec.CodecConfig(
			256 * 1024, 640 * 480 * 3 / 2, new ShadowMediaCodec.CodecConfig.Codec()
	{
		@Override
		public void process(ByteBuffer in, ByteBuffer out)
		{
			out.put(in);
		}

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
		{
			// format is the codec's pending output format: the first dequeueOutputBuffer reports it with
			// INFO_OUTPUT_FORMAT_CHANGED.
			if (surface != null && surfaceDecoderBusy)
				throw new IllegalStateException("no surface decoder free");
			format.setInteger("crop-left", 0);
			format.setInteger("crop-top", 0);
			format.setInteger("crop-right", format.getInteger(MediaFormat.KEY_WIDTH) - 1);
			format.setInteger("crop-bottom", format.getInteger(MediaFormat.KEY_HEIGHT) - 1);
		}
	});

	private DeviceHost()
	{
	}

	/** Installs the host's part; call it before ServerDisplay starts. */
	public static void install()
	{
		System.setProperty(ServerDisplay.SHELL_PROPERTY, SHELL);
		surfaceDecoderBusy = false;
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_VP8, VP8_DECODER);
		Application app = RuntimeEnvironment.getApplication();
		monitor = Robolectric.buildService(MonitorService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MonitorService.class), monitor.get().onBind(null));
		// As on a device, unbindService does not call the connection's onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		installAirPlay(app);
	}

	/** Installs the AirPlay receiver app: a service found for its BIND intent, bound to the stand-in. */
	private static void installAirPlay(Application app)
	{
		airPlay = new AirPlayReceiver();
		ComponentName service = new ComponentName(AIRPLAY_PACKAGE, AirPlayReceiver.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(AIRPLAY_BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AIRPLAY_BIND).setPackage(AIRPLAY_PACKAGE), service, airPlay);
	}

	/** Removes the AirPlay receiver app again: call it after install() and before start(). */
	public static void uninstallAirPlay()
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.removeService(new ComponentName(AIRPLAY_PACKAGE, AirPlayReceiver.class.getName()));
		pm.removePackage(AIRPLAY_PACKAGE);
		airPlay = null;
	}

	/** The device's model (Build.MODEL): "Nuvola NP-1" plays media through MediaPlayer, others through ExoPlayer. */
	public static void setModel(String model)
	{
		ShadowBuild.setModel(model);
	}

	/** Media that the device's MediaPlayer finds at url: it prepares at once and plays for durationMs. */
	public static void addMedia(String url, int durationMs)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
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
