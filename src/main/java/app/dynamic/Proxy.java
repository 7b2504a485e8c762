/*
 * Client-side ObjectWrapper that passes its binder and descriptor to BaseProxy and adds no methods
 * of its own.
 */
package app.dynamic;

import android.os.IBinder;

import binder.BaseProxy;

public final class Proxy extends BaseProxy implements ObjectWrapper {
    public Proxy(IBinder iBinder, String descriptor) {
        super(iBinder, descriptor);
    }
}
