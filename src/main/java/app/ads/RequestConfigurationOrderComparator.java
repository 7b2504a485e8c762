/*
 * Orders strings by their index in the list RequestConfiguration.c; indexes 2 and 0 give 2, so the
 * first sorts after. Unlisted strings get index -1 and sort first.
 */
package app.ads;

import com.google.android.gms.ads.RequestConfiguration;

import java.util.Comparator;
import java.util.List;

public final class RequestConfigurationOrderComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String str = (String) obj;
        String str2 = (String) obj2;
        List list = RequestConfiguration.c;
        return list.indexOf(str) - list.indexOf(str2);
    }
}
