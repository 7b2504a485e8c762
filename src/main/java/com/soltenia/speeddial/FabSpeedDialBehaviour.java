/*
 * Moves a FabSpeedDial inside a CoordinatorLayout: vertical nested scrolls slide it off the bottom
 * edge or back, and visible Snackbars that overlap it push it up by their height. The hiding and
 * showing flags stop a scroll from restarting an animation already running in the same direction,
 * and resetStateAction clears them when a scroll animation ends. translationTarget is shared by
 * both paths: the Snackbar callbacks record the offset there, and scrolling up returns the fab to
 * that offset rather than to zero.
 */
package com.soltenia.speeddial;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class FabSpeedDialBehaviour extends CoordinatorLayout.Behavior<FabSpeedDial> {

    /**
     * One static interpolator is shared by every behaviour instance and used only for the
     * Snackbar-driven moves.
     */
    public static final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();

    public boolean hiding, showing; // whether showing or hiding is underway
    /**
     * Animator of the current Snackbar-driven move; it is cancelled before each new move so that
     * two animations never drive translationY at once.
     */
    public ViewPropertyAnimatorCompat animator;
    /**
     * Resting translationY last chosen by the Snackbar logic, zero or negative; the scroll-up
     * animation returns to this value.
     */
    public float translationTarget;

    public FabSpeedDialBehaviour() {
        super();
    }

    /**
     * CoordinatorLayout uses this constructor when the behaviour is named in layout attributes.
     */
    public FabSpeedDialBehaviour(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FabSpeedDial child,
                                        View directTargetChild, View target, int nestedScrollAxes,
                                        int type) {
        // Only scrolls reporting exactly the vertical axis are claimed, so a scroll that reports
        // both axes brings no onNestedScroll calls.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FabSpeedDial fab, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                               int type, int[] consumed) {
        // A fab that is not shown, itself or through an ancestor, starts no animations.
        if(!fab.isShown()) return;
        Runnable resetAction = resetStateAction;
        // 16 is the minimal scroll distance that toggles the fab
        //scrolling down
        if (dyConsumed > 16 && !hiding) {
            // Height plus bottom margin moves the fab fully past the parent's bottom edge; for
            // example, height 56 and margin 16 give translationY 72.
            int bottomMargin = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).bottomMargin;
            // Cancelling first stops a running show animation so the two do not overlap.
            fab.animate().cancel();
            fab.animate().setDuration(210L)
                    .translationY(fab.getHeight() + bottomMargin).withEndAction(resetAction).start();
            // While hiding is true, further downward scrolls are ignored until resetStateAction
            // runs; for example, a second dyConsumed of 20 does nothing.
            hiding = true;
            showing = false;
        //scrolling up
        } else if (dyConsumed < -16 && !showing) {
            fab.animate().cancel();
            fab.animate().setDuration(fab.getResources().getInteger(
                    android.R.integer.config_shortAnimTime)
            ).setDuration(210L).translationY(translationTarget).withEndAction(resetAction)
                    .start();
            hiding = false;
            showing = true;
        }
    }

    /**
     * Runs at the end of each scroll animation; clearing both flags lets the next scroll in either
     * direction start a new animation.
     */
    public final Runnable resetStateAction = new Runnable() {
        @Override
        public void run() {
            hiding = showing = false;
        }
    };

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, FabSpeedDial child, int layoutDirection) {
        // The parent lays the fab out normally, and returning true tells CoordinatorLayout that
        // the child is already laid out.
        parent.onLayoutChild(child, layoutDirection);
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FabSpeedDial dependency, View snackbar) {
        // Only Snackbar views count as dependencies, so the two callbacks below are called only
        // for Snackbars.
        return snackbar instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FabSpeedDial child, View snackbar) {
        if(!(snackbar instanceof Snackbar.SnackbarLayout) || child.getVisibility() != View.VISIBLE)
            return false;
        List<View> dependencies = parent.getDependencies(child);
        // Starts at zero and keeps the lowest value, so the fab clears the highest overlapping
        // Snackbar; for example, a 48 px Snackbar at translationY 0 gives -48, and one sliding in
        // at translationY 20 gives -28.
        float targetTranslation = 0.0f;
        for(int i = 0, z = dependencies.size(); i < z; ++i) {
            View v = dependencies.get(i);
            if (!(v instanceof Snackbar.SnackbarLayout)) continue;
            // does the snackbar overlap the fab ?
            boolean overlap = false;
            if (child.getVisibility() == View.VISIBLE && v.getVisibility() == View.VISIBLE) {
                overlap = parent.doViewsOverlap(child, v);
            }
            if (overlap)
                targetTranslation = Math.min(targetTranslation, v.getTranslationY() - v.getHeight());
        }
        // If the offset already equals the recorded target, neither the fab nor the animator is
        // touched.
        if(translationTarget == targetTranslation) return false;
        float translation = child.getTranslationY();
        if(animator != null) animator.cancel();
        // Only jumps larger than about two thirds of the fab height are animated; with a 56 px fab
        // the limit is 37.35, so a 48 px move animates and a 30 px move is set at once.
        if(Math.abs(translation - targetTranslation) > child.getHeight() * 0.667f) {
            //animate
            animator = ViewCompat.animate(child);
            animator.setInterpolator(interpolator);
            animator.translationY(targetTranslation);
            animator.start();
        } else child.setTranslationY(targetTranslation);
        translationTarget = targetTranslation;
        return false;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, FabSpeedDial child, View snackbar) {
        // A removed snackbar drops the fab back to its resting place.
        if (!(snackbar instanceof Snackbar.SnackbarLayout) || translationTarget == 0.0f) return;
        // Any Snackbar animation still running is cancelled before the slide back to zero; the
        // early return above skips this when the fab already rests at zero.
        if (animator != null) animator.cancel();
        animator = ViewCompat.animate(child);
        animator.setInterpolator(interpolator);
        animator.translationY(0.0f);
        animator.start();
        translationTarget = 0.0f;
    }
}
