/*
 * Function that maps a Grantor to the value of its getType(), for use as a stream map step.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.Grantor;

import java.util.function.Function;

public final class GrantorTypeMapper implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return ((Grantor) obj).getType();
    }
}
