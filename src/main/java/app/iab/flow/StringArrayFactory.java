/*
 * Sizes a String[] for Stream.toArray so that the result casts to String[].
 */
package app.iab.flow;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    @Override
    public Object apply(final int v) {
        return new String[v];
    }
}
