/*
 * Declares a binder interface whose nested Stub turns an IBinder into an ObjectWrapper, reusing a
 * same-process implementation when one exists and otherwise wrapping the binder in a Proxy under
 * the same descriptor.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.NonNull;

import binder.BaseStub;

public interface ObjectWrapper extends IInterface {
    abstract class Stub extends BaseStub implements ObjectWrapper {
        @NonNull
        public static ObjectWrapper asInterface(@NonNull IBinder iBinder) {
            IInterface result;
            if (iBinder == null) {
                return null;
            }
            // A local interface is found only when the binder lives in this process under this
            // descriptor; any other binder goes to the Proxy branch.
            IInterface local = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (local instanceof ObjectWrapper) {
                result = (ObjectWrapper) local;
            } else {
                result = new Proxy(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
            return (ObjectWrapper) result;
        }

        public Stub(String descriptor) {
            super(descriptor);
        }
    }
}
