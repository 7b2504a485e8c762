/*
 * Exposes an AnimationTarget's clip rectangle as an animatable Rect property. Reads come from the
 * holder's bounds. Each write goes to the holder and, when the target has a RecyclerView, also to
 * that view's clip bounds, which keeps the two in step during the animation.
 */
package app.animation;

import android.graphics.Rect;
import android.util.Property;

public final class BoundsProperty extends Property {
    public static final BoundsProperty BOUNDS = new BoundsProperty(Rect.class, "bounds");

    @Override
    public final Object get(Object object) {
        AnimationTarget animationTarget = (AnimationTarget)object;
        return animationTarget.holder.bounds;
    }

    @Override
    public final void set(Object object, Object value) {
        AnimationTarget animationTarget = (AnimationTarget)object;
        animationTarget.holder.setBounds((Rect)value);
        if (animationTarget.recyclerView != null)
            animationTarget.recyclerView.setClipBounds((Rect)value);
    }

    public BoundsProperty(Class type, String name) {
        super(type, name);
    }
}
