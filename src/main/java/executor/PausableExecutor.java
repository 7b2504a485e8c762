package executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single-threaded executor whose worker waits before each task while {@link #pauseLock} is
 * paused. Callers set {@code paused} under {@code lock} and signal {@code unpausedCondition} when
 * they clear it.
 */
public class PausableExecutor extends ThreadPoolExecutor {

    public static final class PauseLock {
        public final ReentrantLock lock = new ReentrantLock();
        public final Condition unpausedCondition = lock.newCondition();
        public boolean paused;
    }

    public final PauseLock pauseLock = new PauseLock();

    public PausableExecutor() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock.lock();
        try {
            while (pauseLock.paused)
                pauseLock.unpausedCondition.await();
        } catch (InterruptedException e) {
            t.interrupt();
        } finally {
            pauseLock.lock.unlock();
        }
    }
}
