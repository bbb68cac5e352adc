/*
 * Defines a Binder IPC contract for a single call that takes a wrapped object, a string, native ad
 * options and an int, and returns a builder binder. Callers obtain an implementation through
 * asInterface. The proxy marshals the arguments into a Parcel and sends transaction code 1. The
 * stub's onTransact reads them back in the same order, calls the concrete implementation and
 * writes the returned binder into the reply.
 */
package com.weltavo.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.weltavo.android.gms.dynamic.ObjectWrapper;

/**
 * Binder interface for the remote creator of ad loader builders.
 */
public interface AdLoaderBuilderCreator extends IInterface {

    /**
     * Binder stub that dispatches incoming transactions to {@link #createAdLoaderBuilder}.
     */
    abstract class AdLoaderBuilderCreatorStub extends Binder implements AdLoaderBuilderCreator {

        /**
         * Returns null for a null binder. If the binder lives in the same process, the local
         * object is returned directly so no marshalling happens. Otherwise the binder is wrapped
         * in a proxy.
         */
        public static AdLoaderBuilderCreator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localIInterface = binder.queryLocalInterface("com.weltavo.android.gms.ads.internal.client.IAdLoaderBuilderCreator");
            // The instanceof check stops a local interface registered under this descriptor but of
            // a different type from being cast.
            if (localIInterface != null && (localIInterface instanceof AdLoaderBuilderCreator)) {
                return (AdLoaderBuilderCreator) localIInterface;
            }
            return new AdLoaderBuilderCreatorProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                // Binder's interface descriptor query
                case 1598968902:
                    reply.writeString("com.weltavo.android.gms.ads.internal.client.IAdLoaderBuilderCreator");
                    return true;
                case 1:
                    // Rejects parcels whose interface token differs from the one the proxy writes.
                    // The arguments are then read in the proxy's write order: wrapper binder,
                    // string, options binder, int.
                    data.enforceInterface("com.weltavo.android.gms.ads.internal.client.IAdLoaderBuilderCreator");
                    IBinder remoteIBinder = createAdLoaderBuilder(ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder()), data.readString(), NativeAdOptions.NativeAdOptionsStub.asInterface(data.readStrongBinder()), data.readInt());
                    // Must come before the result, because the proxy calls readException before
                    // reading the binder.
                    reply.writeNoException();
                    reply.writeStrongBinder(remoteIBinder);
                    return true;
            }

            // Codes other than 1 and the descriptor query fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class AdLoaderBuilderCreatorProxy implements AdLoaderBuilderCreator {
            private IBinder binder;

            AdLoaderBuilderCreatorProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public IBinder createAdLoaderBuilder(ObjectWrapper objectWrapper, String s, NativeAdOptions nativeAdOptions, int i) throws RemoteException {
                IBinder remoteIBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.internal.client.IAdLoaderBuilderCreator");
                    data.writeStrongBinder(objectWrapper != null ? objectWrapper.asBinder() : null);
                    data.writeString(s);
                    if (nativeAdOptions != null) {
                        remoteIBinder = nativeAdOptions.asBinder();
                    }
                    data.writeStrongBinder(remoteIBinder);
                    data.writeInt(i);

                    // Flag 0 makes the call synchronous, so it blocks until the stub has filled
                    // the reply.
                    binder.transact(1, data, reply, 0);
                    reply.readException();

                    return reply.readStrongBinder();
                } finally {
                    // Runs even when transact or readException throws, so both parcels are always
                    // returned to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    IBinder createAdLoaderBuilder(ObjectWrapper objectWrapper, String s, NativeAdOptions nativeAdOptions, int i) throws RemoteException;
}
