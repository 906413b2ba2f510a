/*
 * Declares a callback contract through which a remote process pushes events to a client over
 * Android Binder: overall state, per-session state, device connection, volume, video size,
 * rotation, loading and DRM notices, photos, surface requests and raw audio chunks. The receiving
 * side extends Stub, whose onTransact unpacks each incoming Parcel and calls the matching abstract
 * method. The sending side gets a Proxy from asInterface, which packs the same arguments and sends
 * them. Both sides share DESCRIPTOR and the TRANSACTION_ codes, and each Proxy method must write
 * its fields in exactly the order the matching onTransact case reads them. Every call is one-way,
 * so the sender never waits for or receives a result.
 */
package com.galsario.m360.oem;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method is declared to throw RemoteException because a Proxy call crosses a process
 * boundary and can fail in transport.
 */
public interface IOemServiceCallback extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IOemServiceCallback
	{
		/**
		 * Written first into every outgoing Parcel and checked on arrival, so both processes must
		 * use the identical string.
		 */
		private static final String DESCRIPTOR = "com.galsario.m360.oem.IOemServiceCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			// Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a
			// caller in the same process gets the object directly instead of a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IOemServiceCallback interface, generating a
		 * proxy if needed.
		 */
		public static IOemServiceCallback asInterface(IBinder obj)
		{
			// A null binder yields null rather than a Proxy wrapping nothing.
			if ((obj == null))
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local hit means no marshalling is needed; calls go straight to the implementation.
			if (((iin != null) && (iin instanceof IOemServiceCallback)))
			{
				return ((IOemServiceCallback) iin);
			}
			// Otherwise the binder belongs to another process and each call must be packed into a
			// Parcel.
			return new IOemServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// No case writes to reply except the descriptor query, since every proxy call is
			// one-way and sends no reply Parcel.
			switch(code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onState:
			{
				// Throws SecurityException when the Parcel does not start with this DESCRIPTOR, so
				// a mismatched sender never reaches onState.
				data.enforceInterface(DESCRIPTOR);
				int newState = data.readInt();
				this.onState(newState);
				return true;
			}
			case TRANSACTION_onSession:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				int state = data.readInt();
				this.onSession(sessionId, state);
				return true;
			}
			case TRANSACTION_onDevice:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				String remoteAddr = data.readString();
				int connected = data.readInt();
				this.onDevice(sessionId, remoteAddr, connected);
				return true;
			}
			case TRANSACTION_onVolumeChange:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				float volume = data.readFloat();
				this.onVolumeChange(sessionId, volume);
				return true;
			}
			case TRANSACTION_onVideoResize:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				int width = data.readInt();
				int height = data.readInt();
				this.onVideoResize(sessionId, width, height);
				return true;
			}
			case TRANSACTION_onVideoRotate:
			{
                data.enforceInterface(DESCRIPTOR);
                String sessionId = data.readString();
                int rotateDegree = data.readInt();
                this.onVideoRotate(sessionId, rotateDegree);
                return true;
			}
            case TRANSACTION_onVideoLoading:
            {
                data.enforceInterface(DESCRIPTOR);
                String sessionId = data.readString();
                // The proxy sends the flag as 1 or 0; any nonzero int is read as true.
                boolean loading = data.readInt() != 0;
                this.onVideoLoading(sessionId, loading);
                return true;
            }
			case TRANSACTION_onVideoDrm:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				this.onVideoDrm(sessionId);
				return true;
			}
			case TRANSACTION_onPhotoData: {
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				Bitmap photo;
				// A leading int marks whether a Bitmap follows: 1 means one was written, 0 means
				// the caller passed null and nothing else is in the Parcel.
				if (0 != data.readInt()) {
					photo = Bitmap.CREATOR.createFromParcel(data);
				} else {
					photo = null;
				}
				this.onPhotoData(sessionId, photo);
				return true;
			}
			case TRANSACTION_onNeedNewSurface: {
                data.enforceInterface(DESCRIPTOR);
                String sessionId = data.readString();

                this.onNeedNewSurface(sessionId);
                return true;
			}
			case TRANSACTION_onAudioData: {
                data.enforceInterface(DESCRIPTOR);
                String sessionId = data.readString();
                long pts = data.readLong();
                int num_samples = data.readInt();
                int format = data.readInt();
                int channels = data.readInt();
                int sample_rate = data.readInt();
                // Reads the length-prefixed array written by writeByteArray; a null array sent by
                // the proxy arrives as null.
                byte[] audio = data.createByteArray();

                this.onAudioData(sessionId, pts, num_samples, format, channels, sample_rate, audio);
                return true;
			}
			}
			// Codes outside this switch go to Binder, which handles its own system codes and
			// returns false for unknown ones.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, e.g. onVideoDrm is
		 * FIRST_CALL_TRANSACTION + 7. Renumbering breaks any peer built with the old values, so
		 * new calls should take the next unused offset.
		 */
		static final int TRANSACTION_onState = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onSession = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onDevice = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onVolumeChange = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onVideoResize = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onVideoRotate = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onVideoLoading = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onVideoDrm = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onPhotoData = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onNeedNewSurface = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_onAudioData = (IBinder.FIRST_CALL_TRANSACTION + 10);

		/**
		 * Sender-side implementation that turns each method call into a one-way Binder transaction
		 * on mRemote.
		 */
		private static class Proxy implements IOemServiceCallback
		{
			/**
			 * Binder of the receiving process; every transaction goes through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			@Override
			public void onState(int newState) throws RemoteException
			{
				// Parcels come from a shared pool, so the finally block returns it even when
				// transact throws.
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(newState);
					// With FLAG_ONEWAY and a null reply the call returns without waiting, and
					// exceptions thrown by the remote implementation do not come back to this
					// caller.
					mRemote.transact(TRANSACTION_onState, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override
			public void onSession(String sessionId, int state) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					_data.writeInt(state);
					mRemote.transact(TRANSACTION_onSession, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override
			public void onDevice(String sessionId, String MAC, int connected) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					_data.writeString(MAC);
					_data.writeInt(connected);
					mRemote.transact(TRANSACTION_onDevice, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			@Override
			public void onVolumeChange(String sessionId, float gain) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					_data.writeFloat(gain);
					mRemote.transact(TRANSACTION_onVolumeChange, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			@Override
			public void onVideoResize(String sessionId, int width, int height) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					_data.writeInt(width);
					_data.writeInt(height);
					mRemote.transact(TRANSACTION_onVideoResize, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
						
			@Override
			public void onVideoRotate(String sessionId, int rotateDegree) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					_data.writeInt(rotateDegree);
					mRemote.transact(TRANSACTION_onVideoRotate, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

            @Override
            public void onVideoLoading(String sessionId, boolean loading)
					throws RemoteException
            {
                Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					// Encoded as an int because the matching case in onTransact tests readInt
					// against zero.
					_data.writeInt(loading ? 1 : 0);
					mRemote.transact(TRANSACTION_onVideoLoading, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
            }
            
			@Override
			public void onVideoDrm(String sessionId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					mRemote.transact(TRANSACTION_onVideoDrm, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override
			public void onPhotoData(String sessionId, Bitmap photo) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					// The presence flag must precede the Bitmap so onTransact knows whether to
					// read one.
					if(photo != null)
					{
						_data.writeInt(1);
						// Flags of 0 mean no special write options are requested for the Bitmap.
						photo.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onPhotoData, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override
			public void onNeedNewSurface(String sessionId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);

					mRemote.transact(TRANSACTION_onNeedNewSurface, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override
			public void onAudioData(String sessionId, long pts, int num_samples, int format, int channels, int sample_rate, byte[] audio) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Field order here (session, pts, sample count, format, channels, sample rate,
					// bytes) must match the reads in onTransact exactly, or every later field is
					// misread.
					_data.writeString(sessionId);
					_data.writeLong(pts);
					_data.writeInt(num_samples);
					_data.writeInt(format);
					_data.writeInt(channels);
					_data.writeInt(sample_rate);
					_data.writeByteArray(audio);

					mRemote.transact(TRANSACTION_onAudioData, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Only this callback carries no session id, so it reports state that is not tied to one
	 * session.
	 */
	public void onState(int newState) throws RemoteException;
	
	public void onSession(String sessionId, int state) throws RemoteException;
	
	/**
	 * The connection status travels as an int, not a boolean; the receiver gets the value
	 * unchanged.
	 */
	public void onDevice(String sessionId, String MAC, int connected) throws RemoteException;
	
	public void onVolumeChange(String sessionId, float gain) throws RemoteException;
	
	public void onVideoResize(String sessionId, int width, int height) throws RemoteException;
	
	public void onVideoRotate(String sessionId, int rotateDegree) throws RemoteException;

    public void onVideoLoading(String sessionId, boolean loading) throws RemoteException;
    
	public void onVideoDrm(String sessionId) throws RemoteException;

	/**
	 * The photo may be null; Proxy and Stub both carry that case through the presence flag.
	 */
	public void onPhotoData(String sessionId, Bitmap photo) throws RemoteException;

	public void onNeedNewSurface(String sessionId) throws RemoteException;

	/**
	 * pts is sent as a long and the audio bytes as a length-prefixed array; format, channels and
	 * sample_rate pass through untouched, so their meaning is set by the sender.
	 */
	public void onAudioData(String sessionId, long pts, int num_samples, int format, int channels, int sample_rate, byte[] audio) throws RemoteException;
}
