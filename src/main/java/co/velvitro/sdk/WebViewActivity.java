/*
 * Shows a URL in a WebView, configured by the extras that newIntent writes. onCreate applies the
 * zoom settings first and then optionally opens a blocking progress dialog. In FAQ mode it hides
 * the view, turns on JavaScript and installs a client and a JavaScript bridge that both receive
 * this activity. Otherwise, if a dialog is showing, a chrome client closes it when loading reaches
 * 100%. The page loads only after all of this setup, so the installed clients see the first load.
 */
package co.velvitro.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewActivity extends BaseActivity {
    private WebView webView;

    public static Intent newIntent(Context context, String title, String url, boolean zoom, boolean faq, boolean showLoading) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("co.velvitro.sdk.EXTRA_TITLE", title);
        intent.putExtra("co.velvitro.sdk.EXTRA_URL", url);
        intent.putExtra("co.velvitro.sdk.EXTRA_FAQ", faq);
        intent.putExtra("co.velvitro.sdk.EXTRA_ZOOM", zoom);
        intent.putExtra("co.velvitro.sdk.EXTRA_SHOW_LOADING", showLoading);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("co_velvitro_sdk_web_view", "layout", getPackageName()));
        webView = (WebView) findViewById(idOf("web_view"));
        if (getIntent().getBooleanExtra("co.velvitro.sdk.EXTRA_ZOOM", false)) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
        }
        if (getIntent().getBooleanExtra("co.velvitro.sdk.EXTRA_SHOW_LOADING", false)) {
            // The dialog cannot be cancelled by back or by an outside touch, so only code can
            // close it; outside FAQ mode that is the chrome client below.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        if (getIntent().getBooleanExtra("co.velvitro.sdk.EXTRA_FAQ", false)) {
            webView.setVisibility(View.INVISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new FaqWebViewClient(this));
            // Page scripts reach the bridge object through the global name "droid".
            webView.addJavascriptInterface(new FaqJsBridge(this), "droid");
        } else if (progressDialog != null) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (newProgress == 100 && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
        // Loading comes last so the settings, client and bridge above are in place before the
        // first request.
        webView.loadUrl(getIntent().getExtras().getString("co.velvitro.sdk.EXTRA_URL"));
        getActionBar().setTitle(getIntent().getExtras().getString("co.velvitro.sdk.EXTRA_TITLE"));
    }

    /**
     * Null unless EXTRA_SHOW_LOADING was set; the null check before the chrome client relies on
     * this.
     */
    ProgressDialog progressDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button closes this screen and returns to whatever started it, rather
                // than opening a parent activity.
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
