/*
 * Declares the binder contract of the receiver service together with its Stub and Proxy
 * marshalling code. A client turns the service's IBinder into an IOemService with
 * Stub.asInterface; each Proxy method writes the descriptor token and its arguments into a Parcel,
 * sends them with its own transaction code and reads the reply's exception marker. On the service
 * side Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes a no-exception reply. Both sides must agree on the descriptor, the
 * numbering of the codes and the order of the arguments, because nothing else in a Parcel marks
 * where one value ends and the next begins.
 */
package com.galsario.m360.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Contract of the AirPlay receiver service. Every call is two-way: the caller waits for the reply,
 * and an exception thrown by the service is rethrown to the caller.
 */
public interface IOemService extends IInterface
{
	/**
	 * Service implementations subclass this and supply the twelve methods; onTransact routes each
	 * incoming code to one of them.
	 */
	public static abstract class Stub extends Binder implements IOemService
	{
		/**
		 * Must equal the string on the other side; enforceInterface rejects a parcel whose token
		 * differs.
		 */
		private static final String DESCRIPTOR = "com.galsario.m360.oem.IOemService";

		public Stub()
		{
			// Registering the object under DESCRIPTOR lets queryLocalInterface find it when the
			// caller shares the service's process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IOemService asInterface(IBinder obj)
		{
			// A null binder yields null, so callers must check for it.
			if ((obj == null))
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In-process callers get the implementation itself, and their calls run directly on
			// the calling thread with no parcelling.
			if (((iin != null) && (iin instanceof IOemService)))
			{
				return ((IOemService) iin);
			}
			// A remote binder gets a new Proxy on every call; proxies are not cached.
			return new IOemService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch(code)
			{
			// Answers the framework's query for the interface name and needs no token check.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_start:
			{
				// enforceInterface consumes the token written by writeInterfaceToken, so the reads
				// that follow start at the first argument.
				data.enforceInterface(DESCRIPTOR);
				this.start();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop:
			{
				data.enforceInterface(DESCRIPTOR);
				this.stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_bonjourOn:
			{
				data.enforceInterface(DESCRIPTOR);
				// The string is passed on as read, null included; nothing here checks its form.
				String ip = data.readString();
				this.bonjourOn(ip);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_bonjourOff:
			{
				data.enforceInterface(DESCRIPTOR);
				this.bonjourOff();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setDeviceName:
			{
				data.enforceInterface(DESCRIPTOR);
				String name = data.readString();
				this.setDeviceName(name);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setDevicePassword:
			{
				data.enforceInterface(DESCRIPTOR);
				String password = data.readString();
				this.setDevicePassword(password);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_attachSurface:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				Surface surface;
				// The int flag says whether a Surface follows: 0 means null, anything else means a
				// parcelled Surface comes next, mirroring the Proxy's writeInt(1) or writeInt(0).
				if (0 != data.readInt())
				{
					surface = Surface.CREATOR.createFromParcel(data);
				}
				else
				{
					surface = null;
				}
				this.attachSurface(sessionId, surface);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_detachSurface:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				// Same layout as attachSurface: session id, presence flag, then the optional
				// Surface.
				Surface surface;
				if (0 != data.readInt())
				{
					surface = Surface.CREATOR.createFromParcel(data);
				}
				else
				{
					surface = null;
				}
				this.detachSurface(sessionId, surface);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setSessionVolume:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				// The volume is read as a float after the session id; no range is enforced here.
				float volume = data.readFloat();
				this.setSessionVolume(sessionId, volume);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopSession:
			{
				data.enforceInterface(DESCRIPTOR);
				String sessionId = data.readString();
				this.stopSession(sessionId);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a binder and is turned back into an interface before the
				// implementation sees it.
				IOemServiceCallback callback = IOemServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				IOemServiceCallback callback = IOemServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(callback);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed above fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each code is FIRST_CALL_TRANSACTION plus the method's position, from 0 for start to 11
		 * for unregisterCallback; inserting a method in the middle shifts every later code, so
		 * caller and service must be built from the same list.
		 */
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_bonjourOn = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_bonjourOff = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setDeviceName = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_setDevicePassword = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_attachSurface = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_detachSurface = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_setSessionVolume = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_stopSession = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 11);

		private static class Proxy implements IOemService
		{
			/**
			 * The only state a Proxy holds; every call goes through it.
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

			/**
			 * Not part of IOemService; it returns the same descriptor the Stub uses.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void start() throws RemoteException
			{
				// Both parcels come from a pool and are recycled in the finally block, even when
				// transact throws RemoteException.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make the call two-way, so it blocks until the service replies.
					mRemote.transact(TRANSACTION_start, _data, _reply, 0);
					// Returns quietly when the reply holds writeNoException's marker, otherwise
					// rethrows what the service recorded.
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bonjourOn(String ip) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written after the token and read back in that order by onTransact.
					_data.writeString(ip);
					mRemote.transact(TRANSACTION_bonjourOn, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bonjourOff() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_bonjourOff, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setDeviceName(String name) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					mRemote.transact(TRANSACTION_setDeviceName, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setDevicePassword(String password) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(password);
					mRemote.transact(TRANSACTION_setDevicePassword, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void attachSurface(String sessionId, Surface surface) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					// A null surface is sent as flag 0 alone, with no Surface data following.
					if(surface != null)
					{
						_data.writeInt(1);
						surface.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_attachSurface, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void detachSurface(String sessionId, Surface surface) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					if(surface != null)
					{
						_data.writeInt(1);
						surface.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_detachSurface, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setSessionVolume(String sessionId, float volume) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					// The volume follows the session id; onTransact reads them back in the same
					// order.
					_data.writeFloat(volume);
					mRemote.transact(TRANSACTION_setSessionVolume, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stopSession(String sessionId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionId);
					mRemote.transact(TRANSACTION_stopSession, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerCallback(IOemServiceCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder.
					_data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
					mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(IOemServiceCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
					mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void start() throws RemoteException;

	public void stop() throws RemoteException;

	public void bonjourOn(String ip) throws RemoteException;

	public void bonjourOff() throws RemoteException;

	public void setDeviceName(String name) throws RemoteException;

	public void setDevicePassword(String password) throws RemoteException;

	/**
	 * The surface may be null; it is sent as flag 0.
	 */
	public void attachSurface(String sessionId, Surface surface) throws RemoteException;

	public void detachSurface(String sessionId, Surface surface) throws RemoteException;

	public void setSessionVolume(String sessionId, float volume) throws RemoteException;

	public void stopSession(String sessionId) throws RemoteException;

	public void registerCallback(IOemServiceCallback callback) throws RemoteException;

	public void unregisterCallback(IOemServiceCallback callback) throws RemoteException;
}
