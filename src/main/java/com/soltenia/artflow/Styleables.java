package com.soltenia.artflow;

/**
 * Constant int arrays grouped by widget kind; the arrays are public and can be modified by any
 * caller.
 */
public final class Styleables {

    public static final int[] sliderAttrs = {
        16843173,
        2130969061,
        2130969062,
        2130969063
    };
    public static final int[] switchAttrs = {
        16843039,
        16843040
    };
    public static final int[] chipAttrs = {
        2130968917,
        2130968918
    };
    public static final int[] textAttrs = {
        16842754,
        16842960,
        16843156,
        16843233
    };
    public static final int[] dialogAttrs = {
        16842931,
        2130968971,
        2130968972,
        2130969618,
        2130969619
    };
    public static final int[] spinnerAttrs = {
        2130969447,
        2130969449
    };
    public static final int[] tabAttrs = {
        16842927,
        2130969054,
        2130969058,
        2130969394
    };
    public static final int[] bottomSheetAttrs = {
        16843062,
        2130968618,
        2130969060,
        2130969237,
        2130969252,
        2130969435
    };

    public static final int[] ScrubberPreference = R.styleable.ScrubberPreference;
    public static final int[] externalDevicePreference = R.styleable.ExternalDevicePreference;
}
