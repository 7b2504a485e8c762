/*
 * Static helpers for the soft keyboard, keyboard detection, touch hit tests, immersive system UI
 * and a busy-message dialog. showBusyMessage adds a non-cancelable BusyMessage fragment under
 * "progress_fragment_tag". dismissBusyMessage later finds it by that tag on the UI thread and
 * dismisses it. hideSystemUi applies immersive flags to the window and, for FocusListenerHost
 * activities, installs a SystemUiFocusListener that reapplies them.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltenia.util.DialogFragmentCompat;

public final class UiUtils {
  /**
   * Hides the input method for the view's window. Turning focusability off drops the view's focus;
   * touch-mode focusability is then turned back on so a later tap can focus the view again.
   */
  public static void hideSoftInput(final View view) {
    ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(view.getWindowToken(), 0);
    view.setFocusable(false);
    view.setFocusableInTouchMode(true);
  }

  /**
   * Returns true as soon as any physical device reports an alphabetic keyboard. Otherwise it falls
   * back to whether the key map has the given key code.
   */
  public static boolean hasHardwareKeyboard(final int keyType) {
    for (final int deviceId : InputDevice.getDeviceIds()) {
      final InputDevice input = InputDevice.getDevice(deviceId);

      if (!input.isVirtual() && InputDevice.KEYBOARD_TYPE_ALPHABETIC == input.getKeyboardType()) {
        return true;
      }
    }

    return KeyCharacterMap.deviceHasKey(keyType);
  }

  /**
   * Posted to the UI thread, so it can be called from any thread.
   */
  public static void dismissBusyMessage(final Activity activity) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        FragmentManager manager = activity.getFragmentManager();

        try {
          // Runs a pending add from showBusyMessage first, so the fragment can be found by tag.
          // Failures here are ignored and the lookup still runs.
          manager.executePendingTransactions();
        } catch (Throwable ignored) { }

        DialogFragment progress = (DialogFragment) manager.findFragmentByTag("progress_fragment_tag");

        // If no busy message is shown there is nothing to do. State loss is allowed so dismissal
        // still works after the state was saved.
        if (null != progress) {
          progress.dismissAllowingStateLoss();
        }
      }
    });
  }

  /**
   * Uses the same flag set as SystemUiFocusListener and also attaches a visibility listener.
   */
  public static void hideSystemUi(final Activity activity) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        decorView.setOnSystemUiVisibilityChangeListener(
            new ImmersiveModeListener(decorView));

        if (activity instanceof FocusListenerHost) {
          ((FocusListenerHost) activity).setFocusListener(new SystemUiFocusListener());
        }
      }
    });
  }

  /**
   * Compares raw screen coordinates with the view's position on screen, and the edges count as
   * outside. Example: a 50x40 view at (100, 200) contains (120, 220) but not (100, 220) or (150,
   * 220).
   */
  public static boolean isTouchInside(final View view, final MotionEvent touchEvent) {
    int[] location = new int[] { 0, 0 };
    view.getLocationOnScreen(location);
    final float x = touchEvent.getRawX();
    final float y = touchEvent.getRawY();
    final float left = location[0];
    final float top = location[1];
    final float width = view.getWidth();
    final float height = view.getHeight();

    return (x > left) && (x < (left + width)) && (y > top) && (y < (top + height));
  }

  /**
   * Stores only the resource id, which BusyMessage reads in onStart. State loss is allowed, so the
   * add commits even after the state was saved.
   */
  public static void showBusyMessage(final Activity activity, final int messageResId) {
    final Bundle args = new Bundle();
    args.putInt("arg_progress_message_res", messageResId);
    final BusyMessage progress = new BusyMessage();
    progress.setArguments(args);
    progress.setCancelable(false);
    final FragmentManager manager = activity.getFragmentManager();
    final FragmentTransaction tx = manager.beginTransaction();
    tx.add(progress, "progress_fragment_tag");
    tx.commitAllowingStateLoss();
  }

  public interface FocusListenerHost {
    void setFocusListener(SystemUiFocusListener listener);
  }

  /**
   * Progress dialog whose text comes from a CharSequence argument if one is present, and otherwise
   * from a string resource id. Cancelling it throws; showBusyMessage makes it non-cancelable.
   */
  public static class BusyMessage extends DialogFragmentCompat {
    @Override
    public final void onCancel(final DialogInterface dialog) {
      super.onCancel(dialog);
      throw new AndroidRuntimeException("Busy message canceled");
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setView(R.layout.fragment_progressbar);
      final AlertDialog alertDialog = builder.create();

      // The dialog starts unfocusable and keeps the screen on while shown.
      alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(final DialogInterface dialog) {
          // On show, the dialog copies the activity's system UI visibility so immersive flags
          // carry over, and only then becomes focusable. Once detached from the activity, nothing
          // changes.
          final Activity activity = getActivity();

          if (null != activity) {
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(
                activity.getWindow().getDecorView().getSystemUiVisibility());
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          }
        }
      });

      return alertDialog;
    }

    @Override
    public final void onStart() {
      super.onStart();
      if (null != getDialog()) {
        final TextView message = getDialog().findViewById(R.id.progress_message);
        final CharSequence caption = getArguments().getCharSequence("arg_progress_message");

        // A caption argument takes precedence over the resource id.
        if (null != caption) {
          message.setText(caption);
        } else {
          message.setText(getArguments().getInt("arg_progress_message_res"));
        }
      }
    }
  }
}
