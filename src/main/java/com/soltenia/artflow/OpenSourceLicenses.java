/*
 * Activity that only shows the licenses.html file from the app's assets in a WebView.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class OpenSourceLicenses extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opensourse_activity);
        WebView webView = (WebView) findViewById(R.id.licensesView);
        webView.loadUrl("file:///android_asset/licenses.html");
    }
}
