// Stands in for the separate AirPlay receiver app com.galsario.m360.belrenor: its IOemService, plus calls that play an AirPlay sender.
package com.belrenor.solstice.server;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.galsario.m360.oem.IOemService;
import com.galsario.m360.oem.IOemServiceCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps what the app sends it. Callbacks are called on the caller's thread and may call back in
 * (AirPlayGalsario sets volumes and detaches surfaces from inside onSession), so no lock is held
 * while calling them. Each IOemService call is logged and kept in calls, in order.
 */
public class AirPlayReceiver extends IOemService.Stub
{
	final List<String> calls = new CopyOnWriteArrayList<String>();
	final List<IOemServiceCallback> callbacks = new CopyOnWriteArrayList<IOemServiceCallback>();
	volatile boolean started;
	/** The address Bonjour advertises on, null while it is off. */
	volatile String bonjourAddress;
	volatile String deviceName;
	volatile String password;
	final Map<String, Surface> surfaces = Collections.synchronizedMap(new HashMap<String, Surface>());
	final Map<String, Float> volumes = Collections.synchronizedMap(new HashMap<String, Float>());
	/** Name of each connected sender, by session id. */
	final Map<String, String> senders = Collections.synchronizedMap(new HashMap<String, String>());

	@Override
	public void start()
	{
		record("start");
		started = true;
	}

	@Override
	public void stop()
	{
		record("stop");
		started = false;
	}

	@Override
	public void bonjourOn(String ip)
	{
		record("bonjourOn " + ip);
		bonjourAddress = ip;
	}

	@Override
	public void bonjourOff()
	{
		record("bonjourOff");
		bonjourAddress = null;
	}

	@Override
	public void setDeviceName(String name)
	{
		record("setDeviceName " + name);
		deviceName = name;
	}

	@Override
	public void setDevicePassword(String password)
	{
		record("setDevicePassword " + password);
		this.password = password;
	}

	@Override
	public void attachSurface(String sessionId, Surface surface)
	{
		record("attachSurface " + sessionId);
		surfaces.put(sessionId, surface);
	}

	@Override
	public void detachSurface(String sessionId, Surface surface)
	{
		record("detachSurface " + sessionId);
		surfaces.remove(sessionId);
	}

	@Override
	public void setSessionVolume(String sessionId, float volume)
	{
		record("setSessionVolume " + sessionId + " " + volume);
		volumes.put(sessionId, volume);
	}

	@Override
	public void stopSession(String sessionId) throws RemoteException
	{
		record("stopSession " + sessionId);
		end(sessionId);
	}

	@Override
	public void registerCallback(IOemServiceCallback callback)
	{
		record("registerCallback");
		if (callback != null)
			callbacks.add(callback);
	}

	@Override
	public void unregisterCallback(IOemServiceCallback callback)
	{
		record("unregisterCallback");
		// A callback that crossed a binder arrives as a new proxy each time: match its binder.
		for (IOemServiceCallback registered : callbacks)
		{
			if (callback != null && registered.asBinder() == callback.asBinder())
				callbacks.remove(registered);
		}
	}

	public void connect(String sessionId, String name) throws RemoteException
	{
		if (name != null)
			senders.put(sessionId, name);
		for (IOemServiceCallback callback : callbacks)
			callback.onDevice(sessionId, name, 1);
	}

	/** stateBits are SessionState's: video 0x02, photo 0x04, mirror 0x08. */
	public void startSession(String sessionId, int stateBits) throws RemoteException
	{
		for (IOemServiceCallback callback : callbacks)
			callback.onSession(sessionId, stateBits);
	}

	public void resize(String sessionId, int width, int height) throws RemoteException
	{
		for (IOemServiceCallback callback : callbacks)
			callback.onVideoResize(sessionId, width, height);
	}

	public void rotate(String sessionId, int degrees) throws RemoteException
	{
		for (IOemServiceCallback callback : callbacks)
			callback.onVideoRotate(sessionId, degrees);
	}

	public void sendPhoto(String sessionId, Bitmap photo) throws RemoteException
	{
		for (IOemServiceCallback callback : callbacks)
			callback.onPhotoData(sessionId, photo);
	}

	public void needNewSurface(String sessionId) throws RemoteException
	{
		for (IOemServiceCallback callback : callbacks)
			callback.onNeedNewSurface(sessionId);
	}

	public void disconnect(String sessionId) throws RemoteException
	{
		end(sessionId);
	}

	private void record(String call)
	{
		Log.i("AirPlayReceiver", call);
		calls.add(call);
	}

	private void end(String sessionId) throws RemoteException
	{
		String name = senders.remove(sessionId);
		for (IOemServiceCallback callback : callbacks)
			callback.onSession(sessionId, 0);
		for (IOemServiceCallback callback : callbacks)
			callback.onDevice(sessionId, name, 0);
	}
}
