// Stand-in for the loading of the painting engine library "main" by GalleryActivity's static
// initializer: shadowing the activity has Robolectric instrument it, which turns its
// System.loadLibrary("main") into a no-op. Everything else is the framework's ShadowActivity.
package com.soltenia.artflow.gallery;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.soltenia.artflow.gallery.GalleryActivity")
public class ShadowGalleryActivity extends ShadowActivity {
}
