// Stand-in for the posting SDK's argument checks (outside code).
package util;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Validator {

    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The '" + name + "' is null.");
        }
    }

    public static void checkMaxLength(int max, String value, String name) {
        if (value != null && value.length() > max) {
            throw new IllegalArgumentException("The '" + name + "' is longer than " + max + ".");
        }
    }

    /** Only PNG and JPEG files are posted; the file's first bytes tell which. */
    public static void checkImageUri(Uri uri) {
        byte[] head = new byte[3];
        try (InputStream in = new FileInputStream(uri.getPath())) {
            if (in.read(head) == 3 && ((head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N')
                    || (head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 && head[2] == (byte) 0xFF))) {
                return;
            }
        } catch (IOException | NullPointerException e) {
            // falls through: not a readable image
        }
        throw new IllegalArgumentException("The image is not a PNG or JPEG file: " + uri);
    }
}
