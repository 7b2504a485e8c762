/*
 * Handles the dialog's cancel button by handing error code 8000 and the dialog's resultCallback to
 * an ApiRequestThread, as the dialog's own OnCancelListener does, then dismissing the dialog.
 */
package app.post;

import android.view.View;

import cloud.ApiError;
import cloud.AuthConfig;
import api.ApiRequestThread;
import api2.ResponseType;

public final class CancelClickListener implements View.OnClickListener {

    public final PostDialog dialog;

    public CancelClickListener(final PostDialog dialog_) {
        dialog = dialog_;
    }

    @Override
    public final void onClick(final View view) {

        final ApiError error = new ApiError(8000, "The post dialog is canceled.");
        final ResponseType responseType = ResponseType.ARTWORK;
        final AuthConfig authConfig = dialog.config;
        new ApiRequestThread(authConfig.activity, error, responseType, dialog.resultCallback).start();

        dialog.dismiss();
    }
}
