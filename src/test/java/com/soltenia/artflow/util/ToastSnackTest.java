/*
 * Shows a ToastSnack in a host whose content view is a CoordinatorLayout. It checks that the
 * Snackbar it creates is placed in that layout. It also checks that the Snackbar carries the
 * chosen message, is long and is shown or queued.
 */
package com.soltenia.artflow.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.soltenia.artflow.R;
import com.soltenia.util.DialogHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToastSnackTest {

    @Test
    public void showsTheMessageInTheScreensCoordinatorLayout() {
        DialogHost host = Robolectric.setupActivity(DialogHost.class);
        // The coordinator is made the activity's content so the snack has a CoordinatorLayout to
        // attach to.
        CoordinatorLayout coordinator = new CoordinatorLayout(host);
        host.setContentView(coordinator);

        ToastSnack snack = new ToastSnack(host);
        snack.setMessage(R.string.dialog_cancel);
        // A duration of 2 has to become Snackbar.LENGTH_LONG.
        snack.setDuration(2);
        snack.show();
        shadowOf(getMainLooper()).idle();

        assertSame(coordinator, snack.snackbar.getView().getParent());
        assertEquals("Cancel", ((TextView) snack.snackbar.getView().findViewById(R.id.snackbar_text))
                .getText().toString());
        assertEquals(Snackbar.LENGTH_LONG, snack.snackbar.getDuration());
        assertTrue(snack.snackbar.isShownOrQueued());
    }
}
