/*
 * Builds the post dialog's whole view tree in code and holds the state that the listeners in this
 * package read: the image Uri, the loaded collections, the share flag in toggleView's tag and the
 * last chosen spinner position. Collections arrive through collectionListCallback. Each page is
 * appended and further pages are fetched until nextUrl is null. Only then are the inputs cleared,
 * the image preview decoded, the spinner filled and the dialog shown. Load failures and post
 * results end up at resultCallback, and cancels hand it to an ApiRequestThread.
 */
package app.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import com.soltenia.artflow.R;

import apiresult.ResultCallback;
import cloud.ApiError;
import cloud.AuthConfig;
import client.CollectionLoader;
import model.Collection;
import api.ApiRequestThread;
import api2.ResponseType;

public final class PostDialog extends DialogBase {

    /**
     * Static slot for a shared dialog; volatile makes a write visible to other threads without
     * locking.
     */
    public static volatile PostDialog instance;

    /**
     * Field indentation mirrors the view tree the constructor builds: the root holds a title bar,
     * the scroll view and the button area, and the scroll view holds the image, the form and the
     * spinner row.
     */
    public final LinearLayout rootLayout;

                public final ScrollView scrollView;
                    public final LinearLayout contentLayout;

                        public final ImageView imageView;

                        public final LinearLayout formLayout;

                            public final EditText titleInput;

                            public final EditText descriptionInput;

                            public final TextView toggleView;

                        public final LinearLayout spinnerRow;

                            public final Spinner spinner;

                public final LinearLayout buttonArea;

                    public final LinearLayout buttonRow;

                        public final Button cancelButton;

                        public final Button postButton;

    /**
     * Spinner positions index this list directly, since the adapter is filled from it.
     * AddItemCallback inserts new collections at index 1, and PostClickListener reads the chosen
     * one by position.
     */
    public final ArrayList<Collection> collections;

    /**
     * Null until the first load completes; replaced on each completed load and refilled by
     * AddItemCallback.
     */
    public SuggestionAdapter suggestionAdapter;

    /**
     * Must be set before the last page loads, since onLoaded decodes the file at its path;
     * PostClickListener sends it as the thumbnail.
     */
    public Uri imageUri;

    /**
     * Receives load failures and post results, and is given to ApiRequestThread on cancel.
     */
    public ResultCallback resultCallback;

    /**
     * Last spinner position other than 0 that the user picked; it starts at 1 to match the initial
     * selection, and RestoreSelectionRunnable reapplies it.
     */
    public int selectedPosition = 1;

    /**
     * Passed back to CollectionLoader for each further page, so all pages go through this same
     * instance.
     */
    public final CollectionListCallback collectionListCallback = new CollectionListCallback();

    public final class CollectionListCallback {
        /**
         * Called once per page of collections; only the page with no nextUrl finishes the setup
         * and shows the dialog.
         */
        public final void onLoaded(final ApiError error, final ArrayList<Collection> list, final String nextUrl) {
            // Any nonzero code is a failure: the loader is hidden, the error goes to
            // resultCallback with no item, and the dialog is not shown.
            final boolean failed = error.code != 0;
            if (failed) {
                loader.hide();
                resultCallback.onResult(error, null);
            } else {
                // Appends without clearing, so each page adds to what earlier pages added.
                final Iterator<Collection> iterator = list.iterator();
                while (iterator.hasNext()) {
                    final Collection collection = iterator.next();
                    collections.add(collection);
                }

                // More collections remain: fetch the next page before showing the dialog
                if (nextUrl != null) {
                    CollectionLoader.load(config, nextUrl, collectionListCallback);
                    // Returning here leaves the loader visible until the final page arrives.
                    return;
                }

                loader.hide();

                // The inputs are emptied on each completed load, so a reused dialog starts blank.
                titleInput.setText("");
                descriptionInput.setText("");

                // The Uri's path is read as a local file path.
                final String path = imageUri.getPath();
                final File file = new File(path);

                final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels
                // are decoded and decodeFile returns null.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

                final int width = bitmapOptions.outWidth;
                final int height = bitmapOptions.outHeight;

                // Downsample large images before decoding them
                final int sampleSize;
                // A side over any limit moves to the next factor. For example, 3000 x 1500 fails
                // the 2000 test but passes 4000, so the sample size is 4 and the bitmap decodes at
                // 750 x 375. An image of 1000 x 1000 keeps 1, and anything over 8000 gets 16.
                if (width <= 8000 && height <= 8000) {
                    if (width <= 4000 && height <= 4000) {
                        if (width <= 2000 && height <= 2000) {
                            if (width <= 1000 && height <= 1000) {
                                sampleSize = 1;
                            } else {
                                sampleSize = 2;
                            }
                        } else {
                            sampleSize = 4;
                        }
                    } else {
                        sampleSize = 8;
                    }
                } else {
                    sampleSize = 16;
                }

                final ImageView imageView = PostDialog.this.imageView;
                final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                // The real decode uses the chosen sample size, and the preview is then scaled from
                // this smaller bitmap.
                final Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);

                // Fit the preview into a 250 x 170 box, keeping the aspect ratio
                final int previewWidth;
                final int previewHeight;
                // 1.4705882 is 250 / 170, the box's own ratio. A 3000 x 1500 image (ratio 2.0)
                // gets width 250 and height 250 / 3000 * 1500 = 125, while 1000 x 2000 gets height
                // 170 and width 170 / 2000 * 1000 = 85.
                if ((float) width / (float) height > 1.4705882F) {
                    previewWidth = 250;
                    // The cast truncates: a 1200 x 700 image gives 250 / 1200 * 700 = 145.8, which
                    // is stored as 145.
                    previewHeight = (int) (250 / (float) width * (float) height);
                } else {
                    previewWidth = (int) (170 / (float) height * (float) width);
                    previewHeight = 170;
                }
                // The target size is dpToPx of the preview size; the ImageView's height is
                // dpToPx(170) too.
                final Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, dpToPx(previewWidth), dpToPx(previewHeight), true);
                imageView.setImageBitmap(bitmapScaled);

                // A new adapter is built from the whole list on each completed load, which keeps
                // spinner positions equal to list indexes.
                final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(activity);
                PostDialog.this.suggestionAdapter = suggestionAdapter;
                PostDialog.this.suggestionAdapter.addAll(collections);
                spinner.setAdapter(suggestionAdapter);

                // Position 1 is the first row after position 0, which SpinnerSelectionListener
                // treats as a request to name a new collection rather than as a choice.
                spinner.setSelection(1);

                // A dialog that is already showing only has its contents refreshed.
                if (!isShowing()) {
                    resizeWindow();
                    lockOrientation();
                    show();
                }
            }
        }
    }

    /**
     * Handed to CollectionNameDialog through SpinnerSelectionListener, so the collection callbacks
     * can reach this dialog.
     */
    public final DialogHost dialogHolder = new DialogHost(this);

    /**
     * Builds every view once; later loads change only the contents, not the tree.
     */
    public PostDialog(final AuthConfig config_) {
        super(config_);

        // One touch listener instance is shared by both buttons.
        final Button.OnTouchListener buttonListener = new ButtonTouchListener();

        // Window features must be requested before setContentView, which runs at the end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Cancelling the dialog, such as with the back key, sends the same 8000 error as the
        // cancel button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                final ApiError error = new ApiError(8000, "The post dialog is canceled.");
                final ResponseType responseType = ResponseType.ARTWORK;
                final AuthConfig authConfig = config;
                // resultCallback is read when the cancel happens, so a callback set after
                // construction is the one used.
                new ApiRequestThread(authConfig.activity, error, responseType, resultCallback).start();
            }
        });

        // Starts empty; onLoaded and AddItemCallback add to it.
        collections = new ArrayList<Collection>();

        final TextView titleTextView;

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        rootLayout = new LinearLayout(activity);
        rootLayout.setLayoutParams(layoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.parseColor("#ececec"));

        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        titleTextView = new TextView(activity);
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setText(activity.getString(R.string.artwork_title));
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setBackgroundColor(Color.parseColor("#85c8da"));
        titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // This left padding is 50 raw pixels and is not passed through dpToPx.
        titleTextView.setPadding(50, 0, 0, 0);
        // Text sizes are set in pixels from dpToPx values.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(20));
        rootLayout.addView(titleTextView);

        final LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With weight 1, the scroll view takes the height that the title bar and button area
        // leave, which keeps the buttons at the bottom.
        scrollParams.weight = 1f;
        scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setVerticalScrollBarEnabled(false);
        // fillViewport stretches the content to at least the visible height.
        scrollView.setFillViewport(true);
        rootLayout.addView(scrollView);

        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout = new LinearLayout(activity);
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);
        scrollView.addView(contentLayout);

        // The height is fixed at dpToPx(170), the height of the preview box used in onLoaded.
        final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(170));
        imageParams.topMargin = dpToPx(18);
        imageParams.bottomMargin = dpToPx(18);
        imageParams.leftMargin = dpToPx(12);
        imageParams.rightMargin = dpToPx(12);
        imageParams.gravity = Gravity.CENTER;
        imageView = new ImageView(activity);
        imageView.setLayoutParams(imageParams);
        contentLayout.addView(imageView);

        addHorizontalDivider(contentLayout);

        final LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        formParams.leftMargin = dpToPx(12);
        formParams.rightMargin = dpToPx(12);
        formLayout = new LinearLayout(activity);
        formLayout.setLayoutParams(formParams);
        formLayout.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout.LayoutParams titleInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleInputParams.topMargin = dpToPx(20);
        titleInput = new EditText(activity);
        titleInput.setLayoutParams(titleInputParams);
        titleInput.setHint(Html.fromHtml("<i>" + activity.getString(R.string.artifact_title) + "</i>"));
        titleInput.setHintTextColor(Color.parseColor("#6a6a6a"));
        titleInput.setSingleLine(true);
        // Stops the keyboard from switching to a full-screen editor, as it may in landscape.
        titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        titleInput.setPrivateImeOptions("disableEmoticonInput=true");
        // Typing stops at 45 characters, the same limit PostClickListener checks.
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(45)});
        formLayout.addView(titleInput);

                        final LinearLayout.LayoutParams hashtagRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        hashtagRowParams.topMargin = dpToPx(15);
                        final LinearLayout layoutHashtag = new LinearLayout(activity);
                        layoutHashtag.setLayoutParams(hashtagRowParams);
                        layoutHashtag.setOrientation(LinearLayout.HORIZONTAL);
                        layoutHashtag.setGravity(Gravity.BOTTOM);

                        final LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        descriptionParams.rightMargin = dpToPx(8);
                        descriptionParams.weight = 1f;
                        descriptionInput = new EditText(activity);
                        descriptionInput.setLayoutParams(descriptionParams);
                        descriptionInput.setHint(Html.fromHtml("<i>" + activity.getString(R.string.artifact_description) + "</i>"));
                        descriptionInput.setHintTextColor(Color.parseColor("#6a6a6a"));
                        descriptionInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                        descriptionInput.setPrivateImeOptions("disableEmoticonInput=true");
                        // Capped at 500 characters, matching PostClickListener's check.
                        descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
                        layoutHashtag.addView(descriptionInput);

                        final LinearLayout.LayoutParams hashtagIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        hashtagIconParams.bottomMargin = 10;
                        final ImageView hashtagIconView = new ImageView(activity);
                        hashtagIconView.setLayoutParams(hashtagIconParams);
                        hashtagIconView.setImageResource(R.drawable.ic_icon_region);
                        // Tapping the icon inserts '#' into the description.
                        hashtagIconView.setOnClickListener(new HashtagClickListener(this));
                        layoutHashtag.addView(hashtagIconView);

        formLayout.addView(layoutHashtag);

        final LinearLayout.LayoutParams hashtagTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hashtagTextParams.topMargin = dpToPx(12);
        hashtagTextParams.leftMargin = dpToPx(6);
        final TextView hashtagTextView = new TextView(activity);
        hashtagTextView.setLayoutParams(hashtagTextParams);
        hashtagTextView.setText(Html.fromHtml("<i>" + activity.getString(R.string.btn_make_hashtag) + "</i>"));
        formLayout.addView(hashtagTextView);

        final LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        toggleParams.topMargin = dpToPx(15);
        toggleParams.bottomMargin = dpToPx(8);
        toggleView = new TextView(activity);
        toggleView.setLayoutParams(toggleParams);
        toggleView.setText(activity.getString(R.string.artifact_allow_share));
        // The tag is the Boolean share flag: it is true here with the selected box, flipped by
        // ToggleClickListener and read by PostClickListener as allowShare.
        toggleView.setTag(true);
        toggleView.setGravity(Gravity.LEFT);
        toggleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(12));
        toggleView.setTextColor(Color.parseColor("#6a6a6a"));
        toggleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_selected_box, 0, 0, 0);
        toggleView.setCompoundDrawablePadding(dpToPx(7));
        toggleView.setOnClickListener(new ToggleClickListener(this));
        formLayout.addView(toggleView);

        contentLayout.addView(formLayout);

        final LinearLayout.LayoutParams spinnerRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerRowParams.topMargin = dpToPx(10);
        spinnerRowParams.bottomMargin = dpToPx(5);
        spinnerRowParams.leftMargin = dpToPx(15);
        spinnerRowParams.rightMargin = dpToPx(15);
        spinnerRow = new LinearLayout(activity);
        spinnerRow.setLayoutParams(spinnerRowParams);
        spinnerRow.setOrientation(LinearLayout.HORIZONTAL);

        final LinearLayout.LayoutParams spinnerLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView spinnerLabel = new TextView(activity);
        spinnerLabel.setLayoutParams(spinnerLabelParams);
        spinnerLabel.setText(new StringBuilder().append(activity.getString(R.string.artwork_collection)).append(" : ").toString());
        spinnerLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        spinnerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(14));
        spinnerRow.addView(spinnerLabel);

        final LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.weight = 1f;
        spinner = new Spinner(activity);
        spinner.setLayoutParams(spinnerParams);
        // Selecting position 0 opens the naming dialog; other positions are remembered in
        // selectedPosition.
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        spinnerRow.addView(spinner);

        contentLayout.addView(spinnerRow);

        final LinearLayout.LayoutParams buttonAreaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonArea = new LinearLayout(activity);
        buttonArea.setLayoutParams(buttonAreaParams);
        buttonArea.setOrientation(LinearLayout.VERTICAL);

        addHorizontalDivider(buttonArea);

            final LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonRow = new LinearLayout(activity);
            buttonRow.setLayoutParams(buttonRowParams);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);

            final LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            // Width 0 with weight 1 on both buttons splits the row into equal halves around the
            // divider.
            cancelParams.weight = 1;
            cancelButton = new Button(activity);
            cancelButton.setLayoutParams(cancelParams);
            cancelButton.setGravity(Gravity.CENTER);
            cancelButton.setText(R.string.artifact_cancel);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(18));
            cancelButton.setTextColor(Color.parseColor("#3a3a3a"));
            cancelButton.setBackgroundColor(Color.parseColor("#ececec"));
            cancelButton.setEnabled(true);
            cancelButton.setClickable(true);
            cancelButton.setOnTouchListener(buttonListener);
            // Cancel reports error 8000 and dismisses the dialog.
            cancelButton.setOnClickListener(new CancelClickListener(this));
            buttonRow.addView(cancelButton);

            addVerticalDivider(buttonRow);

            final LinearLayout.LayoutParams postParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            postParams.weight = 1;
            postButton = new Button(activity);
            postButton.setLayoutParams(postParams);
            postButton.setGravity(Gravity.CENTER);
            postButton.setText(R.string.artifact_post);
            postButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(18));
            postButton.setTextColor(Color.parseColor("#3a3a3a"));
            postButton.setBackgroundColor(Color.parseColor("#ececec"));
            postButton.setEnabled(true);
            postButton.setClickable(true);
            postButton.setOnTouchListener(buttonListener);
            postButton.setOnClickListener(new PostClickListener(this));
            buttonRow.addView(postButton);

            buttonArea.addView(buttonRow);

        rootLayout.addView(buttonArea);

        setContentView(rootLayout);
    }

    /**
     * Spinner adapter over Collection items that builds its own TextViews; the resource id 0
     * passed to super is never inflated, because both getView and getDropDownView are overridden.
     */
    public final class SuggestionAdapter extends ArrayAdapter<Collection> {

        public final Activity activity;

        public SuggestionAdapter(final Activity activity_) {
            super(activity_, 0);
            activity = activity_;
        }

        @Override
        public final View getView(final int position, View view, final ViewGroup viewGroup) {
            // A recycled view is reused as it is; only the text changes per position.
            if (view == null) {
                final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                final TextView textView = new TextView(activity);
                textView.setLayoutParams(layoutParams);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(2);
                textView.setTextColor(Color.parseColor("#3fbfcc"));
                view = textView;
            }
            ((TextView) view).setText(getItem(position).collectionName);
            return view;
        }

        @Override
        public final View getDropDownView(final int position, View view, final ViewGroup viewGroup) {
            if (view == null) {
                final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                final TextView textView = new TextView(activity);
                textView.setLayoutParams(layoutParams);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setSingleLine();
                textView.setPadding(dpToPx(12), dpToPx(15), dpToPx(12), dpToPx(15));
                view = textView;
            }
            final TextView rowView = (TextView) view;
            if (position == 0) {
                rowView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collection_add_box, 0, 0, 0);
                rowView.setCompoundDrawablePadding(dpToPx(5));
                rowView.setTextColor(Color.parseColor("#3fbfcc"));
            } else {
                // Other rows clear the icon and colour explicitly, since a recycled view may have
                // been row 0.
                rowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rowView.setTextColor(Color.parseColor("#3a3a3a"));
            }
            rowView.setText(getItem(position).collectionName);
            rowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(14));
            return view;
        }
    }
}
