// Stand-in for com.weltavo.android.gms.internal.NativeAdOptions, the binder-backed native ad
// options that internal/AdLoaderBuilderCreator passes across its binder.
package com.weltavo.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface NativeAdOptions extends IInterface {

    abstract class NativeAdOptionsStub extends Binder implements NativeAdOptions {

        /**
         * Null for a null binder; local options are returned as is, any other binder is wrapped.
         */
        public static NativeAdOptions asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            if (binder instanceof NativeAdOptions) {
                return (NativeAdOptions) binder;
            }
            return new NativeAdOptions() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
