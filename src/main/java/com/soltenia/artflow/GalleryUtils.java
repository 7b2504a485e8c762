/*
 * Reads and writes drawing-document data on disk. It checks and parses a fixed binary header,
 * turns stored thumbnails into Bitmaps scaled to a density-dependent limit, draws up to four
 * thumbnails into one square tile, and hands metadata and format conversion to native methods.
 * When a caller passes no file, or one that is not a regular file, the thumbnail and metadata
 * calls fall back to fixed dot-named files in the cache path. The native loadThumbData feeds
 * decodeThumb, which serves both loadThumb and loadThumbComposite. getPreferredThumbSize sets the
 * scaling limit for single thumbnails and the tile size for the composite.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

@Keep
public class GalleryUtils {

    private static final String TAG = "ArtFlow::GalleryUtils";

    /**
     * The raw thumbnail file starts with two big-endian ints, width and height, followed by
     * width*height*4 pixel bytes, as decodeThumbCurrent reads it.
     */
    public static final String CURRENT_DOCUMENT_THUMB_RAW_FILE_NAME = ".thumb";
    public static final String CURRENT_DOCUMENT_METADATA_FILE_NAME = ".metadata";

    /**
     * Limits in pixels for a thumbnail's longer side; the small one applies when display density
     * is below 1.5.
     */
    private static final int MAX_THUMB_SIZE_SMALL = 256;
    private static final int MAX_THUMB_SIZE = 512;

    // format and thumb related:

    @Keep
    public static class ThumbData {

        int width;
        int height;
        byte[] data;

        public ThumbData(int width, int height, byte[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    /**
     * Result of parseARTF; size holds the second width/height pair for versions that carry one,
     * and otherwise the pair read right after the version.
     */
    public static final class ArtfHeader {

        public int version;
        public Size size;
        public int flags;
    }

    /**
     * Each version threshold gates an extra header field that parseARTF must read or skip so the
     * fields after it stay aligned.
     */
    private static final int MAGIC_HEADER = 0x41525446;
    private static final int MIN_SUPPORTED_VERSION = 2;
    private static final int VERSION_WITH_COLOR_SPACE = 8;
    private static final int VERSION_WITH_TRANSFORM_FLAGS = 9;
    private static final int VERSION_WITH_CROP = 10;

    private GalleryUtils() {}

    private static native boolean convertCurrent(int format, boolean genMipmap, String srcPath);
    private static native boolean convert(int format, boolean genMipmap, String srcPath, String dstPath);
    private static native ThumbData loadThumbData(String data);
    public static native boolean saveCurrentAs(String dst, String thumbSource);

    /**
     * Decoding without premultiplication or density scaling, and then flagging the bitmap as
     * premultiplied, takes the decoded channel values as they are stored; null is returned when
     * the native load or the decode fails.
     */
    private static Bitmap decodeThumb(Context context, File file) {
        ThumbData thumbData = loadThumbData(file.getAbsolutePath());
        if (thumbData != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPremultiplied = false;
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbData.data,
                    0, thumbData.data.length, options);
            if (bitmap != null) {
                bitmap.setPremultiplied(true);
                if (context != null) {
                    // Scales so the longer side equals size and keeps the aspect ratio with
                    // integer math: a 1024x768 thumbnail with size 512 becomes 512x384. With a
                    // null context, as passed by loadThumbComposite, no scaling happens.
                    int max = Math.max(thumbData.width, thumbData.height);
                    int size = getPreferredThumbSize(context);
                    if (max > size) {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                thumbData.width * size / max, thumbData.height * size / max, true);
                        // The unscaled original is freed at once because only the scaled copy is
                        // returned.
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                    }
                }
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Falls back to the cache-path metadata file when file is null or not a regular file, then
     * reads it through the native loader by absolute path.
     */
    public static Metadata loadMetadata(Context context, File file) {
        if (file == null || !file.isFile())
            file = new File(FsUtils.getCachePath(context), CURRENT_DOCUMENT_METADATA_FILE_NAME);
        return loadMetadata(file.getAbsolutePath());
    }

    /**
     * A missing or non-regular file switches to the raw cache thumbnail instead of a natively
     * decoded one.
     */
    public static Bitmap loadThumb(@Nullable Context context, File file) {
        if (file == null || !file.isFile())
            return decodeThumbCurrent(context);
        else
            return decodeThumb(context, file);
    }

    /**
     * Unreadable files and files shorter than four bytes leave magic at 0, so they give false.
     */
    public static boolean isARTF(File file) {
        int magic = 0;
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            // readInt is big-endian, so the first four bytes must match MAGIC_HEADER in that byte
            // order.
            magic = accessFile.readInt();
        } catch (IOException e) {
            Log.e(TAG, "Error while loading thumb", e);
        } finally {
            FsUtils.close(accessFile);
        }
        return (MAGIC_HEADER == magic);
    }

    /**
     * Reads big-endian fields in order: magic, version, two unsigned shorts for size, an int that
     * is skipped, the version-gated fields, then the flags short. Returns null on a wrong magic,
     * on a version below MIN_SUPPORTED_VERSION, or when any read fails, including a file that ends
     * early.
     */
    public static ArtfHeader parseARTF(File file) {
        ArtfHeader result = null;
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            int magic = accessFile.readInt();
            int version = accessFile.readInt();
            if (MAGIC_HEADER == magic && version >= MIN_SUPPORTED_VERSION) {
                result = new ArtfHeader();
                result.version = version;
                result.size = new Size(accessFile.readUnsignedShort(), accessFile.readUnsignedShort());
                // This int is read only to move past it.
                accessFile.readInt();
                if (version >= VERSION_WITH_COLOR_SPACE) {
                    accessFile.readUnsignedShort(); // color space
                }
                if (version >= VERSION_WITH_TRANSFORM_FLAGS) {
                    accessFile.readInt(); // transform flags
                }
                // From version 10 on, two shorts are skipped and a second width/height pair
                // replaces the size read earlier.
                if (version >= VERSION_WITH_CROP) {
                    accessFile.readUnsignedShort();
                    accessFile.readUnsignedShort();
                    result.size = new Size(accessFile.readUnsignedShort(), accessFile.readUnsignedShort());
                }
                result.flags = accessFile.readUnsignedShort();
            } else {
                Log.d(TAG, "Expected magic " + MAGIC_HEADER + " found " + magic);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while loading thumb", e);
            result = null;
        } finally {
            FsUtils.close(accessFile);
        }
        return result;
    }

    private static Bitmap decodeThumbCurrent(@NonNull Context context) {
        Bitmap thumb = null;
        try (RandomAccessFile accessFile = new RandomAccessFile(new File(FsUtils.getCachePath(context),
                CURRENT_DOCUMENT_THUMB_RAW_FILE_NAME), "r")) {
            int width;
            int height;
            // The buffer is width*height*4 bytes for ARGB_8888, for example 240000 for 300x200.
            // readFully throws if the file holds fewer bytes, and every Throwable, including a
            // negative size or running out of memory, is caught below and gives null.
            ByteBuffer buffer = ByteBuffer.allocate((width = accessFile.readInt()) * (height = accessFile.readInt()) * 4);
            accessFile.readFully(buffer.array());
            thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            thumb.copyPixelsFromBuffer(buffer);
            int max = Math.max(width, height);
            int size = getPreferredThumbSize(context);
            if (max > size) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumb, width * size / max, height * size / max, true);
                thumb.recycle();
                thumb = scaledBitmap;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Raw thumb read error", e);
            return null;
        }
        return thumb;
    }

    /**
     * Both wrappers pass the Format's int field and absolute paths to the native converters.
     */
    public static boolean convertCurrent(Format format, boolean genMipmap, File dstFile) {
        return convertCurrent(format.format, genMipmap, dstFile.getAbsolutePath());
    }

    public static boolean convert(Format format, boolean genMipmap, File srcFile, File dstFile) {
        return convert(format.format, genMipmap, srcFile.getAbsolutePath(), dstFile.getAbsolutePath());
    }

    /**
     * Cells of a unit square in the order top-left, top-right, bottom-left, bottom-right, each
     * inset so neighbours are 0.005 of the tile apart; on a 512 tile each cell is about 254.7 px
     * with a gap of about 2.6 px.
     */
    private static final RectF TARGETS[] = { new RectF(0, 0, .4975f, .4975f), new RectF(.5025f, 0, 1, .4975f),
                                             new RectF(0, .5025f, .4975f, 1), new RectF(.5025f, .5025f, 1, 1) };

    private static final float TARGET_SPACING = .0025f;

    /**
     * Returns null when directory is not a directory or has no entries; otherwise returns a square
     * bitmap of the preferred size with the first four entries of listFiles drawn in order.
     * Entries that yield no thumbnail leave their cell transparent, and thumbnails are decoded
     * unscaled because drawBitmap scales them into the cell.
     */
    public static Bitmap loadThumbComposite(@NonNull Context context, File directory) {
        Bitmap result = null;
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                int size = getPreferredThumbSize(context);
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Rect srcRect = new Rect();
                RectF dstRect = new RectF();
                for (int i = 0; i < 4 && i < files.length; i++) {
                    Bitmap thumb = decodeThumb(null, files[i]);
                    if (thumb != null) {
                        int width = thumb.getWidth();
                        int height = thumb.getHeight();
                        // Center-crops to a square, so 400x300 gives srcRect (50, 0, 350, 300) and
                        // 300x400 gives (0, 50, 300, 350).
                        if (width != height) {
                            if (width > height) {
                                srcRect.set((width - height) / 2, 0, (width + height) / 2, height);
                            } else {
                                srcRect.set(0, (height - width) / 2, width, (height + width) / 2);
                            }
                        } else {
                            srcRect.set(0, 0, width, height);
                        }
                        RectF target = TARGETS[i];
                        dstRect.set(target.left * size, target.top * size, target.right * size, target.bottom * size);
                        canvas.drawBitmap(thumb, srcRect, dstRect, FILTERED);
                        thumb.recycle();
                    }
                }
            }
        }
        return result;
    }

    private static final Paint FILTERED = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Density 1.0 gives 256 and density 2.0 gives 512.
     */
    private static int getPreferredThumbSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (density < 1.5) ? MAX_THUMB_SIZE_SMALL : MAX_THUMB_SIZE;
    }

    /**
     * getRealSize reports the whole display in pixels, including system decorations, in the
     * current orientation.
     */
    public static Size getDefaultImageSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        return new Size(point.x, point.y);
    }

    /**
     * Uses the same cache-file fallback as loadMetadata before the native write.
     */
    public static void saveMetadata(Context context, File file, Metadata metadata) {
        if (file == null || !file.isFile())
            file = new File(FsUtils.getCachePath(context), CURRENT_DOCUMENT_METADATA_FILE_NAME);
        saveMetadata(file.getAbsolutePath(), metadata);
    }

    private static native Metadata loadMetadata(String path);
    private static native void saveMetadata(String path, Metadata metadata);
}
