/*
 * Upgrade prompt that logs Firebase Analytics events for showing, continuing, watching an ad and
 * cancelling. It keeps its counters and choices in the "local_settings.prefs" shared preferences.
 * The builder decodes feature flags into the message and an optional watch-ad button. showWithTag
 * counts how often the prompt was shown and, past a limit, sets the "arg_confirm_custom_with_daa"
 * argument. The fragment records the ad click and, on dismiss, the don't-ask-again state.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;

import com.soltenia.util.ConfirmDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class UpgradeDialogFragment extends ConfirmDialogFragment {
  public static final int DEFAULT_FLAGS = 0;

  @Override
  public final void onCancel(final DialogInterface dialog) {
    super.onCancel(dialog);
    final Context context = getActivity();
    final Bundle params = new Bundle();
    // The checkbox state is logged as 1 or 0.
    params.putLong("disable", isDontAskAgainChecked() ? 1 : 0);
    FirebaseAnalytics.getInstance(context).logEvent("upgreq_cancel", params);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    final Context context = getActivity();

    // The neutral button exists only when the builder added the watch-ad text. Clicking it saves a
    // flag that raises the show limit in showWithTag from 3 to 5.
    if (DialogInterface.BUTTON_NEUTRAL == which) {
      PreferenceManager.getDefaultSharedPreferences(context);
      final SharedPreferences prefs = context.getSharedPreferences("local_settings.prefs",
          Context.MODE_PRIVATE);
      prefs.edit().putBoolean("local.upgrade_watch_ad_clicked", true).apply();
      FirebaseAnalytics.getInstance(context).logEvent("upgreq_watch_ad", null);
    } else if (DialogInterface.BUTTON_POSITIVE == which) {
      FirebaseAnalytics.getInstance(context).logEvent("upgreq_continue", null);
    }

    super.onClick(dialog, which);
  }

  @Override
  public final void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);
    final Context context = getActivity();

    // getActivity can be null once the fragment is detached, and then the preference write is
    // skipped.
    if (null != context) {
      PreferenceManager.getDefaultSharedPreferences(context);
      final SharedPreferences prefs = context.getSharedPreferences("local_settings.prefs",
          Context.MODE_PRIVATE);
      final boolean checked = isDontAskAgainChecked();
      // Written on every dismiss, so unticking the box clears an earlier true.
      prefs.edit().putBoolean("local.upgrade_never_ask_again", checked).apply();
    }
  }

  public static final class UpgradeDialogBuilder extends ConfirmBuilder {
    public UpgradeDialogBuilder(final Activity activity, final int featureFlags) {
      super(activity);
      final String title = this.activity.getString(R.string.features_dialog_title);
      this.args.putCharSequence("arg_dialog_title", title);
      setPositiveTextRes(R.string.features_continue_button);
      setNegativeTextRes(R.string.features_cancel_button);

      // Clears bit 0x1000000, which only marks whether the ad unlock is allowed; the remaining
      // bits identify the feature.
      final int feature = featureFlags & 0xfeffffff; // excl. upgrade dialog flags
      // Example: 0x1000001 leaves feature 1 with the bit set, so the ad button is offered;
      // 0x1000002 or plain 1 does not offer it.
      final boolean canBeAdUnlocked
          = 1 == feature && 0 != (featureFlags & 0x1000000);

      args.putInt("arg_upgrade_request_feature", feature);
      String content = activity.getString(
          R.string.features_dialog_message, activity.getString(R.string.upgrade_now));

      if (canBeAdUnlocked) {
        content += activity.getString(R.string.features_dialog_message_bg_addon);
        String neutralButton = this.activity.getString(R.string.watch_ad_button);
        this.args.putCharSequence("arg_dialog_neutral_text", neutralButton);
      }

      setContent(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public final void showWithTag(final String tag) {
      final Context context = activity;
      PreferenceManager.getDefaultSharedPreferences(context);
      final SharedPreferences prefs = context.getSharedPreferences("local_settings.prefs",
          Context.MODE_PRIVATE);
      // counter is the count before this showing; it is logged as "try" and then incremented.
      final int counter = prefs.getInt("local.upgrade_req_counter", 0);
      final boolean adClicked = prefs.getBoolean("local.upgrade_watch_ad_clicked",
          false);
      prefs.edit().putInt("local.upgrade_req_counter", counter + 1).apply();
      final int limit = adClicked ? 5 : 3;

      // Example with no ad click: showings with counter 0 to 3 are plain, and from counter 4 (the
      // fifth showing) the flag is set. After an ad click it is set from counter 6.
      if (counter > limit) {
        this.args.putBoolean("arg_confirm_custom_with_daa", true);
      }

      super.showWithTag(tag);
      final Bundle params = new Bundle();
      params.putLong("try", counter);
      params.putLong("feature", args.getInt("arg_upgrade_request_feature"));
      FirebaseAnalytics.getInstance(context).logEvent("upgreq", params);
    }
  }
}
