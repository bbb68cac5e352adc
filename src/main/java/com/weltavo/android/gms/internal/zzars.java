/*
 * Defines a one-method Binder callback interface under the ISettingsCallbacks descriptor that
 * delivers a LocationSettingsResult across processes. Incoming transactions reach the abstract
 * stub zza, which unparcels the result and calls zza(LocationSettingsResult) on the subclass.
 * Outgoing calls go through the proxy zza_2, which writes the same token-then-flag layout and
 * sends it to the remote binder. zzdj chooses between a same-process implementation and a new
 * proxy.
 */
package com.weltavo.android.gms.internal;

import com.weltavo.android.gms.location.LocationSettingsResult;

public interface zzars extends android.os.IInterface
{
    void zza( LocationSettingsResult result ) throws android.os.RemoteException;
    
    public static abstract class zza extends android.os.Binder implements zzars
    {
        public zza()
        {
            this.attachInterface( this, "com.weltavo.android.gms.location.internal.ISettingsCallbacks" );
        }
        
        /**
         * A null binder yields null; only a binder that is not a local zzars gets a new zza_2
         * wrapper.
         */
        public static zzars zzdj( android.os.IBinder paramIBinder )
        {
            zzars localObject = null;
            if ( paramIBinder == null )
            {
            }
            else
            {
                android.os.IInterface localIInterface = paramIBinder.queryLocalInterface( "com.weltavo.android.gms.location.internal.ISettingsCallbacks" );
                if ( localIInterface != null && localIInterface instanceof zzars )
                {
                    localObject = (zzars)localIInterface;
                }
                else
                {
                    localObject = new zzars.zza.zza_2( paramIBinder );
                }
            }
            return localObject;
        }
        
        public android.os.IBinder asBinder()
        {
            return this;
        }
        
        public boolean onTransact( int code, android.os.Parcel data, android.os.Parcel reply, int flags ) throws android.os.RemoteException
        {
            boolean result;
            switch ( code )
            {
            case 1:
                // Rejects the transaction with a SecurityException when its interface token
                // differs from this descriptor.
                data.enforceInterface( "com.weltavo.android.gms.location.internal.ISettingsCallbacks" );
                LocationSettingsResult locationSettingsResultParam = null;
                // The leading int records whether the sender had a result. For example, a proxy
                // call with null writes 0, and this branch then passes null to zza.
                if ( data.readInt() != 0 )
                {
                    locationSettingsResultParam = LocationSettingsResult.CREATOR.createFromParcel( data );
                }
                zza( locationSettingsResultParam );
                result = true;
                break;
            case 1598968902:
                // interface descriptor query
                reply.writeString( "com.weltavo.android.gms.location.internal.ISettingsCallbacks" );
                result = true;
                break;
            default:
                // Unknown codes fall back to Binder's default handling.
                result = super.onTransact( code, data, reply, flags );
            }
            return result;
        }
        
        private static class zza_2 implements zzars
        {
            /**
             * Remote binder that every proxy call is sent to; fixed at construction.
             */
            private android.os.IBinder zzrp;
            
            zza_2( android.os.IBinder remote )
            {
                this.zzrp = remote;
            }
            
            public android.os.IBinder asBinder()
            {
                return zzrp;
            }
            
            @Override
            public void zza( LocationSettingsResult result ) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.weltavo.android.gms.location.internal.ISettingsCallbacks" );
                    // Writes 1 and then the result's parcel form, or just 0 for null, matching the
                    // reader in onTransact.
                    if ( result != null )
                    {
                        data.writeInt( 1 );
                        result.writeToParcel( data, 0 );
                    }
                    else
                    {
                        data.writeInt( 0 );
                    }
                    // One-way transaction with no reply parcel, so the caller does not wait for
                    // the remote side to handle the result. The parcel is recycled in the finally
                    // block whether or not transact throws.
                    zzrp.transact( 1, data, null, android.os.IBinder.FLAG_ONEWAY );
                }
                finally
                {
                    data.recycle();
                }
            }
            
        }
        
    }
}
