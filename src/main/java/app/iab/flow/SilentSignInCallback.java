/*
 * Handles the silent sign-in task. On success, and only if the provider reports that it needs an
 * account update, the task result is passed to updateAccount as a GoogleSignInAccount.
 * Unsuccessful tasks are ignored without logging.
 */
package app.iab.flow;

import android.util.Log;

import com.soltenia.iab.playbilling.IabUnlockProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import tasks.TaskListener;
import tasks.TaskResult;

public final class SilentSignInCallback implements TaskListener {

    public final IabUnlockProvider provider;

    public SilentSignInCallback(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override
    public final void onComplete(TaskResult task) {
        if (task.isSuccessful()) {
            Log.d("PlayBilling", "Silent sign-in succeeded");
            if (provider.needsAccountUpdate()) {
                Log.d("PlayBilling", "Silent sign-in updating account info");
                provider.updateAccount((GoogleSignInAccount) task.getResult());
            }
        }
    }
}
