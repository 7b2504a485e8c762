package app.post;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Gives buttons a pressed look: black at 30% opacity on touch. Release or cancel restores the
 * colors PostDialog sets.
 */
public final class ButtonTouchListener implements View.OnTouchListener {

    public ButtonTouchListener() {
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {

        if (view instanceof Button) {
            final Button button = (Button) view;
            final int action = motionEvent.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    button.setBackgroundColor(Color.parseColor("#000000"));
                    button.setAlpha(0.3f);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    button.setTextColor(Color.parseColor("#3a3a3a"));
                    button.setBackgroundColor(Color.parseColor("#ececec"));
                    button.setAlpha(1.0f);
                    break;
            }
        }

        // Returning false leaves the touch unconsumed, so click listeners still fire.
        return false;
    }
}
