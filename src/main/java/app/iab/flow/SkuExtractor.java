/*
 * Returns the second element of a Pair as a String, throwing ClassCastException if it is not one.
 */
package app.iab.flow;

import androidx.core.util.Pair;

import java.util.function.Function;

public final class SkuExtractor implements Function {
    @Override
    public Object apply(final Object p) {
        return (String) ((Pair) p).second;
    }
}
