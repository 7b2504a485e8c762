package print;

import android.content.Context;
import android.net.Uri;

import androidx.print.PrintHelper;

import java.io.FileNotFoundException;

/**
 * Prints an image through androidx.print's PrintHelper with the scale mode and orientation that
 * the caller sets (PrintHelper's SCALE_MODE_* and ORIENTATION_* values).
 */
public class PrintBuilder {

    public int scaleMode = PrintHelper.SCALE_MODE_FILL;
    public int orientation = PrintHelper.ORIENTATION_LANDSCAPE;

    private final Context context;

    public PrintBuilder(Context context) {
        this.context = context;
    }

    public void print(Uri image) throws FileNotFoundException {
        PrintHelper helper = new PrintHelper(context);
        helper.setScaleMode(scaleMode);
        helper.setOrientation(orientation);
        helper.printBitmap(image.getLastPathSegment(), image);
    }
}
