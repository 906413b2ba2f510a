package com.belrenor.solstice.server;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher. Loads the native engine, which draws the display and serves the configuration
 * page, creates the helpers that live as long as the display and registers with MonitorService.
 */
public class ServerDisplay extends Activity
{
	private static final String TAG = "ServerDisplay";
	private static final String ENGINE_LIBRARY = "solstice";
	/** The engine's port: it serves the configuration page there, and MonitorService probes it. */
	static final int ENGINE_PORT = 8080;
	/** A system property that names another shell than the device's. */
	static final String SHELL_PROPERTY = "solstice.shell";
	private static final String MAC_PREFERENCES = "mac_addresses";

	private static Context mAppContext;

	AirPlayGalsario mAirPlay;
	WifiQuery mWifiQuery;
	TimeDateManager mTimeDateManager;

	private Messenger mMonitor = null;
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MonitorService.MSG_STOP_ACTIVITY)
				finish();
			else
				super.handleMessage(msg);
		}
	});

	private final ServiceConnection mMonitorConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mMonitor = new Messenger(service);
			sendToMonitor(MonitorService.MSG_REGISTER_CLIENT, 0);
			sendToMonitor(MonitorService.MSG_SET_PORT, ENGINE_PORT);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mMonitor = null;
		}
	};

	public static Context getAppContext()
	{
		return mAppContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAppContext = getApplicationContext();
		Log.i(TAG, "onCreate()");

		System.loadLibrary(ENGINE_LIBRARY);
		Log.i(TAG, "Engine loaded");

		mAirPlay = new AirPlayGalsario();
		mAirPlay.bindService();
		mWifiQuery = new WifiQuery(mAppContext);
		mTimeDateManager = new TimeDateManager(mAppContext);

		bindService(new Intent(this, MonitorService.class), mMonitorConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		sendToMonitor(MonitorService.MSG_UNREGISTER_CLIENT, 0);
		unbindService(mMonitorConnection);
		mMonitor = null;
		mAirPlay.unbindService();
		super.onDestroy();
	}

	private void sendToMonitor(int what, int arg1)
	{
		if (mMonitor == null)
			return;
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = mMessenger;
		try {
			mMonitor.send(msg);
		}
		catch (RemoteException e) {
			Log.e(TAG, "MonitorService is gone", e);
		}
	}

	public static String runShellCommand(String command)
	{
		return runShellCommand(command, true);
	}

	/**
	 * Runs the command through the device's shell. With wait false the command is only started,
	 * and "" is returned at once.
	 */
	public static String runShellCommand(String command, boolean wait)
	{
		String shell = System.getProperty(SHELL_PROPERTY, "/system/bin/sh");
		try {
			Process process = Runtime.getRuntime().exec(new String[] { shell, "-c", command });
			if (!wait)
				return "";
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) >= 0)
				output.write(buffer, 0, read);
			process.waitFor();
			return output.toString("UTF-8");
		}
		catch (IOException e) {
			Log.e(TAG, "Failed to run " + command, e);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return "";
	}

	/**
	 * Says whether the interface's MAC differs from the one kept when it was first read.
	 */
	public static boolean needMACReset(String iface)
	{
		String mac = readMACAddress(iface);
		SharedPreferences prefs = mAppContext.getSharedPreferences(MAC_PREFERENCES, Context.MODE_PRIVATE);
		String kept = prefs.getString(iface, null);
		if (kept == null) {
			if (mac.length() > 0)
				prefs.edit().putString(iface, mac).commit();
			return false;
		}
		return !kept.equals(mac);
	}

	/**
	 * Sets the interface's MAC back to the one kept when it was first read.
	 */
	public static void resetMACAddress(String iface)
	{
		String kept = mAppContext.getSharedPreferences(MAC_PREFERENCES, Context.MODE_PRIVATE)
				.getString(iface, null);
		if (kept != null)
			runShellCommand("ip link set " + iface + " address " + kept);
	}

	private static String readMACAddress(String iface)
	{
		return runShellCommand("cat /sys/class/net/" + iface + "/address").trim();
	}
}
