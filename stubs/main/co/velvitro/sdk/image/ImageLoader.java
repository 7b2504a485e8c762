// Stand-in for the print shop SDK's (co.velvitro) image loader: decodes the catalogue's images
// (file:///android_asset/... or file paths), keeps them by address and answers on the main thread.
// It fetches nothing from the network: other addresses fail.
package co.velvitro.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
    private static final String ASSETS = "file:///android_asset/";
    private static ImageLoader instance;
    private final Context context;
    private final Map<String, Bitmap> cache = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    public void load(final String url, final BitmapFactory.Options options, final ImageLoadListener listener) {
        handler.post(() -> {
            Bitmap bitmap = cache.get(url);
            if (bitmap == null) {
                bitmap = decode(url, options);
                if (bitmap != null) {
                    cache.put(url, bitmap);
                }
            }
            if (bitmap != null) {
                listener.onImageLoaded(url, bitmap);
            } else {
                listener.onImageLoadFailed();
            }
        });
    }

    private Bitmap decode(String url, BitmapFactory.Options options) {
        if (url.startsWith(ASSETS)) {
            try (InputStream in = context.getAssets().open(url.substring(ASSETS.length()))) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }
        Uri uri = Uri.parse(url);
        return "file".equals(uri.getScheme()) ? BitmapFactory.decodeFile(uri.getPath(), options) : null;
    }
}
