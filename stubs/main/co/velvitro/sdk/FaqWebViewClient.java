// Stand-in for the print shop SDK's (co.velvitro) FAQ page client: shows the page and drops the
// loading dialog once it has loaded.
package co.velvitro.sdk;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class FaqWebViewClient extends WebViewClient {
    private final WebViewActivity activity;

    FaqWebViewClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.setVisibility(View.VISIBLE);
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }
}
