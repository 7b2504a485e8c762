/*
 * Removes the dialog fragment tagged "native_ui_dialog" from the editor's fragment manager when
 * run, and does nothing if none is attached. State loss is allowed, so the removal can be
 * committed even after the state has been saved.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.app.Fragment;

public final class DismissDialogRunnable implements Runnable {
  public final Editor editor;

  public DismissDialogRunnable(final Editor editor) {
    this.editor = editor;
  }

  @Override
  public final void run() {
    Activity activity = editor;
    Fragment dialog = activity
        .getFragmentManager().findFragmentByTag("native_ui_dialog");

    if (null != dialog) {
      activity.getFragmentManager().beginTransaction()
          .remove(dialog).commitAllowingStateLoss();
    }
  }
}
