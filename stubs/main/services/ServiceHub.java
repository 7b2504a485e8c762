// Stand-in for the app's remote configuration service (a Firebase Remote Config wrapper, also
// imported as config.ServiceHub), which has no server here. It serves the app's default values,
// in which every switch the code reads is off, and nothing is fetched. The tasks it hands out
// complete; its dispatcher passes the completion of the start-up check to its listeners.
package services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ServiceHub {
    /** The app's default values: the ad-unlock, ad push and promo switches are off. */
    static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("adunlock_active", "false");
        DEFAULTS.put("adunlock_push", "false");
        DEFAULTS.put("promo_active", "false");
    }

    private static ServiceHub instance;

    public final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ServiceHub");
        thread.setDaemon(true);
        return thread;
    });
    /** Default values. */
    public final ConfigCache configCache = new ConfigCache();
    /** Values fetched from the service: none, since there is no server. */
    public final ConfigCache servicesCache = new ConfigCache();

    private final Map<String, String> active = new ConcurrentHashMap<>();
    private Dispatcher dispatcher;

    public static synchronized ServiceHub getInstance() {
        if (instance == null) instance = new ServiceHub();
        return instance;
    }

    /** Loads the defaults and starts the start-up check, once. */
    public synchronized void initialize() {
        if (dispatcher != null) return;
        configCache.values.putAll(DEFAULTS);
        dispatcher = new Dispatcher(Tasks.call(executor, () -> {
            activate(configCache.values, servicesCache.values);
            return null;
        }));
    }

    public synchronized Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** Makes the fetched values active over the defaults. */
    void activate(Map<String, String> defaults, Map<String, String> fetched) {
        Map<String, String> values = new HashMap<>(defaults);
        values.putAll(fetched);
        active.clear();
        active.putAll(values);
    }

    /** @return The value of {@code key}, or "" when it has none. */
    public String getString(String key) {
        String value = active.get(key);
        if (value == null) value = configCache.values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = getString(key).toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes")
                || value.equals("on");
    }

    /** @return Whether the switch {@code key} is on. */
    public boolean checkEnabled(String key) {
        return getBoolean(key);
    }

    /** A set of values; get() hands them out as a completed task. */
    public static final class ConfigCache {
        final Map<String, String> values = new ConcurrentHashMap<>();

        public Task<Map<String, String>> get() {
            return Tasks.forResult(Collections.unmodifiableMap(new HashMap<>(values)));
        }
    }

    /** Passes the completion of the start-up check to each listener. */
    public static final class Dispatcher {
        private final Task<Void> checked;

        Dispatcher(Task<Void> checked) {
            this.checked = checked;
        }

        public void addListener(OnCompleteListener<Void> listener) {
            checked.addOnCompleteListener(listener);
        }
    }
}
