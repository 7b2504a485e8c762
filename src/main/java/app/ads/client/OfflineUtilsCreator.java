/*
 * Binder factory that builds an OfflineUtils from a wrapped object and a MediationAdapterCreator.
 */
package app.ads.client;

import android.os.IInterface;

import app.dynamic.ObjectWrapper2;

public interface OfflineUtilsCreator extends IInterface {
    OfflineUtils newOfflineUtils(ObjectWrapper2 objectWrapper, MediationAdapterCreator mediationAdapterCreator);
}
