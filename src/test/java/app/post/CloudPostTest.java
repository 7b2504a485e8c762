/*
 * Drives the cloud export end to end against a local CloudServer: the sign-in web dialog, the post
 * dialog's collection picker and the final artwork post. setUp writes the server's API and auth
 * URLs into the default preferences and only then builds the AuthConfig. It also writes a 300×200
 * PNG that the post tests upload, and tearDown closes the server and deletes that file. Exporter
 * is passed to AuthConfig and to every dialog and request, so each test reads the outcome from its
 * fields. Replies come back asynchronously, so the tests run the paused main looper through
 * waitFor or idle before asserting.
 */
package app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebViewClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloud.ApiError;
import cloud.AuthConfig;
import cloud.AuthHelper;
import cloud.CloudServer;
import cloud.ResultCallback;
import cloud.Scope;
import model.Artwork;
import model.Item;

/** Sign-in, collections and post of the cloud export, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudPostTest {

    /** Plays CloudExporter's part: the listener of sign-in and of the post. */
    static final class Exporter implements AuthConfig.Listener, ResultCallback {
        /**
         * Counts upload() calls; after a good sign-in redirect the test expects exactly one.
         */
        int uploads;
        /**
         * Holds the last error given to onFailure. Each later failure overwrites it, so a test
         * sees only the most recent code.
         */
        ApiError failure;
        /**
         * Last onResponse error, null until the post or cancel finishes. The post tests poll it to
         * know when to assert, and code 0 marks success.
         */
        ApiError response;
        Item item;

        @Override public void upload() { uploads++; }
        @Override public void onFailure(ApiError error) { failure = error; }
        @Override public void onResponse(ApiError error, Item res) { response = error; item = res; }
    }

    CloudServer server;
    Activity activity;
    Exporter exporter = new Exporter();
    AuthConfig config;
    File image;

    @Before
    public void setUp() throws Exception {
        // The collections test counts paged requests against this server: five collections take
        // three collection GETs.
        server = new CloudServer(2);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the URLs are stored before AuthConfig is built on the
        // next statement.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("cloud_api_url", server.url() + "/v0/")
                .putString("cloud_auth_url", server.url()).commit();
        // The same scope list is reused later to build a second AuthConfig that checks the saved
        // session.
        config = new AuthConfig(activity,
                Arrays.asList(Scope.POST_RESOURCES.getValue(), Scope.READ_MY_RESOURCES.getValue()), exporter);
        image = File.createTempFile("art", ".png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", image);
    }

    @After
    public void tearDown() {
        server.close();
        image.delete();
    }

    /**
     * Polls up to 500 times, running due main-looper tasks and sleeping 10 ms each turn, which
     * gives background replies about five seconds. The final assert fails the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Advances the paused main looper's clock by ms and runs the tasks due in that span; idle(0)
     * runs only what is already due.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Loads the page the way the WebView would and returns where the server redirects. */
    static String openSignIn(AuthWebDialog dialog) throws Exception {
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself, after
        // which the dialog must be showing.
        shadowOf(dialog.webView).getWebViewClient().onPageFinished(dialog.webView, "about:blank");
        assertTrue(dialog.isShowing());
        HttpURLConnection con = (HttpURLConnection) new URL(
                shadowOf(dialog.webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 itself is read. Its Location header, the
        // app-scheme redirect with the token and state, is returned for shouldOverrideUrlLoading.
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        return con.getHeaderField("Location");
    }

    PostDialog openPostDialog() throws Exception {
        // The test first saves a session with a server-issued token that is valid for 60 s. It
        // then expects request to reach the post dialog without a sign-in step.
        config.getSession().save(config.clientId, config.scopes, server.issueToken(),
                System.currentTimeMillis() + 60000);
        AuthHelper.request(config, Uri.parse(image.getAbsolutePath()), exporter);
        // The post dialog shows up asynchronously, so the test polls for it as the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PostDialog);
        return (PostDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void signInRedirectSavesTheSessionAndAWrongStateReports3001() throws Exception {
        // Signing in through a second dialog yields a redirect whose state belongs to that dialog,
        // not to the one under test.
        AuthWebDialog other = new AuthWebDialog(config, exporter);
        String foreign = openSignIn(other);
        AuthWebDialog dialog = new AuthWebDialog(config, exporter);
        WebViewClient client = shadowOf(dialog.webView).getWebViewClient();

        // The redirect of another sign-in carries another state.
        assertTrue(client.shouldOverrideUrlLoading(dialog.webView, foreign));
        // The mismatched state is reported as 3001, and no session is saved.
        assertEquals(3001, exporter.failure.code);
        assertFalse(config.getSession().isValid());

        String redirect = openSignIn(dialog);
        assertTrue(redirect.startsWith("penup://success#access_token="));
        client.shouldOverrideUrlLoading(dialog.webView, redirect);
        // idle(0) runs the posted success work: one upload call and the dialog dismissed.
        idle(0);
        assertEquals(1, exporter.uploads);
        assertFalse(dialog.isShowing());
        // A fresh AuthConfig sees a valid session, so it was persisted, and the server recognises
        // the saved token.
        assertTrue(new AuthConfig(activity, config.scopes, exporter).getSession().isValid());
        assertTrue(server.tokens.contains(config.getSession().accessToken));

        dialog = new AuthWebDialog(config, exporter);
        // Cancelling before any redirect reports 3002.
        dialog.cancel();
        idle(0);
        assertEquals(3002, exporter.failure.code);
        // The error URL carries its code in the query, and that 4010 is what onFailure receives.
        shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(
                dialog.webView, server.url() + "/error?code=4010&message=denied");
        assertEquals(4010, exporter.failure.code);
    }

    @Test
    public void collectionsLoadPageByPageAndCreateInsertsAtPositionOne() throws Exception {
        for (String name : new String[] {"A", "B", "C", "D", "E"}) {
            server.addCollection(name);
        }
        PostDialog dialog = openPostDialog();
        // Five collections in three GET requests fits pages of two: 2, 2, then 1.
        assertEquals(3, server.requests.stream().filter(r -> r.startsWith("GET /v0/collection")).count());
        // Six rows: position 0 is the create entry and positions 1 to 5 hold A to E in server
        // order. The first real collection, at position 1, starts selected.
        assertEquals(6, dialog.spinner.getCount());
        assertEquals("E", dialog.collections.get(5).collectionName);
        assertEquals(1, dialog.spinner.getSelectedItemPosition());

        // Choosing position 0 opens the name dialog instead of selecting a collection.
        dialog.spinner.getOnItemSelectedListener().onItemSelected(dialog.spinner, null, 0, 0);
        CollectionNameDialog names = CollectionNameDialog.instance;
        assertTrue(names.isShowing());
        // Whitespace alone counts as empty, so create stays disabled.
        names.nameInput.setText("   ");
        assertFalse(names.createButton.isEnabled());
        // The input cuts the 30 characters to 25, and that name enables create.
        names.nameInput.setText("012345678901234567890123456789");
        assertEquals(25, names.nameInput.length());
        assertTrue(names.createButton.isEnabled());
        names.nameInput.setText("Sketches");
        names.createButton.performClick();
        // idle(100) before and after the wait lets delayed main-thread tasks run around the server
        // round trip.
        idle(100);
        waitFor(() -> dialog.collections.size() == 7);
        idle(100);
        // The dialog inserts the new collection at position 1, just after the create entry, and
        // selects it. The server appends it at index 5, after the existing five. Both sides carry
        // the same id, and the suggestion adapter also shows it at 1.
        assertEquals("Sketches", dialog.collections.get(1).collectionName);
        assertEquals("Sketches", server.collections.get(5).optString("collectionName"));
        assertEquals(dialog.collections.get(1).collectionId, server.collections.get(5).optString("collectionId"));
        assertEquals(1, dialog.spinner.getSelectedItemPosition());
        assertEquals("Sketches", dialog.suggestionAdapter.getItem(1).collectionName);
    }

    @Test
    public void postChecksLengthsAndTheServerReceivesTheArtwork() throws Exception {
        server.addCollection("Mine");
        PostDialog dialog = openPostDialog();
        // The test sends a 60-character title and a 600-character description. The posted fields
        // hold 45 and 500 characters, so both are cut before sending.
        dialog.titleInput.setText(new String(new char[60]).replace('\0', 't'));
        dialog.descriptionInput.setText(new String(new char[600]).replace('\0', 'd'));
        // Clicking the toggle turns allowShare off, as the posted fields show.
        dialog.toggleView.performClick();
        dialog.postButton.performClick();
        waitFor(() -> exporter.response != null);

        assertEquals(0, exporter.response.code);
        Artwork artwork = (Artwork) exporter.item;
        assertEquals(45, artwork.title.length());
        // The server assigns a1 to its first artwork, and c1 is the collection added above.
        assertEquals("a1", artwork.artworkId);
        assertEquals("image/png", artwork.fileType);
        assertTrue(artwork.fileUrl.endsWith("/files/a1"));
        assertEquals(1, server.artworks.size());
        CloudServer.Posted posted = server.artworks.get(0);
        assertEquals(45, posted.fields.getString("title").length());
        assertEquals(500, posted.fields.getString("description").length());
        assertEquals("c1", posted.fields.getString("collectionId"));
        assertFalse(posted.fields.getBoolean("allowShare"));
        assertEquals("image/png", posted.imageType);
        // The server receives the image file byte for byte with its PNG type, and the dialog
        // closes after the successful post.
        assertTrue(Arrays.equals(Files.readAllBytes(image.toPath()), posted.image));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelReports8000() throws Exception {
        server.addCollection("Mine");
        PostDialog dialog = openPostDialog();
        // Cancel ends the flow with response 8000, and the server receives no artwork.
        dialog.cancelButton.performClick();
        waitFor(() -> exporter.response != null);
        assertEquals(8000, exporter.response.code);
        assertTrue(server.artworks.isEmpty());
    }
}
