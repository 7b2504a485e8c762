/*
 * Hosts the app's settings screens in one of two layouts: a two-pane layout with categories beside
 * the content, or a single pane where screens are pushed on the fragment back stack and titled
 * through breadcrumbs. onCreate picks the layout from whether the categories pane exists, then
 * rebuilds whatever fragment arrangement it finds after recreation. Preference clicks come back
 * through onPreferenceStartFragment and onPreferenceStartScreen, which open the licenses list, a
 * folder picker for the old gallery, or new SettingsFragment screens. SettingsFragment tailors
 * each screen to the device and, on the about screen, drives code redemption and purchase restore
 * through a BillingManager. MigrationTask copies ARTF-headed files from the picked folder into the
 * gallery on a background thread and survives recreation as the retained non-configuration
 * instance, while onPause writes the shortcut keymap back to disk.
 */
package com.soltenia.artflow.settings;

import base.BaseActivity;

import helpers.CopyProgressListener;
import helpers.FallbackCopyProgressListener;
import helpers.FileSizeMapper;
import helpers.RestoreRedeemAction;

import app.unlock.BillingManager;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltenia.artflow.Editor;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.R;
import com.soltenia.artflow.ShortcutsManager;
import com.soltenia.artflow.UiUtils;
import com.soltenia.artflow.util.InputDialogFragment;
import com.soltenia.er.Uploader;
import com.soltenia.util.AlertDialogFragment;
import com.soltenia.util.DialogFragmentCompat;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

public class SettingsActivity extends BaseActivity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
                PreferenceFragment.OnPreferenceStartScreenCallback,
                InputDialogFragment.InputValidator {
    private static final String
            TAG = "ArtFlow::Settings";

    /**
     * Request code for the folder picker started in onPreferenceStartFragment; onActivityResult
     * matches it to start the migration.
     */
    private static final int
            RC_LEGACY_GALLERY = 11;

    /**
     * Maps the category keys to view ids made once per process, so each id stays the same across
     * fragment and activity recreation. Every key here is looked up under the top-level screen in
     * SettingsFragment.onCreatePreferences.
     */
    public static final HashMap<String,Integer>
            screenViewIds;
    static {
        screenViewIds = new HashMap<>();
        screenViewIds.put("settings_general", View.generateViewId());
        screenViewIds.put("settings_painting", View.generateViewId());
        screenViewIds.put("settings_input", View.generateViewId());
        screenViewIds.put("settings_keyboard_shortcuts", View.generateViewId());
        screenViewIds.put("settings_about", View.generateViewId());
    }

    /**
     * Built without arguments, so rootKey is null and it inflates the top-level screen; its own
     * type lets onCreate tell the categories list apart from other SettingsFragment instances in
     * the content pane.
     */
    public static class CategoriesFragment extends SettingsFragment {
    }

    /**
     * Shows the bundled license text as a scrolling list, either as a dialog in two-pane mode or
     * as a content-pane screen pushed on the back stack in single pane; both paths build the same
     * list through onCreateView.
     */
    public static class LicensesFragment extends DialogFragmentCompat {
        /**
         * One row per line of the license text; licenseLines stays null until the background load
         * in onCreateView finishes, which getItemCount reports as zero rows.
         */
        public final class LicenseAdapter extends RecyclerView.Adapter<LicenseViewHolder> {
            public String[]
                    licenseLines;

            public LicenseAdapter() {
                super();
                licenseLines = null;
            }

            @Override
            public final int getItemCount() {
                return licenseLines == null ? 0 : licenseLines.length;
            }

            @Override
            public final void onBindViewHolder(LicenseViewHolder licenseViewHolder, int position) {
                final TextView textView = (TextView)licenseViewHolder.itemView;
                // position always comes from below getItemCount, so it indexes inside the array
                // set by the load.
                textView.setText(licenseLines[ position ]);
            }

            @Override
            public final LicenseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // Rows are plain TextViews made in code: full width, height fitting the text,
                // styled by the licenses text appearance; onBindViewHolder relies on itemView
                // being this TextView.
                final TextView view = new TextView(getActivity());
                final RecyclerView.LayoutParams lp =
                        new RecyclerView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(lp);
                view.setTextAppearance(getActivity(), R.style.TextAppearance_Licenses);
                return new LicenseViewHolder(view);
            }
        }

        /**
         * Builds the dialog around the same list onCreateView returns, passing a null parent since
         * the dialog has no container yet; the close button has no listener, so tapping it only
         * dismisses the dialog.
         */
        @NonNull
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            getActivity(), R.style.Theme_Licenses_Dialog);

            final View view =
                    onCreateView(
                            getActivity().getLayoutInflater(),
                            null,
                            savedInstanceState);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_close, null);
            return builder.create();
        }

        @Nullable
        @Override
        public final View onCreateView(
                LayoutInflater layoutInflater,
                @Nullable ViewGroup viewGroup,
                @Nullable Bundle savedInstanceState) {

            final LicenseAdapter adapter = new LicenseAdapter();

            // Inflated without attaching; the fragment machinery or onCreateDialog decides where
            // the list goes.
            final RecyclerView view =
                    (RecyclerView)layoutInflater.inflate(R.layout.licenses_list, viewGroup, false);
            view.setLayoutManager(new LinearLayoutManager(getActivity()));
            view.setHasFixedSize(true);
            view.setAdapter(adapter);

            final Bundle arguments = getArguments();
            // The background colour is optional: without a licenses_bg_color argument the layout's
            // own background stays.
            if (arguments != null && arguments.containsKey("licenses_bg_color")) {
                view.setBackgroundColor(arguments.getInt("licenses_bg_color"));
            }

            // Reads licenses.txt off the main thread; onPostExecute runs on the main thread, where
            // touching the adapter is allowed.
            new AsyncTask<Void, Void, String>() {
                @Override
                public final String doInBackground(Void[] voids) {
                    String s = "";
                    try {
                        s += FsUtils.toString(getActivity().getAssets().open("licenses.txt"), "UTF-8");
                    } catch (IOException ioEx) {
                        // Show an empty list when the licenses cannot be read
                    }
                    return s;
                }
                @Override
                public final void onPostExecute(String s) {
                    // split drops trailing empty strings, so "MIT\nApache\n" gives two rows, not
                    // three; blank lines in the middle stay as empty rows.
                    adapter.licenseLines =
                            s.split("\\n");
                    // A full refresh is needed because the whole array is replaced at once.
                    adapter.notifyDataSetChanged();
                }
            }.execute();

            return view;
        }
    }

    /**
     * Shows one preference screen, chosen by the root key in its arguments, and adjusts its rows
     * to the device; the about screen also owns the billing helper and the options menu.
     */
    public static class SettingsFragment
            extends PreferenceFragment
            implements AlertDialogFragment.PositiveListener
    {
        public static final int
                DEFAULT_INDEX = 0;

        /**
         * Created in onCreatePreferences only for the about screen and released in onDestroy; null
         * on every other screen.
         */
        public BillingManager
                redeemer;
        /**
         * Replaced by each restore or redeem menu action with the handler for that action's
         * results.
         */
        public RedeemListener
                redeemListener;

        /**
         * The key goes under the library's root-key argument, so onCreatePreferences receives it
         * as rootKey; a null key leaves the fragment without arguments and it inflates the whole
         * top-level screen.
         */
        public static SettingsFragment newInstance(String key) {
            SettingsFragment instance = new SettingsFragment();
            if (key != null) {
                Bundle args = new Bundle();
                args.putCharSequence("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", key);
                instance.setArguments(args);
            }
            return instance;
        }

        /**
         * ShortcutPreference rows open their own dialog class instead of the library's; the dialog
         * receives the preference key in its arguments and this fragment as its target.
         */
        @Override
        public final void onDisplayPreferenceDialog(Preference preference) {
            // Try if the preference is one of our custom Preferences
            if (preference instanceof ShortcutPreference) {
                // Check if dialog is already showing
                if (getFragmentManager().findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG") != null) {
                    // A fragment already under this tag means the dialog is open, so a repeated
                    // tap does not stack a second copy.
                    return;
                }

                final ShortcutPreference dialogPreference = (ShortcutPreference)preference;
                final ShortcutPreference.Dialog f = new ShortcutPreference.Dialog();
                final Bundle args = new Bundle();
                args.putString("key", dialogPreference.getKey());
                f.setArguments(args);
                f.setTargetFragment(this, 0);
                // Shown under the same tag checked above, which is what makes that duplicate check
                // work.
                f.show(getFragmentManager(), "android.support.v14.preference.PreferenceFragment.DIALOG");
            } else {
                // Every other preference type gets the library's standard dialog.
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Inflates the screen for rootKey from R.xml.settings, then hides or disables rows by
         * saved settings and device traits; each lookup is null-checked because a row exists only
         * on the screen that declares it.
         */
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // phoneUi picks which set of rows is hidden below; a missing extra counts as false.
            final boolean phoneUi = getActivity().getIntent().getBooleanExtra("com.soltenia.artflow.gallery.PHONE_UI", false);

            setPreferencesFromResource(R.xml.settings, rootKey);
            // Only the about screen has an options menu, so onCreateOptionsMenu,
            // onPrepareOptionsMenu and onOptionsItemSelected run only there.
            setHasOptionsMenu("settings_about".equals(rootKey));

            final SettingsState sharedState = ((SettingsActivity)getActivity()).sharedState;
            final Preference screen = getPreferenceScreen();

            // The top-level screen gets fixed view ids for its categories
            if (screen.getKey() == null) {
                for (Map.Entry<String, Integer> entry: screenViewIds.entrySet()) {
                    final PreferenceGroup root = screen.getPreferenceManager().getPreferenceScreen();
                    root.findPreference(entry.getKey()).setViewId(entry.getValue());
                }
            }

            final Preference offsetPref = findPreference("painting_offset");
            if (offsetPref != null) {
                // Offset is greyed out while pen-only input is on; e.g. input_pen_only true
                // disables it, and the default false keeps it enabled when the setting was never
                // saved.
                offsetPref.setEnabled(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("input_pen_only", false));
            }

            final Preference fp16Pref = findPreference("painting_fp16_stroke");
            if (fp16Pref != null) {
                final Context context = getActivity();
                PreferenceManager.getDefaultSharedPreferences(context);
                // Shown only when local_settings.prefs records support; a missing flag counts as
                // unsupported and hides the row.
                fp16Pref.setVisible(context.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE)
                        .getBoolean("local.fp16_stroke_supported", false));
            }
            // Phone layout hides the four rows listed; any other layout hides only ui_dim_behind
            // instead.
            if (phoneUi) {
                final String[] UNSUPPORTED_PREFS_ON_PHONE = {
                    "ui_link_layers_panel",
                    "ui_left_handed",
                    "ui_touch_outside_to_dismiss",
                    "input_calibrate"
                };
                for (String key: UNSUPPORTED_PREFS_ON_PHONE) {
                    final Preference p = findPreference(key);
                    if (p != null) { p.setVisible(false); }
                }
            } else {
                final Preference p = findPreference("ui_dim_behind");
                if (p != null) { p.setVisible(false); }
            }

            final Preference shortcutsPref = findPreference("input_hw_key_shortcuts");
            if (shortcutsPref != null) {
                // Hidden on devices that report this system feature, shown everywhere else.
                shortcutsPref.setVisible(!getActivity().getPackageManager().hasSystemFeature("org.chromium.arc.device_management"));
            }

            final Preference pref = findPreference("input_disable_hw_keys");
            if (pref != null) {
                // Shown only when UiUtils reports a hardware keyboard for the given argument.
                pref.setVisible(UiUtils.hasHardwareKeyboard(4));
            }

            if ("settings_about".equals(rootKey)) {
                // Created under the same condition that enables the options menu, so the menu
                // handlers find redeemer non-null; LicenseRefreshCallback receives this fragment.
                redeemer = new BillingManager(this.getActivity(), new LicenseRefreshCallback(this));
            }

            if ("settings_input".equals(rootKey)) {
                // The input screen's external device rows get this fragment as host;
                // onActivityResult and onResume scan the same rows again.
                for (ExternalDevicePreference p: ExternalDevicePreference.collectExternalDevicePreferences(getPreferenceScreen())) {
                    p.host = this;
                }
            }
        }

        /**
         * Attaches to the activity's content root, so it works whichever pane holds this fragment;
         * takes a string resource id.
         */
        public final void showSnackbar(int stringId) {
            final View rootView = getActivity().findViewById(android.R.id.content);
            Snackbar.make(rootView, rootView.getResources().getText(stringId), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public final void onPositive(AlertDialogFragment dialog) {
            // Dialog id 1 is the redeem code dialog built in onOptionsItemSelected; the entered
            // code goes to the billing manager and a busy message shows while it runs. Any other
            // id is ignored.
            switch (dialog.getDialogId()) {
                case 1: {
                    final InputDialogFragment inputDialog = (InputDialogFragment)dialog;
                    final String code = inputDialog.getInputText();
                    redeemer.redeem(code);
                    UiUtils.showBusyMessage(getActivity(), 2131886195);
                }
            }
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Routes a result to the external device row whose requestCode matches, first match
            // winning; its toggle ends checked for RESULT_OK and unchecked for anything else, e.g.
            // a cancelled request turns it off. An unmatched code changes nothing.
            ExternalDevicePreference target = null;
            for (ExternalDevicePreference p: ExternalDevicePreference.collectExternalDevicePreferences(getPreferenceScreen())) {
                if (p.requestCode == requestCode) {
                    target = p;
                    break;
                }
            }
            if (target != null) {
                final boolean enabled = (Activity.RESULT_OK == resultCode);
                target.toggle.setChecked(enabled);
            }
        }

        @Override
        public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
            // Inflated with the activity's inflater; redeem shows only when a manager exists and
            // reports redeem support.
            getActivity().getMenuInflater().inflate(2131623939, menu);
            final MenuItem menuRedeem = menu.findItem(2131362226);
            menuRedeem.setVisible((redeemer != null) && redeemer.isRedeemSupported());
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();

            // Only the about screen creates a billing manager, so other screens skip this release.
            if (redeemer != null) {
                redeemer.destroy();
            }
        }

        @Override
        public final boolean onOptionsItemSelected(MenuItem item) {
            // Each redeem or restore action first installs its result handler in redeemListener,
            // then starts the request.
            switch (item.getItemId()) {
                case 2131361924: {
                    // Restore results go to RestoreRedeemAction; redeemer is non-null here because
                    // this menu exists only on the about screen.
                    redeemListener = new RestoreRedeemAction(this);
                    redeemer.restore();
                    break;
                }
                case 2131362226: {
                    redeemListener = new RedeemListener() {
                        @Override
                        public final void onRedeemResult(BillingManager.RedeemResult result) {
                            // Chooses a message by the result's position in its enum: positions 1,
                            // 3, 7 and 8 have their own strings, and any other, e.g. 5, falls back
                            // to the default string.
                            switch (result.ordinal()) {
                                case 3:
                                    showSnackbar(2131886831);
                                    break;
                                case 1:
                                    showSnackbar(2131886833);
                                    break;
                                case 7:
                                    showSnackbar(2131886829);
                                    break;
                                case 8:
                                    showSnackbar(2131886834);
                                    break;
                                default:
                                    showSnackbar(2131886832);
                                    break;
                            }
                        }
                    };
                    // The input accepts capital letters with no suggestions, only digits and
                    // uppercase A-Z, at most 12 characters, with hint and error text; this
                    // fragment, which implements the positive listener, is its target, and id 1 is
                    // what onPositive matches.
                    final AlertDialogFragment.Builder builder = new InputDialogFragment.InputDialogBuilder(getActivity());
                    final Context context = builder.activity;
                    final Bundle args = builder.args;
                    builder.setDialogId(1);
                    builder.setPositiveTextRes(2131886828);
                    args.putCharSequence("arg_input_dialog_hint", context.getString(2131886835));
                    args.putCharSequence("arg_input_dialog_error_message", context.getString(2131886836));
                    args.putInt("arg_input_dialog_input_type", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    args.putString("arg_input_dialog_allowed_chars", "0123456789QWERTYUIOPASDFGHJKLZXCVBNM");
                    args.putInt("arg_input_dialog_max_length", 12);
                    builder.setTargetFragment(this);
                    builder.show();
                    break;
                }
                case 2131362262: {
                    // Ask the crash reporter service to send a manual report
                    final Context context = getActivity();
                    final Intent intent = new Intent();
                    // Explicit intent to Uploader inside this app's own package; crash type 2 and
                    // the project name travel as extras.
                    intent.setClassName(context.getPackageName(), Uploader.class.getName());
                    intent.putExtra("com.soltenia.er.CRASH_TYPE", 2);
                    intent.putExtra("com.soltenia.er.PROJECT_NAME", "ArtFlow");
                    context.startService(intent);
                    break;
                }
            }
            // Every item, handled here or not, is passed on to the superclass, whose return value
            // is used.
            return super.onOptionsItemSelected(item);
        }

        @Override
        public final void onPrepareOptionsMenu(Menu menu) {
            final MenuItem menuRestore = menu.findItem(2131361924);
            // Restore shows only while bit 0x10000 of the licensed features is clear; e.g.
            // features 0x10001 hide it, 0x00001 show it.
            menuRestore.setVisible((Editor.getLicensedFeatures() & 0x10000) == 0);
        }

        @Override
        public final void onResume() {
            super.onResume();

            final SettingsActivity activity = (SettingsActivity)getActivity();

            // Reset the item decoration on the top-level screen
            if (getPreferenceScreen().getKey() == null) {
                // The top-level screen is drawn with no dividers between rows.
                setDividerHeight(0);
            }

            final SettingsState sharedState = activity.sharedState;
            // Row highlighting runs 50 ms later on the activity's shared handler, with the screen
            // that was current at resume.
            sharedState.handler.postDelayed(new HighlightRowRunnable(sharedState, getPreferenceScreen()), 50);

            // The cast assumes input_calibrate is a CalibrationPreference; notifyChanged makes its
            // row rebind.
            final CalibrationPreference pref = (CalibrationPreference)findPreference("input_calibrate");
            if (pref != null) {
                pref.notifyChanged();
            }

            // Each external device row binds its driver service once the driver is installed,
            // skipping rows already bound, then every row is rebound whether or not it was bound
            // just now.
            for (ExternalDevicePreference epref: ExternalDevicePreference.collectExternalDevicePreferences(getPreferenceScreen())) {
                if (epref.isDriverInstalled() && !epref.bound) {
                    epref.bindDriverService();
                }
                epref.notifyChanged();
            }
        }
    }

    /**
     * Receives the outcome of a redeem or restore request.
     */
    public interface RedeemListener {
        void onRedeemResult(BillingManager.RedeemResult result);
    }

    /**
     * Per-activity state shared by all its settings fragments; onCreate creates it before any
     * fragment can read it.
     */
    public final class SettingsState {
        public final SettingsActivity
                settingsActivity = SettingsActivity.this;
        /**
         * Created on the thread running the constructor, which is the main thread via onCreate, so
         * posted runnables run there.
         */
        public final Handler
                handler;
        /**
         * Highlight colour resolved once from settings_row_highlight.
         */
        public final int
                accentColor;
        public String
                screenKey;
        public SettingsState() {
            handler = new Handler();
            accentColor = ContextCompat.getColor(SettingsActivity.this, R.color.settings_row_highlight);
        }
    }

    /**
     * Copies every ARTF-headed file from a picked document tree into the gallery, mirroring folder
     * paths, on its own thread; the caller starts it and points activityRef at the activity to
     * notify when it ends.
     */
    public static final class MigrationTask extends Thread {
        /**
         * Application context, so the copy never depends on an activity that rotation may destroy.
         */
        public final Context
                appContext;
        public final Uri
                sourceUri;
        /**
         * Starts empty; onActivityResult and onCreate point it at the current activity so the
         * final dismiss reaches a live one, and being weak lets a destroyed activity be collected.
         */
        public WeakReference<Activity>
                activityRef;

        public MigrationTask(SettingsActivity activity, Uri sourceUri) {
            super();
            this.appContext = activity.getApplicationContext();
            this.sourceUri = sourceUri;
            activityRef = new WeakReference<>(null);
        }

        @Override
        public final void run() {
            // Only used for the log line below.
            final Uri root = DocumentsContract.buildDocumentUriUsingTree(
                    sourceUri,
                    DocumentsContract.getTreeDocumentId(sourceUri));
            final DocumentFile docRoot = DocumentFile.fromTreeUri(appContext, sourceUri);
            final File destRoot = new File(FsUtils.getGalleryPath(appContext));
            // 128 KiB copy buffer, reused for every file on the older-platform path.
            final byte[] buffer = new byte[131072];

            Log.d(TAG, "Manual migration from " + root + " to " + destRoot);

            // Walks the tree once to total the bytes for progress, and again below to copy; e.g.
            // files of 100 and 300 bytes give 400.
            final long totalBytes =
                    collectFiles(docRoot)
                            .stream()
                            .mapToLong(new FileSizeMapper())
                            .sum();

            long doneBytes = 0;

            // doneBytes counts earlier files, so with those 100 and 300 byte files the second copy
            // starts reporting from 100 of 400.
            for (DocumentFile docItem: collectFiles(docRoot)) {
                // The file's path under the picked folder is mirrored under the gallery, e.g.
                // sub/a.artf lands at gallery/sub/a.artf.
                final String entryName = relativePath(docRoot, docItem);
                final File entryFile = new File(destRoot, entryName);
                // Descriptor and stream close together after each file, even when it fails.
                try (ParcelFileDescriptor descriptor = appContext.getContentResolver().openFileDescriptor(docItem.getUri(), "r");
                     FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
                    if (hasArtfHeader(inputStream)) {
                        // File starts with artf_signature, so this is likely an sketch

                        if (!entryFile.getParentFile().exists()) {
                            // Creates missing folders for nested paths before the output is
                            // opened.
                            entryFile.getParentFile().mkdirs();
                        }

                        // The output is opened only for a file that passed the header check.
                        // Above Q, each file gets a new single-thread executor. Older versions
                        // copy inline with the shared buffer.
                        try (FileOutputStream outputStream = new FileOutputStream(entryFile)) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                // No cancellation signal is passed, so a started copy runs to its
                                // end.
                                FileUtils.copy(inputStream, outputStream, null, Executors.newSingleThreadExecutor(), new CopyProgressListener(this, doneBytes, totalBytes));
                            } else {
                                FsUtils.copy(inputStream, outputStream, buffer, new FallbackCopyProgressListener(this, doneBytes, totalBytes));
                            }
                        }
                    }
                    // Added for every file that got past the header read, copied or not, so
                    // skipped files still advance progress; a file shorter than four bytes throws
                    // from the header check and is not counted.
                    doneBytes += docItem.length();
                } catch (IOException ioEx) {
                    // A failure on one file is logged and the loop moves on to the next.
                    ioEx.printStackTrace();
                }
            }

            // Dismisses the busy message that onActivityResult put up, on whichever activity is
            // attached now; with none attached the message is left alone.
            final Activity activity =
                    activityRef.get();
            if (activity != null) {
                UiUtils.dismissBusyMessage(activity);
            }
        }

        /**
         * Reads the first four bytes through the stream's channel and checks them against ARTF,
         * then rewinds; throws EOFException when the stream ends first, e.g. a 3-byte file fails
         * with "after 3 bytes".
         */
        public static boolean hasArtfHeader(FileInputStream inputStream) throws IOException {
            final byte[] header = new byte[4];
            final ByteBuffer headerBuffer = ByteBuffer.wrap(header);

            final FileChannel channel = inputStream.getChannel();
            int totalRead = 0;
            // A channel read may return fewer bytes than asked, so it loops until all four are in.
            while (totalRead < 4) {
                int read = channel.read(headerBuffer);
                if (read < 0) {
                    throw new EOFException("Unexpected EOF after " + totalRead + " bytes");
                }
                totalRead += read;
            }
            // The channel shares the stream's position, so rewinding is what lets the copy start
            // at the first byte instead of losing the header.
            channel.position(0);

            // E.g. a file starting with the bytes A R T F returns true; one starting with the PNG
            // signature returns false.
            return header[0] == 'A' && header[1] == 'R' && header[2] == 'T' && header[3] == 'F';
        }

        /**
         * Builds a slash-separated path by climbing parents until it reaches root; e.g. root, art,
         * old, x.artf gives art/old/x.artf. A node whose parent chain runs out before root throws
         * NullPointerException.
         */
        public static String relativePath(DocumentFile root, DocumentFile node) {
            final DocumentFile parent = node.getParentFile();
            Objects.requireNonNull(parent);
            final String nodeName = node.getName();
            if (root.equals(parent)) {
                return nodeName;
            }
            return relativePath(root, parent) + "/" + nodeName;
        }

        /**
         * Depth-first. Children passing isFile() are collected, and children passing isDirectory() are descended
         * into. Everything else is skipped.
         */
        public static ArrayList<DocumentFile> collectFiles(DocumentFile node) {
            final ArrayList<DocumentFile> data = new ArrayList<>();
            for (DocumentFile child: node.listFiles()) {
                if (child.isFile()) {
                    Log.d(TAG, "Item to copy " + child.getUri());
                    data.add(child);
                } else if (child.isDirectory()) {
                    data.addAll(collectFiles(child));
                }
            }
            return data;
        }
    }

    /**
     * True when the layout has a categories pane; set in onCreate and read by the navigation
     * callbacks.
     */
    public boolean
            twoPane;
    public SettingsState
            sharedState;
    /**
     * Running import thread, if any; handed across configuration changes through
     * onRetainCustomNonConfigurationInstance.
     */
    public MigrationTask
            migrationTask;

    /**
     * Returning the thread lets the next activity instance pick it up in onCreate and point its
     * activityRef at itself.
     */
    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        return this.migrationTask;
    }

    /**
     * Titles the toolbar after the top back stack entry's breadcrumb, or the settings title when
     * the stack is empty; e.g. opening the input screen in single pane shows its title, and going
     * back brings the settings title again.
     */
    public final void updateBreadCrumb() {
        final int stackSize = getFragmentManager().getBackStackEntryCount();
        final CharSequence breadcrumb =
                stackSize > 0
                        ? getFragmentManager().getBackStackEntryAt(stackSize - 1).getBreadCrumbTitle()
                        : getString(R.string.settings_title);
        getSupportActionBar().setTitle(breadcrumb);
    }

    /**
     * Accepts any input of six or more characters; e.g. ABC12 fails, ABC123 passes.
     */
    @Override
    public final boolean isValid(CharSequence input) {
        return input.length() >= 6;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate because fragments restored there reach onCreatePreferences,
        // which casts the activity and reads sharedState.
        sharedState = new SettingsState();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Use the toolbar as the action bar
        final Toolbar toolbar = (Toolbar)findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        // Loaded here; onPause writes the keymap back while its loaded flag is set.
        ShortcutsManager.loadKeymap(this);

        final FragmentManager fragmentManager = getFragmentManager();
        final View paneView = findViewById(R.id.settings_categories_pane);
        // Checked before the single-pane branch dismisses the dialog, so that branch can reopen
        // licenses as a full screen.
        boolean licenseDialogOpen = fragmentManager.findFragmentByTag("licenses_dialog") != null;
        if (paneView != null) {
            // Read before the back stack is popped, so the screen the user was on in single pane
            // can be reused as the content.
            final Fragment content = fragmentManager.findFragmentById(R.id.settings_content_pane);
            twoPane = true;
            // Revert all fragments on the back stack
            while (fragmentManager.popBackStackImmediate()) {
                // Repeat...
            }

            final FragmentTransaction tx = fragmentManager.beginTransaction();
            // Categories are added only if none survived recreation.
            if (fragmentManager.findFragmentById(R.id.settings_categories_pane) == null) {
                tx.replace(R.id.settings_categories_pane, new CategoriesFragment());
            }

            // A LicensesFragment is put in the content pane only by the single-pane path; here the
            // about screen takes the pane and licenses reopen as a dialog, and show commits tx
            // together with its replace calls.
            if (content instanceof LicensesFragment) {
                tx.replace(R.id.settings_content_pane, SettingsFragment.newInstance("settings_about"));
                final LicensesFragment fragment = new LicensesFragment();
                fragment.show(tx, "licenses_dialog");
            } else {
                // Restore the previous screen (if any) from the saved instance state or from this activity's Intent
                final Fragment fragment =
                        content == null || (content instanceof CategoriesFragment)
                                ? SettingsFragment.newInstance(getIntent().getStringExtra("screen") == null
                                                ? "settings_general"
                                                : getIntent().getStringExtra("screen"))
                                : content;

                // E.g. a fresh start without a screen extra opens settings_general; a content pane
                // holding a CategoriesFragment is replaced the same way, since categories already
                // have their own pane.
                tx.replace(R.id.settings_content_pane, fragment);
                tx.commit();
            }
        } else {
            // Single pane shows licenses as a screen, not a dialog, so a dialog carried over from
            // two-pane is dismissed.
            if (fragmentManager.findFragmentByTag("licenses_dialog") != null) {
                ((DialogFragment)fragmentManager.findFragmentByTag("licenses_dialog")).dismiss();
            }
            twoPane = false;

            // Restore the previous screen (if any)
            final Fragment content = fragmentManager.findFragmentById(R.id.settings_content_pane);
            // Fresh start: the intent's screen opens directly with no back stack, otherwise the
            // categories list does.
            if (content == null) {
                FragmentTransaction tx = fragmentManager.beginTransaction();
                String screenKey = getIntent().getStringExtra("screen");
                if (screenKey == null) {
                    tx.replace(R.id.settings_content_pane, new CategoriesFragment());
                } else {
                    tx.replace(R.id.settings_content_pane, SettingsFragment.newInstance(screenKey));
                }

                tx.commit();
            } else {
                // Insert dummy main category screen
                fragmentManager.beginTransaction().replace(R.id.settings_content_pane, new CategoriesFragment()).commit();

                // Stick the content fragment on it
                fragmentManager.beginTransaction().replace(R.id.settings_content_pane, content).addToBackStack("test").commit();
            }

            // Only single pane tracks breadcrumbs; the listener keeps the toolbar title in step
            // with every push and pop, and the direct call sets it for the stack as it is now.
            fragmentManager.addOnBackStackChangedListener(this::updateBreadCrumb);
            updateBreadCrumb();

            // Reopens licenses as a back stack screen when a dialog was open before recreation.
            if (licenseDialogOpen) {
                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.settings_content_pane, new LicensesFragment()).setBreadCrumbTitle(R.string.licenses_title).addToBackStack("licensing").commit();
            }
        }

        // Retain state across orientation change events
        migrationTask = (MigrationTask)getLastCustomNonConfigurationInstance();
        // A thread carried over from the previous instance gets this activity, so its closing
        // dismiss reaches the visible screen.
        if (migrationTask != null) {
            migrationTask.activityRef = new WeakReference<>(this);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the folder picker result is handled; a cancelled picker starts nothing.
        switch (requestCode) {
            case RC_LEGACY_GALLERY: {
                if (Activity.RESULT_OK == resultCode) {
                    // The chosen tree goes to a new MigrationTask; the busy message shows first
                    // and the task dismisses it when it finishes.
                    final Uri treeUri = data.getData();
                    UiUtils.showBusyMessage(this, R.string.restore_legacy_gallery_busy);

                    migrationTask = new MigrationTask(this, treeUri);
                    migrationTask.activityRef = new WeakReference<Activity>(this);
                    migrationTask.start();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Flush shortcuts to disk as needed
        if (ShortcutsManager.getInstance().loaded) {
            final String data = ShortcutsManager.getInstance().toXml();
            ByteArrayInputStream is = null;
            FileOutputStream os = null;
            try {
                is = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
                os = new FileOutputStream(new File(FsUtils.getDataPath(this), "keymap.xml"));
                FsUtils.copy(is, os, null);
                ShortcutsManager.getInstance().loaded = false;
            } catch (IOException e) {
                // Keep the keymap marked for saving
            } finally {
                // Both streams close whatever happened above.
                FsUtils.close(is);
                FsUtils.close(os);
            }
        }
    }

    /**
     * Handles rows that name a fragment: licenses and restore_legacy_gallery are markers, and any
     * other value is taken as a Fragment class name to instantiate.
     */
    @Override
    public final boolean onPreferenceStartFragment(PreferenceFragment caller, Preference preference) {
        try {
            final String className = preference.getFragment();
            if ("licenses".equals(className)) {
                if (twoPane) {
                    final LicensesFragment fragment = new LicensesFragment();
                    fragment.show(getFragmentManager(), "licenses_dialog");
                } else {
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.settings_content_pane, new LicensesFragment())
                            .setBreadCrumbTitle(R.string.licenses_title)
                            .addToBackStack("licensing")
                            .commit();
                }
            } else if ("restore_legacy_gallery".equals(className)) {
                // The picker starts at the old gallery folder as a hint; the result arrives in
                // onActivityResult under RC_LEGACY_GALLERY.
                final Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(FsUtils.getLegacyGalleryPath(this))));
                Log.d(TAG, "Request access to directory");
                startActivityForResult(i, RC_LEGACY_GALLERY);
            } else {
                // The class needs an accessible no-argument constructor; a missing class or failed
                // construction is logged below.
                Class<?> clazz = Class.forName(className);
                final Fragment f = (Fragment)clazz.newInstance();

                // Two-pane swaps the content with no back stack; single pane pushes it with the
                // preference title as breadcrumb and its key as back stack name.
                if (twoPane) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.settings_content_pane, f)
                            .commit();
                } else {
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.settings_content_pane, f)
                            .setBreadCrumbTitle(preference.getTitle())
                            .addToBackStack(preference.getKey())
                            .commit();
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot find fragment class " + preference.getFragment() + " for preference " + preference.getTitle());
            e.printStackTrace();
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        // Returns true even after a failure, so the library never runs its own handling.
        return true;
    }

    @Override
    public final boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen preferenceScreen) {
        final String key = preferenceScreen.getKey();
        final CharSequence title = preferenceScreen.getTitle();
        // A screen without a key can't be rebuilt through newInstance, so false leaves it to the
        // library.
        if (key == null) {
            return false;
        }

        final FragmentManager fm = getFragmentManager();

        if (twoPane) {
            final Fragment content = fm.findFragmentById(R.id.settings_content_pane);
            // Tapping the category already shown does nothing; the cast assumes the content pane
            // holds a PreferenceFragment.
            if (!key.equals(((PreferenceFragment)content).getPreferenceScreen().getKey())) {
                final SettingsFragment f = SettingsFragment.newInstance(key);
                fm.beginTransaction().replace(R.id.settings_content_pane, f).commit();
            }
        } else {
            // Single pane pushes the screen, with its title as breadcrumb and its key as back
            // stack name.
            final Fragment f = SettingsFragment.newInstance(key);
            getFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.settings_content_pane, f)
                    .setBreadCrumbTitle(title)
                    .addToBackStack(key)
                    .commit();
        }
        return true;
    }
}
