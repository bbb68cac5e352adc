/*
 * Binder plumbing for sending a single Location update across processes. asInterface gives the
 * local stub in the same process or a proxy otherwise. The proxy writes the descriptor token, a
 * presence flag and the location into a one-way transaction with code 1. The stub checks the
 * token, rebuilds the Location or null, and calls onLocationChanged.
 */
package com.weltavo.android.gms.location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ILocationListener extends IInterface
{

	public abstract void onLocationChanged(Location location) throws RemoteException;

	public static abstract class LocationListenerStub extends Binder implements ILocationListener
	{

		public LocationListenerStub()
		{
			attachInterface(this, "com.weltavo.android.gms.location.ILocationListener");
		}

		public static ILocationListener asInterface(IBinder iBinder)
		{
			ILocationListener locationListener;
			
			if (iBinder == null)
			{
				locationListener = null;
			}
			else
			{
				IInterface iInterface = iBinder.queryLocalInterface("com.weltavo.android.gms.location.ILocationListener");
				if (iInterface != null && iInterface instanceof ILocationListener)
				{
					locationListener = (ILocationListener) iInterface;
				}
				else
				{
					// A binder with no matching local interface, such as one from another process,
					// is wrapped so that calls go through transact.
					locationListener = new LocationListenerProxy(iBinder);
				}
			}

			return locationListener;
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			boolean flag = true;
			
			switch (code)
			{
				case 1:
					data.enforceInterface("com.weltavo.android.gms.location.ILocationListener");
					Location location;
					
					// Reading 0 here means the proxy was given a null location, which is passed on
					// as null.
					if (0 != data.readInt())
					{
						location = Location.CREATOR
								.createFromParcel(data);
					}
					else
					{
						location = null;
					}

					this.onLocationChanged(location);
					break;

				// Answering Binder's interface transaction with the descriptor identifies this
				// interface to callers that query it.
				case 1598968902: // '_NTF'
					reply.writeString("com.weltavo.android.gms.location.ILocationListener");
					break;

				default:
					flag = super.onTransact(code, data, reply, flags);
					break;
			}
			
			return flag;
		}

		private static class LocationListenerProxy implements ILocationListener
		{
			private IBinder remote;

			LocationListenerProxy(IBinder _remote)
			{
				remote = _remote;
			}

			public IBinder asBinder()
			{
				return remote;
			}

			public void onLocationChanged(Location location) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken("com.weltavo.android.gms.location.ILocationListener");
					if (null != location)
					{
						parcel.writeInt(1);
						location.writeToParcel(parcel, 0);
					}
					else
					{
						parcel.writeInt(0);
					}
					
					// The one-way flag means this call does not wait for onLocationChanged to run,
					// so no reply parcel is passed.
					remote.transact(1, parcel, null, 1);
				}
				finally
				{
					parcel.recycle();
				}
			}
		}

	}
}
