/*
 * Preference whose value is a key combination kept in the ShortcutsManager key bindings rather
 * than in shared preferences. Its Dialog fragment loads the current binding, turns key events into
 * a packed long, and shows the shortcut label plus any other action already using it. On
 * confirmation it saves directly, or, when another action owns the combination, asks whether to
 * take it over. The summary always reads the binding back from the manager.
 */
package com.soltenia.artflow.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import android.app.AlertDialog;

import androidx.core.content.ContextCompat;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragment;

import com.soltenia.artflow.ShortcutsManager;

/**
 * Dialog preference that captures a key combination and stores it in ShortcutsManager.keyBindings
 * under this preference's key.
 */
public class ShortcutPreference extends DialogPreference {
	
	public ShortcutPreference(Context context) {
		super(context);
		setupDefaults();
	}

	public ShortcutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupDefaults();
	}

	public ShortcutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupDefaults();
	}
			
	public ShortcutPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setupDefaults();
	}

	/**
	 * Capture dialog. combination holds the committed shortcut, and pendingCombination holds a
	 * modifier-only combination shown while modifiers are held; NONE (0) means empty in both.
	 */
	public static class Dialog extends PreferenceDialogFragment
		        implements DialogInterface.OnKeyListener {

		public static final int NONE = 0;
		public TextView keyView;
		public TextView conflictView;
		public int defaultColor;
		public long combination;
		public long pendingCombination;

		@Override
		public void onBindDialogView(final View v) {
			super.onBindDialogView(v);
			keyView = (TextView) v.findViewById(com.soltenia.artflow.R.id.key);
			conflictView = (TextView) v.findViewById(com.soltenia.artflow.R.id.conflict);
			// The text color before any conflict is kept so updateDisplay can restore it after
			// showing the conflict color.
			defaultColor = conflictView.getCurrentTextColor();
			final View clearView = v.findViewById(com.soltenia.artflow.R.id.clear);
			clearView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clear empties both combinations without closing the dialog; confirming
					// afterwards removes the binding.
					combination = pendingCombination = NONE;
					updateDisplay();
				}
			});
			updateDisplay();
		}

		@Override
		public void onDialogClosed(boolean positiveResult) {
			if (positiveResult) {
				saveShortcut((ShortcutPreference) getPreference(), combination);
			}
		}

		public void onConfirm() {
			// Looks up which action owns the combination. No owner, or this preference's own key,
			// means nothing else would be overwritten.
			final String key = ShortcutsManager.getInstance()
					.findActionByShortcut(combination);
			if (key == null || key.equals(getPreference().getKey())) {
				saveShortcut((ShortcutPreference) getPreference(), combination);
				dismiss();
			} else { // Conflicting shortcut, ask to replace
				// The message names the action that now owns the shortcut and this preference.
				// Cancel clears the capture, while OK moves the shortcut here and unbinds the
				// other action.
				final String conflict = getActivity().getString(com.soltenia.artflow.R.string.shortcut_replace_question,
						getPreference().getPreferenceManager().getPreferenceScreen().findPreference(key).getTitle(),
						getPreference().getTitle());
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(conflict);
				builder.setNegativeButton(com.soltenia.artflow.R.string.dialog_cancel, new ShortcutClearListener(this));
				builder.setPositiveButton(com.soltenia.artflow.R.string.dialog_ok, new ShortcutReplaceListener(this, key));
				builder.create().show();
			}
		}

		/**
		 * Resets the hint and its color, then shows pending modifiers ahead of the committed
		 * combination. A conflict note appears only for a committed combination that another
		 * action owns. For example, while Ctrl is held the key view shows the Ctrl label even
		 * after a full combination was captured.
		 */
		public void updateDisplay() {
			conflictView.setText(com.soltenia.artflow.R.string.shortcut_press_keys);
			conflictView.setTextColor(defaultColor);
			keyView.setText(null);
			if (NONE != pendingCombination) {
				keyView.setText(ShortcutsManager.getShortcutLabel(getActivity(), pendingCombination));
			} else if (NONE != combination) {
				keyView.setText(ShortcutsManager.getShortcutLabel(getActivity(), combination));
				final String action = ShortcutsManager.getInstance()
						.findActionByShortcut(combination);
				if (action != null && !action.equals(getPreference().getKey())) {
					conflictView.setText(getActivity().getString(com.soltenia.artflow.R.string.shortcut_in_use, 
							getPreference().getPreferenceManager().getPreferenceScreen().findPreference(action)
								.getTitle()));
					conflictView.setTextColor(ContextCompat.getColor(getActivity(), 
							com.soltenia.artflow.R.color.shortcut_conflict_text));
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// After recreation, the captured but unsaved combination comes back from the bundle.
			// On first creation it starts from the stored binding, or 0 when the key is unbound.
			if (savedInstanceState != null) {
				combination = savedInstanceState.getLong("state_key_comb", combination);
			} else {
				final ShortcutPreference shortcutPref = (ShortcutPreference) getPreference();
				final Long binding = (Long) ShortcutsManager.getInstance()
						.keyBindings.get(shortcutPref.getKey());
				combination = binding == null ? 0L : binding;
			}
			// Modifier-only input is not kept across recreation.
			pendingCombination = NONE;
		}

		@NonNull
		@Override
		public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
			android.app.Dialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
			dialog.setOnKeyListener(this);
            // The positive button's listener is replaced once the dialog shows, so OK runs
            // onConfirm and can leave the dialog open for the conflict prompt instead of closing
            // it at once.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onConfirm();
                                }
                            }
                    );
                }
            });
			return dialog;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Repeats past the first, system keys, and events with Meta or Sym state are passed on
			// unhandled.
			if (event.getRepeatCount() > 1) {
				return false;
			}
			if (event.isSystem()) {
				return false;
			}
			
			if (event.isMetaPressed() || event.isSymPressed()) {
				return false;
			}

			// These keys keep their normal behavior, so Back can still close the dialog.
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_HOME:
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_CALL:
				case KeyEvent.KEYCODE_ENDCALL:
					return false;
			}

			if (KeyEvent.ACTION_DOWN == event.getAction()) {
				// Plain Escape falls through to the dialog's own handling, plain Enter confirms,
				// and plain Delete clears the capture.
				if (KeyEvent.KEYCODE_ESCAPE == keyCode && event.hasNoModifiers()) {
					return false;
				} else if (KeyEvent.KEYCODE_ENTER == keyCode && event.hasNoModifiers()) {
					onConfirm();
					return true;
				} else if (KeyEvent.KEYCODE_DEL == keyCode && event.hasNoModifiers()) {
					combination = pendingCombination = NONE;
					updateDisplay();
					return true;
				} else {
					switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_CAPS_LOCK: case KeyEvent.KEYCODE_SCROLL_LOCK:
						case KeyEvent.KEYCODE_NUM_LOCK:
							// Lock keys leave the pending combination as it is
							break;
						case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT:
						case KeyEvent.KEYCODE_META_LEFT: case KeyEvent.KEYCODE_META_RIGHT:
							// A modifier on its own packs KEYCODE_UNKNOWN with the current meta
							// state into the pending value and leaves the committed combination
							// untouched.
							pendingCombination = ShortcutsManager
									.packShortcut(KeyEvent.KEYCODE_UNKNOWN, event.getMetaState());
							updateDisplay();
							return true;
						case KeyEvent.KEYCODE_ALT_LEFT: case KeyEvent.KEYCODE_ALT_RIGHT:
						case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT:
						case KeyEvent.KEYCODE_SYM:
							pendingCombination = ShortcutsManager
									.packShortcut(KeyEvent.KEYCODE_UNKNOWN, event.getMetaState());
							break;
						default:
							// Any other key commits its keycode with the meta state; for example,
							// Ctrl held while pressing S packs KEYCODE_S with the Ctrl bits. The
							// pending modifiers are then dropped.
							combination = ShortcutsManager
									.packShortcut(event.getKeyCode(), event.getMetaState());
							pendingCombination = NONE;
							updateDisplay();
							return true;
					}
				}
			} else {
				// On any key up the pending modifiers are dropped, so releasing Ctrl hides its
				// label again.
				pendingCombination = NONE;
			}
			
			updateDisplay();
			return true;
		}

		@Override
		public void onSaveInstanceState(@NonNull Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only the committed combination is saved, under the same bundle key that onCreate
			// reads.
			outState.putLong("state_key_comb", combination);
		}
		
	}

	public void setupDefaults() {
		setDialogLayoutResource(com.soltenia.artflow.R.layout.dialog_shortcut);
        setPositiveButtonText(getContext().getString(com.soltenia.artflow.R.string.dialog_ok));
        setNegativeButtonText(getContext().getString(com.soltenia.artflow.R.string.dialog_cancel));
        // Not persisted, because the binding lives in ShortcutsManager rather than in shared
        // preferences.
        setPersistent(false);
	}

	@Override
	public CharSequence getSummary() {
        Long combination = (Long) ShortcutsManager.getInstance().keyBindings.get(getKey());
		if (combination == null) {
			combination = 0L;
		}
		return ShortcutsManager.getShortcutLabel(getContext(), combination);
	}
	
	/**
	 * Writes the binding and marks the keymap for saving on pause. Saving NONE unbinds the
	 * preference: its entry is removed, since a 0 written to the keymap reads back as the "0" key.
	 */
	public static void saveShortcut(ShortcutPreference pref, long combination) {
		final ShortcutsManager shortcutsManager = ShortcutsManager.getInstance();
        if (combination == Dialog.NONE) {
            shortcutsManager.keyBindings.remove(pref.getKey());
        } else {
            shortcutsManager.keyBindings.put(pref.getKey(), combination);
        }
		shortcutsManager.loaded = true;
		// Rebinds the row so getSummary shows the new label.
		pref.notifyChanged();
	}

}
