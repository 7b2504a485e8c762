// Stand-in for the print shop SDK's (co.velvitro) payment success dialog answer: offers the next steps.
package co.velvitro.sdk;

import android.content.DialogInterface;

class SuccessDialogListener implements DialogInterface.OnClickListener {
    private final ReceiptActivity activity;

    SuccessDialogListener(ReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ReceiptActivity.showNextStepDialog(activity);
    }
}
