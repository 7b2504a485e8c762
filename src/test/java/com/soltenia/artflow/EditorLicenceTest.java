/*
 * Checks the editor's licence prompts: the upgrade dialog, the ad-unlock push that a remote switch
 * controls, and billing callbacks. Each test starts Editor through LaterRun, which presets the run
 * counter and idles the main looper. Calls the engine would make are run on their own thread
 * through LaterRun.fromEngine. Small helpers read the dialog fragment shown under its tag, the
 * feature of the latest "upgreq" analytics event, and the snackbar text. State is shared through
 * the "local_settings.prefs" preferences and ShadowEditor.items, which the upgrade and billing
 * tests clear first, and remoteSwitch writes into ServiceHub's private "active" map.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltenia.util.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import services.ServiceHub;

/** Licence prompts with the unpaid billing stand-in: upgrade, ad push, billing events. */
@RunWith(RobolectricTestRunner.class)
public class EditorLicenceTest {

    /**
     * Pending fragment transactions run first, so a dialog shown just before is already attached;
     * null comes back when nothing carries the tag, which the tests use to assert that no prompt
     * appeared.
     */
    private static AlertDialogFragment prompt(Editor editor) {
        editor.getFragmentManager().executePendingTransactions();
        return (AlertDialogFragment) editor.getFragmentManager().findFragmentByTag("alert_dialog_fragment");
    }

    /**
     * Walks the events newest first, so the feature of the latest upgrade request wins; -1 means
     * no "upgreq" event was logged.
     */
    private static long lastUpgradeFeature(Editor editor) {
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(editor).events;
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).name.equals("upgreq")) return events.get(i).params.getLong("feature");
        }
        return -1;
    }

    /**
     * Null when no snackbar view is attached, so a test can assert that nothing is showing.
     */
    private static String snackText(Editor editor) {
        TextView view = editor.findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void upgradePromptCountsItsShowsOffersDontAskAgainAndBuysNothing() throws Exception {
        // One earlier run skips onboarding and gives the counters a known start.
        Editor editor = LaterRun.launch(1, null).get();
        ShadowEditor.items.clear();
        SharedPreferences local = editor.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
        // Five requests in a row: the stored counter rises by one per show, and only the fifth
        // show has the don't-ask-again checkbox.
        for (int show = 1; show <= 5; show++) {
            LaterRun.fromEngine(() -> editor.requestUpgrade(16));
            AlertDialogFragment upgrade = prompt(editor);
            assertTrue(upgrade instanceof UpgradeDialogFragment);
            assertEquals(show, local.getInt("local.upgrade_req_counter", 0));
            assertEquals(16, lastUpgradeFeature(editor));
            CheckBox dontAsk = upgrade.customView == null ? null : upgrade.customView.findViewById(R.id.daa);
            assertEquals(show == 5, dontAsk != null);
            AlertDialog dialog = (AlertDialog) upgrade.getDialog();
            // The first show buys: billing answers "UNAVAILABLE" and the snackbar reports the
            // redeem failure; later shows are declined, and on the fifth the checkbox is ticked
            // first so the never-ask flag gets stored.
            if (show == 1) {
                assertEquals("Full version", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                LaterRun.idle(100);
                assertEquals(editor.getString(R.string.redeem_failed, "UNAVAILABLE"), snackText(editor));
            } else {
                if (dontAsk != null) dontAsk.setChecked(true);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                LaterRun.idle(10);
            }
        }
        // Once never-ask-again is stored, a sixth request shows no prompt at all.
        assertTrue(local.getBoolean("local.upgrade_never_ask_again", false));
        LaterRun.fromEngine(() -> editor.requestUpgrade(16));
        assertNull(prompt(editor));

        // Four seconds let the earlier snackbar go away, so the text checked after openShop can
        // only come from the shop.
        LaterRun.idle(4000);
        assertNull(snackText(editor));
        LaterRun.fromEngine(editor::openShop);
        LaterRun.idle(100);
        assertEquals(editor.getString(R.string.redeem_failed, "UNAVAILABLE"), snackText(editor));
        // Neither failed purchase added an item.
        assertTrue(ShadowEditor.items.isEmpty());
    }

    /** The ad push's dialog id, or 0 when none was shown; a shown push is closed. */
    private static int pushed(Editor editor) {
        // checkAdPush decides by itself whether the push is due; a null prompt right after it
        // means it was not.
        editor.handler.checkAdPush(editor);
        AlertDialogFragment push = prompt(editor);
        if (push == null) return 0;
        ((DialogFragment) push).dismiss();
        // Idling lets the dismissal finish, so the next check does not find the old fragment under
        // the tag.
        LaterRun.idle(10);
        return push.getDialogId();
    }

    @SuppressWarnings("unchecked")
    private static void remoteSwitch(String key, String value) throws Exception {
        // The values fetched at start are activated on the service's thread first.
        CountDownLatch fetched = new CountDownLatch(1);
        // Blocks until the hub's executor has run this marker task, so the start-up activation has
        // had its turn before the map is written.
        ServiceHub.getInstance().executor.execute(fetched::countDown);
        fetched.await();
        // Writing the private map by reflection makes the next read of the key see the new value
        // without a fetch.
        Field active = ServiceHub.class.getDeclaredField("active");
        active.setAccessible(true);
        ((Map<String, String>) active.get(ServiceHub.getInstance())).put(key, value);
    }

    @Test
    public void promoAndAdPushStayOffWhileTheSwitchIsOffAndTheAdPushKeepsItsConditions() throws Exception {
        // Four earlier runs; both readiness flags must hold, so a missing prompt comes from the
        // switch being off and not from an unfinished start.
        Editor editor = LaterRun.launch(4, null).get();
        assertTrue(editor.handler.isReady() && editor.handler.configReady);
        assertNull(prompt(editor));
        assertEquals(0, pushed(editor));

        SharedPreferences local = editor.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
        remoteSwitch("adunlock_push", "true");
        try {
            // With the switch on, the push shows with dialog id 9 and stores its rationale flag
            // and the time it was shown.
            assertEquals(9, pushed(editor));
            assertTrue(local.getBoolean("local.watch_ad_rationale", false));
            long last = local.getLong("local.watch_ad_push_last", 0);
            // Right after a show the push is not due again.
            assertEquals(0, pushed(editor));
            // Moving the last show 29 hours back (29 × 3,600,000 = 104,400,000 ms) makes it due;
            // this show's arguments ask for the don't-ask-again checkbox.
            local.edit().putLong("local.watch_ad_push_last", last - 29 * 3600_000L).commit();
            editor.handler.checkAdPush(editor);
            assertTrue(prompt(editor).getArguments().getBoolean("arg_confirm_custom_with_daa"));
            ((DialogFragment) prompt(editor)).dismiss();
            LaterRun.idle(10);

            // A stored don't-ask-again blocks the push even when it is due, and so does a run
            // counter of 2; a counter of 3 lets it show again.
            local.edit().putLong("local.watch_ad_push_last", last - 29 * 3600_000L).putBoolean("local.watch_ad_daa", true).commit();
            assertEquals(0, pushed(editor));
            local.edit().putBoolean("local.watch_ad_daa", false).putInt("local.run_counter", 2).commit();
            assertEquals(0, pushed(editor));
            local.edit().putInt("local.run_counter", 3).commit();
            assertEquals(9, pushed(editor));
        } finally {
            // Turns the switch back off in the hub singleton even when an assertion failed.
            remoteSwitch("adunlock_push", "false");
        }
    }

    @Test
    public void billingEventsReachTheEngineAndAskForABackup() {
        Editor editor = LaterRun.launch(1, null).get();
        ShadowEditor.items.clear();
        // The count is read first because the launch itself may already have asked for backups.
        int before = shadowOf(new BackupManager(editor)).getDataChangedCount();
        editor.handler.onItemsAdded("iab", "com.soltenia.artflow.license.basic");
        editor.handler.onItemsRemoved("iab");
        LaterRun.idle(10);
        // An add and a removal reach the engine as "add iab" then "update iab", and each one asks
        // BackupManager for a backup, so the count rises by 2.
        assertEquals(List.of("add iab", "update iab"), ShadowEditor.items);
        assertEquals(before + 2, shadowOf(new BackupManager(editor)).getDataChangedCount());
        assertTrue(editor.handler.isReady());
        assertFalse(editor.isFinishing());
    }
}
