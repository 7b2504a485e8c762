/*
 * Checks the billing facade against the store it reaches in tests, which never completes a sale or
 * accepts a code. Host is an activity that records each listener callback as a string in events,
 * so every test compares the whole call sequence. Results arrive through the main looper, so the
 * tests idle it. Redeem's result also needs the polling waitFor before the check. The last test
 * covers IabUnlock with no ad provider.
 */
package app.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The billing facade reaches the store named in the manifest, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /** A screen like onboarding: shows the connect steps and takes results. */
    public static class Host extends Activity implements BillingManager.Listener {
        /**
         * Callbacks in arrival order; onRedeemFinished adds the result's enum name, for example
         * INVALID_ARG.
         */
        final List<String> events = new ArrayList<>();

        @Override public void setStepDescription(String desc) { events.add("step " + desc); }
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onItemsAdded(String group, String... ids) { events.add("items " + group); }
        @Override public void onRedeemFinished(BillingManager.RedeemResult r) { events.add(r.name()); }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls at most 200 turns of 10 ms until count events have arrived. It never fails by itself,
     * so a timeout shows up as a wrong list in the following assertEquals.
     */
    private static void waitFor(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void connectReportsNoItemsShowsItsStepAndEndsTheActivity() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).create().get();
        Host editor = new Host();
        // There are two managers: onboarding has the activity and no listener, and the second has
        // editor as its listener and is not used again.
        BillingManager onboarding = new BillingManager(host, null);
        new BillingManager(context, editor);
        onboarding.connect(host);
        shadowOf(Looper.getMainLooper()).idle();
        // The step text reaches the activity passed to connect. "connected" reaches editor, the
        // listener of the other manager, and the host activity then finishes.
        assertEquals("[step Connecting to the store…]", host.events.toString());
        assertEquals("[connected]", editor.events.toString());
        assertTrue(host.isFinishing());
    }

    @Test
    public void purchaseIsNotMadeAndRestoreFindsNothing() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).create().get();
        BillingManager billing = new BillingManager(context, host);
        // Purchase then restore: the results come back in that order, UNAVAILABLE then
        // PURCHASES_NOT_FOUND.
        billing.purchase(host, "com.soltenia.artflow.license.basic");
        billing.restore();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[UNAVAILABLE, PURCHASES_NOT_FOUND]", host.events.toString());
    }

    @Test
    public void redeemIsOfferedAndRefusesTheCode() throws Exception {
        Host host = new Host();
        BillingManager billing = new BillingManager(context, host);
        assertTrue(billing.isRedeemSupported());
        // Redeem is offered, but the code is refused as INVALID_ARG.
        billing.redeem("ABC123");
        waitFor(host.events, 1);
        assertEquals("[INVALID_ARG]", host.events.toString());
        // SettingsActivity shows its invalid-code message for ordinal 3.
        assertEquals(3, BillingManager.RedeemResult.INVALID_ARG.ordinal());
    }

    @Test
    public void noAdProviderMeansNoAd() {
        // Without an ad provider, IabUnlock reports itself unavailable.
        assertFalse(new IabUnlock(context, null).isAvailable());
    }
}
