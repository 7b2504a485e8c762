/*
 * Implements TestContractC with no members of its own; annotated visible for testing.
 */
package testing;

import androidx.annotation.VisibleForTesting;

@VisibleForTesting
public final class TestHookC implements TestContractC {
}
