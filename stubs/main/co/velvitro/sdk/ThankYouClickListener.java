// Stand-in for the print shop SDK's (co.velvitro) receipt button: offers the next steps.
package co.velvitro.sdk;

import android.view.View;

class ThankYouClickListener implements View.OnClickListener {
    private final ReceiptActivity activity;

    ThankYouClickListener(ReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ReceiptActivity.showNextStepDialog(activity);
    }
}
