package locale;

import android.os.LocaleList;

import java.util.Locale;

/**
 * The user's locales in preference order, as the configuration lists them.
 */
public final class LocaleSource {

    public final LocaleList locales;

    public LocaleSource(LocaleList locales) {
        this.locales = locales;
    }

    public int size() {
        return locales.size();
    }

    public Locale get(int index) {
        return locales.get(index);
    }
}
