// Part of the remote configuration stand-in (see ServiceHub): once both of the hub's caches are
// read, makes their values active.
package services;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

public final class ServiceTaskListener implements OnCompleteListener<Void> {
    private final ServiceHub hub;
    private final Task<Map<String, String>> defaults;
    private final Task<Map<String, String>> fetched;

    public ServiceTaskListener(ServiceHub hub, Task<Map<String, String>> defaults,
            Task<Map<String, String>> fetched) {
        this.hub = hub;
        this.defaults = defaults;
        this.fetched = fetched;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) hub.activate(defaults.getResult(), fetched.getResult());
    }
}
