/*
 * Shows a list for editing the labels of the image files passed in the intent, with each label
 * marked as present on all of those files or only on some. onCreate builds a label-to-state map,
 * either by counting labels across the files through ImageRepository or by restoring saved states,
 * and hands it to LabelSelectionAdapter, which also takes item clicks. Without a file list an
 * EmptyLabelListAdapter is used instead. The adapter saves its state when the activity is
 * recreated, and the repository is released only when the activity is finishing.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenia.util.HtmlImageGetter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits the labels of the image files passed in the "com.soltenia.artflow.SELECTED_IMAGES" extra.
 */
public class LabelManager extends Activity {

    private ListView listView;
    LabelListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.labels_activity);

        // The size is set from dimension resources only when the activity is shown as a floating
        // window; full-screen, the layout's own size is kept.
        if (getWindow().isFloating()) {
            int dlgWidth = (int) getResources().getDimension(R.dimen.labels_dialog_width);
            int dlgHeight = (int) getResources().getDimension(R.dimen.labels_dialog_height);
            getWindow().setLayout(dlgWidth, dlgHeight);
        }

        listView = (ListView) findViewById(R.id.listView);

        View button = findViewById(R.id.buttonDone);
        button.setOnClickListener(new DoneClickListener(this));

        button = findViewById(R.id.buttonCancel);
        button.setOnClickListener(new CancelClickListener(this));

        // The extra holds a serialized list of files; without it only the empty view is shown.
        ArrayList<File> selectedImages = (ArrayList<File>) getIntent().getSerializableExtra("com.soltenia.artflow.SELECTED_IMAGES");
        if (selectedImages == null) {
            adapter = new EmptyLabelListAdapter(this);
        } else {
            // manage state if any
            ArrayList<LabelState> itemStates = null;
            // Saved states take precedence over recounting, so the user's choices survive
            // recreation.
            if (savedInstanceState != null) itemStates = savedInstanceState.getParcelableArrayList("ITEMS_STATE");

            HashMap<Label, Integer> labels = new HashMap<>();
            ImageRepository repository = ImageRepository.getInstance();

            if (itemStates == null) {
                // Counts how many selected files carry each label; labels found on none of them
                // never enter the map.
                for (File file : selectedImages) {
                    for (Label l : repository.getLabels(file)) {
                        Integer selected = labels.get(l);
                        if (selected == null) labels.put(l, 1);
                        else labels.put(l, selected + 1);
                    }
                }

                int selectedCount = selectedImages.size();
                for (Map.Entry<Label, Integer> entry : labels.entrySet()) {
                    // E.g. with 3 selected files, a label counted 3 times becomes 1 and one
                    // counted 2 times becomes 2.
                    int selected = entry.getValue();
                    // 1 when every selected image has the label, 2 when only some of them have it
                    entry.setValue(selectedCount == selected ? 1 : 2);
                }
            } else {
                // restore state
                for (LabelState state : itemStates) {
                    // Restored entries are keyed by the label ImageRepository finds for each saved
                    // name.
                    labels.put(repository.findLabel(state.labelName), state.labelState);
                }
            }

            adapter = new LabelSelectionAdapter(this, labels, selectedImages);
            // The same adapter object serves as the list's click listener.
            listView.setOnItemClickListener((LabelSelectionAdapter) adapter);
        }

        listView.setAdapter(adapter);
        TextView emptyView = (TextView) findViewById(R.id.emptyText);
        // The empty message is HTML that may contain images, which HtmlImageGetter resolves.
        emptyView.setText(Html.fromHtml(getString(R.string.empty_labels), new HtmlImageGetter(this), null));
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Delegates to whichever adapter onCreate chose.
        adapter.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreation for a configuration change skips this, so the repository stays available
        // for the new instance.
        if (isFinishing()) {
            // release repository resources when finishing
            ImageRepository.getInstance().release();
        }
    }

    /**
     * Parcelable pair of a label name and its selection state, used for the per-label list kept in
     * the saved instance state.
     */
    static class LabelState implements Parcelable {

        String labelName;
        int labelState;

        public LabelState(String name, int state) {
            labelName = name;
            labelState = state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor's read order: name first, then
            // state.
            dest.writeString(labelName);
            dest.writeInt(labelState);
        }

        public static final Creator<LabelState> CREATOR = new Creator<LabelState>() {

            @Override
            public LabelState createFromParcel(Parcel src) {

                return new LabelState(src);
            }

            @Override
            public LabelState[] newArray(int size) {

                return new LabelState[size];
            }
        };

        private LabelState(Parcel src) {
            labelName = src.readString();
            labelState = src.readInt();
        }

    }
}
