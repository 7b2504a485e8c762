// Stand-in for the print shop SDK's (co.velvitro) script bridge "droid" of the FAQ page. The
// stand-in FAQ page calls nothing, so it offers nothing.
package co.velvitro.sdk;

class FaqJsBridge {
    private final WebViewActivity activity;

    FaqJsBridge(WebViewActivity activity) {
        this.activity = activity;
    }
}
