/*
 * Hides the soft keyboard on any editor action and consumes the action by returning true.
 */
package com.soltenia.artflow;

import android.view.KeyEvent;
import android.widget.TextView;

public final class NewImageEditorListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        UiUtils.hideSoftInput(v);
        return true;
    }
}
