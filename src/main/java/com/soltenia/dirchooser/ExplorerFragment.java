/*
 * Shows the subdirectories of the directory named in the arguments as a list of names, and a tap
 * asks the hosting DirChooser to navigate into the one tapped. newInstance stores the path and the
 * show-hidden flag in the fragment's arguments. onActivityCreated reads them back and fills
 * directories and the adapter's names in step, so a list position is also an index into
 * directories. The host activity must be a DirChooser, or the cast on a tap fails.
 */
package com.soltenia.dirchooser;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the subdirectories of one directory, by name; a tap opens one in the chooser.
 */
public class ExplorerFragment extends ListFragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_SHOW_HIDDEN = "show_hidden";

    private final List<File> directories = new ArrayList<>();

    public static ExplorerFragment newInstance(String path, boolean showHidden) {
        ExplorerFragment fragment = new ExplorerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putBoolean(ARG_SHOW_HIDDEN, showHidden);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean showHidden = getArguments().getBoolean(ARG_SHOW_HIDDEN);
        // listFiles returns null when the path is not a directory or cannot be read, and then the
        // list stays empty.
        File[] files = new File(getArguments().getString(ARG_PATH)).listFiles();
        // Cleared so that a second call does not append to the earlier entries and shift positions
        // out of step with the rows.
        directories.clear();
        List<String> names = new ArrayList<>();
        if (files != null) {
            // File sorts by path name, so rows appear in name order within the one directory.
            Arrays.sort(files);
            for (File file : files) {
                // A hidden directory is listed only when show_hidden was true; plain files are
                // always skipped.
                if (file.isDirectory() && (showHidden || !file.isHidden())) {
                    directories.add(file);
                    names.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        ((DirChooser) getActivity()).navigateTo(directories.get(position));
    }
}
