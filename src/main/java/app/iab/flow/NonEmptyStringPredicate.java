/*
 * Passes a string only when it is neither null nor empty, the inverse of TextUtils.isEmpty.
 */
package app.iab.flow;

import android.text.TextUtils;

import java.util.function.Predicate;

public final class NonEmptyStringPredicate implements Predicate {
    @Override
    public boolean test(final Object p) {
        return !TextUtils.isEmpty((String) p);
    }
}
