package concurrency;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import executor.PausableExecutor;

/**
 * A pausable executor that also runs tasks under a key: a keyed task counts as queued until it
 * has finished, and its listener then gets the key and the result.
 */
public class KeyedExecutor<K> extends PausableExecutor {

    public interface OnCompleteListener {
        void onComplete(Object key, Object value);
    }

    private final Map<K, Future<?>> queued = new ConcurrentHashMap<>();

    public final <V> Future<V> submitKeyed(final K key, final Callable<V> task,
                                           final OnCompleteListener listener) {
        final FutureTask<V> future = new FutureTask<V>(task) {
            @Override
            protected void done() {
                queued.remove(key, this);
                if (!isCancelled() && listener != null) {
                    try {
                        listener.onComplete(key, get());
                    } catch (Exception ignored) {
                        // a failed load reports nothing; the caller sees it through the future
                    }
                }
            }
        };
        queued.put(key, future);
        execute(future);
        return future;
    }

    public final boolean isQueued(K key) {
        return queued.containsKey(key);
    }
}
