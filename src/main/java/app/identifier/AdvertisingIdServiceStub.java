/*
 * Abstract Binder base that implementations of AdvertisingIdService extend.
 */
package app.identifier;

import android.os.Binder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends Binder implements AdvertisingIdService, IInterface {
    public static final int TRANSACTION_BASE = 0;
}
