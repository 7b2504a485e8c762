package app.unlock;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;

/** Delegates to a provider class named in the application metadata. */
public class UnlockProvider<T extends UnlockProvider, C> {
    /** Provider class instance. */
    public T provider;
    /** Listener. */
    public C callback;

    /**
     * Retrieves the provider.
     * @param key Key for metadata.
     * @param context Application context.
     * @param callback Listener.
     * @param cls Class of the callback.
     */
    public final void loadProvider(String key, Context context, C callback, Class<C> cls) {
        Log.d("UnlockSvc", "Creating instance of IabUnlock");
        T provider = null;
        String providerClass = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            providerClass = meta.getString(key);
            if (providerClass != null) {
                Log.d("UnlockSvc", "Provider class: " + providerClass);
                Class c = Class.forName(providerClass);
                Constructor callConst = c.getConstructor(Context.class, cls);
                provider = (T) callConst.newInstance(context, callback);
            }
            else {
                Log.d("UnlockSvc", "Provider for " + getClass().getCanonicalName() + " not defined");
            }
        }
        catch (Throwable err) {
            // Only failures after a class name was read are logged; without a name the failure
            // stays silent.
            if (providerClass != null) Log.e("UnlockSvc", "Cannot create provider " + providerClass + " instance", err);
        }
        // Provider and callback are assigned even on failure, so a reload replaces any earlier
        // provider.
        this.provider = provider;
        this.callback = callback;
    }

    /** Should be called to perform destruction. */
    public void destroy() {
        // Lifecycle calls forward to the provider and do nothing when none was loaded.
        if (provider != null) provider.destroy();
    }

    /** Should be called to perform pause operation. */
    public void pause() {
        if (provider != null) provider.pause();
    }

    /** Should be called to perform resume operation. */
    public void resume() {
        if (provider != null) provider.resume();
    }

    /** Should be called once the remote configuration has been fetched. */
    public void remoteConfigFetched() {
        if (provider != null) provider.remoteConfigFetched();
    }
}
