/*
 * Runs as a foreground service that watches a TCP port and drives the ServerDisplay activity from
 * what it finds. A bound client sends MSG_REGISTER_CLIENT with its replyTo Messenger, and
 * MSG_SET_PORT with the port in arg1. The handler then starts one background thread, replacing any
 * earlier one, that every 5 s probes the port on each non-loopback IPv4 address and then on the
 * local host. A failed probe on an interface address sends MSG_STOP_ACTIVITY to the registered
 * client, while a failure in the local-host probe starts ServerDisplay. Unregistering or
 * destroying the service interrupts and joins that thread.
 */
package com.belrenor.solstice.server;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

public class MonitorService extends Service {

	/**
	 * Set and cleared only from handleMessage and onDestroy, which both run on the main thread.
	 */
	private Thread mMonitorThread = null;
	/**
	 * Messenger of the registered client. The handler writes it on the main thread, and the
	 * monitor thread reads it in stopSolsticeActivity.
	 */
	private Messenger mClient = null;
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_PORT = 3;
	public static final int MSG_STOP_ACTIVITY = 4;

	/**
	 * Notification id for startForeground, which rejects 0.
	 */
	public static final int FOREGROUND_SERVICE = 0x65;
	/** How long a probe waits for the engine's greeting, in ms. */
	private static final int PROBE_TIMEOUT = 5000;
	
	/**
	 * The Handler gets no Looper, so it binds to the looper of the thread that constructs the
	 * service, the main thread, and handles every message there in order.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public void onCreate() {
		Log.d("MonitorService","onCreate()");
		super.onCreate();

		Notification notification = new Notification.Builder(this).setContentTitle("Monitor Service").build();
		startForeground(FOREGROUND_SERVICE, notification);
	}
	
	/**
	 * Stops and joins any previous monitor first, so at most one probing thread runs. An
	 * out-of-range port makes each Socket constructor throw, and that lands in the catch blocks
	 * below.
	 */
	private final void monitorPort(final int port) {
		stopMonitor();

		mMonitorThread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				Log.d("MonitorService","Thread::run()");
				// Thread.interrupted clears the flag as it tests it. An interrupt that arrives
				// mid-pass makes the sleep at the end throw, and the thread then returns.
				while(!Thread.interrupted())
				{

					try {
						//Enumerate through network interfaces
						Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
						while (interfaces.hasMoreElements()) {
							NetworkInterface networkInterface = interfaces.nextElement();
							Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
							while (addresses.hasMoreElements()) {
								InetAddress address = addresses.nextElement();
								// Loopback addresses are skipped here because the local host is
								// probed on its own after the loop.
								if (!address.isLoopbackAddress()) {
									String ip = address.getHostAddress();
									//Only IPv4 addresses are checked
									boolean isIPv4 = ip.indexOf(':')<0;
									if (isIPv4) {
										// The constructor connects or throws. Any failure,
										// including a read that times out after PROBE_TIMEOUT,
										// goes to the catch below.
										try (final Socket s = new Socket(address, port)) {
											s.setSoTimeout(PROBE_TIMEOUT);
											if (!s.isConnected()) {
												Log.d("Monitor Service", "Failed to connect to ip address " +ip);
												stopSolsticeActivity();
												// break leaves only this interface's address loop,
												// so the next interface is still probed.
												break;
											}
											InputStream streamIn = s.getInputStream();
											byte data[] = new byte[1024];
											int read;
											int totalRead = 0;
											// A probe succeeds once 49 bytes have arrived or the
											// stream ends. A peer that connects but sends less
											// than 49 bytes for PROBE_TIMEOUT ms fails the probe.
											while (totalRead < 49) {
												read = streamIn.read(data);
												if (read < 0)
													break;
												totalRead += read;
											}
											s.close();
										}
										catch (Exception ex) {
											ex.printStackTrace();
											Log.d("Monitor Service", "Failed to connect to ip address " +ip + ":"+port);
											stopSolsticeActivity();
											break;
										}
									}
								}
							}
						}

						//Also try localhost
						final Socket s = new Socket(InetAddress.getLocalHost(), port);
						// The constructor above has already connected or thrown. A refused or
						// timed-out local probe reaches the outer catch, which starts
						// ServerDisplay, and a successful one changes nothing.
						s.setSoTimeout(PROBE_TIMEOUT);
						if (!s.isConnected()) {
							startSolsticeActivity();
							continue;
						}
						else {
							InputStream streamIn = s.getInputStream();
							byte data[] = new byte[1024];
							int read;
							int totalRead = 0;
							while (totalRead < 49) {
								read = streamIn.read(data);
								if (read < 0)
									break;
								totalRead += read;
							}
							s.close();
						}
					}
					catch(Exception ex)
					{
						// Any exception in the pass, from enumerating interfaces or from the local
						// probe, starts ServerDisplay. The loop still waits 5 s before the next
						// pass.
						ex.printStackTrace();
						startSolsticeActivity();
					}

					try {
						// Fixed 5 s gap between passes. An interrupt here ends the thread.
						Thread.sleep(5000);
					}
					catch(InterruptedException e) {
						Log.d("monitorPortThread", "Thread Interrupted");
						return;
					}
				}
			}
		});

		mMonitorThread.start();
	}
	
	private void stopMonitor()
	{
		if (mMonitorThread!=null)
		{
			try {
				Log.d("stopMonitor", "Stopping port monitor thread");
				mMonitorThread.interrupt();
				// join blocks the calling handler thread until the current pass finishes. Each socket
				// read in it ends within PROBE_TIMEOUT; the interrupt cuts the 2 s sleep in
				// stopSolsticeActivity short.
				mMonitorThread.join();
				mMonitorThread = null;
				Log.d("stopMonitor", "Thread joined");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the monitor thread. FLAG_ACTIVITY_NEW_TASK is needed because a Service context has
	 * no task to start an activity in.
	 */
	private void startSolsticeActivity()
	{
		Log.d("MonitorService","startSolsticeActivity()");
		Intent i = new Intent(this, ServerDisplay.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Does nothing when no client is registered. After sending, it holds the monitor thread for 2
	 * s before probing continues.
	 */
	private void stopSolsticeActivity()
	{
		if (mClient != null) {
			try {
				Message msg = Message.obtain(null, MSG_STOP_ACTIVITY);
				mClient.send(msg);
				Thread.sleep(2000);
			}
			catch (InterruptedException ex) {
				// Keeps the interrupt, so that the pass ends and stopMonitor's join returns.
				Thread.currentThread().interrupt();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Joins the monitor thread before the service stops being foreground and is destroyed.
		stopMonitor();
		stopForeground(true);
		stopSelf();
		super.onDestroy();
	}
	
	class IncomingHandler extends Handler { 

	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        // arg1 carries the port, and each new MSG_SET_PORT replaces the running monitor.
	        case MSG_SET_PORT:
	        	monitorPort(msg.arg1);
	            break;
	        case MSG_REGISTER_CLIENT:
	        	mClient = msg.replyTo;
	        	break;
	        case MSG_UNREGISTER_CLIENT:
	        	// Compares references, so only the same Messenger object that registered can
	        	// unregister and stop monitoring; any other replyTo is ignored.
	        	if (mClient == msg.replyTo) {
					stopMonitor();
					mClient = null;
				}
	        	break;
	        default:
	            super.handleMessage(msg);
	        }
	    }
	}
}
