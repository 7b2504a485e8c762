// Stand-in for the print shop SDK's (co.velvitro) design upload: hands the saved canvas file to the
// stand-in shop and answers the design's token on the main thread.
package co.velvitro.sdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class CanvasSaveTask {
    private final String canvasPath;
    private final TokenListener listener;

    /** Only the canvas file matters to this shop; the other details are not kept. */
    public CanvasSaveTask(Context context, String appName, String style, int styleId, int offsetX, int offsetY,
                          String canvasPath, String originalPath, int colorId, int clothId, String caption,
                          TokenListener listener) {
        this.canvasPath = canvasPath;
        this.listener = listener;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(this::run);
    }

    private void run() {
        if (canvasPath != null && new File(canvasPath).isFile()) {
            listener.onTokenReceived(new TokenResult(Shop.saveDesign(canvasPath)));
        } else if (listener instanceof OrderLoadListener) {
            ((OrderLoadListener) listener).showError("Could not upload the design");
        }
    }
}
