/*
 * Runs the app inside Robolectric and reports what it shows. Storage saved by the previous run is
 * first copied into the app's data and external folders, and copied back at the end, so settings
 * and images carry over between runs. A ReportServer and a CloudServer are started, and their
 * addresses go into the default preferences before any activity runs. The launcher or gallery
 * intent is resolved through the package manager, and up to three follow-on activities are started
 * from it, with results handed back when one finishes at once. The visible texts of the last live
 * screen and of any showing dialog are printed, then its window is drawn to a PNG.
 */
package com.soltenia.artflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import cloud.CloudServer;
import com.soltenia.er.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * The start command (README): does the host's part only. It keeps the app's storage between
 * runs in target/launcher-state, starts the content providers, starts the launcher activity (or,
 * with -Dlauncher.gallery=true, the gallery's launcher shortcut) as Android's launcher would,
 * starts what that activity starts, prints what the screen shows and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Root of the kept state: its data and external subfolders mirror the app's data directory and
     * the parent of its external files directory.
     */
    private static final Path STATE = Path.of("target", "launcher-state");

    @Test
    public void start() throws IOException {
        File data = RuntimeEnvironment.getApplication().getDataDir();
        // The parent of the external files directory is kept rather than the files directory
        // itself, so sibling folders such as the external cache persist too.
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile();
        // Restoring before any provider or activity runs means startup code sees the previous
        // run's files; on a first run the state folders are missing and copy does nothing.
        copy(STATE.resolve("data"), data.toPath());
        copy(STATE.resolve("external"), external.toPath());
        // Runs the androidx.startup initializers declared in the manifest, which on a device run
        // when the app process starts, before any activity.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
        // The outside services' stand-ins run on this machine, and the app's settings point at them.
        ReportServer reports = new ReportServer();
        CloudServer cloud = new CloudServer(10);
        // commit writes synchronously, so the URLs are in place before the first activity reads
        // settings; the API URL is the cloud server's root plus /v0/.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("er_upload_url", reports.url())
                .putString("cloud_api_url", cloud.url() + "/v0/")
                .putString("cloud_auth_url", cloud.url()).commit();

        File gallery = new File(FsUtils.getGalleryPath(RuntimeEnvironment.getApplication()));
        // Samples are written only into an empty gallery, so repeated runs with the kept state do
        // not add three more each time.
        if (Boolean.getBoolean("launcher.gallery") && gallery.list().length == 0) {
            saveSamples(gallery);
        }
        // Both intents name only the package; startResolved then finds the component the way the
        // system's resolver would.
        Intent intent = Boolean.getBoolean("launcher.gallery")
                ? new Intent("com.soltenia.artflow.GALLERY").setPackage("com.soltenia.artflow")
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.soltenia.artflow");
        Activity top = startResolved(intent);
        // Follows at most three further starts. If a started activity is already finishing when
        // setup returns, its result code and data go back to the current top, which stays on top.
        // Otherwise the new activity becomes the top, and the next start is read from it.
        for (int i = 0; i < 3 && top != null; i++) {
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) break;
            System.out.println("Started: " + next.getComponent().getClassName());
            Activity started = startResolved(next);
            // An unresolvable intent is skipped, and the next iteration reads the top's next
            // started intent.
            if (started == null) continue;
            if (started.isFinishing()) {
                System.out.println("Finished: " + started.getClass().getName() + ", result "
                        + shadowOf(started).getResultCode());
                shadowOf(top).receiveResult(next, shadowOf(started).getResultCode(),
                        shadowOf(started).getResultIntent());
                // Gives the top two seconds of main-looper time to act on the result, for instance
                // to start another activity that the next iteration picks up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            } else {
                top = started;
            }
        }
        if (top != null) {
            System.out.println("Screen of " + top.getClass().getName()
                    + (top.isFinishing() ? " (finishing)" : ""));
            print(top.getWindow().getDecorView(), "  ");
            // Robolectric remembers the latest dialog created; it is printed only while it is
            // still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            screenshot(top.getWindow().getDecorView(), new File("target", "launcher.png"));
        }
        // Saves this run's storage back; copy adds and overwrites but never removes, so files the
        // app deleted remain in the kept state.
        copy(data.toPath(), STATE.resolve("data"));
        copy(external.toPath(), STATE.resolve("external"));
        reports.close();
        cloud.close();
    }

    /** A first look at the gallery has something to show: three paintings saved as the engine would. */
    private static void saveSamples(File gallery) throws IOException {
        int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
        for (int i = 0; i < colors.length; i++) {
            Bitmap image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            image.eraseColor(colors[i]);
            Metadata metadata = new Metadata();
            metadata.title = "Sample " + (i + 1);
            // Each sample is one minute older than the one before: with i = 2 the timestamp is now
            // minus 120000 ms. The hex of that timestamp is the file name, so the three names
            // differ.
            metadata.timestamp = System.currentTimeMillis() - i * 60000L;
            ShadowGalleryUtils.writeDocument(new File(gallery, Long.toHexString(metadata.timestamp)),
                    image, 1, metadata);
        }
    }

    /**
     * Resolves the intent with the package manager and builds the matching activity with that
     * intent. It takes the activity through setup (create, start, postCreate, resume, visible),
     * then runs two seconds of main-looper time. When nothing resolves, it prints that and returns
     * null.
     */
    private static Activity startResolved(Intent intent) {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("No activity for " + intent);
            return null;
        }
        try {
            // For an activity-alias, targetActivity names the real class to load; otherwise name
            // is the class.
            Class<? extends Activity> type = Class.forName(info.activityInfo.targetActivity != null
                    ? info.activityInfo.targetActivity : info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints each non-empty text of a visible view tree depth-first, all at the same indent; a
     * view that is not VISIBLE is skipped together with all its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static void screenshot(View view, File file) throws IOException {
        // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid out
        // still yields a 1×1 image.
        int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + file);
    }

    /**
     * Copies the tree under from into to, keeping relative paths. Files.walk lists a directory
     * before its contents, so each target directory exists before its files are copied. Existing
     * files are overwritten and nothing is removed, and a missing source does nothing.
     */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
