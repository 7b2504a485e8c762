/*
 * A one-method contract for handing over a Bundle together with a name.
 */
package app.analytics;

import android.os.Bundle;

public interface EventBundleHandler {
    void handleBundle(Bundle bundle, String name);
}
