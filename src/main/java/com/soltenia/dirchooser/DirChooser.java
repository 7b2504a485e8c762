/*
 * Lets the user browse directories by pushing one explorer fragment per level onto the fragment
 * back stack, with each entry named by its directory path. The current path is kept in step with
 * the top entry. A stream shared through the launching intent is placed into that path: content
 * URIs are copied in under their display name, other URIs are moved by file path, and the media
 * scanner is then told about the result. The path survives recreation through the saved instance
 * state.
 */
package com.soltenia.dirchooser;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.soltenia.artflow.ContentUtils;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.R;

import java.io.File;
import java.io.IOException;

public class DirChooser extends Activity implements FragmentManager.OnBackStackChangedListener {

    /**
     * This root is used for the first explorer and whenever the back stack is empty.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    String path;
    private FragmentManager fragmentManager;
    String startPath;
    private boolean showHidden;

    static String clearStartPath(DirChooser chooser, String value) {
        chooser.startPath = null;
        return null;
    }

    // Moves the shared file into the chosen directory and lets the media scanner index it
    static void moveSharedFile(DirChooser chooser) {
        // Requires a STREAM extra. A file: URI path is used directly as a filesystem path.
        Uri stream = (Uri) chooser.getIntent().getParcelableExtra("android.intent.extra.STREAM");
        if (ContentResolver.SCHEME_CONTENT.equals(stream.getScheme())) {
            // A content: stream is copied in under its display name
            String name = ContentUtils.Query.queryForString(chooser, stream, OpenableColumns.DISPLAY_NAME);
            // getName keeps only the last path segment, so a display name such as a/b.txt becomes
            // b.txt.
            name = name == null ? null : new File(name).getName();
            // Names that are empty, or that refer to the directory itself or its parent, are
            // rejected and nothing is copied.
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
                chooser.finish();
                return;
            }
            File target = new File(new File(chooser.path), name);
            FsUtils.copy(chooser, stream, target);
            MediaScannerConnection.scanFile(chooser, new String[]{target.getAbsolutePath()}, null, null);
            chooser.finish();
            return;
        }
        File source = new File(stream.getPath());
        // Files that resolve into the app's own data directory are left in place, and the activity
        // just closes.
        if (isInAppDataDir(chooser, source)) {
            chooser.finish();
            return;
        }
        File target = new File(new File(chooser.path), source.getName());
        // When the move reports failure, the media scan is skipped.
        if (!FsUtils.move(source, target)) {
            chooser.finish();
            return;
        }
        MediaScannerConnection.scanFile(chooser, new String[]{target.getAbsolutePath()}, null, null);
        chooser.finish();
    }

    // Tells whether the file resolves into the application's private data directory
    private static boolean isInAppDataDir(DirChooser chooser, File file) {
        try {
            // Canonical paths resolve symbolic links and dot segments before the comparison. The
            // separator suffix stops a sibling such as /data/x2/f from matching a data directory
            // of /data/x.
            String dataDir = new File(chooser.getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as inside, so the caller
            // leaves it alone.
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_chooser);
        fragmentManager = getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        // BREAD CRUMB panel
        final BreadCrumbs breadCrumbs = (BreadCrumbs)findViewById(R.id.path);
        breadCrumbs.setActivity(this);
        // Only a fresh start adds the first explorer. On recreation the fragment manager restores
        // its fragments, and the path comes from the saved state.
        if (savedInstanceState == null) {
            // Add ExplorerFragment for later modifications
            path = externalStoragePath;
            ExplorerFragment explorer = ExplorerFragment.newInstance(path, showHidden);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.explorer_fragment, explorer);
            transaction.commit();
        } else {
            path = savedInstanceState.getString("path");
        }
        findViewById(R.id.home).setOnClickListener(new HomeClickListener(this));
        findViewById(R.id.actionbar_cancel).setOnClickListener(new CancelClickListener(this));
        findViewById(R.id.actionbar_done).setOnClickListener(new DoneClickListener(this));
    }


    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    @Override
    public void onBackStackChanged() {
        // navigateTo names each back stack entry with its directory path, so the top entry gives
        // the current directory. With no entries the path falls back to the storage root.
        path = externalStoragePath;
        int enabledCrumbs = fragmentManager.getBackStackEntryCount();
        if (enabledCrumbs > 0)
            path = fragmentManager.getBackStackEntryAt(enabledCrumbs - 1).getName();
    }

    protected final void navigateTo(File directory) {
        String path = directory.getPath();
        ExplorerFragment explorer = ExplorerFragment.newInstance(path, showHidden);
        directory = new File(path);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.explorer_fragment, explorer);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Names longer than 19 characters become the first 8, an ellipsis and the last 9. For
        // example, a 25 character name yields 8 + 3 + 9 = 20 characters.
        String title = directory.getName().length() > 19 ?
            directory.getName().substring(0,8) + "..." + directory.getName().substring(directory.getName().length() - 1 - 8) :
            directory.getName();
        transaction.setBreadCrumbTitle(title);
        transaction.addToBackStack(path);
        transaction.commit();
        // startPath records only the first directory navigated to, until clearStartPath resets it.
        if (startPath == null)
            startPath = path;
    }

}
