/*
 * Defines a six-method remote interface under the descriptor IFirebaseCrashApi, along with its
 * Binder stub (zza) and client proxy (zza_2). zzmd turns an IBinder into a zzd. The proxy flattens
 * each call into a Parcel with the interface token first and sends it under a fixed code.
 * onTransact on the receiving side checks the token, reads the arguments in the same order and
 * calls the matching method. The codes are 1 zza, 2 log, 4 zzan, 5 zzao, 6 zzrz and 7 zzb. Both
 * sides must keep the codes and the argument order in step, since nothing else ties a code to a
 * method.
 */
package com.weltavo.firebase.crash.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface zzd extends IInterface {
    void log(String message) throws RemoteException;

    void zza(com.weltavo.android.gms.dynamic.zzd wrapper, FirebaseCrashOptions options) throws RemoteException;

    void zzan(com.weltavo.android.gms.dynamic.zzd wrapper) throws RemoteException;

    void zzao(com.weltavo.android.gms.dynamic.zzd wrapper) throws RemoteException;

    void zzb(String text, long number, Bundle bundle) throws RemoteException;

    void zzrz(String text) throws RemoteException;

    /**
     * Receiving side: subclasses supply the six methods, and onTransact unpacks each incoming
     * parcel and dispatches to them.
     */
    public abstract static class zza extends Binder implements zzd {

        /**
         * A null binder gives null. If queryLocalInterface finds a zzd in this process, it is
         * returned as is and calls skip parceling; otherwise the binder is wrapped in a zza_2
         * proxy.
         */
        public static zzd zzmd(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iinterface = binder.queryLocalInterface("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                return iinterface != null && iinterface instanceof zzd ?
                        (zzd) iinterface : new zza_2(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Stays null and is passed on when the caller sent no options.
            FirebaseCrashOptions options = null;
            switch (code) {
            case 1: {
                // enforceInterface throws when the token doesn't match this descriptor, so a
                // parcel built for another interface never reaches the method.
                data.enforceInterface("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                com.weltavo.android.gms.dynamic.zzd wrapper =
                        com.weltavo.android.gms.dynamic.zzd.zza.zzfd(data.readStrongBinder());
                FirebaseCrashOptions crashOptions;
                // A leading int of 0 marks absent options, matching what zza_2.zza writes; any
                // other value means the options follow in zzc's layout.
                if (0 != data.readInt()) {
                    crashOptions = FirebaseCrashOptions.CREATOR.createFromParcel(data);
                } else {
                    crashOptions = options;
                }

                this.zza(wrapper, crashOptions);
                // None of these methods returns a value, so the reply carries only the
                // no-exception marker that the proxy's readException checks.
                reply.writeNoException();
                return true;
            }
            case 2: {
                data.enforceInterface("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                this.log(data.readString());
                reply.writeNoException();
                return true;
            }
            case 4: {
                data.enforceInterface("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                this.zzan(com.weltavo.android.gms.dynamic.zzd.zza.zzfd(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 5: {
                data.enforceInterface("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                this.zzao(com.weltavo.android.gms.dynamic.zzd.zza.zzfd(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 6: {
                data.enforceInterface("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                this.zzrz(data.readString());
                reply.writeNoException();
                return true;
            }
            case 7: {
                data.enforceInterface("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                String text = data.readString();
                long number = data.readLong();
                Bundle bundle;
                // Same presence flag as for the options in case 1, here guarding the Bundle.
                if (0 != data.readInt()) {
                    bundle = Bundle.CREATOR.createFromParcel(data);
                } else {
                    bundle = null;
                }

                this.zzb(text, number, bundle);
                reply.writeNoException();
                return true;
            }
            // INTERFACE_TRANSACTION: reply with the interface descriptor
            case 1598968902: {
                reply.writeString("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                return true;
            }
            default:
                // Codes not listed above, including 3, fall through to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client proxy over a binder. Each method obtains a request and a reply parcel, writes the
         * token and then its arguments, transacts synchronously with flags 0, and rethrows any
         * exception the other side recorded in the reply.
         */
        private static class zza_2 implements zzd {
            private IBinder zzajq;

            zza_2(IBinder binder) {
                this.zzajq = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.zzajq;
            }

            @Override
            public void log(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                    data.writeString(message);
                    this.zzajq.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zza(com.weltavo.android.gms.dynamic.zzd wrapper, FirebaseCrashOptions options)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                    // A null wrapper is sent as a null binder rather than failing here.
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    // Writes 1 followed by the options, or only 0; onTransact reads this flag
                    // before deciding whether to call CREATOR.
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Code 1 is what onTransact maps back to zza; changing it on one side only
                    // would route the call to another method.
                    this.zzajq.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zzan(com.weltavo.android.gms.dynamic.zzd wrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    this.zzajq.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zzao(com.weltavo.android.gms.dynamic.zzd wrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    this.zzajq.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zzb(String text, long number, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                    // The order here (string, long, flag, bundle) must match the reads in
                    // onTransact case 7, or every later value would be misread.
                    data.writeString(text);
                    data.writeLong(number);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.zzajq.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zzrz(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.firebase.crash.internal.IFirebaseCrashApi");
                    data.writeString(text);
                    // Code 6 is zzrz while log uses 2; both send a single string, so a swapped
                    // code would still parse but reach the wrong method.
                    this.zzajq.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
