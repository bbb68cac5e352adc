// Stand-in for com.weltavo.android.gms.dynamic.ObjectWrapper, the binder-backed object wrapper that
// internal/AdLoaderBuilderCreator passes across its binder.
package com.weltavo.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

    abstract class ObjectWrapperStub extends Binder implements ObjectWrapper {

        /**
         * Null for a null binder; a local wrapper is returned as is, any other binder is wrapped.
         */
        public static ObjectWrapper asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            if (binder instanceof ObjectWrapper) {
                return (ObjectWrapper) binder;
            }
            return new ObjectWrapper() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
