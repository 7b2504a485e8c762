/*
 * Shows the details of one gallery image: a thumbnail, created and modified dates, pixel size,
 * layer count, an editable title and DPI, and a print size worked out from the DPI. showDetails,
 * or restoreDetails from a saved Bundle, fills the views and sets isActive, and startThumbnailLoad
 * runs ThumbnailLoader under loader id 0 so that onLoadFinished can fade the bitmap in. While
 * isActive is set, each DPI edit recomputes the print size. onSaveInstanceState writes the same
 * keys that restoreDetails reads, and onViewStateRestored puts them back and reattaches the
 * loader.
 */
package com.soltenia.artflow.gallery;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.R;
import com.soltenia.artflow.Size;
import com.soltenia.artflow.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

import locale.LocaleMatcher;
import locale.LocaleSource;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GalleryDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Decodes the thumbnail of mFile on a background thread and keeps the last result, so a
     * restarted loader hands it back without decoding again.
     */
    public static class ThumbnailLoader extends AsyncTaskLoader<Bitmap> {

        public Bitmap mCachedBitmap;
        public File mFile;

        public ThumbnailLoader(Context context, File f) {
            super(context);
            mFile = f;
        }

        @Override
        public Bitmap loadInBackground() {
            return GalleryUtils.loadThumb(getContext(), mFile);
        }

        /**
         * A cached bitmap is delivered at once; otherwise a load starts only if a content change
         * is pending, since startThumbnailLoad calls forceLoad itself.
         */
        @Override
        public void onStartLoading() {
            if (mCachedBitmap != null) {
                deliverResult(mCachedBitmap);
            } else if (takeContentChanged()) {
                forceLoad();
            }
        }

        /**
         * Each result passes through here, so the cache always holds the bitmap most recently
         * delivered, null included.
         */
        @Override
        public void deliverResult(Bitmap data) {
            mCachedBitmap = data;
            super.deliverResult(data);
        }
    }


    /**
     * Formats created and modified times with a medium date and a short time.
     */
    public static final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance
        (DateFormat.MEDIUM, DateFormat.SHORT);
    /**
     * Serves both as the DPI dropdown items and as the fixed result of its filter.
     */
    public static final Integer[] dpiPresets = { 96, 120, 150, 300 };

    public TextInputLayout titleLayout;
    public TextInputLayout dpiLayout;

    /**
     * Gates the DPI text watcher and decides whether onSaveInstanceState writes the detail keys.
     */
    public boolean isActive;
    public File sourceFile;
    public Size imageSize;
    public int layersCount;
    public long createdTime;
    public long lastModifiedTime;


    /**
     * Clearing the flag first stops DPI edits from recomputing the print size; destroying loader 0
     * discards the loader and the bitmap it cached.
     */
    public void clearDetails() {
        isActive = false;

        ImageView imgView = getView().findViewById(R.id.details_thumb);
        imgView.setImageBitmap(null);
        getLoaderManager().destroyLoader(0);
    }

    /**
     * An empty or non-numeric field gives 0, so "" and "abc" both read as 0; a value such as "-5"
     * is returned as is, and callers treat anything not above 0 as no DPI.
     */
    public int getDpi() {
        try {
            String dpiStringVal = dpiLayout.getEditText().getText().toString();
            return Integer.parseInt(dpiStringVal);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * An empty title comes back as null rather than "".
     */
    public String getTitle() {
        String text = titleLayout.getEditText().getText().toString();
        return TextUtils.isEmpty(text) ? null : text;
    }

    /**
     * The Bundle is always non-null, but it lacks the file key when sourceFile is null, and
     * onCreateLoader then passes a null file.
     */
    public final void startThumbnailLoad() {
        Bundle args = new Bundle();
        if (sourceFile != null) {
            args.putSerializable("arg_image_details_src_file", sourceFile);
        }

        LoaderManager loaderManager = getLoaderManager();
        // restartLoader drops any earlier loader with id 0 and its cache, and forceLoad starts
        // decoding right away.
        loaderManager.restartLoader(0, args, this).forceLoad();
    }

    public final void setTextViewText(int viewId, String text) {
        ((TextView) getView().findViewById(viewId)).setText(text);
    }

    /**
     * The keys must match those written in onSaveInstanceState; a key that is absent reads as null
     * or 0.
     */
    public final void restoreDetails(Bundle bundle) {
        showDetails(
            (File)bundle.getSerializable("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE"),
            (Size)bundle.getParcelable("com.soltenia.artflow.gallery.EXTRA_DETAILS_SIZE"),
            bundle.getInt("com.soltenia.artflow.gallery.EXTRA_DETAILS_LAYERS_COUNT"),
            bundle.getString("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE"),
            bundle.getInt("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI"),
            bundle.getLong("com.soltenia.artflow.gallery.EXTRA_DETAILS_CREATED_TIME"),
            bundle.getLong("com.soltenia.artflow.gallery.EXTRA_DETAILS_LAST_MODIFIED_TIME")
        );
    }

    /**
     * size must be non-null because its width and height are read. Setting isActive before the DPI
     * text changes lets the text watcher update the print size as well.
     */
    public final void showDetails(File f, Size size, int layersCount,
                             String title, int dpi, long ctime, long mtime) {
        // Hint animation is off while the fields are filled so the floating labels jump into
        // place, and it is turned back on at the end.
        titleLayout.setHintAnimationEnabled(false);
        dpiLayout.setHintAnimationEnabled(false);

        isActive = true;
        sourceFile = f;
        imageSize = size;
        this.layersCount = layersCount;
        createdTime = ctime;
        lastModifiedTime = mtime;

        // A time of 0 or less shows the "current" note string instead of a date.
        if (ctime > 0) {
            setTextViewText(R.id.createdDateText, dateFormat.format(new Date(ctime)));
        } else {
            setTextViewText(R.id.createdDateText, getResources().getString(R.string.gallery_image_note_current));
        }

        if (mtime > 0) {
            setTextViewText(R.id.lastModifiedDateText, dateFormat.format(new Date(mtime)));
        } else {
            setTextViewText(R.id.lastModifiedDateText, getResources().getString(R.string.gallery_image_note_current));
        }

        // Renders, for example, 1920 × 1080.
        setTextViewText(R.id.sizeText, String.format("%d \u00D7 %d",size.width, size.height));
        setTextViewText(R.id.layersCountText, String.valueOf(layersCount));

        titleLayout.getEditText().setText(title);
        // A DPI of 0 or less leaves the field empty, which getDpi reads back as 0.
        if (dpi > 0) {
            dpiLayout.getEditText().setText(String.valueOf(dpi));
        } else {
            dpiLayout.getEditText().setText("");
        }
        updatePhysicalSize();

        titleLayout.setHintAnimationEnabled(true);
        dpiLayout.setHintAnimationEnabled(true);
    }

    /**
     * Shows the print size only for a positive DPI and hides the row otherwise; the text is
     * cleared in both cases.
     */
    public final void updatePhysicalSize() {
        int dpi = getDpi();
        String psizeText = "";

        if (dpi > 0) {
            getView().findViewById(R.id.sizePhysicalDisplay).setVisibility(View.VISIBLE);

            try {
                int dpiVal = getDpi();
                if (dpiVal > 0) {
                    // Pixels divided by DPI give inches; for example, 3000 × 1500 px at 300 DPI is
                    // 10.0″ × 5.0″, and times 25.4 it is 254mm × 127mm.
                    float physWidth = imageSize.width / (float) dpiVal;
                    float physHeight = imageSize.height / (float) dpiVal;
                    LocaleSource localeSource = new LocaleSource(getResources().getConfiguration().getLocales());
                    LocaleMatcher localeMatcher = new LocaleMatcher(localeSource);

                    if (localeSource.size() > 0) {
                        String cc = localeMatcher.locales.get(0).getISO3Country();
                        // Compares the ISO 3166 alpha-3 code of the first locale; any other code,
                        // or an empty one, takes the metric branch.
                        boolean isInches = "USA".equals(cc) || "LBR".equals(cc) || "MMR".equals(cc);

                        if (isInches) {
                            // US, Liberia and Myanmar still didn't get into the metric system
                            psizeText = String.format("%.1f\u2033 \u00D7 %.1f\u2033", physWidth, physHeight);
                        } else {
                            // Metric system for the rest of the world
                            physWidth *= 25.4f;
                            physHeight *= 25.4f;
                            psizeText = String.format("%.0fmm \u00D7 %.0fmm", physWidth, physHeight);
                        }
                    }
                }
            } catch (Throwable t) { }

            // If the locale list is empty or any step above throws, psizeText stays empty while
            // the row is still visible.
            setTextViewText(R.id.sizePhysicalText, psizeText);
        } else {
            View physicalSizeDisplay = getView().findViewById(R.id.sizePhysicalDisplay);
            physicalSizeDisplay.setVisibility(View.GONE);
            setTextViewText(R.id.sizePhysicalText, psizeText);
        }
    }

    /** LoaderManager.LoaderCallbacks<Bitmap>. */

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // A restored fragment reuses its loader without arguments; its file was restored already.
        File file = args != null ? (File) args.getSerializable("arg_image_details_src_file") : sourceFile;
        // The file may be null, and it is passed to GalleryUtils.loadThumb as is.
        return new ThumbnailLoader(getActivity(), file);
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // Loads can finish after the view is gone, so results are dropped when there is no view or
        // thumbnail.
        if (getView() == null || getView().findViewById(R.id.details_thumb) == null) {
            return;
        }

        ImageView imgView = getView().findViewById(R.id.details_thumb);
        if (imgView == null) {
            return;
        }

        imgView.setImageBitmap(data);
        if (data != null) {
            // Images with transparency get a checkerboard background so the see-through areas can
            // be seen.
            if (data.hasAlpha()) {
                imgView.setBackgroundResource(R.drawable.checkboard_bg);
            }

            // Starts fully transparent and fades in over 200 ms.
            imgView.setAlpha(0f);
            imgView.animate().setDuration(200).alpha(1f).start();
        }
    }

    /**
     * Clears both the bitmap and the checkerboard background once the loader's data is no longer
     * valid.
     */
    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        if (getView() == null || getView().findViewById(R.id.details_thumb) == null) {
            return;
        }

        ImageView imgView = getView().findViewById(R.id.details_thumb);
        if (imgView == null) {
            return;
        }

        imgView.setImageBitmap(null);
        imgView.setBackgroundResource(0);
    }

    /** Overrides. */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up the layout fields that showDetails, getDpi and getTitle read, so the view must
        // be created before those run.
        View view  = inflater.inflate(R.layout.gallery_details_content, container, false);

        titleLayout = view.findViewById(R.id.details_title);
        dpiLayout = view.findViewById(R.id.details_dpi);

        // Any editor action hides the keyboard and is consumed by returning true.
        titleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                UiUtils.hideSoftInput(textView);
                return true;
            }
        });

        AutoCompleteTextView etDpi = (AutoCompleteTextView)dpiLayout.getEditText();
        etDpi.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                UiUtils.hideSoftInput(textView);
                return true;
            }
        });

        // The filter ignores the typed text and always returns the four presets; publishResults
        // does nothing.
        etDpi.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.support_simple_spinner_dropdown_item, dpiPresets) {
            @NonNull
            @Override
            public Filter getFilter() {
                return new Filter() {
                    public FilterResults results = new FilterResults();
                    @Override
                    public FilterResults performFiltering(CharSequence charSequence) {
                        results.values = dpiPresets;
                        results.count = dpiPresets.length;
                        return results;
                    }
                    @Override
                    public void publishResults(CharSequence charSequence, FilterResults filterResults) { }
                };
            }
        });
        // Typing can never reach this threshold, so typing alone never opens the preset dropdown.
        etDpi.setThreshold(Integer.MAX_VALUE);
        // Recomputes the print size after each edit, including text set by showDetails.
        etDpi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Only while details are shown; imageSize is unset before that.
                if (isActive)
                    updatePhysicalSize();
            }
        });

        return view;
    }

    /**
     * Title and DPI are read from the fields, so unsaved edits are kept; the file key is left out
     * when sourceFile is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("key_image_details_is_active", isActive);
        if (isActive) {
            if (sourceFile != null) {
                outState.putSerializable("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE", sourceFile);
            }
            outState.putParcelable("com.soltenia.artflow.gallery.EXTRA_DETAILS_SIZE", imageSize);
            outState.putInt("com.soltenia.artflow.gallery.EXTRA_DETAILS_LAYERS_COUNT", layersCount);
            outState.putString("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE", getTitle());
            outState.putInt("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI", getDpi());
            outState.putLong("com.soltenia.artflow.gallery.EXTRA_DETAILS_CREATED_TIME", createdTime);
            outState.putLong("com.soltenia.artflow.gallery.EXTRA_DETAILS_LAST_MODIFIED_TIME", lastModifiedTime);
        }
    }

    /**
     * Runs after onCreateView, so the layouts exist. restoreDetails must run before initLoader,
     * because a newly created loader gets null args and falls back to sourceFile.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getBoolean("key_image_details_is_active", false)) {
            restoreDetails(savedInstanceState);
            // initLoader reuses a loader that still exists with id 0, and its cached bitmap is
            // delivered again, instead of decoding anew.
            getLoaderManager().initLoader(0, null, this);
        }
    }
}
