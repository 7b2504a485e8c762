/*
 * Function whose behavior is chosen by the kind passed to the constructor: kind 0 turns a grantor
 * type name into the matching GrantorType constant, and any other kind turns a Collection into its
 * spliterator.
 */
package app.iab.flow;

import android.util.Log;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

public final class GrantorTypeResolver implements Function {
    public final int kind;

    public GrantorTypeResolver(int i) {
        this.kind = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0: {
                String typeName = (String) obj;
                IabUnlockProvider.GrantorType type = (IabUnlockProvider.GrantorType) Arrays.stream(IabUnlockProvider.GrantorType.values())
                        .filter(candidate -> IabUnlockProvider.GrantorType.nameMatches(typeName, candidate)).findFirst()
                        .orElse(null);
                // An unknown name is logged as an error and null is returned rather than thrown,
                // so callers must drop null results, for example with a non-null filter.
                if (type == null) {
                    EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
                    Log.e("PlayBilling", "Invalid grantor type name " + typeName);
                }
                return type;
            }
            default:
                return ((Collection) obj).spliterator();
        }
    }
}
