package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

import platform.PlatformRandomSource;

/**
 * Supplies the java.util.Random that PlatformRandomSource hands out, per calling thread.
 */
public final class ThreadLocalRandomProvider extends PlatformRandomSource {
    
    @Override
    @NotNull
    public final Random getRandom() {
        // Each thread gets its own instance, so a caller must not pass the result to another
        // thread.
        return ThreadLocalRandom.current();
    }
}
