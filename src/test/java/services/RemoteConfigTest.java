/*
 * Checks the start-up path of ServiceHub. After initialize, a dispatcher listener waits for both
 * cached tasks and hands them to ServiceTaskListener; once that has run, every remote switch must
 * read false. A second test checks that FirebaseAnalytics keeps user properties and logged events
 * in fields the test can read.
 */
package services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** Remote switches stay off; analytics keeps what the app logs. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void switchesAreOffOnceTheConfigIsActive() throws Exception {
        ServiceHub hub = ServiceHub.getInstance();
        hub.initialize();
        AtomicBoolean activated = new AtomicBoolean();
        // What Editor's handler does when the dispatcher reports the start-up check.
        hub.getDispatcher().addListener(checked -> {
            Task config = hub.configCache.get();
            Task services = hub.servicesCache.get();
            // The flag is set by a listener added after ServiceTaskListener on the same executor,
            // which marks the end of the check.
            Tasks.whenAll(config, services).addOnCompleteListener(hub.executor,
                    new ServiceTaskListener(hub, config, services))
                    .addOnCompleteListener(hub.executor, t -> activated.set(true));
        });
        // Polls up to 200 times, 10 ms apart, for about two seconds in all, idling the main looper
        // each time so work posted there can run.
        for (int i = 0; i < 200 && !activated.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activated.get());
        for (String key : new String[] {"adunlock_active", "adunlock_push", "promo_active"}) {
            assertFalse(key, hub.getBoolean(key));
        }
        // checkEnabled must agree with getBoolean for the push switch.
        assertFalse(hub.checkEnabled("adunlock_push"));
    }

    @Test
    public void analyticsKeepsEventsAndUserProperties() {
        FirebaseAnalytics analytics =
                FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        analytics.setUserProperty("run_counter", "3");
        analytics.logEvent("upgreq_purchase", null);
        // The last element of events is the one just logged.
        assertTrue("3".equals(analytics.userProperties.get("run_counter")));
        assertTrue("upgreq_purchase".equals(
                analytics.events.get(analytics.events.size() - 1).name));
    }
}
