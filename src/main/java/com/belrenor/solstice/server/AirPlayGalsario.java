/*
 * Connects native code to a bound Android service that streams session video into a Surface. The
 * public methods send commands over the IOemService binder, and AirPlayServiceCallback turns the
 * service's session, device, resize, rotation and photo events into native calls. Settings made
 * before the service connects are held in the mPending fields, and onServiceConnected replays
 * them. Each session gets an AirPlayDeviceConnection, created through setTextureId, which wraps a
 * SurfaceTexture on a caller-supplied GL texture and hands its Surface to the service; the caller
 * then calls updateTexture and getTransformMatrix for each frame. The callbacks and the
 * connections share width, height and rotation maps, which decide the size reported to native code
 * and how the texture transform is rotated.
 */
package com.belrenor.solstice.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.galsario.m360.oem.IOemService;
import com.galsario.m360.oem.IOemServiceCallback;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AirPlayGalsario {
    /**
     * Intent action used both to look up and to bind the service; bindService also limits the
     * intent to one package, and unbindService force-stops that same package.
     */
    private static final String BELRENOR_SERVICE_BIND = "com.galsario.m360.belrenor.BIND";
    private static final String LOG_TAG = "AirPlayGalsarioJava";

    // The significance of these values is that each axis of the transform can
    // only have values of -1, 0, or 1.
    private static final Set<Float> mBasicTransformSet = new HashSet<Float>(
            Arrays.asList(-1.0f, 0.0f, 1.0f));

    /**
     * onState indexes values() with the raw state number, so the service's states must be 0 to 4
     * in this declaration order; any other number throws ArrayIndexOutOfBoundsException inside
     * that callback.
     */
    @SuppressWarnings("unused")
    private enum State
    {
        IDLE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
    }

    /**
     * Binder proxy to the service; it is null until onServiceConnected runs and null again after
     * onServiceDisconnected or unbindService, and most command methods skip the remote call while
     * it is null.
     */
    private IOemService mService;
    private AirPlayServiceConnection mServiceConnection;
    private AirPlayServiceCallback mServiceCallback;
    private AirPlaySessionManager mSessionManager = new AirPlaySessionManager();
    /**
     * Last size per session id as reported by onVideoResize, stored unrotated; it is read when a
     * connection is created and when the rotation changes.
     */
    private Map<String, Integer> mIdToWidthMap = new HashMap<String, Integer>();
    private Map<String, Integer> mIdToHeightMap = new HashMap<String, Integer>();
    /**
     * Last state number per session id; onDevice sets it to 0 on connect, onSession overwrites it,
     * and onDevice with state 0 removes it.
     */
    private Map<String, Integer> mIdToSessionStateMap = new HashMap<String, Integer>();
    /**
     * Concurrent map because getTransformationMatrix reads it under the session manager's lock
     * while the binder callbacks write it without that lock.
     */
    private Map<String, Integer> mIdToRotationMap = new ConcurrentHashMap<String, Integer>();

    /**
     * False only while onServiceDisconnectedNative runs.
     */
    private boolean mShouldKillProcess = true;
    /**
     * Ids announced through onDevice; onSession uses it to spot a session reported before its
     * device, and cleanupSession and resetSessionManager remove ids from it.
     */
    private Set<String> mActiveSessions = new HashSet<String>();

    /**
     * Requests made while no service was bound; onServiceConnected replays the name and password
     * only when non-empty and the two flags only when true.
     */
    private boolean mPendingServiceEnabled = false;
    private boolean mPendingBonjourEnabled = false;
    private String mPendingAirPlayName = "";
    private String mPendingAirPlayPassword = "";

    /**
     * Single thread, so the disconnect cleanups scheduled by onSession run one after another and
     * never overlap.
     */
    private ScheduledExecutorService mScheduler =
            Executors.newScheduledThreadPool(1);

    /**
     * Binds only when the package manager resolves a service for the intent; otherwise mService
     * stays null and every setting stays in the pending fields. Binding is asynchronous: mService
     * is set later in onServiceConnected, and BIND_AUTO_CREATE starts the service if it is not
     * already running.
     */
    public void bindService() {
        Log.i(LOG_TAG, "Start binding service");
        Intent serviceIntent = new Intent(BELRENOR_SERVICE_BIND);
        serviceIntent.setPackage("com.galsario.m360.belrenor");
        Context appContext = ServerDisplay.getAppContext();

        List<ResolveInfo> resolveList = appContext.getPackageManager().queryIntentServices(serviceIntent, 0);

        if (resolveList == null || resolveList.isEmpty()) {
            Log.e(LOG_TAG, "Unable to find AirPlay service.");
        } else {
            mServiceConnection = new AirPlayServiceConnection();
            appContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.i(LOG_TAG, "Bind service done");
        }
    }

    /**
     * Unregisters the callback and clears mService before unbinding. Context.unbindService throws
     * IllegalArgumentException when the connection is not bound; that exception is logged and the
     * method still reaches the force-stop step.
     */
    public void unbindService() {
        Log.i(LOG_TAG, "Start unbinding service");
        Context appContext = ServerDisplay.getAppContext();

        try {
            if(mService != null) {
                // Remove the callback handlers from the service before
                // unbinding, so the service no longer calls into this object.
                mService.unregisterCallback(mServiceCallback);
                mService = null;
            }
            appContext.unbindService(mServiceConnection);
            Log.i(LOG_TAG, "Unbind service done");
        } catch (android.os.RemoteException ex) {
            Log.e(LOG_TAG, "Exception occurred.", ex);
            Log.e(LOG_TAG, Log.getStackTraceString(ex));
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, "Exception occurred.", ex);
            Log.e(LOG_TAG, Log.getStackTraceString(ex));
        }
        // Force-stops the service package through a shell command unless this call is made from
        // within onServiceDisconnectedNative.
        if (mShouldKillProcess) {
            ServerDisplay.runShellCommand("am force-stop " + "com.galsario.m360.belrenor");
        }
    }

    /**
     * The request is always stored first. When a service is bound it is sent at once and the
     * pending flag is cleared; otherwise onServiceConnected replays it. A pending false is never
     * replayed, so disabling before binding only cancels an earlier pending enable.
     */
    public void setServiceEnabled(boolean enable) {
        Log.i(LOG_TAG, "Set service enabled start");
        mPendingServiceEnabled = enable;
        if(mService != null) {
            try {
                if(enable) {
                    mService.start();
                } else {
                    mService.stop();
                }
            } catch (android.os.RemoteException ex) {
                Log.e(LOG_TAG, "Exception occurred.", ex);
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
            // Cleared even when start or stop threw RemoteException, so a failed call is not
            // retried on reconnect.
            mPendingServiceEnabled = false;
        }
        Log.i(LOG_TAG, "Set service enabled done");
    }

    /**
     * Looks for an IPv4 address on eth0 and then on wlan0 and passes one of them to bonjourOn,
     * preferring eth0. If neither interface is up with an address, enabling sends nothing to the
     * service, but the pending flag stays set for the next connect.
     */
    public void setBonjourEnabled(boolean enabled) {
        Log.i(LOG_TAG, "Start set bonjour enable");
        mPendingBonjourEnabled = enabled;

        String ethernetInterfaceIp = "";
        String wlanInterfaceIp = "";

        try {
            // Get the IP addresses of the device
            NetworkInterface ethernetInterface = NetworkInterface.getByName("eth0");
            Log.i(LOG_TAG, "Found eth0");
            if(ethernetInterface != null && ethernetInterface.isUp()) {
                List<InetAddress> addresses = Collections.list(ethernetInterface.getInetAddresses());
                // When an interface has several non-loopback IPv4 addresses, the last one
                // enumerated is kept; IPv6 addresses are skipped.
                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        if(address instanceof Inet4Address) {
                            ethernetInterfaceIp = address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException se) {
            Log.e(LOG_TAG, "Exception occurred.", se);
            Log.e(LOG_TAG, Log.getStackTraceString(se));
        }

        // A SocketException from the eth0 lookup above leaves the eth0 address empty but does not
        // stop this wlan0 lookup.
        try {
            NetworkInterface wlanInterface = NetworkInterface.getByName("wlan0");
            Log.i(LOG_TAG, "Found wlan0");
            if(wlanInterface != null && wlanInterface.isUp()) {
                List<InetAddress> addresses = Collections.list(wlanInterface.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        if (address instanceof Inet4Address) {
                            wlanInterfaceIp = address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException se) {
            Log.e(LOG_TAG, "Exception occurred.", se);
            Log.e(LOG_TAG, Log.getStackTraceString(se));
        }

        Log.i(LOG_TAG, "Ethernet IP is: " + ethernetInterfaceIp);
        Log.i(LOG_TAG, "WLAN IP is: " + wlanInterfaceIp);

        if(mService != null) {
            try {
                if(enabled) {
                    if(ethernetInterfaceIp.length() > 0) {
                        mService.bonjourOn(ethernetInterfaceIp);
                    } else if(wlanInterfaceIp.length() > 0) {
                        mService.bonjourOn(wlanInterfaceIp);
                    }
                } else {
                    mService.bonjourOff();
                }
            } catch (android.os.RemoteException ex) {
                Log.e(LOG_TAG, "Exception occurred.", ex);
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
        }
        Log.i(LOG_TAG, "Set bonjour enable end");
    }

    /**
     * Stores the name before sending it. Unlike setServiceEnabled, the pending copy is kept after
     * a successful send, so every reconnect sends it again.
     */
    public void setAirplayAdvertiseName(String name) {
        Log.i(LOG_TAG, "Start set Airplay name");
        mPendingAirPlayName = name;
        if(mService != null) {
            try {
                mService.setDeviceName(name);
            } catch (android.os.RemoteException ex) {
                Log.e(LOG_TAG, "Exception occurred.", ex);
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
        }
        Log.i(LOG_TAG, "Set Airplay name done");
    }

    /**
     * Same pattern as the name: stored for replay, sent at once when bound, and the pending copy
     * is never cleared.
     */
    public void setAirplayPassword(String password) {
        mPendingAirPlayPassword = password;
        if(mService != null) {
            try {
                mService.setDevicePassword(password);
            } catch (android.os.RemoteException ex) {
                Log.e(LOG_TAG, "Exception occurred.", ex);
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Called from AirPlayDeviceConnection.setTextureId each time a new Surface is built; if no
     * service is bound the Surface is not delivered, and nothing retries the delivery.
     */
    public void attachSurface(String airDeviceId, Surface surface) {
        Log.i(LOG_TAG, "attachSurface");
        if(mService != null) {
            try {
                mService.attachSurface(airDeviceId, surface);
            } catch (android.os.RemoteException ex) {
                Log.e(LOG_TAG, "Exception occurred.", ex);
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Reached through AirPlaySessionManager.detachSession, which runs before cleanupSession
     * releases the Surface.
     */
    public void detachSurface(String airDeviceId, Surface surface) {
        Log.i(LOG_TAG, "detachSurface");
        if(mService != null) {
            try {
                mService.detachSurface(airDeviceId, surface);
                Log.i(LOG_TAG, "finished detachSurface in galsario service.");
            } catch (android.os.RemoteException ex) {
                Log.e(LOG_TAG, "Exception occurred.", ex);
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * onSession passes only 0.0 to mute and 1.0 to unmute.
     */
    public void setDeviceVolume(String id, float volume) {
        Log.i(LOG_TAG, "setDeviceVolume");
        try {
            mService.setSessionVolume(id, volume);
        } catch (android.os.RemoteException ex) {
            Log.e(LOG_TAG, "Exception occurred.", ex);
            Log.e(LOG_TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Entry point for the renderer. The first call for an id creates the connection and its
     * SurfaceTexture on textureName; later calls rebuild the SurfaceTexture and Surface on the new
     * texture and hand the new Surface to the service.
     */
    public void setTextureId(String id, int textureName) {
        Log.i(LOG_TAG, "setTextureId " + id);
        if(!mSessionManager.sessionExists(id)) {
            mSessionManager.addSession(id, textureName);
        } else {
            Log.i(LOG_TAG, "Recreating surface.");
            mSessionManager.setSessionTextureId(id, textureName);
        }
    }

    /**
     * SurfaceTexture.updateTexImage must be called on the thread whose GL context owns the
     * texture; an unknown id is ignored.
     */
    public void updateTexture(String id) {
        mSessionManager.updateSessionTexture(id);
    }

    /**
     * Fills mtxBuff with 16 floats in the column-major layout SurfaceTexture uses, corrected for
     * the session's rotation; for an unknown id the buffer is left as it was.
     */
    public void getTransformMatrix(String id, float[] mtxBuff) {
        mSessionManager.getSessionTransformationMatrix(id, mtxBuff);
    }

    /**
     * Performs no local cleanup; releasing the surface and reporting the disconnect happen in
     * onSession when state 0 arrives.
     */
    public void terminateConnection(String id) {
        Log.i(LOG_TAG, "terminateConnection");
        try {
            mService.stopSession(id);
            Log.i("AirPlayGalsario", "mService stopSession done.");
        } catch (android.os.RemoteException re) {
            Log.e(LOG_TAG, "Exception occurred.", re);
            Log.e(LOG_TAG, Log.getStackTraceString(re));
        }
    }

    /**
     * Native counterparts called from the callbacks below; each runs synchronously on the calling
     * thread, which may be a binder thread, the scheduler thread or the frame listener's thread.
     */
    private native void onPhotoDataNative(String airDeviceId, Bitmap photo);
    private native void onDeviceConnectNative(String airDeviceId, String deviceName);
    private native void onDeviceDisconnectNative(String airDeviceId);
    private native void onErrorNative(String airDeviceId, int error);
    private native void onVideoChangeNative(String airDeviceId, boolean changed);
    private native void onPhotoChangeNative(String airDeviceId, boolean changed);
    private native void onMirrorChangeNative(String airDeviceId, boolean changed);
    private native void onFrameAvailableNative(String airDeviceId);
    private native void onVideoSizeChangedNative(String airDeviceId, int width, int height);
    private native void onNeedNewSurfaceNative(String airDeviceId);
    private native void onServiceDisconnectedNative();

    // The following transformations are used to correct the transform matrices
    // reported for rotated sessions whose scale/offset values are not basic.
    private static final float[] NINETY_TRANSFORM = {0.0f, -1.0f, 0.0f, 0.0f,
                                                     -1.0f, 0.0f, 0.0f, 0.0f,
                                                     0.0f, 0.0f, 1.0f, 0.0f,
                                                     0.0f, 1.0f, 0.0f, 1.0f};

    /**
     * The identity matrix; the 180 branch below writes only the x scale and x offset into it.
     */
    private static final float[] ONE_EIGHTY_TRANSFORM = {1.0f, 0.0f, 0.0f, 0.0f,
                                                         0.0f, 1.0f, 0.0f, 0.0f,
                                                         0.0f, 0.0f, 1.0f, 0.0f,
                                                         0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Swaps the x and y axes through elements 1 and 4, which are set to 1; the 270 branch then
     * replaces element 4 and element 12.
     */
    private static final float[] TWO_SEVENTY_TRANSFORM = {0.0f, 1.0f, 0.0f, 0.0f,
                                                          1.0f, 0.0f, 0.0f, 0.0f,
                                                          0.0f, 0.0f, 1.0f, 0.0f,
                                                          0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Owns the map from session id to connection. Every method is synchronized on this manager, so
     * the renderer's calls to updateSessionTexture and getSessionTransformationMatrix never
     * overlap with a detach or release made from the callbacks. Lookups with an unknown id do
     * nothing.
     */
    private class AirPlaySessionManager {
        private Map<String, AirPlayDeviceConnection> mSessionMap =
                new HashMap<String, AirPlayDeviceConnection>();

        /**
         * Callers must check sessionExists first, as setTextureId does, because put replaces an
         * existing connection without releasing it.
         */
        synchronized void addSession(String id, int textureName) {
            AirPlayDeviceConnection deviceConnection =
                    new AirPlayDeviceConnection(id, textureName);
            mSessionMap.put(id, deviceConnection);
        }

        /**
         * Detaching first tells the service to stop using the Surface before release() destroys
         * it.
         */
        synchronized void removeSession(String id) {
            detachSession(id);
            cleanupSession(id);
        }

        synchronized boolean sessionExists(String id) {
            return mSessionMap.containsKey(id);
        }

        synchronized void detachSession(String id) {
            if(mSessionMap.containsKey(id)) {
                AirPlayDeviceConnection device = mSessionMap.get(id);
                device.detach();
            }
        }

        synchronized void cleanupSession(String id) {
            Log.i(LOG_TAG, "Cleanup session " + id);
            if(mSessionMap.containsKey(id)) {
                AirPlayDeviceConnection device = mSessionMap.get(id);
                device.release();
                mSessionMap.remove(id);
            }
            // Runs even when no connection exists, so an id announced by onDevice but never given
            // a texture is still dropped from the active set.
            mActiveSessions.remove(id);
        }

        /**
         * Runs after the service connection is lost. Each connected session is detached, released
         * and reported to native code as disconnected; ids that never got a connection are cleared
         * without a native notification. mService is already null at this point, so the detach
         * step sends nothing to the service.
         */
        synchronized void resetSessionManager() {
            // Iterate over a copy, since removeSession modifies the map.
            Set<String> ids = new HashSet<String>(mSessionMap.keySet());
            for(String id : ids) {
                removeSession(id);
                onDeviceDisconnectNative(id);
            }
            mSessionMap.clear();
            mActiveSessions.clear();
            mIdToSessionStateMap.clear();
            mIdToRotationMap.clear();
        }

        synchronized void updateSessionTexture(String id) {
            if(mSessionMap.containsKey(id)) {
                AirPlayDeviceConnection device = mSessionMap.get(id);
                device.updateTexture();
            }
        }

        synchronized void getSessionTransformationMatrix(String id, float[] transformationMatrix) {
            if(mSessionMap.containsKey(id)) {
                AirPlayDeviceConnection device = mSessionMap.get(id);
                device.getTransformationMatrix(transformationMatrix);
            }
        }

        /**
         * Rebuilds the connection's SurfaceTexture and Surface on the new texture id.
         */
        synchronized void setSessionTextureId(String id, int textureId) {
            if(mSessionMap.containsKey(id)) {
                AirPlayDeviceConnection device = mSessionMap.get(id);
                device.setTextureId(textureId);
            }
        }
    }

    /**
     * Holds one SurfaceTexture and Surface pair per session; each frame that arrives on the
     * SurfaceTexture is passed to native code as onFrameAvailableNative with the session id.
     */
    private class AirPlayDeviceConnection implements SurfaceTexture.OnFrameAvailableListener {
        private String mConnectionUuid;
        private SurfaceTexture mSurfaceTexture = null;

        private Surface mSurface = null;

        /**
         * If onVideoResize already stored a size for this id, native code is told it again here,
         * with the stored width and height as they are, before the surface exists.
         */
        public AirPlayDeviceConnection(String uuid, int textureName) {
            Log.i(LOG_TAG, "AirPlayDeviceConnection constructor.");
            if(mIdToWidthMap.containsKey(uuid) && mIdToHeightMap.containsKey(uuid)) {
                Integer width = mIdToWidthMap.get(uuid);
                Integer height = mIdToHeightMap.get(uuid);
                onVideoSizeChangedNative(uuid, width.intValue(), height.intValue());
            }

            // Must be set before setTextureId, which passes it to attachSurface.
            mConnectionUuid = uuid;
            setTextureId(textureName);
        }

        public void updateTexture() {
            mSurfaceTexture.updateTexImage();
        }

        /**
         * When a rotation is recorded for the session, the SurfaceTexture matrix is rewritten;
         * without a recorded rotation it is returned unchanged. A rotation of 0, or any value
         * other than 90, 180 or 270, also leaves the matrix as SurfaceTexture gave it.
         */
        public void getTransformationMatrix(float[] transformationMatrix) {
            if(mIdToRotationMap.containsKey(mConnectionUuid)) {
                Integer rotation = mIdToRotationMap.get(mConnectionUuid);
                mSurfaceTexture.getTransformMatrix(transformationMatrix);

                // Rotated sessions need the transform matrix altered. The
                // matrix elements are laid out in column major order.
                if(mBasicTransformSet.contains(transformationMatrix[0])
                        && mBasicTransformSet.contains(transformationMatrix[12])) {
                    float sx = transformationMatrix[5];
                    float tx = transformationMatrix[13];
                    // Example with sx = -1 and tx = 1: column 0 becomes (0, -1), column 1 becomes
                    // (-1, 0) and the offset column becomes (1, 1).
                    if(rotation.intValue() == 90) {
                        transformationMatrix[0] = 0;
                        transformationMatrix[1] = sx;
                        transformationMatrix[2] = 0;
                        transformationMatrix[3] = 0;

                        transformationMatrix[4] = -1;
                        transformationMatrix[5] = 0;
                        transformationMatrix[6] = 0;
                        transformationMatrix[7] = 0;

                        transformationMatrix[8] = 0;
                        transformationMatrix[9] = 0;
                        transformationMatrix[10] = 1;
                        transformationMatrix[11] = 0;

                        transformationMatrix[12] = 1;
                        transformationMatrix[13] = tx;
                        transformationMatrix[14] = 0;
                        transformationMatrix[15] = 1;
                    } else if(rotation.intValue() == 180) {
                        transformationMatrix[0] = -1;
                        transformationMatrix[12] = 1;
                        transformationMatrix[5] = -sx;
                        transformationMatrix[13] = tx + sx;
                    } else if(rotation.intValue() == 270) {
                        transformationMatrix[0] = 0;
                        transformationMatrix[1] = -sx;
                        transformationMatrix[2] = 0;
                        transformationMatrix[3] = 0;

                        transformationMatrix[4] = 1;
                        transformationMatrix[5] = 0;
                        transformationMatrix[6] = 0;
                        transformationMatrix[7] = 0;

                        transformationMatrix[8] = 0;
                        transformationMatrix[9] = 0;
                        transformationMatrix[10] = 1;
                        transformationMatrix[11] = 0;

                        transformationMatrix[12] = 0;
                        transformationMatrix[13] = tx + sx;
                        transformationMatrix[14] = 0;
                        transformationMatrix[15] = 1;
                    }
                } else {
                    // This branch takes the scale and offset from the x axis (elements 0 and 12)
                    // before the base matrix overwrites them. Example for 90 with sx = 0.95 and tx
                    // = 0.02: element 4 becomes -0.95 and element 12 becomes 0.97.
                    float sx = transformationMatrix[0];
                    float tx = transformationMatrix[12];
                    if(rotation.intValue() == 90) {
                        System.arraycopy(NINETY_TRANSFORM, 0, transformationMatrix, 0, NINETY_TRANSFORM.length);
                        transformationMatrix[4] = -sx;
                        transformationMatrix[12] = tx + sx;
                    } else if(rotation.intValue() == 180) {
                        System.arraycopy(ONE_EIGHTY_TRANSFORM, 0, transformationMatrix, 0, ONE_EIGHTY_TRANSFORM.length);
                        transformationMatrix[0] = -sx;
                        transformationMatrix[12] = tx + sx;
                    } else if(rotation.intValue() == 270) {
                        System.arraycopy(TWO_SEVENTY_TRANSFORM, 0, transformationMatrix, 0, TWO_SEVENTY_TRANSFORM.length);
                        transformationMatrix[4] = sx;
                        transformationMatrix[12] = tx;
                    }
                }
            } else {
                mSurfaceTexture.getTransformMatrix(transformationMatrix);
            }
        }

        public void setTextureId(int textureName) {
            Log.i(LOG_TAG, "AirPlayDeviceConnection setTextureId " + textureName);
            // Each call replaces mSurfaceTexture and mSurface with new objects on textureName and
            // hands the new Surface to the service; the replaced ones are released after that.
            Surface oldSurface = mSurface;
            SurfaceTexture oldSurfaceTexture = mSurfaceTexture;
            mSurfaceTexture = new SurfaceTexture(textureName);
            mSurface = new Surface(mSurfaceTexture);
            mSurfaceTexture.setOnFrameAvailableListener(AirPlayDeviceConnection.this);
            attachSurface(mConnectionUuid, mSurface);
            // On the constructor's call both old references are null, so nothing is released.
            if(oldSurface != null) {
                oldSurface.release();
                oldSurfaceTexture.release();
            }
        }

        public void detach() {
            Log.i(LOG_TAG, "Detaching surface " + mConnectionUuid);
            detachSurface(mConnectionUuid, mSurface);
        }

        /**
         * Called only from cleanupSession, after detach; the connection is removed from the map in
         * the same synchronized step, so it is never used again.
         */
        public void release() {
            Log.i(LOG_TAG, "Releasing " + mConnectionUuid);
            mSurface.release();
            mSurfaceTexture.release();
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            onFrameAvailableNative(mConnectionUuid);
        }
    }

    /**
     * Callbacks from Context.bindService; Android delivers them on the app's main thread.
     */
    private class AirPlayServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(LOG_TAG, "Start onServiceConnected");
            // The callback is registered before the pending settings are replayed. The replayed
            // setters catch their own RemoteException, so only a failed registerCallback reaches
            // the catch below, and that failure skips the replay.
            mService = IOemService.Stub.asInterface(service);
            try {
                mServiceCallback = new AirPlayServiceCallback();
                mService.registerCallback(mServiceCallback);
                // The replay goes through the public setters, which now see a non-null mService
                // and send at once.
                if(mPendingAirPlayName.length() > 0)
                    setAirplayAdvertiseName(mPendingAirPlayName);
                if(mPendingAirPlayPassword.length() > 0)
                    setAirplayPassword(mPendingAirPlayPassword);
                if(mPendingBonjourEnabled)
                    setBonjourEnabled(true);
                if(mPendingServiceEnabled)
                    setServiceEnabled(true);
            } catch (android.os.RemoteException ex) {
                Log.e(LOG_TAG, "Exception occurred.", ex);
                Log.e(LOG_TAG, Log.getStackTraceString(ex));
            }
            Log.i(LOG_TAG, "onServiceConnected done");
        }

        /**
         * Android calls this when the service's process is lost, not after unbindService. mService
         * is cleared before the reset so that resetSessionManager's detach step sends nothing over
         * the lost binder.
         */
        public void onServiceDisconnected(ComponentName className) {
            Log.i(LOG_TAG, "onServiceDisconnected");
            mService = null;
            mSessionManager.resetSessionManager();
            // Any unbindService call made from inside onServiceDisconnectedNative sees false and
            // skips the force-stop; the flag is set back to true right afterwards.
            mShouldKillProcess = false;
            onServiceDisconnectedNative();
            mShouldKillProcess = true;
        }
    }

    /**
     * Binder stub that the service calls into; its methods run on binder threads, so they can run
     * at the same time as each other and as the renderer.
     */
    private class AirPlayServiceCallback extends IOemServiceCallback.Stub {
        public AirPlayServiceCallback() {
        }

        public void	onState(int state) throws android.os.RemoteException {
            Log.i(LOG_TAG, "onState " + state);
            State solsticeState = State.values()[state];
        }

        /**
         * State numbers as this method handles them: 0 ends the session, 1 mutes it, and any value
         * above 1 unmutes it and, if onDevice has not been seen for the id, registers it.
         * SessionState separately decides whether the number is an error that native code must
         * hear about.
         */
        public void onSession(final String uuid, int state) throws android.os.RemoteException {
            Log.i(LOG_TAG, "onSession " + uuid + " " + state);

            SessionState sessionState = new SessionState(state);

            if(state == 1) {
                Log.i(LOG_TAG, "Auto-muting " + uuid);
                setDeviceVolume(uuid, 0.0f);
            } else if(state > 1) {
                Log.i(LOG_TAG, "Un-muting " + uuid);
                // Un-mute
                setDeviceVolume(uuid, 1.0f);
            }

            if(sessionState.isError()) {
                onErrorNative(uuid, state);
            }

            // The cleanup runs on mScheduler while this binder thread waits in future.get() until
            // detach, the 300 ms pause, release and the native disconnect have all finished. Any
            // exception from the task or the wait is ignored.
            if (state == 0) {
                // Detach, wait briefly, then clean up the disconnected session.
                Future<?> future = mScheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        mSessionManager.detachSession(uuid);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // NOTE: Ignore Exception
                        }
                        mSessionManager.cleanupSession(uuid);
                        onDeviceDisconnectNative(uuid);
                    }
                }, 0, TimeUnit.MILLISECONDS);
                try {
                    future.get();
                } catch (Exception e) {
                    // NOTE: Ignore Exception
                }
            } else if(state != 1) {
                // Calls the local onDevice with state 1, so the id is recorded as active and
                // native code receives a connect under that fixed name.
                if(!mActiveSessions.contains(uuid)) {
                    // The onSession callback will occasionally be called before
                    // the onDevice callback.
                    onDevice(uuid, "AirPlay", 1);
                }
            }

            // Written last, so it overwrites the 0 that onDevice stores; for state 0 it also
            // records an entry after the cleanup has run.
            mIdToSessionStateMap.put(uuid, state);
        }

        /**
         * A nonzero state resets the stored state and rotation to 0, marks the id active and
         * reports a connect with the given name or a default. State 0 only drops the state and
         * rotation entries and leaves the connection cleanup to onSession.
         */
        public void	onDevice(final String uuid, final String name, int state) throws android.os.RemoteException {
            Log.i("AirPlayGalsario", "onDevice " + uuid + " " + name + " " + state);
            if (state == 0) {
                mIdToSessionStateMap.remove(uuid);
                mIdToRotationMap.remove(uuid);
            } else {
                mIdToSessionStateMap.put(uuid, 0);
                mIdToRotationMap.put(uuid, 0);
                mActiveSessions.add(uuid);
                if(name != null) {
                    onDeviceConnectNative(uuid, name);
                } else {
                    onDeviceConnectNative(uuid, "AirPlay Device");
                }
            }
        }

        public void onVolumeChange(String uuid, float volume) throws android.os.RemoteException {
            Log.i(LOG_TAG, "onVolumeChange " + uuid + ": " + volume);
        }

        /**
         * Stores the unrotated size and, once the id has a rotation, reports it with width and
         * height swapped for 90 or 270. Example: 1920x1080 while rotated 90 is reported as
         * 1080x1920. Before onDevice sets a rotation nothing is reported here; the
         * AirPlayDeviceConnection constructor reports the stored size later.
         */
        public void onVideoResize(String uuid, int width, int height) throws android.os.RemoteException {
            Log.i(LOG_TAG, "onVideoResize " + width + "x" + height);
            mIdToWidthMap.put(uuid, width);
            mIdToHeightMap.put(uuid, height);

            if(mIdToRotationMap.containsKey(uuid)) {
                Integer currentRotation = mIdToRotationMap.get(uuid);
                if(currentRotation.intValue() == 90 || currentRotation.intValue() == 270) {
                    onVideoSizeChangedNative(uuid, height, width);
                } else {
                    onVideoSizeChangedNative(uuid, width, height);
                }
            }
        }

        /**
         * Reports a size only when the rotation moves between the 0/180 group and the 90/270
         * group, using the stored unrotated size. Example: with 1920x1080 stored, going from 0 to
         * 90 reports 1080x1920, while going from 90 to 270 reports nothing. The new rotation is
         * stored even when no size is known yet.
         */
        public void onVideoRotate(String uuid, int rotation) {
            Log.i(LOG_TAG, "Session " + uuid + " rotated " + rotation);

            if(mIdToWidthMap.containsKey(uuid) && mIdToHeightMap.containsKey(uuid)) {
                Integer currentWidth = mIdToWidthMap.get(uuid);
                Integer currentHeight = mIdToHeightMap.get(uuid);

                if(mIdToRotationMap.containsKey(uuid)) {
                    Integer currentRotation = mIdToRotationMap.get(uuid);
                    if((currentRotation.intValue() == 0 || currentRotation.intValue() == 180) && (rotation == 90 || rotation == 270)) {
                        onVideoSizeChangedNative(uuid, currentHeight, currentWidth);
                    }
                    if((currentRotation.intValue() == 90 || currentRotation.intValue() == 270) && (rotation == 0 || rotation == 180)) {
                        onVideoSizeChangedNative(uuid, currentWidth, currentHeight);
                    }
                }
            }

            mIdToRotationMap.put(uuid, rotation);
        }

        /**
         * Loading, DRM and audio events are accepted and ignored, like volume changes above, which
         * are only logged.
         */
        public void onVideoLoading(String uuid, boolean is_loading) { }

        public void onVideoDrm(String uuid) { }

        /**
         * Passes the bitmap directly to native code; no surface is involved.
         */
        public void onPhotoData(String uuid, Bitmap photo)  throws android.os.RemoteException {
            Log.i(LOG_TAG, "onPhotoData");
            onPhotoDataNative(uuid, photo);
        }

        /**
         * Only notifies native code and does not rebuild anything itself; in this class the
         * surface is rebuilt through setTextureId.
         */
        public void onNeedNewSurface(final String airDeviceId) {
            Log.i(LOG_TAG, "New Surface requested.");
            onNeedNewSurfaceNative(airDeviceId);
        }

        @Override
        public void onAudioData(String uuid, long pts, int num_samples,
                                int format, int channels, int sampling_rate, byte[] data) {

        }
    }
}
