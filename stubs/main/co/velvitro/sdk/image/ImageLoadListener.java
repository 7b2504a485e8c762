// Stand-in for the print shop SDK's (co.velvitro) listener of an image load.
package co.velvitro.sdk.image;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    void onImageLoaded(String url, Bitmap bitmap);

    void onImageLoadFailed();
}
