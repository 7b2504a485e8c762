/*
 * Accepts a Pair whose first element is the same UnlockType constant as the stored one; identity
 * comparison suffices because enum constants are singletons.
 */
package app.iab.flow;

import androidx.core.util.Pair;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Predicate;

public final class SkuTypeMatcher implements Predicate {
    public final IabUnlockProvider.UnlockType type;

    public SkuTypeMatcher(final IabUnlockProvider.UnlockType type) {
        this.type = type;
    }

    @Override
    public boolean test(final Object param) {
        return type == ((Pair) param).first;
    }
}
