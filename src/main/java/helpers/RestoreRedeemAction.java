package helpers;

import app.unlock.BillingManager;

import com.soltenia.artflow.R;
import com.soltenia.artflow.settings.SettingsActivity;

/**
 * Tells the result of "restore purchases" that added nothing. Purchases that were found arrive
 * as added items instead and refresh the licence row.
 */
public final class RestoreRedeemAction implements SettingsActivity.RedeemListener {
    public final SettingsActivity.SettingsFragment fragment;

    public RestoreRedeemAction(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRedeemResult(BillingManager.RedeemResult result) {
        switch (result) {
            case PURCHASES_NOT_FOUND:
                fragment.showSnackbar(R.string.restore_not_found);
                break;
            case CANCEL:
                break;
            default:
                fragment.showSnackbar(R.string.restore_failed);
                break;
        }
    }
}
