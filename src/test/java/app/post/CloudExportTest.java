/*
 * Drives the editor's export to the cloud end to end against a local CloudServer under
 * Robolectric. export opens the export dialog and picks the cloud target. It then answers the
 * sign-in page the exporter loads by fetching its redirect by hand, and waits for the post dialog.
 * The test posts twice: first with valid server tokens, then after clearing them. It checks that
 * both posts delete the exported file, that the server keeps exactly one artwork, and that only
 * the failed post shows the snackbar message.
 */
package app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.soltenia.artflow.Editor;
import com.soltenia.artflow.Exporter;
import com.soltenia.artflow.FileProviderRoots;
import com.soltenia.artflow.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import cloud.CloudServer;
import exporter.CloudExporter;

/** "Post to cloud" from the editor's export dialog: sign-in, post, and the exported file after. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudExportTest.Page.class)
public class CloudExportTest {

    /** Robolectric's WebView loads nothing: it keeps the last one asked to load, so the test plays its pages. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static so export can read the WebView the exporter creates; export resets it to null
         * before each run so waitFor sees only a new load.
         */
        static WebView last;
        @RealObject WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The super call keeps the shadow's last loaded url, which export reads through
            // getLastLoadedUrl.
            super.loadUrl(url);
            last = view;
        }
    }



    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each running the pending main-looper
        // tasks; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Picks "Post to cloud", signs in on the page the exporter opens; returns the post dialog and the file. */
    static PostDialog export(Editor editor, File[] file) throws Exception {
        Page.last = null;
        editor.exportImage();
        shadowOf(Looper.getMainLooper()).idle();
        Exporter.ExportDialogFragment choice = (Exporter.ExportDialogFragment)
                editor.getFragmentManager().findFragmentByTag("export_dialog_frag");
        ((ListView) choice.customView.findViewById(R.id.export_targets)).performItemClick(null, 3, 3);
        waitFor(() -> Page.last != null);
        file[0] = new File(((CloudExporter) Exporter.getExporters().get(3)).uri.getPath());
        WebView web = Page.last;
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "about:blank");
        // The sign-in url is fetched directly because the shadow WebView loads nothing.
        HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header is read and handed to the client as
        // if the WebView were navigating there.
        con.setInstanceFollowRedirects(false);
        client.shouldOverrideUrlLoading(web, con.getHeaderField("Location"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PostDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(file[0].isFile());
        return (PostDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void thePostOrItsFailureDeletesTheExportedFileAndAFailureShowsAToast() throws Exception {
        FileProviderRoots.forget();
        // Runs the androidx startup initializers, as the app would at launch, before the editor is
        // built.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
        Editor editor = Robolectric.buildActivity(Editor.class, new Intent(Intent.ACTION_MAIN)
                .setClassName("com.soltenia.artflow", Editor.class.getName())).setup().get();
        // Lets the work the editor posted to the main looper during setup run for one simulated
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try (CloudServer server = new CloudServer(5)) {
            server.addCollection("Mine");
            // Points the app's API and sign-in urls at the local server; commit writes
            // synchronously, so the exporter sees them at once.
            PreferenceManager.getDefaultSharedPreferences(editor).edit()
                    .putString("cloud_api_url", server.url() + "/v0/")
                    .putString("cloud_auth_url", server.url()).commit();
            File[] file = new File[1];

            export(editor, file).postButton.performClick();
            // A successful post deletes the exported file too.
            waitFor(() -> !file[0].exists());
            assertEquals(1, server.artworks.size());
            // No snackbar is shown after a successful post.
            assertNull(editor.findViewById(com.google.android.material.R.id.snackbar_text));

            PostDialog dialog = export(editor, file);
            server.tokens.clear(); // the server now answers 3000 to the post
            dialog.postButton.performClick();
            waitFor(() -> !file[0].exists());
            // Still one artwork, so the rejected post added nothing.
            assertEquals(1, server.artworks.size());
            assertFalse(dialog.isShowing());
            TextView toast = editor.findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals(editor.getString(R.string.cloud_export_failed2), toast.getText().toString());
        }
    }
}
