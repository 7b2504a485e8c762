/*
 * Holds a process-wide initialization flag, which is atomic and starts false, plus a static slot
 * for a shared instance.
 */
package app.ads.client;

import androidx.annotation.VisibleForTesting;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InitializationState {
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    public static InitializationState instance;

    @VisibleForTesting
    public InitializationState() {
    }
}
