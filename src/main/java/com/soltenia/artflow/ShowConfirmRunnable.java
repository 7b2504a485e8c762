/*
 * Builds and shows a confirmation dialog for a caller identified by callbackId. It then releases
 * completion, so a thread blocked on that semaphore can continue once showWithTag has returned.
 */
package com.soltenia.artflow;

import android.text.TextUtils;

import com.soltenia.util.ConfirmDialogFragment;

import java.util.concurrent.Semaphore;

public final class ShowConfirmRunnable implements Runnable {
  public final Editor editor;
  public final String title;
  public final long callbackId;
  public final String positiveText;
  public final String negativeText;
  public final Semaphore completion;

  public ShowConfirmRunnable(final Editor editor, final String title, final long callbackId,
      final String positiveText, final String negativeText, final Semaphore completion) {
    this.editor = editor;
    this.title = title;
    this.callbackId = callbackId;
    this.positiveText = positiveText;
    this.negativeText = negativeText;
    this.completion = completion;
  }

  @Override
  public final void run() {
    final ConfirmDialogFragment.ConfirmBuilder dialog
        = new ConfirmDialogFragment.ConfirmBuilder(editor);
    dialog.setDialogId(11)
        .setContent(title);
    // Stored in the dialog arguments so the answer can be routed back by this id.
    dialog.args.putLong("native_callback", callbackId);

    // Null or empty texts leave the builder's own button labels.
    if (!TextUtils.isEmpty(positiveText)) {
      dialog.setPositiveText(positiveText);
    }

    if (!TextUtils.isEmpty(negativeText)) {
      dialog.setNegativeText(negativeText);
    }

    // DismissDialogRunnable looks up this same tag, so it can remove this dialog.
    dialog.showWithTag("native_ui_dialog");

    completion.release();
  }
}
