/*
 * Holds int arrays of attribute resource IDs in the form that obtainStyledAttributes takes. Each
 * attribute's position in its array is its index in the resulting TypedArray, so reordering
 * entries shifts those indices.
 */
package com.soltenia.artflow;

public final class Styleables {

    /**
     * Mixes framework attributes from android.R.attr with app attributes from R.attr.
     */
    public static final int[] busyIndicatorAttrs = {
        android.R.attr.color,
        R.attr.busyCircleColor,
        R.attr.busyRadius,
        R.attr.busyStrokeWidth
    };
    public static final int[] constrainedLinearLayoutAttrs = {
        android.R.attr.maxWidth,
        android.R.attr.maxHeight
    };
    /**
     * Literal integer IDs, unlike the R references elsewhere, do not follow changes in the
     * generated resource values.
     */
    public static final int[] chipAttrs = {
        2130968917,
        2130968918
    };
    public static final int[] textAttrs = {
        android.R.attr.icon,
        android.R.attr.id,
        android.R.attr.visible,
        android.R.attr.title
    };
    public static final int[] dialogAttrs = {
        android.R.attr.layout_gravity,
        2130968971,
        2130968972,
        2130969618,
        2130969619
    };
    public static final int[] galleryGridViewAttrs = {
        R.attr.gridItemSpacing,
        R.attr.gridItemWidth
    };
    public static final int[] imageLayoutViewAttrs = {
        android.R.attr.gravity,
        R.attr.layoutImageHeight,
        R.attr.layoutImageWidth,
        R.attr.layoutInteractive
    };
    public static final int[] bottomSheetAttrs = {
        android.R.attr.max,
        2130968618,
        2130969060,
        2130969237,
        2130969252,
        2130969435
    };

    /**
     * These two reuse the generated R.styleable arrays instead of listing their attributes here.
     */
    public static final int[] ScrubberPreference = R.styleable.ScrubberPreference;
    public static final int[] externalDevicePreference = R.styleable.ExternalDevicePreference;
}
