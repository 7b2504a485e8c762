/*
 * Implements TestContractB with no members of its own; annotated visible for testing.
 */
package testing;

import androidx.annotation.VisibleForTesting;

@VisibleForTesting
public final class TestHookB implements TestContractB {
}
