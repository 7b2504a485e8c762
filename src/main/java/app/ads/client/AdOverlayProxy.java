/*
 * Client side of the overlay binder interface: each AdOverlay call is marshalled into a Parcel
 * from obtainParcel and sent with its own transaction code, which must match the remote
 * dispatcher's numbering. Lifecycle calls go out through transactNoReply, while isReady and
 * onSaveInstanceState use transactAndReadReply and recycle the reply after reading it. The codes
 * run from 1 (onCreate) to 15 (onRequestPermissionsResult) with no gaps, so a new call needs a
 * number the remote side also knows.
 */
package app.ads.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import app.dynamic.ObjectWrapper2;

public final class AdOverlayProxy extends AbstractBinderProxy implements AdOverlay {
    @Override // app.ads.client.AdOverlay
    public final boolean isReady() {
        Parcel transactAndReadReply = transactAndReadReply(obtainParcel(), 11);
        ClassLoader classLoader = ParcelWriter.classLoader;
        // The reply carries the boolean as an int; any non-zero value, for example 1, means ready.
        boolean result = transactAndReadReply.readInt() != 0;
        transactAndReadReply.recycle();
        return result;
    }

    @Override // app.ads.client.AdOverlay
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Parcel obtainParcel = obtainParcel();
        // Arguments are written in the order the remote side reads them: request code, result
        // code, then the intent.
        obtainParcel.writeInt(requestCode);
        obtainParcel.writeInt(resultCode);
        ParcelWriter.writeParcelable(obtainParcel, data);
        transactNoReply(obtainParcel, 12);
    }

    @Override // app.ads.client.AdOverlay
    public final void onStart() {
        transactNoReply(obtainParcel(), 3);
    }

    @Override // app.ads.client.AdOverlay
    public final void attachView(ObjectWrapper2 objectWrapper) {
        Parcel obtainParcel = obtainParcel();
        ParcelWriter.writeStrongInterface(obtainParcel, objectWrapper);
        transactNoReply(obtainParcel, 13);
    }

    @Override // app.ads.client.AdOverlay
    public final void onStop() {
        transactNoReply(obtainParcel(), 7);
    }

    @Override // app.ads.client.AdOverlay
    public final void onCreate(Bundle bundle) {
        Parcel obtainParcel = obtainParcel();
        ParcelWriter.writeParcelable(obtainParcel, bundle);
        transactNoReply(obtainParcel, 1);
    }

    @Override // app.ads.client.AdOverlay
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Parcel obtainParcel = obtainParcel();
        obtainParcel.writeInt(requestCode);
        obtainParcel.writeStringArray(permissions);
        obtainParcel.writeIntArray(grantResults);
        transactNoReply(obtainParcel, 15);
    }

    @Override // app.ads.client.AdOverlay
    public final void onDestroy() {
        transactNoReply(obtainParcel(), 10);
    }

    @Override // app.ads.client.AdOverlay
    public final void onSaveInstanceState(Bundle bundle) {
        Parcel obtainParcel = obtainParcel();
        ParcelWriter.writeParcelable(obtainParcel, bundle);
        Parcel transactAndReadReply = transactAndReadReply(obtainParcel, 6);
        // A non-zero leading int signals that saved state follows, which is then read into the
        // caller's own bundle; with 0 the bundle is left exactly as it was passed in.
        if (transactAndReadReply.readInt() != 0) {
            bundle.readFromParcel(transactAndReadReply);
        }
        transactAndReadReply.recycle();
    }

    @Override // app.ads.client.AdOverlay
    public final void onDetach() {
        transactNoReply(obtainParcel(), 14);
    }

    @Override // app.ads.client.AdOverlay
    public final void onPause() {
        transactNoReply(obtainParcel(), 9);
    }

    @Override // app.ads.client.AdOverlay
    public final void onResume() {
        transactNoReply(obtainParcel(), 2);
    }

    @Override // app.ads.client.AdOverlay
    public final void onBackPressed() {
        transactNoReply(obtainParcel(), 4);
    }

    @Override // app.ads.client.AdOverlay
    public final void onUserLeave() {
        transactNoReply(obtainParcel(), 5);
    }

    @Override // app.ads.client.AdOverlay
    public final void onFinish() {
        transactNoReply(obtainParcel(), 8);
    }

    /**
     * The descriptor is fixed here, so every proxy targets the overlay interface regardless of who
     * creates it.
     */
    public AdOverlayProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.overlay.client.IAdOverlay");
    }
}
