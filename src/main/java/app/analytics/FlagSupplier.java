/*
 * Supplies a flag's current value when CachedFlag refreshes or reads it.
 */
package app.analytics;

public interface FlagSupplier {
  Object get();
}
