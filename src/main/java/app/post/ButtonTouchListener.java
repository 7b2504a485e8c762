/*
 * Touch listener that gives a Button a pressed look: on down the background turns black at 30%
 * alpha, and on up or cancel the normal text color, background and full opacity come back. It
 * returns false in every case, so the button's own click handling still runs.
 */
package app.post;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final class ButtonTouchListener implements View.OnTouchListener {

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    if (view instanceof Button) {
      Button input = (Button) view;
      switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          input.setBackgroundColor(Color.parseColor("#000000"));
          input.setAlpha(0.3f);
        }
        break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
          input.setTextColor(Color.parseColor("#3a3a3a"));
          input.setBackgroundColor(Color.parseColor("#ececec"));
          input.setAlpha(1.0f);
        }
        break;
      }
      return false;
    }
    return false;
  }
}
