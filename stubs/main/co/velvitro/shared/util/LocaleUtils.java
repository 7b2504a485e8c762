// Stand-in for the print shop SDK's (co.velvitro) locale helper: the locale of the resources, as
// language_COUNTRY.
package co.velvitro.shared.util;

import android.content.Context;

public class LocaleUtils {
    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }
}
