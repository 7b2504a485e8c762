/*
 * Holds one named flag whose value comes from a supplier, with a per-flag cached copy guarded by
 * one lock shared by all flags. A read on the main thread only sees cached values, while a read on
 * a worker thread first refreshes the cache of every registered flag and then asks this flag's
 * supplier again.
 */
package app.analytics;

import androidx.annotation.GuardedBy;

import java.util.List;

public final class CachedFlag {
  public static final Object LOCK = new Object();
  public final Object cachingLock = new Object();
  /**
   * Null means nothing has been cached yet, or the last refresh got null or an
   * IllegalStateException from the supplier, so main-thread reads then return the default.
   */
  @GuardedBy("cachingLock")
  public volatile Object cachedValue = null;
  public final String name;
  public final Object defaultValue;
  public final Object fallbackValue;
  public final FlagSupplier provider;

  public CachedFlag(String name, Object defaultValue, Object fallbackValue, FlagSupplier provider) {
    this.name = name;
    this.defaultValue = defaultValue;
    this.fallbackValue = fallbackValue;
    this.provider = provider;
  }

  public Object getValue(Object localTestValue) {
    synchronized (cachingLock) {
    }
    // Precedence is an explicit local value, then the default when no context is set, then the
    // cache on the main thread, then a fresh supplier call.
    if (localTestValue != null) {
      return localTestValue;
    }
    if (BuildInfo.context == null) {
      return defaultValue;
    }
    synchronized (LOCK) {
      // On the main thread only the cached value is used.
      if (ThreadUtils.isMainThread()) {
        return (cachedValue == null) ? defaultValue : cachedValue;
      }
    }
    // A SecurityException ends the refresh early; flags not yet reached keep their old cached
    // values, and the direct supplier read below still runs.
    try {
      // Refreshes the cached values of all registered flags.
      for (CachedFlag flag : (List<CachedFlag>) FlagRegistry.flags) {
        if (ThreadUtils.isMainThread()) {
          throw new IllegalStateException("Refreshing flag cache must be done on a worker thread.");
        }
        Object value = null;
        try {
          FlagSupplier flagSupplier = flag.provider;
          if (flagSupplier != null) {
            value = flagSupplier.get();
          }
        } catch (IllegalStateException ignored) {
        }
        synchronized (LOCK) {
          flag.cachedValue = value;
        }
      }
    } catch (SecurityException ignored) {
    }
    FlagSupplier provider = this.provider;
    if (provider == null) {
      return defaultValue;
    }
    // The supplier is called again here rather than reading the value just cached for this flag.
    try {
      return provider.get();
    } catch (SecurityException e) {
      return defaultValue;
    } catch (IllegalStateException e2) {
      return defaultValue;
    }
  }
}
