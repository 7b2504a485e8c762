package com.soltenia.artflow;

import android.app.Service;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.soltenia.licensing.CouponRedeemTask;
import com.soltenia.licensing.LicenseCheckTask;
import com.soltenia.licensing.LicenseClient;
import com.soltenia.artflow.license.LicenseCallback;
import com.soltenia.artflow.license.LicenseChecker;
import com.soltenia.artflow.license.LicenseManager;

/** Service that runs license checks and coupon code redemptions. Two requests are handled:
 * checking the current license and redeeming a coupon code.
 */
public class LicensingService extends Service {

    LicenseClient licenseClient;
    LicenseChecker couponClient;
    BackupManager backupManager;

    /** Lock object
     *
     */
    Object lock = new Object();

    /** Creates and initializes new instance of licensing service
     *
     */
    @Override
    public void onCreate() {

        licenseClient = new LicenseClient(this, "ArtFlow", "com.soltenia.coupons_preferences");
        couponClient = LicenseManager.getInstance(this);
        backupManager = new BackupManager(this);
    }

    @Override
    public void onDestroy() {

        if (couponClient != null) couponClient.release();
        super.onDestroy();
    }

    /** Executes service requests (license check and coupon code redemption)
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Codes -1000 and -1001 match the static start helpers below. A missing extra yields
            // -1 and hits the default branch.
            switch (intent.getIntExtra("REQUEST", -1)) {
                // license check
                case -1000: {
                    // The callback keeps the request intent, so replies can reach its REPLY_TO
                    // messenger.
                    LicenseCheckCallback callback = new LicenseCheckCallback(this, intent, startId);
                    // The same callback object is handed to both checks.
                    couponClient.checkLicense((LicenseCallback) callback);
                    licenseClient.executor.execute(new LicenseCheckTask(licenseClient, callback));
                }
                break;

                // coupon redemption
                case -1001: {
                    // use the given account, otherwise flag that an account is needed
                    if (intent.hasExtra("ACCOUNT")) {
                        // The ACCOUNT extra is present only when the caller passed a non-null
                        // account.
                        licenseClient.setAccount(intent.getStringExtra("ACCOUNT"));
                    } else if (licenseClient.getAccount() == null) {
                        licenseClient.getAccount();
                        licenseClient.needsAccount = true;
                    }

                    String coupon = intent.getStringExtra("COUPON");
                    CouponRedeemCallback callback = new CouponRedeemCallback(this, intent, startId);
                    licenseClient.executor.execute(new CouponRedeemTask(licenseClient, callback, coupon));
                }
                break;

                default: {
                    Log.e("ArtFlow::Java::LicensingService", "Invalid request code! " + intent.getIntExtra("REQUEST", -1));
                }
            }
        }

        // Not redelivered if the process is killed; callers have to start the request again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** Starts license check request
     * @param context current context
     * @param target handler to receive the reply message, or null.
     */
    public static void startLicenseCheck(Context context, Handler target) {

        Intent intent = new Intent(context, LicensingService.class);
        intent.putExtra("REQUEST", -1000);
        // Without a target no reply is sent.
        if (target != null) intent.putExtra("REPLY_TO", new Messenger(target));
        context.startService(intent);
    }

    /** Starts coupon code redemption.
     * @param context current context
     * @param couponCode Coupon code to redeem
     * @param account account to register coupon redemption with, or null
     * @param target handler to receive the reply message, or null.
     */
    public static void startCouponRedeem(Context context, String couponCode, String account, Handler target) {

        Intent intent = new Intent(context, LicensingService.class);
        intent.putExtra("REQUEST", -1001);
        intent.putExtra("COUPON", couponCode);
        if (target != null) intent.putExtra("REPLY_TO", new Messenger(target));
        if (account != null) intent.putExtra("ACCOUNT", account);

        context.startService(intent);
    }

    static void sendReply(Intent request, int what, int arg1, int arg2, Object obj) {

        // Requests without REPLY_TO get no reply. A send failure, e.g. when the receiving process
        // is gone, is only logged.
        Messenger replyTo = request.getParcelableExtra("REPLY_TO");
        if (replyTo != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;

            try {
                replyTo.send(msg);
            } catch (Throwable t) {
                Log.e("ArtFlow::Java::LicensingService", "Cannot send reply message", t);
            }
        }
    }
}
