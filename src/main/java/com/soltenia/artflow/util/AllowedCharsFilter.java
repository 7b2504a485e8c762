/*
 * Input filter that keeps only characters found in a given string and drops every other typed
 * character.
 */
package com.soltenia.artflow.util;

import android.text.LoginFilter;

/**
 * Allows input of specific characters, only.
 */
public final class AllowedCharsFilter extends LoginFilter.UsernameFilterGeneric {
    public final String allowedChars;

    public AllowedCharsFilter(String allowedChars) {
        super();
        this.allowedChars = allowedChars;
    }

    @Override
    public final boolean isAllowed(char c) {
        // Linear search through the allowed string for each typed character.
        return allowedChars.indexOf(c) >= 0;
    }
}
