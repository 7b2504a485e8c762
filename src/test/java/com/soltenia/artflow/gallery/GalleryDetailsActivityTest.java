/*
 * Checks that the details activity, started with an image's file, pixel size, layer count, title
 * and dpi as Intent extras, fills its size and layer fields. It also recomputes the physical size
 * while the dpi field is edited. On finishing, it returns RESULT_OK with the same file and the
 * edited title and dpi.
 */
package com.soltenia.artflow.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.soltenia.artflow.R;
import com.soltenia.artflow.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The phone's details screen shows an image's details and always hands the edits back. */
@RunWith(RobolectricTestRunner.class)
public class GalleryDetailsActivityTest {

    @Test
    public void editedTitleAndDpiComeBackWithTheFile() {
        File file = new File("/gallery/3e8");
        Intent intent = new Intent().putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE", file)
                .putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_SIZE", new Size(3000, 2400))
                .putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_LAYERS_COUNT", 3)
                .putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE", "Sea")
                .putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI", 150);
        // setup() takes the activity through create, start and resume, so the fragment and its
        // views exist before they are looked up.
        GalleryDetailsActivity activity = Robolectric.buildActivity(GalleryDetailsActivity.class, intent).setup().get();
        // The pixel size is shown as width, a multiplication sign, then height, with spaces around
        // the sign.
        assertEquals("3000 × 2400", ((TextView) activity.findViewById(R.id.sizeText)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.layersCountText)).getText().toString());

        GalleryDetailsFragment fragment = (GalleryDetailsFragment) activity.getFragmentManager().findFragmentById(R.id.gallery_details_body);
        // titleLayout and dpiLayout are read directly from this package, so they cannot be made
        // private without breaking the test.
        fragment.titleLayout.getEditText().setText("Harbour");
        // At 300 dpi the size is 3000 / 300 = 10.0 by 2400 / 300 = 8.0. No other step runs first,
        // so the text must follow the dpi field as it changes.
        fragment.dpiLayout.getEditText().setText("300");
        // the default locale is en-US, which measures in inches
        assertEquals("10.0″ × 8.0″", ((TextView) activity.findViewById(R.id.sizePhysicalText)).getText().toString());
        // No save button is pressed, so finishing alone has to leave the result code and the
        // edited extras in place.
        activity.finish();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(file, result.getSerializableExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE"));
        assertEquals("Harbour", result.getStringExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE"));
        assertEquals(300, result.getIntExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI", 0));
    }
}
