/*
 * Walks the busy message that UiUtils shows on a DialogHost from start to dismissal: the dialog
 * under progress_fragment_tag carries the message resource, ProgressRunnable and
 * ProgressTextUpdater set its bar and text, and dismissBusyMessage removes the fragment.
 */
package com.soltenia.artflow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.soltenia.artflow.widget.BusyIndicatorView;
import com.soltenia.util.DialogHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusyMessageTest {

    @Test
    public void busyMessageShowsItsProgressAndGoes() {
        DialogHost host = Robolectric.setupActivity(DialogHost.class);
        UiUtils.showBusyMessage(host, R.string.dialog_ok);
        Dialog dialog = host.dialog("progress_fragment_tag");
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.progress_message)).getText().toString());

        new ProgressRunnable(host, 0.4f).run();
        new ProgressTextUpdater(host, "40%").run();
        shadowOf(getMainLooper()).idle();
        assertEquals(0.4f, ((BusyIndicatorView) dialog.findViewById(R.id.progress)).getProgress(), 0f);
        assertEquals("40%", ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString());

        new ProgressRunnable(host, 1.5f).run();
        // A progress of 1.5 reads back as 1, so progress is capped. No idle comes before this
        // check, so the capped value must already be set when run() returns.
        assertEquals(1f, ((BusyIndicatorView) dialog.findViewById(R.id.progress)).getProgress(), 0f);

        UiUtils.dismissBusyMessage(host);
        shadowOf(getMainLooper()).idle();
        // Idling the looper and executing pending transactions lets the removal take effect before
        // the tag lookup.
        host.getFragmentManager().executePendingTransactions();
        assertNull(host.getFragmentManager().findFragmentByTag("progress_fragment_tag"));
    }
}
