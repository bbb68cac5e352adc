/*
 * Declares a Binder remote interface with twelve methods under the descriptor string used
 * throughout, plus the stub and proxy pair that carry those calls between processes. Callers get
 * an implementation through zza.zzd, which returns the local object when the binder lives in the
 * same process and otherwise wraps it in the zza_2 proxy. Each proxy method writes the descriptor
 * and its arguments into a Parcel, sends a numbered transaction and reads the reply. On the
 * receiving side, zza.onTransact checks the descriptor, reads the arguments in the same order,
 * calls the matching method and writes the result back. The numeric codes and argument order are
 * the only contract between the two halves, so any change must be made to both together.
 */
package com.weltavo.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.weltavo.android.gms.dynamic.zzd;

/**
 * Each method throws RemoteException because a caller holding a zza_2 proxy reaches the
 * implementation only through a transact call that can fail.
 */
public interface zzcl extends IInterface {
    /**
     * Abstract stub that the implementing side extends; the instance is itself the Binder, so
     * handing it to another process lets that process reach these methods through onTransact.
     */
    abstract class zza extends Binder implements zzcl {

        /**
         * Client-side proxy: every call is forwarded over zzrp and nothing runs locally.
         */
        private static class zza_2 implements zzcl {
            /**
             * Remote binder handed in by zza.zzd; it is set once in the constructor and used by
             * every transact call.
             */
            private IBinder zzrp;

            zza_2(IBinder remote) {
                this.zzrp = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this, so passing the proxy into another
                // call sends along the original remote object.
                return this.zzrp;
            }

            @Override
            public zzd zza(zzd obj1, zzd obj2) throws RemoteException {
                zzd objectWrapper;
                IBinder iBinder = null;
                // Both parcels come from the shared pool and are returned in the finally block
                // even when transact or readException throws; skipping that would leave pooled
                // parcels unreturned.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The descriptor must come first because the receiving onTransact calls
                    // enforceInterface before it reads any argument.
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    // A null argument is written as a null binder instead of failing here.
                    data.writeStrongBinder(obj1 != null ? obj1.asBinder() : null);
                    if (obj2 != null) {
                        iBinder = obj2.asBinder();
                    }
                    // The second binder follows the first, and case 6 reads them in the same
                    // order, so changing the order on either side would swap the arguments.
                    data.writeStrongBinder(iBinder);
                    // Code 6 selects the two-binder zza on the receiving side; flags 0 makes the
                    // call wait for the reply.
                    this.zzrp.transact(6, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException;
                    // only after this returns is the reply known to hold a result.
                    reply.readException();
                    // The returned binder is turned back into a zzd through zzd.zza.zzcd, the same
                    // conversion onTransact applies to incoming binders.
                    objectWrapper = zzd.zza.zzcd(reply.readStrongBinder());
                    return objectWrapper;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String zza(zzd objectWrapper, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeStrongBinder(objectWrapper != null ? objectWrapper.asBinder() : null);
                    // The string follows the binder, matching case 8, which reads the binder first
                    // and then the string.
                    data.writeString(str);
                    this.zzrp.transact(8, data, reply, 0);
                    reply.readException();
                    str = reply.readString();
                    return str;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String zza(zzd objectWrapper, byte[] bArr) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeStrongBinder(objectWrapper != null ? objectWrapper.asBinder() : null);
                    // The array is written together with its length so that createByteArray in
                    // case 12 can rebuild it.
                    data.writeByteArray(bArr);
                    this.zzrp.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean zza(zzd objectWrapper) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeStrongBinder(objectWrapper != null ? objectWrapper.asBinder() : null);
                    this.zzrp.transact(3, data, reply, 0);
                    reply.readException();
                    // Booleans travel as ints, and any nonzero reply counts as true: a reply of 1
                    // or 2 gives true, and only 0 gives false.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public zzd zzb(zzd obj1, zzd obj2) throws RemoteException {
                zzd objectWrapper;
                IBinder iBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeStrongBinder(obj1 != null ? obj1.asBinder() : null);
                    if (obj2 != null) {
                        iBinder = obj2.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // Same layout as code 6, but code 10 dispatches to zzb on the receiving side,
                    // so the two must not be confused.
                    this.zzrp.transact(10, data, reply, 0);
                    reply.readException();
                    objectWrapper = zzd.zza.zzcd(reply.readStrongBinder());
                    return objectWrapper;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zzb(String str, String str2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeString(str);
                    data.writeString(str2);
                    // Void calls still read the reply so that an exception thrown by the remote
                    // method reaches the caller.
                    this.zzrp.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean zzb(zzd objectWrapper) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeStrongBinder(objectWrapper != null ? objectWrapper.asBinder() : null);
                    this.zzrp.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean zzb(String str, boolean bl) throws RemoteException {
                // Starts true and is cleared only when the reply int is 0, which is the same
                // nonzero-means-true rule as the other boolean results, written the other way
                // round.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeString(str);
                    int i;
                    // The flag is encoded as 1 or 0 because case 11 compares the incoming int
                    // against 0.
                    if (bl) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.zzrp.transact(11, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String zzbu() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    // Code 1 carries nothing beyond the descriptor, and its reply holds a single
                    // string.
                    this.zzrp.transact(1, data, reply, 0);
                    reply.readException();
                    String readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String zzc(zzd objectWrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeStrongBinder(objectWrapper != null ? objectWrapper.asBinder() : null);
                    this.zzrp.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zzd(zzd objectWrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeStrongBinder(objectWrapper != null ? objectWrapper.asBinder() : null);
                    // Code 9 returns no value, but readException is still needed to surface a
                    // remote failure.
                    this.zzrp.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void zzm(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    data.writeString(str);
                    // Code 5 sends one string and expects only the exception header back.
                    this.zzrp.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public zza() {
            // Registers this object under the descriptor so that queryLocalInterface in zzd finds
            // it when caller and implementation share a process, which skips parceling entirely.
            attachInterface(this, "com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
        }

        public static zzcl zzd(IBinder iBinder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
            // Example: a binder from another process has no attached local interface, so the
            // result is a new zza_2 wrapping it; a binder created from a zza subclass in this
            // process comes back as that same object cast to zzcl.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof zzcl)) ? new zza_2(iBinder) : (zzcl) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so the object passed across processes is this instance.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String identifier;
            zzd combineObjects;
            // Only case 11 uses this; it starts true and is cleared when the incoming int is 0,
            // mirroring how the proxy encodes the flag.
            boolean value = true;
            zzd joinObjects;
            switch (code) {
                case 1:
                    // Every numbered case checks the descriptor before reading; a parcel written
                    // under another descriptor makes enforceInterface throw a SecurityException
                    // instead of misreading the arguments.
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    identifier = zzbu();
                    // writeNoException must come before the result, because the proxy calls
                    // readException before reading any value.
                    reply.writeNoException();
                    reply.writeString(identifier);
                    return true;
                case 2:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    // Java evaluates arguments left to right, so the first string read becomes the
                    // first parameter, matching the proxy's write order.
                    zzb(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    boolean verifyObject = zza(zzd.zza.zzcd(data.readStrongBinder()));
                    reply.writeNoException();
                    // The boolean is sent back as 1 or 0, which the proxy's nonzero test reads
                    // correctly.
                    reply.writeInt(verifyObject ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    boolean checkStatus = zzb(zzd.zza.zzcd(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(checkStatus ? 1 : 0);
                    return true;
                case 5:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    zzm(data.readString());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    // Left-to-right evaluation reads the first binder into the first parameter,
                    // matching the order the proxy wrote them in.
                    combineObjects = zza(zzd.zza.zzcd(data.readStrongBinder()), zzd.zza.zzcd(data.readStrongBinder()));
                    reply.writeNoException();
                    // A null result goes back as a null binder, and the proxy passes that read
                    // through zzd.zza.zzcd.
                    reply.writeStrongBinder(combineObjects != null ? combineObjects.asBinder() : null);
                    return true;
                case 7:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    identifier = zzc(zzd.zza.zzcd(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeString(identifier);
                    return true;
                case 8:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    // The binder is read before the string, the same order the proxy writes them
                    // in for code 8.
                    identifier = zza(zzd.zza.zzcd(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    reply.writeString(identifier);
                    return true;
                case 9:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    zzd(zzd.zza.zzcd(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    joinObjects = zzb(zzd.zza.zzcd(data.readStrongBinder()), zzd.zza.zzcd(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongBinder(joinObjects != null ? joinObjects.asBinder() : null);
                    return true;
                case 11:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    String readString = data.readString();
                    // Only an exact 0 gives false; any other int is treated as true.
                    if (data.readInt() == 0) {
                        value = false;
                    }
                    boolean flag = zzb(readString, value);
                    reply.writeNoException();
                    reply.writeInt(flag ? 1 : 0);
                    return true;
                case 12:
                    data.enforceInterface("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    // createByteArray pairs with the proxy's writeByteArray, reading the length
                    // and then the bytes.
                    identifier = zza(zzd.zza.zzcd(data.readStrongBinder()), data.createByteArray());
                    reply.writeNoException();
                    reply.writeString(identifier);
                    return true;
                // Replies with only the descriptor string and, unlike the numbered cases, neither
                // checks nor reads the incoming parcel.
                case 1598968902:
                    reply.writeString("com.weltavo.android.gms.ads.adshield.internal.IAdShieldClient");
                    return true;
                default:
                    // Codes this switch does not handle are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Transaction code 6; takes two binder-backed objects and returns one, or null.
     */
    zzd zza(zzd objectWrapper, zzd objectWrapper2) throws RemoteException;

    /**
     * Transaction code 4; its boolean crosses the process boundary as 1 or 0.
     */
    boolean zzb(zzd objectWrapper) throws RemoteException;

    /**
     * Transaction code 9; returns nothing, so a caller learns of failure only through
     * RemoteException.
     */
    void zzd(zzd objectWrapper) throws RemoteException;

    /**
     * Transaction code 1; takes no arguments and returns a string.
     */
    String zzbu() throws RemoteException;

    /**
     * Transaction code 10; its parcel layout matches code 6, and only the code tells the two
     * apart.
     */
    zzd zzb(zzd objectWrapper, zzd objectWrapper2) throws RemoteException;

    /**
     * Transaction code 7; sends one binder and returns a string.
     */
    String zzc(zzd objectWrapper) throws RemoteException;

    /**
     * Transaction code 11; the flag is sent as an int, and any nonzero value arrives as true.
     */
    boolean zzb(String str, boolean z) throws RemoteException;

    /**
     * Transaction code 5; sends one string and returns nothing.
     */
    void zzm(String str) throws RemoteException;

    /**
     * Transaction code 2; the two strings are written and read in parameter order.
     */
    void zzb(String str, String str2) throws RemoteException;

    /**
     * Transaction code 12; the bytes follow the binder in the parcel.
     */
    String zza(zzd objectWrapper, byte[] bArr) throws RemoteException;

    /**
     * Transaction code 8; the string follows the binder in the parcel.
     */
    String zza(zzd objectWrapper, String str) throws RemoteException;

    /**
     * Transaction code 3; sends one binder and returns a boolean.
     */
    boolean zza(zzd objectWrapper) throws RemoteException;
}
