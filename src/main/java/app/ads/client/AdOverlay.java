/*
 * Binder interface for an ad overlay screen. The host forwards activity lifecycle events, activity
 * and permission results and back presses to it, attaches a wrapped view, and can ask whether the
 * overlay is ready. AdOverlayProxy implements it over a binder, and AdOverlayStub is the abstract
 * local base.
 */
package app.ads.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;

import androidx.annotation.Nullable;

import app.dynamic.ObjectWrapper2;

public interface AdOverlay extends IInterface {
    boolean isReady();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onStart();

    void attachView(ObjectWrapper2 objectWrapper);

    void onStop();

    void onCreate(@Nullable Bundle bundle);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onDestroy();

    /**
     * The proxy may overwrite this same bundle with the state carried in the reply, so the
     * argument also serves as the output.
     */
    void onSaveInstanceState(Bundle bundle);

    void onDetach();

    void onPause();

    void onResume();

    void onBackPressed();

    void onUserLeave();

    void onFinish();
}
