package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

import kotlin.random.AbstractPlatformRandom;

/**
 * Supplies the java.util.Random that AbstractPlatformRandom hands out, per calling thread.
 */
public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
    
    @Override
    @NotNull
    public final Random getImpl() {
        // Each thread gets its own instance, so a caller must not pass the result to another
        // thread.
        return ThreadLocalRandom.current();
    }
}
