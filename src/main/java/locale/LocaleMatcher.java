package locale;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the locales of a source in preference order, the first being the one that formats apply.
 */
public final class LocaleMatcher {

    public final List<java.util.Locale> locales = new ArrayList<>();

    public LocaleMatcher(LocaleSource source) {
        for (int i = 0; i < source.size(); i++)
            locales.add(source.get(i));
    }
}
