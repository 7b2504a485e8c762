/*
 * Binder interface with three calls: flush, startService with an Intent, and scheduleUpload, which
 * takes a wrapped object and a zza payload.
 */
package app.ads.client;

import android.content.Intent;
import android.os.IInterface;

import app.dynamic.ObjectWrapper2;
import com.google.android.gms.ads.internal.offline.buffering.zza;

public interface OfflineUtils extends IInterface {
    void flush();

    void startService(Intent intent);

    void scheduleUpload(ObjectWrapper2 wrapper, zza offlineData);
}
