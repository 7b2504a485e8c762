// Stand-in for the painting engine, the native library "main" behind Editor (not rebuilt): a
// Robolectric shadow of Editor's native methods. It holds the open document as one Bitmap, saves
// it as ARTF files through ShadowGalleryUtils, and unlocks nothing.
package com.soltenia.artflow;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(Editor.class)
public class ShadowEditor extends ShadowActivity {

    /** How long the engine takes to start, after the busy indicator is first asked for. */
    public static final long START_DELAY_MS = 500;

    /** What the engine was told, for tests: dialog answers by callback number, input actions. */
    public static final Map<Long, Object> dialogAnswers = new HashMap<>();
    public static final List<String> inputActions = new ArrayList<>();
    public static final List<String> items = new ArrayList<>();
    public static Boolean externalDeviceConnected;
    public static boolean notificationDot;
    /** The editor the engine runs in, and the external pen client it made at start. */
    public static Editor last;
    public static PenHelper.ExternalDeviceClient externalDevice;

    @RealObject private Editor editor;
    private boolean started;
    private String fileName;
    boolean modified;
    private ShadowGalleryUtils.Document document;

    @ForType(Editor.class)
    interface EditorReflector {
        @Direct void showBusyIndicator();
    }

    @Resetter
    public static void reset() {
        dialogAnswers.clear();
        inputActions.clear();
        items.clear();
        externalDeviceConnected = null;
        notificationDot = false;
        last = null;
        externalDevice = null;
        ShadowGalleryUtils.current = null;
    }

    /** The engine's thread starts when the editor first shows its busy indicator. */
    @Implementation
    protected void showBusyIndicator() {
        reflector(EditorReflector.class, editor).showBusyIndicator();
        if (!started) {
            started = true;
            last = editor;
            new Handler(Looper.getMainLooper()).postDelayed(this::start, START_DELAY_MS);
        }
    }

    private void start() {
        Editor.PendingImageOp<?> op = editor.getPendingImageOp();
        if (op != null) {
            op.prepare();
            op.run();
        } else {
            blank(GalleryUtils.getDefaultImageSize(editor), new Metadata());
        }
        PenHelper.ExternalDeviceClient client = PenHelper.ExternalDeviceClient.create(editor);
        externalDevice = client;
        // The engine ends with its editor, however that closes: the pen client goes with it.
        editor.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && externalDevice == client) {
                dropExternalDevice();
            }
        });
        editor.onNativeInstanceInitialized();
        editor.dismissBusyIndicator();
    }

    private void blank(Size size, Metadata metadata) {
        Bitmap image = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        open(image, 1, metadata == null ? new Metadata() : metadata, null);
    }

    private void open(Bitmap image, int layers, Metadata metadata, String name) {
        document = new ShadowGalleryUtils.Document(image);
        document.layers = layers;
        document.metadata = metadata;
        ShadowGalleryUtils.current = document;
        fileName = name;
        modified = false;
        editor.runOnUiThread(editor::dismissProgressDialog);
    }

    /** Strings the engine asks for by name when ImportUtils.decodeFromUri fails with -1 ... -5. */
    private static final String[] IMPORT_ERRORS = { "import_error_generic", "import_error_decode",
            "import_error_not_found", "import_error_io", "import_error_memory" };

    /** Decodes an import as the engine does, through ImportUtils, and tells the user why one fails. */
    private Bitmap decode(Uri uri) {
        try {
            Size max = getMaxImageSize();
            return ImportUtils.decodeFromUri(editor, uri, max.width, max.height);
        } catch (ImportUtils.ImportException e) {
            String key = IMPORT_ERRORS[Math.max(0, Math.min(-e.getErrorCode(), IMPORT_ERRORS.length) - 1)];
            editor.showNotification(editor.getLocalizedString(key, null, 0), Editor.TOAST_ERROR);
            return null;
        }
    }

    private void paste(Bitmap image) {
        if (image != null) {
            new Canvas(document.image).drawBitmap(image, 0, 0, null);
            modified = true;
        }
        editor.runOnUiThread(editor::dismissProgressDialog);
    }

    @Implementation
    protected void newImage(NewImageSpec spec) {
        blank(spec.size, spec.metadata);
    }

    @Implementation
    protected void openImage(String name) {
        File file = new File(FsUtils.getGalleryPath(editor), name);
        ShadowGalleryUtils.Artf artf = ShadowGalleryUtils.read(file);
        Bitmap image = artf == null ? null : BitmapFactory.decodeByteArray(artf.image, 0, artf.image.length);
        if (image == null) {
            editor.runOnUiThread(editor::dismissProgressDialog);
            return;
        }
        open(image.copy(Bitmap.Config.ARGB_8888, true), artf.layers, artf.metadata, name);
    }

    @Implementation
    protected void openImportedImage(Uri data) {
        Bitmap image = decode(data);
        if (image == null) {
            editor.runOnUiThread(editor::dismissProgressDialog);
            return;
        }
        open(image.copy(Bitmap.Config.ARGB_8888, true), 1, new Metadata(), null);
    }

    @Implementation
    protected void openAndPasteImportedImage(int pasteLayer, Uri data) {
        paste(decode(data));
    }

    @Implementation
    protected void openImportedTexture(int texClass, Uri data) {
        paste(decode(data));
    }

    @Implementation
    protected void openImportedLibraryTexture(int texClass, String path, int format) {
        paste(decode(Uri.fromFile(new File(path))));
    }

    /** Writes the document into the gallery, named by its creation time in hex. */
    @Implementation
    protected void save(boolean overwrite) {
        if (fileName == null || !overwrite) {
            fileName = Long.toHexString(System.currentTimeMillis());
            document.metadata.timestamp = System.currentTimeMillis();
        }
        try {
            ShadowGalleryUtils.writeDocument(new File(FsUtils.getGalleryPath(editor), fileName),
                    document.image, document.layers, document.metadata);
            modified = false;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void saveAndExit(boolean overwrite) {
        save(overwrite);
        exit();
    }

    @Implementation
    protected void exit() {
        dropExternalDevice();
        editor.finish();
    }

    private static void dropExternalDevice() {
        if (externalDevice != null) {
            externalDevice.shutdown();
            externalDevice = null;
        }
    }

    @Implementation
    protected void factoryReset() {
        blank(GalleryUtils.getDefaultImageSize(editor), new Metadata());
    }

    @Implementation
    protected String getCurrentFileName() {
        return fileName;
    }

    @Implementation
    protected int getCurrentImageLayersCount() {
        return document == null ? 0 : document.layers;
    }

    @Implementation
    protected Size getCurrentImageSize() {
        return document == null ? new Size(0, 0)
                : new Size(document.image.getWidth(), document.image.getHeight());
    }

    @Implementation
    protected Size getMaxImageSize() {
        return new Size(4096, 4096);
    }

    @Implementation
    protected boolean isModified() {
        return modified;
    }

    /** Renders PNG (2) or JPEG (3) to path; the licensed PSD (1) fails. */
    @Implementation
    protected void convert(int format, boolean background, String path, Editor.ConversionCallback callback) {
        boolean done = document != null
                && ShadowGalleryUtils.export(format, background, document.image, new File(path));
        callback.onConversionDone(done);
    }

    @Implementation
    protected void invokeDialogNativeCallback(long callback, Size result) {
        dialogAnswers.put(callback, result);
    }

    @Implementation
    protected void invokeDialogNativeCallback(long callback, String result) {
        dialogAnswers.put(callback, result);
    }

    @Implementation
    protected void invokeDialogNativeCallback(long callback, boolean result) {
        dialogAnswers.put(callback, result);
    }

    @Implementation
    protected void setNotificationDotVisible(boolean visible) {
        notificationDot = visible;
    }

    @Implementation
    protected void sendInputAction(String actionName) {
        inputActions.add(actionName);
    }

    @Implementation
    protected void setExternalInputDeviceConnected(boolean connected) {
        externalDeviceConnected = connected;
    }

    /** Licences: nothing is ever unlocked. */
    @Implementation
    protected static int getLicensedFeatures() {
        return 0;
    }

    @Implementation
    protected static void addItems(String productId, String[] itemIds) {
        items.add("add " + productId);
    }

    @Implementation
    protected static void updateItems(String productId, String[] itemIds) {
        items.add("update " + productId);
    }

    @Implementation
    protected void updateLicensing(Editor.UpdateLicensingCallback callback) {
        callback.onLicensingUpdated();
    }
}
