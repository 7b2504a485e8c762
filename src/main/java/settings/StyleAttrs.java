package settings;

import com.soltenia.artflow.R;

/**
 * Attribute sets read from dialog styles, in ascending id order as obtainStyledAttributes needs.
 */
public final class StyleAttrs {

    /** Index 3 is the layout of a list row. */
    public static final int[] DIALOG = {
        android.R.attr.layout,
        R.attr.buttonPanelSideLayout,
        R.attr.listLayout,
        R.attr.listItemLayout
    };

    private StyleAttrs() {}
}
