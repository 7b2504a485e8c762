// Stand-in for the print shop SDK's (co.velvitro) font holder: the typeface of its screens.
package co.velvitro.shared.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
    private static FontManager instance;
    private final Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);

    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
