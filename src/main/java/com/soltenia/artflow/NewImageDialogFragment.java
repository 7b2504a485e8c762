/*
 * Dialog for choosing the width, height and DPI of a new image, within a maximum size read from
 * the arguments and a minimum of 128 pixels per side. onActivityCreated wires the width, height
 * and DPI fields, the size slider, the aspect lock and a preset grid built from copies of PRESETS,
 * then fills the fields from saved state or the arguments. Text watchers on the width and height
 * fields set widthValid and heightValid, and updateOkState turns those flags into the enabled
 * state of OK and the lock button and moves the slider to match the pixel count. While the aspect
 * is locked, lockedAspect holds width/height and the height is derived from the width. The values,
 * the lock and whether the preset panel is showing survive a restart through the instance state.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltenia.artflow.widget.ImageLayoutView;
import com.soltenia.util.AlertDialogFragment;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewImageDialogFragment extends AlertDialogFragment {
    /**
     * Sets up the dialog theme, OK and Cancel, a Presets neutral button whose text goes straight
     * into the args bundle, and new_image_dialog as the custom view.
     */
    public static final class NewImageDialogBuilder extends Builder<NewImageDialogBuilder> {
        public NewImageDialogBuilder(Activity activity) {
            super(activity);
            setTheme(R.style.Theme_ArtFlow_Dialog);
            setPositiveTextRes(R.string.ok);
            setNegativeTextRes(R.string.cancel);
            CharSequence neutralText = activity.getString(R.string.button_presets);
            args.putCharSequence("arg_dialog_neutral_text", neutralText);
            setCustomView(R.layout.new_image_dialog);
        }
    }

    // Preset types
    static final int TYPE_SIZE = 1;
    /**
     * View type of section headers; PresetSpanSizeLookup makes these span both grid columns, and
     * onCreateViewHolder inflates the header layout for them.
     */
    static final int TYPE_HEADER = 2;

    // Minimum image width and height
    private static final int MIN_CANVAS_SIZE = 128;

    /**
     * Base entry of the preset grid; type selects the view holder and span size. Entries are
     * cloned so the dialog can rewrite labels and sizes without touching the static tables; every
     * field is a primitive or an immutable String, so the shallow Object.clone copy is
     * independent.
     */
    public abstract static class Preset implements Cloneable {
        public int type; // see TYPE_* constants above
        public int labelResId; // used when label is null
        public String label;   // optional (if set then labelResId is not used)

        public Preset(int type, int labelResId) {
            this.type = type;
            this.labelResId = labelResId;
        }

        public Preset() { }

        @Override
        public final Preset clone() {
            try {
                return (Preset)super.clone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    public static final class SectionPreset extends Preset {
        public SectionPreset(int type, int labelResId) {
            super(type, labelResId);
        }
    }
    /**
     * Size entry. When both sides are below MIN_CANVAS_SIZE the numbers are a ratio rather than
     * pixels, and onActivityCreated scales them up; a dpi of -1 means none, which setSizeAndDpi
     * shows as an empty field.
     */
    public static final class SizePreset extends Preset {
        public int width;
        public int height;
        public final int dpi;  // optional

        public SizePreset(int labelResId, int width, int height, int dpi) {
            super(TYPE_SIZE, labelResId);
            this.width = width;
            this.height = height;
            this.dpi = dpi;
        }
        /**
         * The literal-label form takes width, height and dpi first, unlike the resource form that
         * starts with the label id; labelResId stays 0 here, which is fine because the label is
         * never null.
         */
        public SizePreset(int width, int height, int dpi, String label) {
            type = TYPE_SIZE;
            this.label = label;
            this.width = width;
            this.height = height;
            this.dpi = dpi;
        }
    }
    /**
     * Template list, cloned for each dialog. The first entry is replaced by the ASPECT_RATIOS
     * entry closest to the display shape. Sizes are written landscape, with width not smaller than
     * height, and are swapped for portrait. Each header precedes the entries it groups, and a
     * header whose entries are all removed is removed too.
     */
    public static final Preset[] PRESETS = {
            new SizePreset(16, 10, -1,"16:10"),
            new SizePreset(R.string.preset_square,1,1, -1),
            new SectionPreset(TYPE_HEADER, R.string.preset_header_document),
            new SizePreset(R.string.preset_letter,2480,1748, 300),
            new SizePreset(2953,2079, 300, "B5"),
            new SizePreset(R.string.preset_tabloid,3300,2550, 300),
            new SizePreset(3508,2480, 300, "A4"),
            new SizePreset(4961,3508, 300, "A3"),
            new SectionPreset(TYPE_HEADER, R.string.preset_header_photo),
            new SizePreset(5,3, -1, "3x5"),
            new SizePreset(6,4, -1, "4x6"),
            new SizePreset(7,5, -1, "5x7"),
            new SizePreset(10,8, -1, "8x10"),
            new SectionPreset(TYPE_HEADER, R.string.preset_header_hdtv),
            new SizePreset(1280,720, 72, "HD 720p"),
            new SizePreset(1920,1080, 72, "HD 1080p"),
            new SizePreset(3840,2160, 144, "4K"),
    };
    /**
     * Candidates for the first preset, each wider than tall. Example: a 2400x1080 display has
     * aspect about 2.22; 37:18 is about 2.056, off by 0.167, beating 18:9 off by 0.222, so 18.5:9
     * is chosen.
     */
    public static final SizePreset[] ASPECT_RATIOS = {
            new SizePreset(15,9, -1,"15:9 (5:3)"),
            new SizePreset(15,10, -1,"15:10 (3:2)"),
            new SizePreset(16,9, -1,"16:9"),
            new SizePreset(16,10, -1,"16:10"),
            new SizePreset(4,3, -1,"4:3"),
            new SizePreset(18,9, -1,"18:9 (2:1)"),
            new SizePreset(37,18, -1,"18.5:9"),
    };
    /**
     * Dropdown suggestions; DpiFilter returns all four whatever is typed.
     */
    public static final Integer[] DPI_OPTIONS = { 96, 120, 150, 300 };

    public ImageLayoutView previewView;
    public TextInputLayout widthLayout, heightLayout, dpiLayout;
    public Slider sizeSlider;

    /**
     * Upper bounds taken from the maximum-size argument; the fields, the preview content and the
     * preset filter all use them.
     */
    public int maxWidth;
    public int maxHeight;
    /**
     * Set only by the field watchers; OK, the lock button and the preview and slider updates all
     * need both flags true.
     */
    public boolean widthValid = false;
    public boolean heightValid = false;
    /**
     * Width divided by height while the lock is closed, any value of zero or less meaning
     * unlocked. Example: locking at 3000x2000 stores 1.5.
     */
    public double lockedAspect = -1;

    @Override public final boolean isImageSizeDialog() { return true; }

    /**
     * Builds the whole dialog: views, listeners, the preset list and the initial values, then
     * updates the OK state once the fields are filled.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = customView;

        previewView = view.findViewById(R.id.newImage_preview);
        widthLayout = view.findViewById(R.id.newImage_width);
        heightLayout = view.findViewById(R.id.newImage_height);
        dpiLayout = view.findViewById(R.id.newImage_dpi);
        // Hint animation stays off while the fields are filled in below and is turned back on at
        // the end of this method.
        widthLayout.setHintAnimationEnabled(false);
        heightLayout.setHintAnimationEnabled(false);
        dpiLayout.setHintAnimationEnabled(false);

        sizeSlider = view.findViewById(R.id.newImage_slider);
        // The slider runs from 0 to 100 as a share of the pixel-count range from the smallest to
        // the largest canvas; updateOkState maps the current size onto it.
        sizeSlider.setValueFrom(0);
        sizeSlider.setValueTo(100);

        Bundle args = getArguments();
        Size maxArg = args.getParcelable(" arg_new_image_size_max");
        maxWidth = maxArg.width;
        maxHeight = maxArg.height;
        // The preview is scaled against the maximum canvas, and size changes it reports go through
        // setWidthHeightFields, which clamps them and sets the text so the watchers revalidate.
        previewView.setContentSize(maxWidth, maxHeight);
        previewView.setOnImageSizeChangedListener(new ImageLayoutView.OnImageSizeChangedListener() {
            @Override
            public void onImageSizeChanged(int width, int height) {
                setWidthHeightFields(width, height);
            }
        });

        // width edit text
        widthLayout.getEditText().addTextChangedListener(new RangeTextWatcher(maxWidth, widthLayout) {
            @Override
            public void onValidated(boolean inRange) {
                // With a locked ratio the height is derived from the width. Example: ratio 1.5 and
                // width 300 give height 200. If the derived height is out of range, the width
                // counts as not valid, so OK stays disabled.
                if (lockedAspect > 0) {
                    if (inRange) {
                        int validatedWidth = parseWidth();
                        // The cast truncates: width 301 at ratio 1.5 gives 200.67, so the height
                        // becomes 200.
                        int height = (int)(validatedWidth / lockedAspect);
                        if (height < MIN_CANVAS_SIZE || height > maxHeight) {
                            widthValid = false;
                        } else {
                            // Set before the height text changes, so the updateOkState run from
                            // the height watcher already sees the width as valid.
                            widthValid = true;
                            // This fires the height watcher, which sets heightValid.
                            heightLayout.getEditText().setText(String.valueOf(height));
                        }
                        updateOkState();
                    }
                    else {
                        widthValid = false;
                        updateOkState();
                    }
                }
                else {
                    widthValid = inRange;
                    updateOkState();
                }
            }
        });
        // Always consumes the editor action, so the keyboard's default next or done handling does
        // not run; the keyboard is hidden only once the width is valid.
        widthLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (widthValid) {
                    UiUtils.hideSoftInput(v);
                }
                return true;
            }
        });

        // height edit text
        heightLayout.getEditText().addTextChangedListener(new RangeTextWatcher(maxHeight, heightLayout) {
            @Override
            public void onValidated(boolean inRange) {
                // Height validity is just the range check; under a lock the height field is
                // disabled and changed only by the width watcher.
                heightValid = inRange;
                updateOkState();
            }
        });
        heightLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (heightValid) {
                    UiUtils.hideSoftInput(v);
                }
                return true;
            }
        });

        // dpi autocomplete text
        AutoCompleteTextView dpiEditText = (AutoCompleteTextView)dpiLayout.getEditText();
        dpiEditText.setOnEditorActionListener(new NewImageEditorListener());
        NewImageDialogFragment$DpiAdapter dpiAdapter = new NewImageDialogFragment$DpiAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, DPI_OPTIONS);
        dpiEditText.setAdapter(dpiAdapter);
        // The dropdown opens by itself only when the typed length reaches the threshold, so with
        // Integer.MAX_VALUE typing never opens it.
        dpiEditText.setThreshold(Integer.MAX_VALUE);

        // size slider
        sizeSlider.addOnChangeListener(new SliderListener(this));

        // lock button
        view.findViewById(R.id.newImage_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View lockView) {
                ImageView lockButton = ((AlertDialog) getDialog()).findViewById(R.id.newImage_lock);
                // Closing the lock captures the current ratio, for example 1920/1080 gives about
                // 1.78. The lock button is enabled only when both fields are valid, so both parse
                // to their typed values here.
                if (lockedAspect < 0) {
                    lockButton.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_lock_closed));
                    lockedAspect = ((float)parseWidth()) / parseHeight();
                }
                else {
                    lockButton.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_lock_open));
                    lockedAspect = -1;
                }
                // Rerun because maxPixelCount and the minimum pixel count depend on lockedAspect,
                // so the slider position changes with the lock.
                updateOkState();

                // The height can be typed only while unlocked; while locked it follows the width
                // watcher.
                heightLayout.getEditText().setEnabled(lockedAspect < 0);
                previewView.setLockedAspect(lockedAspect);
            }
        });

        // presets
        List<Preset> presets = new ArrayList<>();
        for (Preset preset : PRESETS) {     // duplicate them locally as we mutate below
            presets.add(preset.clone());
        }
        // First preset is determined from device's aspect ratio
        Point real = new Point();
        // getRealSize includes the system bars, so the ratio is that of the whole physical
        // display.
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(real);
        // Long side over short side, so the value is at least 1 whatever the orientation, like the
        // ASPECT_RATIOS entries.
        float deviceAspect = ((float)Math.max(real.x, real.y)) / Math.min(real.x, real.y);
        float deltaAspectMin = Float.MAX_VALUE;
        SizePreset aspectRatio = null;
        for (SizePreset preset : ASPECT_RATIOS) {
            float preAspect = ((float)preset.width) / preset.height;
            float deltaAspect = Math.abs(deviceAspect - preAspect);
            // The null test lets the first candidate in; after that a later entry wins only when
            // strictly closer, so ties keep the earlier one.
            if (null == aspectRatio || deltaAspect < deltaAspectMin) {
                aspectRatio = preset;
                deltaAspectMin = deltaAspect;
            }
        }
        // Replaces the placeholder at index 0 with a clone, so scaling it below leaves
        // ASPECT_RATIOS unchanged.
        presets.set(0, aspectRatio.clone());

        // Drop presets larger than the maximum size and adjust the rest to the screen orientation
        boolean isPortrait = (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation);

        // Walking from the end, this records whether any entry below the current header was kept;
        // starting true drops a header that has nothing after it.
        boolean removePrevious = true;
        Size systemSize = maxArg;
        // Going backwards keeps indices valid across remove(i) and lets each header know the fate
        // of the entries after it.
        for (int i = presets.size() - 1; i >= 0; --i) {
            Preset preset = presets.get(i);
            if (!(preset instanceof SizePreset)) {
                if (removePrevious) {
                    presets.remove(i);
                }
                removePrevious = true;      // a header with no kept presets below it is removed
                continue;
            }
            SizePreset sizePreset = (SizePreset)preset;
            // The fit test uses the landscape dimensions as written, before any portrait swap.
            if (sizePreset.width <= systemSize.width && sizePreset.height <= systemSize.height) {
                // a preset is kept, so the header above it stays
                removePrevious = false;

                // Presets below the minimum size are aspect ratios, scale them up to the maximum size
                if (sizePreset.width < MIN_CANVAS_SIZE && sizePreset.height < MIN_CANVAS_SIZE) {
                    // computed in long to prevent overflow
                    int presetWidth = sizePreset.width;
                    sizePreset.width = Math.min(systemSize.width, systemSize.height);
                    // Example: 16:10 with a 4096x3000 maximum becomes width 3000 and height 10 *
                    // 3000 / 16 = 1875; 1:1 becomes 3000x3000.
                    sizePreset.height = (int)((long)sizePreset.height * Math.min(systemSize.width, systemSize.height) / presetWidth);
                }
                
                // Applies to every kept entry, the scaled ratios included.
                if (isPortrait) {
                    // reverse dimensions for portrait orientation
                    int t = sizePreset.width;
                    sizePreset.width = sizePreset.height;
                    sizePreset.height = t;
                }
            }
            else {
                // Too large in either dimension; removePrevious is left as it was, so the header
                // is dropped only if no entry of its section was kept.
                presets.remove(i);
            }
        }

        // Resource labels are resolved only now, once the list is final; entries with a literal
        // label keep it.
        for (Preset preset : presets) {
            if (null == preset.label) {
                preset.label = getString(preset.labelResId);
            }
        }
        final Preset[] updatedPresets = presets.toArray(new Preset[0]);
        final PresetAdapter adapter = new PresetAdapter(updatedPresets);
        final RecyclerView recyclerView = view.findViewById(R.id.newImage_presets);
        final GridLayoutManager lm = new GridLayoutManager(getActivity(), 2);
        lm.setSpanSizeLookup(new NewImageDialogFragment$PresetSpanSizeLookup(adapter));
        // Must be assigned before the recycler creates any view holder, because PresetViewHolder
        // attaches it only in its constructor.
        adapter.itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = recyclerView.getChildAdapterPosition(v);
                // Only size rows get this listener, so the cast holds.
                SizePreset preset = (SizePreset)adapter.items.get(position);
                // With the lock closed, a preset re-locks to its own ratio instead of being bent
                // to the old one.
                if (lockedAspect > 0) {
                    lockedAspect = ((float)preset.width) / preset.height;
                }

                setSizeAndDpi(preset.width, preset.height, preset.dpi);
                updateOkState();
                setPresetsVisible(false);
            }
        };
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);

        Size defaultSize = args.getParcelable("arg_new_image_size");
        int defaultDpi = args.getInt("arg_new_image_dpi");
        // Without a size argument the gallery default is used; a missing DPI argument reads as 0,
        // which setSizeAndDpi shows as an empty field.
        if (null == defaultSize) {
            defaultSize = GalleryUtils.getDefaultImageSize(getActivity());
        }
        if (null != savedInstanceState) {
            lockedAspect = savedInstanceState.getDouble("state_new_image_locked_aspect", -1);
            int width = savedInstanceState.getInt("state_new_image_image_width", defaultSize.width);
            int height = savedInstanceState.getInt("state_new_image_image_height", defaultSize.height);
            int dpi = savedInstanceState.getInt("state_new_image_image_dpi", defaultDpi);

            // Unlocked, a saved size is turned to match the current orientation, e.g. 1920x1080
            // saved in landscape becomes 1080x1920 in portrait; a square counts as landscape and
            // is unchanged by the swap. A locked size is kept as saved.
            if (lockedAspect <= 0) {
                // check for swapped width/height landscape <-> portrait
                boolean sizeIsPortrait = (width < height);
                boolean configIsPortrait = (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation);
                if (sizeIsPortrait != configIsPortrait) {
                    int t = width;
                    width = height;
                    height = t;
                }
            }
            else {
                // Restores the locked look the lock click would give: height field disabled, ratio
                // passed to the preview, closed lock icon.
                heightLayout.getEditText().setEnabled(false);
                previewView.setLockedAspect(lockedAspect);

                ImageView lockButton = view.findViewById(R.id.newImage_lock);
                lockButton.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_lock_closed));
            }
            setSizeAndDpi(width, height, dpi);

            // Reopens the preset panel if it was showing when the state was saved.
            if (savedInstanceState.getBoolean("state_new_image_presets")) {
                setPresetsVisible(true);
            }
        }
        else {
            setSizeAndDpi(defaultSize.width, defaultSize.height, defaultDpi);
        }

        updateOkState();
        widthLayout.setHintAnimationEnabled(true);
        heightLayout.setHintAnimationEnabled(true);
        dpiLayout.setHintAnimationEnabled(true);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Empty or non-numeric width and height are saved as MIN_CANVAS_SIZE through parseWidth
        // and parseHeight.
        int width = parseWidth();
        int height = parseHeight();
        // An empty or non-numeric DPI is saved as -1, which setSizeAndDpi turns back into an empty
        // field.
        int dpi = -1;
        try {
            dpi = Integer.parseInt(dpiLayout.getEditText().getText().toString());
        }
        catch (NumberFormatException e) {
            //ignore
        }

        outState.putInt("state_new_image_image_width", width);
        outState.putInt("state_new_image_image_height", height);
        outState.putInt("state_new_image_image_dpi", dpi);
        outState.putDouble("state_new_image_locked_aspect", lockedAspect);
        // Restored by onActivityCreated, which reopens the preset panel when this is true.
        outState.putBoolean("state_new_image_presets", customView.findViewById(R.id.newImage_presets_container).isShown());
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Setting the button's own click listener replaces the AlertDialog default that would
        // dismiss the dialog, so Presets switches panels instead.
        Button b = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPresetsVisible(true);
            }
        });
        // Run again once the dialog is started; updateOkState skips the buttons if they are not
        // found.
        updateOkState();
    }

    /**
     * Empty, non-numeric or int-overflowing text gives MIN_CANVAS_SIZE, so callers always get a
     * number; out-of-range numbers come back as typed.
     */
    public final int parseWidth() {
        try {
            return Integer.parseInt(widthLayout.getEditText().getText().toString());
        }
        catch (NumberFormatException e) {
            return MIN_CANVAS_SIZE;
        }
    }

    public final int parseHeight() {
        try {
            return Integer.parseInt(heightLayout.getEditText().getText().toString());
        }
        catch (NumberFormatException e) {
            return MIN_CANVAS_SIZE;
        }
    }

    /**
     * Largest pixel count within maxWidth x maxHeight: the whole area when unlocked, otherwise the
     * area of the largest rectangle with the locked ratio that fits. Example: a 4000x3000 maximum
     * with ratio 2 gives min(4000, 6000) * min(2000, 3000) = 8,000,000; ratio 0.5 gives min(3000,
     * 8000) * min(1500, 4000) = 4,500,000.
     */
    public final int maxPixelCount() {
        if (lockedAspect > 0) {
            if (lockedAspect > 1) {
                return (int)(Math.min(maxWidth, maxHeight*lockedAspect) * Math.min(maxWidth/lockedAspect, maxHeight));
            }
            else {
                return (int)(Math.min(maxHeight, maxWidth/lockedAspect) * Math.min(maxHeight*lockedAspect, maxWidth));
            }
        }
        else {
            return maxWidth * maxHeight;
        }
    }

    /**
     * Swaps the form and the button panel for the preset grid, or back, and scrolls the grid to
     * its first row each time. While the grid shows, Back closes the grid instead of the dialog
     * and the keyboard is hidden; hiding the grid removes that key listener.
     */
    public final void setPresetsVisible(boolean visible) {
        final AlertDialog d = (AlertDialog) getDialog();
        d.findViewById(R.id.newImage_content_container).setVisibility(visible ? View.GONE : View.VISIBLE);
        ((RecyclerView)d.findViewById(R.id.newImage_presets)).scrollToPosition(0);
        d.findViewById(R.id.newImage_presets_container).setVisibility(visible ? View.VISIBLE : View.GONE);
        d.findViewById(R.id.buttonPanel).setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            d.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_BACK == keyCode) {
                        // Only key-up closes the grid, but key-down is consumed too so the dialog
                        // never sees either.
                        if (KeyEvent.ACTION_UP == event.getAction()) {
                            setPresetsVisible(false);
                        }
                        return true;    // consume back button events so the dialog stays open
                    }
                    return false;
                }
            });
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(d.findViewById(R.id.newImage_content_container).getWindowToken(), 0);
        }
        else {
            d.setOnKeyListener(null);
        }
    }

    /**
     * Does nothing without a dialog. OK and the lock button are enabled together, and only when
     * both fields are valid are the preview and slider updated.
     */
    public final void updateOkState() {
        AlertDialog d = (AlertDialog) getDialog();
        if (null == d) {
            return;
        }
        View okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        View lockButton = d.findViewById(R.id.newImage_lock);
        if (null != okButton) {
            okButton.setEnabled(widthValid && heightValid);
        }
        if (null != lockButton) {
            lockButton.setEnabled(widthValid && heightValid);
        }
        if (widthValid && heightValid) {
            int width = parseWidth();
            int height = parseHeight();
            previewView.setImageSize(width, height);

            // Example unlocked with a 4000x3000 maximum and 2000x1500 typed: (3,000,000 - 16,384)
            // / (12,000,000 - 16,384) * 100 is about 24.9, set as 24.
            int totalPixels = width * height;
            long maxPixels = maxPixelCount();
            long minPixels = MIN_CANVAS_SIZE * MIN_CANVAS_SIZE;
            if (lockedAspect > 0) {
                // Locked, the smallest canvas has its short side at MIN_CANVAS_SIZE: ratio 2 gives
                // max(64, 256) * 128 = 32,768.
                minPixels = (int)(Math.max(MIN_CANVAS_SIZE/lockedAspect, MIN_CANVAS_SIZE*lockedAspect) * MIN_CANVAS_SIZE);
            }
            sizeSlider.setValue((int)(sizeSlider.getValueTo() * (float)(totalPixels - minPixels) / (maxPixels - minPixels)));
        }
    }


    public final void setSizeAndDpi(int width, int height, int dpi) {
        setWidthHeightFields(width, height);
        // A dpi of zero or less, such as the presets' -1 or a missing argument, leaves the field
        // empty.
        String dpiField = (dpi > 0) ? String.valueOf(dpi) : "";
        dpiLayout.getEditText().setText(dpiField);
    }


    public final void setWidthHeightFields(int width, int height) {
        // Clamps to [MIN_CANVAS_SIZE, max]. Setting the text fires the watchers, which update the
        // valid flags and the OK state.
        int clampedWidth = Math.max(Math.min(width, maxWidth), MIN_CANVAS_SIZE);
        // Example with maxHeight 3000: 5000 becomes 3000 and 50 becomes 128.
        int clampedHeight = Math.max(Math.min(height, maxHeight), MIN_CANVAS_SIZE);
        String widthField = String.valueOf(clampedWidth);
        String heightField = String.valueOf(clampedHeight);

        widthLayout.getEditText().setText(widthField);
        heightLayout.getEditText().setText(heightField);
    }

    /**
     * Adapter over the filtered preset copies. The view type is the preset's type field, so
     * headers and sizes get different holders. Item ids are positions, which stay valid as long as
     * items is not altered after construction.
     */
    public final class PresetAdapter extends RecyclerView.Adapter {
        public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            public BaseViewHolder(View v) { super(v); }
            public abstract void bind(Preset preset);
        }

        public final class HeaderViewHolder extends BaseViewHolder {
            public HeaderViewHolder(View v) { super(v); }
            @Override
            public void bind(Preset preset) { ((TextView)itemView).setText(preset.label); }
        }

        public final class PresetViewHolder extends BaseViewHolder {
            public final ImageLayoutView previewView;
            public final TextView nameView, sizeView;

            public PresetViewHolder(View v) {
                super(v);
                previewView = v.findViewById(R.id.listItem_image);
                nameView = v.findViewById(R.id.listItem_title);
                sizeView = v.findViewById(R.id.listItem_subtitle);
                if (null != itemClickListener) {
                    v.setOnClickListener(itemClickListener);
                }
            }

            @Override
            public void bind(Preset item) {
                SizePreset preset = (SizePreset) item;
                previewView.setImageSize(preset.width, preset.height);
                previewView.setContentSize(maxWidth, maxHeight);
                nameView.setText(preset.label);
                String dims = String.format("%dx%d", preset.width, preset.height);
                sizeView.setText(dims);
            }
        }

        /**
         * Filled once from the constructor arguments; the item click handler reads rows from here
         * by adapter position.
         */
        public final ArrayList<Preset> items = new ArrayList<>();
        public View.OnClickListener itemClickListener;

        public PresetAdapter(Preset... presets) {
            setHasStableIds(true);
            items.addAll(Arrays.asList(presets));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case TYPE_HEADER:
                    return new HeaderViewHolder(inflater.inflate(R.layout.listitem_header, parent, false));
                case TYPE_SIZE:
                    return new PresetViewHolder(inflater.inflate(R.layout.listitem_presets, parent, false));
                default:    // other types have no view
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((BaseViewHolder)holder).bind(items.get(position));
        }
    }
}
