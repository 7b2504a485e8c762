/*
 * Activity that hosts the two flows needing one: it launches a purchase PendingIntent and reports
 * the result to Processor, or runs SignInHelper to sign in.
 */
package com.soltenia.iab.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public class Proxy extends Activity {

    /**
     * Back is swallowed so the activity stays until its flow finishes it.
     */
    @Override
    public void onBackPressed() {
        /* disable Back button */
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, requestCode, data);

        switch (requestCode) {
            // Forwards the purchase result code and the result extras to Processor as
            // PURCHASE_RESPONSE, then closes; other request codes are ignored.
            case 2: // REQUEST_PURCHASE
                Intent purchaseResponse = new Intent(this, Processor.class)
                        .setAction("com.soltenia.iab.play.action.PURCHASE_RESPONSE")
                        .putExtra("com.soltenia.iab.play.extra.RESULT_CODE", resultCode);
                if (data != null)
                    purchaseResponse.putExtra("com.soltenia.iab.play.extra.RESPONSE_DATA", data.getExtras());
                startService(purchaseResponse);

                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        switch (getIntent().getAction()) {
            case "com.soltenia.iab.play.action.PURCHASE":
                PendingIntent purchase = getIntent().getParcelableExtra("com.soltenia.iab.play.extra.PENDING_INTENT");
                try {
                    startIntentSenderForResult(purchase.getIntentSender(), 2, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    // On a send failure Processor still gets PURCHASE_RESPONSE, but without
                    // RESULT_CODE, and the activity closes.
                    startService(new Intent(this, Processor.class).setAction("com.soltenia.iab.play.action.PURCHASE_RESPONSE"));
                    finish();
                }
                break;
            case "com.soltenia.iab.play.action.SIGN_IN":
                // SignInHelper finishes this activity after it broadcasts SIGNED_IN.
                SignInHelper.attach(this, getIntent().getBooleanExtra("com.soltenia.iab.play.extra.ONBOARDING", false));
                break;
        }
    }
}
