/*
 * Binder plumbing that delivers location results and availability changes between processes.
 * asInterface turns an IBinder into either the local stub itself or a proxy. The proxy packs each
 * call into a one-way transaction, and the stub's onTransact unpacks it and calls the matching
 * abstract method. Both sides must agree on the descriptor string and on the codes: 1 for results
 * and 2 for availability.
 */
package com.weltavo.android.gms.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ILocationCallback extends IInterface
{

	public abstract void onLocationAvailability(LocationAvailability locationAvailability) throws RemoteException;
	
	public abstract void onLocationResult(LocationResult locationResult) throws RemoteException;

	public static abstract class LocationCallbackStub extends Binder implements ILocationCallback
	{

		public LocationCallbackStub()
		{
			// Registering under the descriptor lets queryLocalInterface in asInterface find this
			// object when the caller is in the same process, so no marshalling happens.
			attachInterface(this, "com.weltavo.android.gms.location.ILocationCallback");
		}

		public static ILocationCallback asInterface(IBinder iBinder)
		{
			ILocationCallback resultantPlaceResultListener;
			
			// A null binder yields null rather than a proxy.
			if (iBinder == null)
			{
				resultantPlaceResultListener = null;
			}
			else
			{
				IInterface iInterface = iBinder.queryLocalInterface("com.weltavo.android.gms.location.ILocationCallback");
				if (iInterface != null && iInterface instanceof ILocationCallback)
				{
					resultantPlaceResultListener = (ILocationCallback) iInterface;
				}
				else
				{
					resultantPlaceResultListener = new LocationCallbackProxy(iBinder);
				}
			}

			return resultantPlaceResultListener;
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			boolean listenResult = true;
			LocationResult locationResult = null;
			LocationAvailability locationAvailability = null;
			
			switch (code)
			{
				case 1:
					// This checks the token written by writeInterfaceToken on the proxy side and
					// rejects a parcel meant for another interface.
					data.enforceInterface("com.weltavo.android.gms.location.ILocationCallback");

					// A flag of 0 means the sender passed null, so the callback receives null; a
					// nonzero flag means the parcelable follows.
					if (0 != data.readInt())
					{
						locationResult = LocationResult.CREATOR
								.createFromParcel(data);
					}

					this.onLocationResult(locationResult);
					break;

				case 2:
					data.enforceInterface("com.weltavo.android.gms.location.ILocationCallback");

					if (0 != data.readInt())
					{
						locationAvailability = LocationAvailability.CREATOR
								.createFromParcel(data);
					}

					this.onLocationAvailability(locationAvailability);
					break;

				// Binder's interface transaction code: the reply carries the descriptor so a
				// caller can ask which interface this binder implements.
				case 1598968902: // '_NTF'
					reply.writeString("com.weltavo.android.gms.location.ILocationCallback");
					break;

				default:
					listenResult = super.onTransact(code, data, reply, flags);
					break;
			}

			return listenResult;
		}

		private static class LocationCallbackProxy implements ILocationCallback
		{
			private IBinder remote;

			LocationCallbackProxy(IBinder _remote)
			{
				remote = _remote;
			}

			public IBinder asBinder()
			{
				return remote;
			}

			public void onLocationAvailability(LocationAvailability locationAvailability) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				try
				{
					parcel.writeInterfaceToken("com.weltavo.android.gms.location.ILocationCallback");
					if (null != locationAvailability)
					{
						parcel.writeInt(1);
						locationAvailability.writeToParcel(parcel, 0);
					}
					else
					{
						parcel.writeInt(0);
					}
					
					// Flag 1 is FLAG_ONEWAY, so transact returns without waiting for the stub;
					// that is why no reply parcel is passed.
					remote.transact(2, parcel, null, 1);
				}
				finally
				{
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					parcel.recycle();
				}
			}

			public void onLocationResult(LocationResult locationCallback) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				
				try
				{
					parcel.writeInterfaceToken("com.weltavo.android.gms.location.ILocationCallback");
					
					if (null != locationCallback)
					{
						parcel.writeInt(1);
						locationCallback.writeToParcel(parcel, 0);
					}
					else
					{
						parcel.writeInt(0);
					}
					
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
