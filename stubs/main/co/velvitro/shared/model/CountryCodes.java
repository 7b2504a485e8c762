// Stand-in for the print shop SDK's (co.velvitro) country table: English country name to ISO code,
// sorted by name.
package co.velvitro.shared.model;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CountryCodes {
    public static final Map<String, String> countries = new TreeMap<>();

    public static synchronized void load() {
        if (countries.isEmpty()) {
            for (String code : Locale.getISOCountries()) {
                countries.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH), code);
            }
        }
    }
}
