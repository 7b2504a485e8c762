/*
 * Builds and runs the image export dialog. showExportDialog checks that the activity implements
 * ImageProvider, then shows or re-attaches an ExportDialogFragment. The fragment lists the
 * exporters from the shared getExporters list that accept the chosen format and image count.
 * Picking an exporter saves the format and background flags to local preferences, calls prepare,
 * shows a busy message and hands an ExportTask to the activity's startExport. When the task runs,
 * it passes the produced files to exportFiles or shows an error toast, and in both cases it
 * dismisses the busy message.
 */
package com.soltenia.artflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;

import com.soltenia.artflow.export.SaveExporter;
import com.soltenia.artflow.util.ToastSnack;
import com.soltenia.util.AlertDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import exporter.CloudExporter;
import exporter.GalleryExporter;
import exporter.ShareExporter;
import base.LocalSettings;
import settings.StyleAttrs;
import androidx.appcompat.widget.ThemedSpinnerAdapter;

/**
 * Base class for all image exporters.
 */
public abstract class Exporter {

    /**
     * Formats offered in the spinner, in display order. The int code (2, 3, 1) is what gets
     * compared, switched on and saved to preferences, and index 0 is the default.
     */
    public static final Format[] formats = new Format[] {
        new Format(2, "png"),
        new Format(3, "JPEG", "jpg","image/jpeg"),
        new Format(1, "psd")
    };
    
    /**
     * Any activity passed to showExportDialog must implement this. The dialog casts its activity
     * to this type to count images, start exports and request upgrades.
     */
    public interface ImageProvider {
        void startExport(com.soltenia.artflow.Format format, boolean background, ExportTask onFinish);
        void requestUpgrade(int request);
        int getImageCount();
    }
    
    /**
     * Callback handed to ImageProvider.startExport. The dialog fills exporter, activity and format
     * but never files, so files must be set before run executes or run reports an error.
     */
    public static final class ExportTask implements Runnable {
        public Exporter exporter;
        public Activity activity;
        public List<Pair<File,String>> files;
        public Format format;
        
        @Override
        public final void run() {
            // A null or empty file list is treated as a failed export and reported with an error
            // toast instead of calling exportFiles.
            if (files != null && !files.isEmpty()) {
                exporter.exportFiles(activity, files, format);
            } else {
                ToastSnack toast = new ToastSnack(activity);
                toast.setDuration(2);
                toast.setMessage(R.string.export_error);
                toast.show();
            }
            // Runs after both branches, so the busy message shown when the export started is
            // always cleared.
            UiUtils.dismissBusyMessage(activity);
        }        
    }
    
    public static class ExportDialogFragment extends AlertDialogFragment {
        /**
         * Index into formats used when nothing is restored; 0 selects the png entry.
         */
        public static final int DEFAULT_FORMAT_INDEX;
        
        static {
            DEFAULT_FORMAT_INDEX = 0;
        }
        
        public static final class ExportItem extends AlertDialogFragment.IconArrayAdapter.IconItem {
            /**
             * Position of the exporter in the unsorted getExporters list, not in the sorted
             * adapter, so onItemClick can fetch it with get.
             */
            public int exporterIndex;
            
            public ExportItem(CharSequence label, int icon) {
                super(label, icon);
            }            
        }

        /**
         * Array adapter that forwards the drop-down theme calls to ThemedSpinnerAdapter.Helper, so
         * the spinner can apply its theme to the popup views.
         */
        public static class ThemedArrayAdapter<T> extends ArrayAdapter<T> implements ThemedSpinnerAdapter {
            public final ThemedSpinnerAdapter.Helper themeHelper;

            public ThemedArrayAdapter(Activity activity, T[] objects) {
                super(activity, android.R.layout.simple_spinner_item, objects);
                this.themeHelper = new ThemedSpinnerAdapter.Helper(activity);
            }

            @Override public final Resources.Theme getDropDownViewTheme() {
                return themeHelper.getDropDownViewTheme();
            }

            @Override public final void setDropDownViewTheme(Resources.Theme theme) {
                themeHelper.setDropDownViewTheme(theme);
            }
        }

        /**
         * Only binds the builder's self type, so chained setters return ExportDialogBuilder.
         */
        public static final class ExportDialogBuilder extends AlertDialogFragment.Builder<ExportDialogBuilder> {
            public ExportDialogBuilder(Activity activity) {
                super(activity);
            }
        }
        
        /**
         * Current format and per-format background flags. They are restored in onActivityCreated
         * and saved again on export and in onSaveInstanceState.
         */
        public Format format = formats[DEFAULT_FORMAT_INDEX];
        public boolean pngBackground, psdBackground;
                
        /**
         * Rebuilds the exporter list for the current format. Exporters that reject the format, or
         * reject bulk export when the provider has more than one image, are left out. The rest are
         * sorted with ExporterComparator, and each item keeps its index in the shared list. This
         * is called again whenever a handled format is chosen.
         */
        public final AlertDialogFragment.IconArrayAdapter createExporterList() {
            ArrayList<Exporter> exporterList = getExporters();

            // Reads the row layout from index 3 of the dialog style attributes, falling back to 0,
            // and recycles the array right away.
            TypedArray a = getActivity().obtainStyledAttributes(null, StyleAttrs.DIALOG, R.attr.export_dialog_style, 0);
            int resourceId = a.getResourceId(3, 0);
            a.recycle();

            Activity activity = getActivity();
            AlertDialogFragment.IconArrayAdapter adapter = new AlertDialogFragment.IconArrayAdapter(activity, resourceId, android.R.id.text1);
            // The cast holds because showExportDialog refuses activities that are not
            // ImageProviders.
            ImageProvider provider = (ImageProvider) activity;
            boolean bulkExport = provider.getImageCount() > 1;
            ArrayList<Exporter> applicable = new ArrayList<>();
            for (Exporter exporter : exporterList) {
                if (exporter.canExport(activity, format, bulkExport)) {
                    applicable.add(exporter);
                }
            }
            Collections.sort(applicable, new ExporterComparator());
            for (Exporter exporter : applicable) {
                String label = activity.getString(exporter.getTitleRes());
                // indexOf finds the exporter because the list is filled only once, so the same
                // instances are returned on every call.
                int index = exporterList.indexOf(exporter);
                int icon = exporter.getIconRes();
                ExportItem item = new ExportItem(label, icon);
                item.exporterIndex = index;
                adapter.add(item);
            }

            return adapter;
        }
        
        /**
         * Restores state first, then wires the exporter list and format spinner in the custom
         * view. State comes from the saved bundle after recreation; otherwise it comes from the
         * last choice stored in local preferences.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public final void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final LocalSettings settings = new LocalSettings(getActivity());
            if (null != savedInstanceState) {
                pngBackground = savedInstanceState.getBoolean("state_export_image_png_bg");
                psdBackground = savedInstanceState.getBoolean("state_export_image_psd_bg");
                format = (Format) savedInstanceState.getParcelable("state_export_image_format");
            } else {
                SharedPreferences preferences = settings.localPrefs;
                int savedFormat = preferences.getInt("local.last_used_export_format", -1);
                // With the default -1 or any non-positive value, the default format and the
                // initial flags are kept. A positive code with no matching entry also keeps the
                // default format, but still loads both flags.
                if (savedFormat > 0) {
                    for (Format currentFormat : formats) {
                        if (currentFormat.format == savedFormat) {
                            format = currentFormat;
                            break;
                        }
                    }
                    pngBackground = preferences.getBoolean("local.last_used_export_png_transparent", pngBackground);
                    psdBackground = preferences.getBoolean("local.last_used_export_psd_bg_layer", psdBackground);
                }
            }

            View view = customView;
            final ListView exporters = (ListView) view.findViewById(R.id.export_targets);
            final SwitchCompat backgroundSwitch = (SwitchCompat) view.findViewById(R.id.background);
            // the PSD format needs an upgrade unless its feature is licensed
            final boolean psdUpgrade = 16 != (Editor.getLicensedFeatures() & 16);
            // Without the license, the drop-down shows this icon next to the psd entry. With it,
            // the drawable is null and FormatSpinnerAdapter shows nothing.
            Drawable psdDrawable = psdUpgrade ? AppCompatResources.getDrawable(getActivity(), R.drawable.ic_action_pro) : null;
            Spinner formatSpinner = (Spinner) view.findViewById(R.id.format);

            exporters.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ExportItem item = (ExportItem) parent.getItemAtPosition(position);
                    boolean background = true;
                    // The switch means different things per format. For code 2 it reads "use
                    // transparent background", so a checked switch exports without background. For
                    // code 1 it reads "use background layer", so checked exports with one. Other
                    // codes export with background true.
                    switch (format.format) {
                        case 2:
                            background = !backgroundSwitch.isChecked();
                            pngBackground = !background;
                            break;
                        case 1:
                            background = backgroundSwitch.isChecked();
                            psdBackground = background;
                            break;
                        default: /* do nothing */               
                    }
                    
                    // always save the settings
                    settings.localPrefs.edit().putInt("local.last_used_export_format", format.format).apply();
                    settings.putBoolean("local.last_used_export_png_transparent", pngBackground);
                    settings.putBoolean("local.last_used_export_psd_bg_layer", psdBackground);

                    Activity activity = getActivity();
                    // item.exporterIndex indexes the unsorted shared list, matching how
                    // createExporterList built the items.
                    Exporter exporter = getExporters().get(item.exporterIndex);
                    // files stays unset here; whoever runs the task must fill it first.
                    ExportTask runnable = new ExportTask();
                    runnable.exporter = exporter;
                    runnable.activity = activity;
                    runnable.format = format;

                    // prepare runs before the busy message and startExport, and the dialog is
                    // dismissed last. ExportTask.run clears the busy message.
                    exporter.prepare(activity);
                    UiUtils.showBusyMessage(activity, R.string.exporting);
                    ((ImageProvider)activity).startExport(format, background, runnable);
                    dismiss();
                }
            });
            // The spinner listener replaces this adapter whenever a handled format is chosen.
            exporters.setAdapter(createExporterList());
            
            FormatSpinnerAdapter adapter = new FormatSpinnerAdapter(getActivity(), formats, psdDrawable);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            formatSpinner.setAdapter(adapter);
            formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // First stores the switch state into the flag of the format being left and
                    // remembers its spinner position, so a refused psd choice can go back to it.
                    // For example, moving from png to jpg saves the switch into pngBackground,
                    // then hides the switch.
                    int index = 0;
                    for (int i = 0; i < formats.length; i++) {
                        if (formats[i].format == format.format) {
                            index = i;
                            // save the values from the current active
                            switch (formats[i].format) {
                                case 2:
                                    pngBackground = backgroundSwitch.isChecked();
                                    break;
                                case 1:
                                    psdBackground = backgroundSwitch.isChecked();
                                    break;
                                default: /* do nothing */
                            }
                            break;
                        }
                    }

                    // From here format is the newly picked entry. Each handled case shows or hides
                    // the switch, loads the new format's flag into it and rebuilds the exporter
                    // list for that format.
                    format = (Format)parent.getItemAtPosition(position);
                    switch (format.format) {
                        case 2:
                            backgroundSwitch.setVisibility(View.VISIBLE);
                            backgroundSwitch.setText(R.string.use_transparent_background);
                            backgroundSwitch.setChecked(pngBackground);
                            // Skips the toggle animation, so the switch shows the loaded value at
                            // once.
                            backgroundSwitch.jumpDrawablesToCurrentState();
                            exporters.setAdapter(createExporterList());
                            break;
                        case 1:
                            // Without the license, the upgrade is requested and the spinner is
                            // moved back to the previous format's position. The switch and
                            // exporter list are left as they were.
                            if (psdUpgrade) {
                                ((ImageProvider) getActivity()).requestUpgrade(16);
                                parent.setSelection(index);
                            } else {
                                backgroundSwitch.setVisibility(View.VISIBLE);
                                backgroundSwitch.setText(R.string.use_background_layer);
                                backgroundSwitch.setChecked(psdBackground);
                                backgroundSwitch.jumpDrawablesToCurrentState();
                                exporters.setAdapter(createExporterList());
                            }
                            break;
                        case 3:
                            backgroundSwitch.setVisibility(View.GONE);
                            exporters.setAdapter(createExporterList());
                            break;
                        // Unknown codes leave the switch and the exporter list unchanged.
                        default: /* do nothing */
                    }
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {
                    // nothing
                }
            });

            // The switch is set before the spinner selection because onItemSelected first copies
            // the switch state back into the current format's flag. Setting it here keeps that
            // copy from overwriting the restored value.
            switch (format.format) {
                case 2:
                    backgroundSwitch.setChecked(pngBackground);
                    break;
                case 1:
                    backgroundSwitch.setChecked(psdBackground);
                    break;
                default: /* do nothing */
            }
            
            // Selects the entry with the same code as the restored format. The spinner reports
            // this selection to onItemSelected, which sets up the switch text, its visibility and
            // the exporter list.
            for (int i = 0; i < formats.length; i++) {
                if (format.format == formats[i].format) {
                    formatSpinner.setSelection(i);
                    break;
                }
            }            
        }
        
        /**
         * Uses the same keys that onActivityCreated reads when the fragment is recreated; format
         * is stored as a Parcelable.
         */
        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("state_export_image_png_bg", pngBackground);
            outState.putBoolean("state_export_image_psd_bg", psdBackground);
            outState.putParcelable("state_export_image_format", format);
        }
    }
    
    /**
     * Shared, lazily filled list. Its order defines the exporterIndex values stored in ExportItem.
     */
    public static final ArrayList<Exporter> exporters = new ArrayList<>();
    
    /**
     * Fills the list with four exporters on first use. The lock on the list keeps two concurrent
     * first calls from adding them twice. The list itself is returned, so all callers share it.
     */
    public static ArrayList<Exporter> getExporters() {
        synchronized (exporters) {
            if (exporters.isEmpty()) {
                exporters.add(new GalleryExporter());
                exporters.add(new SaveExporter());
                exporters.add(new ShareExporter());
                exporters.add(new CloudExporter());
            }
        }
        return exporters;
    }
      
    /**
     * Sets the SendTo component of the app's package back to its manifest default state without
     * killing the app. Any failure is swallowed.
     */
    public static void disableSendTo(Activity activity) {
        try {
            activity.getPackageManager().setComponentEnabledSetting(
                    new ComponentName("com.soltenia.artflow", "com.soltenia.artflow.SendTo"), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            // do nothing, if SendTo can't be disabled
        }
    }
    
    /**
     * Throws ClassCastException early for activities that are not ImageProviders, because the
     * fragment casts its activity to that interface. An existing fragment with the tag is detached
     * and re-attached, which rebuilds its view instead of stacking a second dialog. Otherwise a
     * new dialog with the export_choice_dialog layout is shown under that tag.
     */
    public static void showExportDialog(Activity activity) {
        if (!(activity instanceof ImageProvider)) {
            throw new ClassCastException("Provided activity doesn't implements ImageProvider interface");
        }

        FragmentManager manager = activity.getFragmentManager();
        String tag = "export_dialog_frag";
        Fragment fragment = manager.findFragmentByTag(tag);
        if (null != fragment) {
            // re-attach the existing dialog fragment
            manager.beginTransaction().detach(fragment).attach(fragment).commit();
        } else {
            ExportDialogFragment.ExportDialogBuilder builder = new ExportDialogFragment.ExportDialogBuilder(activity);
            builder.setTheme(R.style.AflAlertDialogTheme);
            builder.setCustomView(R.layout.export_choice_dialog);
            builder.showWithTag(tag);
        }
    }
    
    /**
     * Title and icon resources label each list row. canExport filters by format and by single or
     * multiple images. prepare runs before startExport, and exportFiles runs later from
     * ExportTask.run.
     */
    public abstract int getPriority();
    public abstract int getTitleRes();
    public abstract int getIconRes();
    public abstract boolean canExport(Activity activity, Format format, boolean multiple);
    public abstract void prepare(Activity activity);
    public abstract void exportFiles(Activity activity, List<Pair<File, String>> sources, Format format);
}
