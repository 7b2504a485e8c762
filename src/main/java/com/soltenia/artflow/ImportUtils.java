/*
 * Turns an incoming Android intent or Uri into an ARGB_8888 bitmap scaled close to a requested
 * size. decodeFromUri first reads only the image bounds. For a JPEG it then resolves a file path
 * so EXIF orientation can be read. It picks a power-of-two sample size and decodes, doubling the
 * sample size after each OutOfMemoryError. The intent helpers take the Uri from EXTRA_STREAM or
 * the data field and ask the content resolver for its MIME type, and decode failures surface as
 * ImportException with a negative code.
 */
package com.soltenia.artflow;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Keep
public class ImportUtils {

    private static final String TAG = "ArtFlow::ImportUtils";

    private ImportUtils() {}

    @Keep
    public static class ImportException extends Exception {
        /**
         * Negative code set by decodeFromUri: -1 generic, -2 undecodable image, -3 file not found,
         * -4 I/O failure, -5 out of memory.
         */
        private int errorCode;

        public ImportException(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public ImportException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public ImportException(int errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * Doubles the sample size until one more halving would bring either axis to or below the
     * requested size. Whenever subsampling happens, both axes therefore stay above what was asked.
     * Example: a 4000x3000 source with 1000x1000 required gives 2000 and 1500 at size 1, both
     * above, so it moves to 2. At 2, 4000/4 = 1000 <= 1000 stops the loop, so it returns 2 and
     * decodes at 2000x1500.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, Size requiredSize) {
        int sampleSize = 1;
        while (true) {
            if (options.outWidth / (sampleSize * 2) <= requiredSize.width
                    || options.outHeight / (sampleSize * 2) <= requiredSize.height) break;
            sampleSize *= 2;
        }

        return sampleSize;
    }

    public static Bitmap decodeFromUri(Context context, Uri uri, int width, int height) throws ImportException {
        try {
            Uri importUri = uri;
            Matrix orientation = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass fills outWidth, outHeight and outMimeType without allocating
            // pixels; a failed decode leaves the sizes negative, which the check below reports as
            // -2.
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            try (InputStream is = openInputStream(context, uri)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            if (options.outWidth < 0 || options.outHeight < 0) {
                throw new ImportException(-2);
            }

            // If the image is JPEG - parse EXIF
            Size requiredSize = new Size(width, height);
            // A local path lets ExifInterface read the orientation. For 90/270-degree orientations
            // parseExif swaps requiredSize, so sampling is measured against the image as stored.
            // Later decodes read from that path instead of the original Uri.
            if ("image/jpeg".equals(options.outMimeType)) {
                String path = pathFromUri(context, uri);
                if (path != null) {
                    orientation = parseExif(path, requiredSize);
                    importUri = uriFromPath(path);
                }
            }

            int sampleSize = calculateSampleSize(options, requiredSize);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = sampleSize;
            // Retry with a doubled sample size whenever memory runs out
            while (options.inSampleSize < 32) {
                try (InputStream is = openInputStream(context, importUri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                    if (bitmap == null)
                        throw new ImportException(-2);

                    // Transform to ARGB_8888
                    Bitmap.Config config = bitmap.getConfig();
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Decoders can return another config such as RGB_565, so the pixels are copied
                    // through an int array into a fresh ARGB_8888 bitmap and the original is
                    // recycled.
                    if (Bitmap.Config.ARGB_8888 != config) {
                        int[] pixels = new int[w * h];
                        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                        bitmap.recycle();
                        bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                    }

                    // Transform by EXIF Orientation if required
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientation, false);

                } catch (OutOfMemoryError error) {
                    // Each retry reopens the stream and doubles the sample size, cutting the pixel
                    // count to a quarter.
                    options.inSampleSize *= 2;
                }
            }
            // Reached once the sample size is 32 or more with no successful decode.
            throw new ImportException(-5);
        } catch (FileNotFoundException err) {
            throw new ImportException(-3);
        } catch (IOException err) {
            throw new ImportException(-4);
        } catch (OutOfMemoryError err) {
            throw new ImportException(-5);
        } catch (ImportException err) {
            // Rethrown unchanged so its own code is not replaced by the generic -1 of the last
            // catch.
            throw err;
        } catch (Throwable err) {
            throw new ImportException(-1, "Generic import error", err);
        }
    }

    public static String getType(Context context, Intent intent) {
        String type = intent.getType();
        if (TextUtils.isEmpty(type) || type.contains("*")) {
            // Intent is wildcard or missing, need to apply some more heavy-lifting always from Uri
            type = typeFromUri(context, getUri(context, intent));
        }
        return type;
    }

    /**
     * For ACTION_SEND the shared stream in EXTRA_STREAM wins; any other action, or a send without
     * a stream, returns getData, possibly null.
     */
    public static Uri getUri(Context context, Intent intent) {
        String action = intent.getAction();
        Uri uri = null;
        if (Intent.ACTION_SEND.equals(action)) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        // Default to intent data, in case stream is missing
        return uri != null ? uri : intent.getData();
    }

    public static boolean isImportIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            // The data Uri must be present
            return intent.getData() != null;
        } else if (Intent.ACTION_SEND.equals(action)) {
            // Check both uri and stream data
            return intent.getData() != null
                    || intent.getParcelableExtra(Intent.EXTRA_STREAM) != null;
        }
        // Any action other than VIEW or SEND is never treated as an import.
        return false;
    }

    /**
     * An empty or unknown type also returns true, so a Uri whose type the resolver can't report
     * counts as PSD.
     */
    public static boolean isPsd(Context context, Uri uri) {
        String type = typeFromUri(context, uri);
        return TextUtils.isEmpty(type)
                || type.toLowerCase().contains("psd")
                || type.toLowerCase().contains("photoshop");
    }

    // Helper to try fetching from the resolver, or if failed, try direct File path
    private static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        // FileNotFoundException is an IOException, so a Uri the resolver can't open also falls
        // back to opening its path as a plain file.
        try {
            // Try resolving with the content resolver
            return context.getContentResolver().openInputStream(uri);
        } catch (IOException e) {
            // Try using Uri as a path
            String path = uri.getPath();
            if (path != null)
                return new FileInputStream(path);
            else
                throw new FileNotFoundException(uri.toString());
        }
    }

    /**
     * Builds the matrix that flips or rotates the stored pixels into display orientation. For
     * transpose, rotate 90, transverse and rotate 270 it swaps the width and height of size in
     * place. Normal, undefined or unreadable EXIF returns null, which createBitmap treats as no
     * transform.
     */
    private static Matrix parseExif(String path, Size size) {
        try {
            final Matrix matrix = new Matrix();
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: swap(size); matrix.setScale(-1, 1); matrix.postRotate(270); break;
                case ExifInterface.ORIENTATION_ROTATE_90: swap(size); matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: swap(size); matrix.setScale(-1, 1); matrix.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_270: swap(size); matrix.setRotate(270); break;
                default: return null;
            }
            return matrix;
        } catch (Throwable err) {}
        return null;
    }

    /**
     * A file Uri yields its path directly. A content Uri asks the media store's DATA column and
     * accepts the result only if that file is readable. Otherwise the content is copied to a temp
     * file, and its path, or null if copying fails, is returned.
     */
    public static String pathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null)) {
                if (cursor != null) {
                    // The result of moveToFirst is ignored; on an empty cursor getString throws,
                    // the catch swallows it, and control falls through to the temp-file copy.
                    cursor.moveToFirst();
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    if (path != null && new File(path).canRead())
                        return path;
                }
            } catch (Throwable err) {}
        }
        // Fall back to copying the content into a temporary file
        File tempFile = new File(context.getExternalCacheDir(), "import.tmp");
        // Deletion happens only when the JVM exits normally, not when the import finishes.
        tempFile.deleteOnExit();
        try (OutputStream output = new FileOutputStream(tempFile);
             InputStream input = openInputStream(context, uri)) {
            return FsUtils.copy(input, output, null) ? tempFile.getAbsolutePath() : null;
        } catch (Throwable ex) {}
        return null;
    }

    /**
     * Mutates the caller's Size in place, which is how parseExif hands the swapped size back to
     * decodeFromUri.
     */
    private static void swap(Size size) {
        int width = size.width;
        size.width = size.height;
        size.height = width;
    }

    /**
     * Reads the MIME_TYPE column through ContentUtils.Query; the result may be null.
     */
    public static String typeFromUri(Context context, Uri uri) {
        // Directories are reported as null type
        String type = ContentUtils.Query.queryForString(context, uri, MediaStore.Images.ImageColumns.MIME_TYPE);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type))
            type = null;
        return type;
    }

    public static Uri uriFromPath(String path) {
        return Uri.fromFile(new File(path));
    }
}
