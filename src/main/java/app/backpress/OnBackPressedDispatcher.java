/*
 * Routes a back press to the most recently added enabled callback, and runs a fallback runnable
 * when no callback is enabled. The lifecycle-bound wrapper adds its callback on ON_START, removes
 * it on ON_STOP and detaches fully on ON_DESTROY. Each cancellable records itself in the
 * callback's cancellables list, so cancelling removes it from both the deque and that list.
 */
package app.backpress;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager$a;
import androidx.lifecycle.j_2;
import androidx.lifecycle.r_2;
import androidx.lifecycle.t_2;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class OnBackPressedDispatcher {
    public final ArrayDeque<OnBackPressedCallback> onBackPressedCallbacks = new ArrayDeque<>();
    @Nullable public final Runnable fallbackAction;

    public OnBackPressedDispatcher(@Nullable Runnable fallbackAction) {
        this.fallbackAction = fallbackAction;
    }

    @MainThread
    public final void onBackPressed() {
        // Walking from the tail means later additions win. Only the first enabled callback runs,
        // and disabled ones are skipped.
        Iterator<OnBackPressedCallback> iterator = onBackPressedCallbacks.descendingIterator();
        while (iterator.hasNext()) {
            OnBackPressedCallback callback = iterator.next();
            if (callback.enabled) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallbackAction != null) {
            fallbackAction.run();
        }
    }

    public final class OnBackPressedCancellable implements Cancellable {
        public final FragmentManager$a callback;

        public OnBackPressedCancellable(FragmentManager$a callback) {
            this.callback = callback;
        }

        @Override
        public final void cancel() {
            // ArrayDeque.remove drops only the first matching entry, so a callback that was added
            // twice stays in the deque once.
            onBackPressedCallbacks.remove(callback);
            callback.cancellables.remove(this);
        }
    }

    public final class LifecycleOnBackPressedCancellable implements r_2, Cancellable {
        public final j_2 lifecycle;
        public final FragmentManager$a callback;
        @Nullable public OnBackPressedCancellable currentCancellable;

        public LifecycleOnBackPressedCancellable(@NonNull j_2 lifecycle,
                @NonNull FragmentManager$a onBackPressedCallback) {
            this.lifecycle = lifecycle;
            this.callback = onBackPressedCallback;
            lifecycle.a(this);
        }
        @Override
        public final void b(@NonNull t_2 source,
                @NonNull j_2.a_2 event) {
            if (event == j_2.a_2.ON_START) {
                // Adding at the tail on each ON_START means a restarted owner's callback again
                // takes precedence over older ones.
                onBackPressedCallbacks.add(callback);
                OnBackPressedCancellable cancellable = new OnBackPressedCancellable(callback);
                callback.cancellables.add(cancellable);
                currentCancellable = cancellable;
            } else if (event == j_2.a_2.ON_STOP) {
                OnBackPressedCancellable cancellable = currentCancellable;
                if (cancellable != null) {
                    cancellable.cancel();
                }
            } else if (event == j_2.a_2.ON_DESTROY) {
                // ON_DESTROY runs the full cancel, which also clears currentCancellable.
                cancel();
            }
        }
        @Override
        public final void cancel() {
            lifecycle.c(this);
            callback.cancellables.remove(this);
            OnBackPressedCancellable cancellable = currentCancellable;
            if (cancellable != null) {
                cancellable.cancel();
                currentCancellable = null;
            }
        }
    }
}
