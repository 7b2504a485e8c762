/*
 * Predicate that passes any non-null GrantorType and drops the null that GrantorTypeResolver
 * returns for unknown names.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.Objects;
import java.util.function.Predicate;

public final class NonNullGrantorTypeFilter implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return Objects.nonNull((IabUnlockProvider.GrantorType) obj);
    }
}
