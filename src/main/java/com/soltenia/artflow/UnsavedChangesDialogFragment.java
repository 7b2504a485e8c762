/*
 * Asks what to do with unsaved changes through a list with save, an optional copy, and discard
 * items. The builder fills the list from one of two resource tables and records in the arguments
 * whether copy is shown. onClick uses that flag to turn list positions into fixed action ids
 * before passing them on.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.AndroidRuntimeException;

import com.soltenia.util.AlertDialogFragment;

public class UnsavedChangesDialogFragment extends AlertDialogFragment {
  /**
   * Row 0 holds the item labels and row 1 the matching icons; both rows must keep the same length
   * and order.
   */
  public static final int[][] SAVE_COPY_OPTIONS = new int[][] {
      new int[] {
          R.string.unsaved_changes_action_save,
          R.string.unsaved_changes_action_copy,
          R.string.unsaved_changes_action_discard
      },
      new int[] {
          R.drawable.ic_save_24dp,
          R.drawable.ic_copy_24dp,
          R.drawable.ic_delete_24dp
      }
  };
  public static final int[][] NO_SAVE_COPY_OPTIONS = new int[][] {
      new int[] {
          R.string.unsaved_changes_action_save,
          R.string.unsaved_changes_action_discard
      },
      new int[] {
          R.drawable.ic_save_24dp,
          R.drawable.ic_delete_24dp
      }
  };

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // Non-negative values are list positions. Negative values, such as the dialog button
    // constants, go through unchanged.
    if (which >= 0) {
      boolean saveCopy = getArguments().getBoolean("arg_unsaved_changes_save_copy_enabled");

      // With copy shown, positions map to save 1, copy 2 and discard 3.
      if (saveCopy) {
        switch (which) {
          case 0 : {
            super.onClick(dialog, 1);
            break;
          }
          case 1 : {
            super.onClick(dialog, 2);
            break;
          }
          case 2 : {
            super.onClick(dialog, 3);
            break;
          }
          default : throw new AndroidRuntimeException("Invalid item id " + which);
        }
      } else {
        // Without copy, position 1 is discard, so it still maps to 3 and handlers see the same
        // ids.
        switch (which) {
          case 0 : {
            super.onClick(dialog, 1);
            break;
          }
          case 1 : {
            super.onClick(dialog, 3);
            break;
          }
          default : throw new AndroidRuntimeException("Invalid item id " + which);
        }
      }
    } else {
      super.onClick(dialog, which);
    }
  }

  public static final class UnsavedChangesDialogBuilder
      extends AlertDialogFragment.Builder<UnsavedChangesDialogBuilder> {

    /**
     * Copy is off by default; setSaveCopyEnabled(true) swaps the items and the flag.
     */
    public UnsavedChangesDialogBuilder(final Activity activity) {
      super(activity);
      setTheme(R.style.ImagePickerDialogTheme);
      setSaveCopyEnabled(false);
    }

    public final void setSaveCopyEnabled(final boolean enabled) {
      if (enabled) {
        setItems(SAVE_COPY_OPTIONS[0], SAVE_COPY_OPTIONS[1]);
      } else {
        setItems(NO_SAVE_COPY_OPTIONS[0], NO_SAVE_COPY_OPTIONS[1]);
      }

      args.putBoolean("arg_unsaved_changes_save_copy_enabled", enabled);
    }
  }

}
