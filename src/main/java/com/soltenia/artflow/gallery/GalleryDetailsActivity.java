/*
 * Shows one gallery image's details through the GalleryDetailsFragment declared in its layout and
 * returns them to the caller. onCreate feeds the launching intent's extras to the fragment and
 * restarts its loader. finish packs the fragment's source file, title and DPI into a RESULT_OK
 * intent.
 */
package com.soltenia.artflow.gallery;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import com.soltenia.artflow.R;

public class GalleryDetailsActivity extends BaseActivity {

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through finish, so the result intent is set on this path too.
        finish();
        return true;
    }

    @Override
    public void finish() {
        final GalleryDetailsFragment fragment = (GalleryDetailsFragment) getFragmentManager()
            .findFragmentById(R.id.gallery_details_body);
        final Intent data = new Intent();
        // Source file and title are added only when non-null, while DPI is always added, so
        // callers must treat the first two extras as optional.
        if (fragment.sourceFile != null) {
            data.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE", fragment.sourceFile);
        }
        if (fragment.getTitle() != null) {
            data.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE", fragment.getTitle());
        }
        data.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI", fragment.getDpi());
        // The result must be set before super.finish(), or the caller would not receive these
        // extras.
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_details);
        Toolbar toolbar = findViewById(R.id.off_screen_toolbar);
        setSupportActionBar(toolbar);

        final GalleryDetailsFragment fragment = (GalleryDetailsFragment) getFragmentManager()
            .findFragmentById(R.id.gallery_details_body);

        final Intent intent = getIntent();
        // sourceFile comes from these extras, so they must be read before the loader arguments are
        // built.
        fragment.restoreDetails(intent.getExtras());
        final Bundle args = new Bundle();
        if (fragment.sourceFile != null) {
            args.putSerializable("arg_image_details_src_file", fragment.sourceFile);
        }
        // restartLoader discards any earlier loader with id 0 and uses the fragment as its
        // callbacks, and forceLoad starts the load at once.
        fragment.getLoaderManager().restartLoader(0, args, fragment).forceLoad();
    }

}
