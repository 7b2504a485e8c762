// Stand-in for the posting SDK's argument checks (outside code).
package util;

import android.net.Uri;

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

    /** Only PNG and JPEG files are posted. */
    public static void checkImageUri(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (!path.endsWith(".png") && !path.endsWith(".jpg") && !path.endsWith(".jpeg")) {
            throw new IllegalArgumentException("The image is not a PNG or JPEG file: " + uri);
        }
    }
}
