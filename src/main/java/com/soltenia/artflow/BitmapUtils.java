/*
 * Allocates ARGB_8888 bitmaps and encodes them as PNG or JPEG, either into a file at a given path
 * or into a byte array. Both encoders recycle the bitmap once they finish, so callers must not use
 * it afterwards.
 */
package com.soltenia.artflow;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Each pixel takes four bytes, so a 100 by 50 bitmap needs 20,000 bytes.
     */
    public static Bitmap allocateBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Compresses Bitmap to provided multimedia file and releases the resource. Parameter formatOrdinal
     * selects the output format: 2 for PNG, 3 for JPEG.
     */
    public static void compressBitmap(Bitmap bitmap, int formatOrdinal, String media) throws FileNotFoundException {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(media);
            switch (formatOrdinal) {
            case 2:
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                break;
            case 3:
                // JPEG is written at quality 98; PNG is lossless, so the 100 passed for it does
                // not change the output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, fout);
                break;
            default:
                throw new RuntimeException("Invalid formatOrdinal = " + formatOrdinal);
            }

        } finally {
            // This runs even when opening the file or the format check throws, so the bitmap is
            // recycled in every case.
            if (bitmap != null) {
                bitmap.recycle();
            }
            FsUtils.close(fout);
        }
    }

    public static byte[] compressBitmapToMemory(Bitmap bitmap, int formatOrdinal) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            switch (formatOrdinal) {
            case 2:
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout);
                break;
            case 3:
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, bout);
                break;
            default:
                throw new RuntimeException("Invalid formatOrdinal = " + formatOrdinal);
            }

        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        // The bytes are read after the finally block; compress has already written them to the
        // stream, and recycling the bitmap does not affect them.
        return bout.toByteArray();
    }

    private BitmapUtils() {
    }
}
