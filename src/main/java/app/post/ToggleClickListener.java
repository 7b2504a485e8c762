/*
 * Flips the share flag stored in toggleView's tag and restyles the view to match.
 */
package app.post;

import android.graphics.Color;
import android.view.View;

import com.soltenia.artflow.R;

public final class ToggleClickListener implements View.OnClickListener {

    public final PostDialog dialog;

    public ToggleClickListener(final PostDialog dialog_) {
        dialog = dialog_;
    }

    @Override
    public final void onClick(final View view) {

        // The tag is flipped first and the style is derived from the new value: true gives #6a6a6a
        // text and the selected box, false gives #aaaaaa and the unselected box.
        dialog.toggleView.setTag(!(boolean) dialog.toggleView.getTag());
        dialog.toggleView.setTextColor((boolean) dialog.toggleView.getTag() ? Color.parseColor("#6a6a6a") : Color.parseColor("#aaaaaa"));
        dialog.toggleView.setCompoundDrawablesWithIntrinsicBounds((boolean) dialog.toggleView.getTag() ? R.drawable.ic_selected_box : R.drawable.ic_unselected_box, 0, 0, 0);
    }
}
