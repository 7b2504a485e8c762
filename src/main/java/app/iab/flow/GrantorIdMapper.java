/*
 * Function that maps a Grantor to its id, for use as a stream map step; input that is not a
 * Grantor fails the cast.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.Grantor;

import java.util.function.Function;

public final class GrantorIdMapper implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return ((Grantor) obj).getId();
    }
}
