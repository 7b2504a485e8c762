/*
 * Builds a reveal animation for a RecyclerView. Each child fades in and slides to its resting
 * place, staggered by its distance from zeroIndex, while a clip rectangle grows from the given
 * bounds to cover the whole area. All parts go into one AnimatorSet that plays them together, and
 * the caller starts it.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import app.clip.ClipBoundsHolder;

import java.util.ArrayList;
import java.util.List;

public final class ItemAnimations {
    public static final int NONE = 0;
    /** Reveal speed in pixels per millisecond: 144 px over five 60 fps frames. */
    public static final double durationScale = 144f / (long) (5 * 16.666666666666668);

    public static AnimatorSet createAnimatorSet(
            RecyclerView recyclerView,
            ClipBoundsHolder holder, int width, int height, Rect bounds, int slideDistance, int zeroIndex){
        List<Animator> animators = new ArrayList<>();

        // Casting to long truncates, giving 166 ms for the fade, 200 ms for the slide and a 400 ms
        // cap on the clip below. durationScale divides 144 by 83, which is about 1.735 px/ms.
        long translationDuration = (long) (10 * 16.666666666666668);
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                int relativePos = zeroIndex - i;
                View view = recyclerView.getChildAt(i);
                // Each step away from zeroIndex adds 30 ms, so a child three positions away starts
                // 90 ms late.
                long delay = 30 * Math.abs(relativePos);
                // Children before zeroIndex start below and children after it start above, by half
                // of slideDistance. For example, 40 gives ±20 px, and the child at zeroIndex
                // does not move.
                int distance = (int) (Math.signum(relativePos) * slideDistance * 0.5);
                // Setting the start values before the set runs keeps children from showing at
                // their final position during the start delay.
                view.setAlpha(0f);
                view.setTranslationY(distance);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(
                        view, View.ALPHA, 0f, 1f);
                fadeIn.setDuration(translationDuration);
                fadeIn.setStartDelay(delay);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                ObjectAnimator translateIn = ObjectAnimator.ofFloat(
                        view, View.TRANSLATION_Y, distance, 0f);
                translateIn.setDuration((long) (12 * 16.666666666666668));
                translateIn.setStartDelay(delay);
                translateIn.setInterpolator(new DecelerateInterpolator());
                animators.add(fadeIn);
                animators.add(translateIn);
            }
        }
        AnimationTarget state = new AnimationTarget(holder, recyclerView);
        Rect from = bounds;
        // The target is centred on bounds and reaches by the larger of its distances to the top
        // and bottom edges. With height 1000 and centerY 300 that distance is 700, giving top -400
        // and bottom 1000, which the evaluator trims to the view.
        Rect to = new Rect(0,
            bounds.centerY() - Math.max(bounds.centerY(), height - bounds.centerY()), width,
            bounds.centerY() + Math.max(bounds.centerY(), height - bounds.centerY()));
        Rect clipBound = new Rect(0, 0, width, height);
        Rect clip = new Rect(from);
        // If from lies fully outside the view, setIntersect leaves clip as the unchanged copy of
        // from.
        clip.setIntersect(from, clipBound);
        holder.setBounds(clip);
        if (recyclerView != null) {
            recyclerView.setClipBounds(clip);
        }
        // The longest travel is divided by durationScale and kept between 166 and 400 ms. Width
        // 1080 gives about 622, so 400 is used. A travel of 250 gives about 144, so 166 is used.
        long durationMillis = Math.min(Math
            .max((long) (Math.max(width, Math.max(bounds.centerY(), height - bounds.centerY())) / durationScale), translationDuration), (long)
            (16.666666666666668 * 24));

        ObjectAnimator clipAnim = ObjectAnimator
            .ofObject(state, BoundsProperty.BOUNDS,
                    new RectEvaluator(clipBound), from, to);
        clipAnim.setInterpolator(new DecelerateInterpolator());
        clipAnim.setStartDelay(0);
        clipAnim.setDuration(durationMillis);
        clipAnim.addListener(
                new ClipBoundsEndListener(state, clipBound));
        animators.add(clipAnim);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        return animatorSet;
    }
}
