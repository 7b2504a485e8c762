// Stand-in for the print shop SDK's (co.velvitro) answer of the receipt's next-step dialog: order
// more (0), back to design (1), back to the app (2).
package co.velvitro.sdk;

import android.content.DialogInterface;

class NextStepClickListener implements DialogInterface.OnClickListener {
    private final ReceiptActivity activity;

    NextStepClickListener(ReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            ReceiptActivity.orderMore(activity);
        } else if (which == 1) {
            ReceiptActivity.backToDesign(activity);
        } else {
            ReceiptActivity.backToApp(activity);
        }
    }
}
