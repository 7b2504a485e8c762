/*
 * Passes a string when it is null or has length zero, using TextUtils.isEmpty.
 */
package app.iab.flow;

import android.text.TextUtils;

import java.util.function.Predicate;

public final class EmptyStringPredicate implements Predicate {
    @Override
    public boolean test(final Object v) {
        return TextUtils.isEmpty((String) v);
    }
}
