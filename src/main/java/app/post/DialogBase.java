/*
 * Base dialog used by the sign-in and collection-name dialogs. It takes the activity from the
 * AuthConfig, creates a LoadingIndicator, and allows cancelling but not by touches outside the
 * dialog. lockOrientation saves the activity's requested orientation and pins the current portrait
 * or landscape one, and the dismiss listener set here restores the saved value. It also provides
 * dp-to-pixel conversion, a size-capped resizeWindow, and two-line dividers for layouts built in
 * code.
 */
package app.post;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cloud.AuthConfig;
import common.LoadingIndicator;

public class DialogBase extends Dialog {

  public final Activity activity;

  public AuthConfig config;

  /**
   * Requested orientation that the dismiss listener restores.
   */
  public int savedOrientation;

  public final LoadingIndicator loader;

  public DialogBase(@NonNull final AuthConfig config) {
    super(config.activity);
    this.setCanceledOnTouchOutside(false);
    this.setCancelable(true);
    this.config = config;
    activity = config.activity;
    loader = new LoadingIndicator(activity);
    // Used until lockOrientation saves the real value.
    this.savedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    this.setOnDismissListener(
        new DialogInterface.OnDismissListener() {

          @Override
          public final void onDismiss(final DialogInterface dlgInterface) {
            // Runs on each dismissal, so a dialog that never called lockOrientation requests
            // SCREEN_ORIENTATION_SENSOR.
            try {
              final Activity act = activity;
              act.setRequestedOrientation(savedOrientation);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
    );
  }

  /**
   * Converts dp to px using the display density and truncates; e.g. 18 dp at density 2.75 is 49.5,
   * which gives 49.
   */
  public final int dpToPx(int dp) {
    Resources r = activity.getResources();
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, r.getDisplayMetrics());
    return (int) px;
  }

  /**
   * Saves the current requested orientation, then pins the current one while still allowing 180°
   * flips.
   */
  public final void lockOrientation() {
    try {
      final Activity act = activity;
      savedOrientation = act.getRequestedOrientation();
      Configuration configuration = act.getResources().getConfiguration();
      // Only landscape takes the landscape lock; every other configuration value, including
      // undefined, falls into the portrait branch.
      if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Caps the window at 360 x 640 dp, otherwise uses each screen side minus 5%; e.g. a 720 x 1280
   * px screen at density 2 has caps of 720 and 1280, neither exceeded, so the window is 684 x
   * 1216.
   */
  public void resizeWindow() {
    final Context context = activity;
    final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    final int heightMargin = (int) (displayMetrics.heightPixels * 0.05);
    final int widthMargin = (int) (displayMetrics.widthPixels * 0.05);
    final int maxHeight =
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 640.0f, context
            .getResources()
            .getDisplayMetrics());
    final int maxWidth =
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360.0f, context
            .getResources()
            .getDisplayMetrics());
    final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    if (displayMetrics.heightPixels > maxHeight) {
      layoutParams.height = maxHeight;
    } else {
      layoutParams.height = displayMetrics.heightPixels - heightMargin;
    }
    if (displayMetrics.widthPixels > maxWidth) {
      layoutParams.width = maxWidth;
    } else {
      layoutParams.width = displayMetrics.widthPixels - widthMargin;
    }
    getWindow().setAttributes(layoutParams);
  }

  /**
   * Draws one divider as a 1 dp grey line followed by a 1 dp white line in a vertical layout; both
   * views share one LayoutParams.
   */
  public final void addHorizontalDivider(LinearLayout root) {
    final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dpToPx(1));
    final Activity act = activity;
    final ImageView dividerGrey = new ImageView(act);
    dividerGrey.setLayoutParams(dividerParams);
    dividerGrey.setScaleType(ImageView.ScaleType.FIT_XY);
    dividerGrey.setBackgroundColor(Color.parseColor("#bcbcbc"));
    root.addView(dividerGrey);
    final ImageView dividerWhite = new ImageView(act);
    dividerWhite.setLayoutParams(dividerParams);
    dividerWhite.setScaleType(ImageView.ScaleType.FIT_XY);
    dividerWhite.setBackgroundColor(Color.parseColor("#ffffff"));
    root.addView(dividerWhite);
  }

  /**
   * The same two lines turned sideways, 1 dp wide and full height, for horizontal rows such as the
   * button row.
   */
  public final void addVerticalDivider(LinearLayout root) {
    final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dpToPx(1), -1);
    final Activity act = activity;
    final ImageView dividerGrey = new ImageView(act);
    dividerGrey.setLayoutParams(dividerParams);
    dividerGrey.setScaleType(ImageView.ScaleType.FIT_XY);
    dividerGrey.setBackgroundColor(Color.parseColor("#bcbcbc"));
    root.addView(dividerGrey);
    final ImageView dividerWhite = new ImageView(act);
    dividerWhite.setLayoutParams(dividerParams);
    dividerWhite.setScaleType(ImageView.ScaleType.FIT_XY);
    dividerWhite.setBackgroundColor(Color.parseColor("#ffffff"));
    root.addView(dividerWhite);
  }
}
