/*
 * Combines two license query results into one set of (GrantorType, id) pairs, choosing the case by
 * which of the results failed.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class LicenseSetMerger {
    // Merges the first result with the code licenses of the second; a failed result counts as empty
    public final Set mergeLicenses(Object obj, Object obj2) {
        IabUnlockProvider.QueryResult<Set<Pair<IabUnlockProvider.GrantorType, String>>> iaBUpdate1 = (IabUnlockProvider.QueryResult) obj;
        IabUnlockProvider.QueryResult<Set<Pair<IabUnlockProvider.GrantorType, String>>> iaBUpdate2 = (IabUnlockProvider.QueryResult) obj2;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        Set set;
        // When the first result failed, the second result's whole set is returned as is, with all
        // grantor types, or an empty set if the second also failed.
        if (iaBUpdate1.failed) {
            Collection collection = Collections.emptySet();
            if (!iaBUpdate2.failed) {
                collection = iaBUpdate2.value;
                Objects.requireNonNull(collection);
            }
            set = (Set) collection;
        } else {
            boolean failed2 = iaBUpdate2.failed;
            Collection user = iaBUpdate1.value;
            boolean failed1 = iaBUpdate1.failed;
            // When only the second result failed, the first result's own set is returned without
            // copying.
            if (failed2) {
                if (failed1) {
                    user = Collections.emptySet();
                } else {
                    // A result that did not fail but carries a null value throws
                    // NullPointerException here rather than giving an empty set.
                    Objects.requireNonNull(user);
                }
                set = (Set) user;
            } else {
                if (failed1) {
                    user = Collections.emptySet();
                } else {
                    Objects.requireNonNull(user);
                }
                Set userSet = (Set) user;
                Collection collection = Collections.emptySet();
                if (!iaBUpdate2.failed) {
                    collection = iaBUpdate2.value;
                    Objects.requireNonNull(collection);
                }
                // Example: first {(PURCHASE,a)} and second {(PURCHASE,b),(CODE,c)} give
                // {(PURCHASE,a),(CODE,c)}; only CODE entries of the second are kept, and the union
                // goes into a new HashSet so neither input is modified.
                Set codes = (Set) ((Set) collection).stream().filter(new LicenseCodeMatcherAlt()).collect(Collectors.toSet());
                set = new HashSet<>();
                set.addAll(userSet);
                set.addAll(codes);
            }
        }
        return set;
    }
}
