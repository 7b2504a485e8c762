/*
 * Shows a short message either as a Material Snackbar or, when the host is a NativeActivity, as a
 * transparent toast-like dialog fragment at the bottom of the screen. The constructor picks the
 * backend once, and setDuration, setMessage and show then branch on whether dialogFragment is set.
 * The Snackbar is anchored to the first CoordinatorLayout under the content view, falling back to
 * the content view itself. The dialog variant keeps its text and duration in its arguments and
 * shows them in onStart. It dismisses itself after a delay that touching or dragging pauses, and
 * show posts to the UI thread and replaces any toast dialog still on screen.
 */
package com.soltenia.artflow.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.soltenia.artflow.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

/**
 * Accesses Snackbar or DialogFragment depending on host context.
 */
public final class ToastSnack {
    /**
     * Exactly one of snackbar and dialogFragment is set by the constructor; the other stays null
     * and selects the branch in every method.
     */
    public Snackbar snackbar;
    public ToastDialogFragemnt dialogFragment;
    public final Activity activity;

    /**
     * NativeActivity hosts get the dialog, preset to duration 2; all other activities get a short
     * Snackbar with its text limited to two lines.
     */
    public ToastSnack(Activity context) {
        if (context instanceof NativeActivity) {
            dialogFragment = new ToastDialogFragemnt();
            dialogFragment.setDuration(2);
        } else {
            View rootView = context.findViewById(android.R.id.content);
            View view = findCoordinatorLayout(rootView);
            if (null == view)
                view = rootView;
            snackbar = Snackbar.make(view, "", BaseTransientBottomBar.LENGTH_SHORT);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(2);
        }
        activity = context;
    }

    /**
     * Depth-first search returning the first CoordinatorLayout found, checking a view before its
     * children and children in index order; returns null when none exists, including for a null
     * view, since instanceof fails on null.
     */
    public static View findCoordinatorLayout(View view) {
        if (view instanceof CoordinatorLayout) {
            return view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i=0; i<count; ++i) {
                View coordinatorLayout = findCoordinatorLayout(viewGroup.getChildAt(i));
                if (null != coordinatorLayout)
                    return coordinatorLayout;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * 1 maps to short and 2 to long; any other value is ignored and leaves the current duration.
     * The dialog keeps the raw number, which scheduleDismiss turns into a delay.
     */
    public final void setDuration(int duration) {
        if (1 == duration) {
            if (null != dialogFragment) {
                dialogFragment.setDuration(duration);
            } else {
                snackbar.setDuration(BaseTransientBottomBar.LENGTH_SHORT);
            }
        } else if (2 == duration) {
            if (null != dialogFragment) {
                dialogFragment.setDuration(duration);
            } else {
                snackbar.setDuration(BaseTransientBottomBar.LENGTH_LONG);
            }
        }
    }

    /**
     * Resolves the string resource, then either stores it in the dialog arguments, which onStart
     * reads later, or writes it straight into the Snackbar's message view.
     */
    public final void setMessage(int messageRes) {
        if (null != dialogFragment) {
            CharSequence message = activity.getText(messageRes);
            // Reuses the existing arguments so the duration already stored there is kept.
            Bundle args = dialogFragment.getArguments();
            if (null == args)
                args = new Bundle();
            args.putCharSequence("arg_toast_snack_text", message);
            dialogFragment.setArguments(args);
        } else {
            CharSequence message = snackbar.getContext().getText(messageRes);
            // Takes the Snackbar view's first child as its content layout to reach the message
            // view.
            SnackbarContentLayout childView = (SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0);
            TextView textView = childView.getMessageView();
            textView.setText(message);
        }
    }

    public final void show() {
        // Posting to the UI thread lets show be called from any thread, since fragment
        // transactions and Snackbar display run there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialogFragment) {
                    // replace a toast dialog that is still shown
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    // The tag lookup finds a toast from an earlier show, which is removed in the
                    // same transaction that adds the new one, so only one is visible.
                    Fragment previous = fragmentManager.findFragmentByTag("tag_toast_snack_dialog");
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (null != previous)
                        transaction.remove(previous);
                    // commitAllowingStateLoss lets show run even after the activity saved its
                    // state, at the cost that the change may be lost on recreation.
                    transaction.add(dialogFragment, "tag_toast_snack_dialog").commitAllowingStateLoss();
                } else {
                    snackbar.show();
                }
            }
        });
    }

    /**
     * Toast-like dialog that fades in at the bottom centre, takes no focus, and dismisses itself
     * after 2 s, or 3.5 s for duration 2, unless a touch or a window offset holds it.
     */
    public static class ToastDialogFragemnt extends DialogFragment {
        public static final int ZERO_VALUE = 0;
        private static final int MESSAGE_DISMISS_DIALOG = 0x01;

        /**
         * Tells a cancelled touch whether to reschedule the timed dismiss; cleared when the window
         * gets a positive x offset.
         */
        public boolean autoDismiss = true;
        /**
         * Delivers the delayed dismiss message on the thread that created the fragment; removing
         * the message cancels the pending dismiss.
         */
        public final Handler dismissHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_DISMISS_DIALOG: {
                        dismissAllowingStateLoss();
                        return;
                    }
                }
            }
        };

        public final void scheduleDismiss() {
            // Does nothing if a dismiss is already pending, so repeated calls never shorten or
            // stack the timer, e.g. duration 2 gives 3500 ms and any other value gives 2000 ms.
            if (!dismissHandler.hasMessages(MESSAGE_DISMISS_DIALOG)) {
                long delay = null != getArguments()  &&  2 == getArguments().getInt("arg_toast_snack_duration")
                        ? 3500L : 2000L;
                dismissHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_DIALOG, delay);
            }
            autoDismiss = true;

        }

        public final void setDuration(int duration) {
            Bundle args = getArguments();
            if (null == args) {
                args = new Bundle();
                // Creates and attaches the bundle the first time, so duration and text end up in
                // the same arguments.
                setArguments(args);
            }
            args.putInt("arg_toast_snack_duration", duration);
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity(), R.style.Base_Theme_Dialog_Transparent) {
                @Override
                public void onWindowAttributesChanged(WindowManager.LayoutParams wmlp) {
                    super.onWindowAttributesChanged(wmlp);
                    // Inside this anonymous Dialog, getDialog resolves to the fragment's method,
                    // which is null while onCreateDialog is still building the dialog, so early
                    // attribute changes are ignored.
                    if (null != getDialog()) {
                        // A positive window x offset cancels the timed dismiss and stops cancelled
                        // touches from restarting it; any other offset reschedules it.
                        if (0 < wmlp.x) {
                            dismissHandler.removeMessages(MESSAGE_DISMISS_DIALOG);
                            autoDismiss = false;
                        } else {
                            scheduleDismiss();
                        }
                    }
                }
            };
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Not-touchable is set and then cleared after requesting swipe-to-dismiss, so the
            // final window is touchable but not focusable, leaving input focus with the activity.
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    |  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            dialog.requestWindowFeature(Window.FEATURE_SWIPE_TO_DISMISS);
            lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            dialog.getWindow().setAttributes(lp);
            // Not cancelable, so the back key does not close it.
            dialog.setCancelable(false);

            dialog.setContentView(R.layout.dialog_toast);
            return dialog;
        }

        @Override
        public final void onStart() {
            super.onStart();

            // Fades in after a 100 ms delay over the platform's short animation time.
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
            fadeIn.setStartOffset(100L);
            getDialog().findViewById(R.id.layout_toast_snack).startAnimation(fadeIn);
            // Holding a finger on the toast cancels the timer and lifting it restarts it; a
            // cancelled gesture restarts it only if autoDismiss is still set. Returning true
            // consumes every event.
            getDialog().findViewById(R.id.layout_toast_snack).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            dismissHandler.removeMessages(MESSAGE_DISMISS_DIALOG);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            scheduleDismiss();
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            if (autoDismiss)
                                scheduleDismiss();
                            break;
                        }
                    }
                    return true;
                }
            });

            // Text and action label come from the arguments; the action view is made visible only
            // when an action label is present.
            Bundle args = getArguments();
            if (null != args) {
                if (null != args.getCharSequence("arg_toast_snack_text"))
                    ((TextView)getDialog().findViewById(R.id.toast_snack_text)).setText(args.getCharSequence("arg_toast_snack_text"));
                if (null != args.getCharSequence("arg_toast_snack_action")) {
                    TextView textView = (TextView)getDialog().findViewById(R.id.snackbar_action);
                    textView.setText(args.getCharSequence("arg_toast_snack_action"));
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Starts the first timed dismiss, which does nothing if onWindowAttributesChanged
            // already scheduled one.
            scheduleDismiss();
        }

        @Override
        public final void onStop() {
            // Cancels the pending dismiss so it does not fire while stopped; onStart schedules a
            // fresh one.
            dismissHandler.removeMessages(MESSAGE_DISMISS_DIALOG);
            super.onStop();
        }
    }
}
