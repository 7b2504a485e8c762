package app.unlock;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IabUnlock extends UnlockProvider<IabUnlock, IabUnlock.Listener> {


    /** Listener to events results. */
    public interface Listener {
        /** Loaded ads. */
        void onLoaded();

        /**
         * Error occurred.
         * @param err Error message.
         */
        void onError(String err);
    }

    /**
     * Create instance and load provider.
     * @param context Application context.
     * @param callback Listener.
     */
    public IabUnlock(@NonNull Context context, @Nullable Listener callback) {
        // The provider class is read from this metadata key and needs a (Context, Listener)
        // constructor; if none loads, every call here does nothing.
        loadProvider("com.soltenia.licensing.adunlock.PROVIDER", context, callback, Listener.class);
        this.callback = callback;
    }

    /**
     * Leaves provider and callback null, so isAvailable returns false and the other calls do
     * nothing.
     */
    public IabUnlock() {}

    /** @return Whether a provider is loaded and reports itself available. */
    public boolean isAvailable() {
        return (provider != null) && provider.isAvailable();
    }

    /** Loads the ads. */
    public void loadAd() {
        if (provider != null) provider.loadAd();
    }

    /** Shows ads. */
    public void show() {
        if (provider != null) provider.show();
    }

}
