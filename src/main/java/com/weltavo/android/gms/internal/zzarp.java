/*
 * Defines a one-method Binder interface under the IFusedLocationProviderCallback descriptor that
 * carries a zzarm result across processes. The abstract stub zza receives incoming transactions
 * and dispatches them to zza(zzarm). The nested proxy zza_2 turns a local zza(zzarm) call into a
 * one-way transaction on a remote binder. zzdg picks between the two: a binder living in the same
 * process is used directly, and any other is wrapped in the proxy. Both sides encode the argument
 * the same way, as an int flag followed by the parcelled object when the flag is nonzero.
 */
package com.weltavo.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface zzarp extends IInterface
{
    void zza( zzarm result ) throws RemoteException;

    public static abstract class zza extends Binder implements zzarp
    {
        public zza()
        {
            this.attachInterface( this, "com.weltavo.android.gms.location.internal.IFusedLocationProviderCallback" );
        }

        /**
         * Returns null for a null binder; the queryLocalInterface check avoids parcelling when the
         * callback lives in this process.
         */
        public static zzarp zzdg( IBinder paramIBinder )
        {
            zzarp localObject = null;
            if ( paramIBinder == null )
            {
            }
            else
            {
                IInterface localIInterface = paramIBinder.queryLocalInterface( "com.weltavo.android.gms.location.internal.IFusedLocationProviderCallback" );
                if ( localIInterface != null && localIInterface instanceof zzarp )
                {
                    localObject = (zzarp)localIInterface;
                }
                else
                {
                    localObject = new zzarp.zza.zza_2( paramIBinder );
                }
            }
            return localObject;
        }
        
        @Override
        public IBinder asBinder()
        {
            return this;
        }
        
        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            boolean result;
            switch ( code )
            {
            case 1:
                // Throws SecurityException if the caller did not write this descriptor as its
                // interface token, so mismatched callers never reach zza.
                data.enforceInterface( "com.weltavo.android.gms.location.internal.IFusedLocationProviderCallback" );
                zzarm zzarmParam = null;
                // A zero flag means the sender passed null, so zza receives null rather than a
                // parcelled object.
                if ( data.readInt() != 0 )
                {
                    zzarmParam = zzarm.CREATOR.createFromParcel( data );
                }
                zza( zzarmParam );
                result = true;
                break;
            case 1598968902:
                // interface descriptor query
                reply.writeString( "com.weltavo.android.gms.location.internal.IFusedLocationProviderCallback" );
                result = true;
                break;
            default:
                result = super.onTransact( code, data, reply, flags );
            }
            return result;
        }
        
        private static class zza_2 implements zzarp
        {
            /**
             * Remote binder that every proxy call is sent to; set once in the constructor.
             */
            private IBinder zzrp;
            
            zza_2( IBinder remote )
            {
                this.zzrp = remote;
            }
            
            @Override
            public IBinder asBinder()
            {
                return zzrp;
            }
            
            @Override
            public void zza( zzarm result ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.weltavo.android.gms.location.internal.IFusedLocationProviderCallback" );
                    if ( result != null )
                    {
                        data.writeInt( 1 );
                        result.writeToParcel( data, 0 );
                    }
                    else
                    {
                        data.writeInt( 0 );
                    }
                    // Sends code 1 with FLAG_ONEWAY and no reply parcel, so the call returns
                    // without waiting for the remote side to run zza. The finally block recycles
                    // the parcel even when transact throws.
                    zzrp.transact( 1, data, null, IBinder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }
            
        }
        
    }
}
