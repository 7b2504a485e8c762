/*
 * Runs an OAuth implicit-grant sign-in (response type token) in a WebView dialog. The constructor
 * builds the authorize URL from the AuthConfig, with client id, redirect URI, scopes joined by '+'
 * and a random state value, and installs AuthWebViewClient. That client's first page finish loads
 * the URL and shows the dialog with the orientation locked, and its page callbacks count
 * login-page loads in pageLoads to decide when to hide the loader. shouldOverrideUrlLoading
 * handles the error route, the success redirect (state check, token saved in the session, then the
 * listener's upload), and a store link; it loads any other URL in the same WebView.
 */
package app.post;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import cloud.AuthConfig;
import auth.AuthSession;
import auth.AuthUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AuthWebDialog extends DialogBase {

  public final class AuthWebViewClient extends WebViewClient {

    final AuthWebDialog getOuter() {
      return AuthWebDialog.this;
    }

    @Override
    public final void onPageFinished(
        @SuppressWarnings("null") final WebView view, final String url) {
      final AuthWebDialog authDialog = getOuter();
      // The first finish, or any finish on the blank page, starts sign-in: loaded is set so later
      // finishes skip this branch, the authorize URL is loaded, and the dialog is sized,
      // orientation-locked and shown only if it isn't already showing.
      if (!authDialog.loaded.get() || url.equals("about:blank")) {
        authDialog.loaded.set(true);
        authDialog.webView.loadUrl(authDialog.authUrl.toString());
        if (!authDialog.isShowing()) {
          authDialog.resizeWindow();
          authDialog.lockOrientation();
          authDialog.show();
        }
        authDialog.loader.setVisible(true);
        return;
      }

      // Login pages hide the loader only after 1.5 s, and only once pageLoads falls to zero, so a
      // chain of login loads keeps it visible; e.g. two starts then two finishes hide it only on
      // the second delayed decrement.
      if (url.startsWith(authDialog.baseUrl + "/login")) {
        new Handler().postDelayed(
            new Runnable() {

              @Override
              public final void run() {
                final AuthWebDialog outer = getOuter();
                if (outer.pageLoads.decrementAndGet() == 0) {
                  outer.loader.hide();
                }
              }
            },
            1500L
        );
      } else {
        authDialog.loader.hide();
      }
    }

    @Override
    public final void onPageStarted(
        @SuppressWarnings("null") final WebView view,
        final String url,
        @SuppressWarnings({"null", "unused"}) final Bitmap favicon) {
      // Counts login-page starts; each is paired with a delayed decrement in onPageFinished.
      if (url.startsWith(getOuter().baseUrl + "/login")) {
        getOuter().pageLoads.incrementAndGet();
      }
      getOuter().loader.setVisible(true);
    }

    @Override
    public final void onReceivedError(
        @SuppressWarnings("null") final WebView view,
        @SuppressWarnings("unused") final int errorCode,
        @SuppressWarnings({"unused", "null"}) final String description,
        @SuppressWarnings({"unused", "null"}) final String failingUrl) {
      // Any load error reports 3001 to the callback, hides the loader and closes the dialog.
      final AuthWebDialog authDialog = getOuter();
      AuthUtils.reportError(3001, authDialog.callback, "The authentication error occurred.");
      authDialog.loader.hide();
      authDialog.dismiss();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(
        @SuppressWarnings("null") final WebView view, final String url) {
      final AuthWebDialog authDialog = getOuter();
      // The error route carries the numeric code and the message as query parameters, which go to
      // the callback before the dialog closes; returning true keeps the WebView from loading the
      // route.
      if (url.startsWith(authDialog.baseUrl + "/error")) {
        final Uri uri = Uri.parse(url);
        final int errorCode = Integer.parseInt(uri.getQueryParameter("code"));
        final String message = uri.getQueryParameter("message");
        AuthUtils.reportError(errorCode, authDialog.callback, message);
        authDialog.loader.hide();
        authDialog.dismiss();
        return true;
      }
      // The redirect returns its values in the fragment as key=value pairs joined by '&'; e.g.
      // '#access_token=abc&expires_in=3600&state=xyz' yields token abc, 3600 s and state xyz.
      if (url.startsWith("penup://success")) {
        final AuthConfig config = authDialog.config;
        @SuppressWarnings("null") final String[] fragments =
            url.split("#")[1].split("&");
        long expiresInSeconds = -1L;
        String token = null;
        String validatedState = null;
        for (final String fragment : fragments) {
          // Keys are matched with contains, checked in this order, and each value is the text
          // between the first and second '='.
          if (fragment.contains("access_token")) {
            token = fragment.split("=")[1];
            continue;
          }
          if (fragment.contains("expires_in")) {
            expiresInSeconds = Long.parseLong(fragment.split("=")[1]);
            continue;
          }
          if (fragment.contains("state")) {
            validatedState = fragment.split("=")[1];
            continue;
          }
        }
        // The redirect is accepted only if the echoed state equals the one generated in the
        // constructor and both a token and an expiry were found; -1 marks a missing expiry.
        if (validatedState == null
            || !validatedState.equals(authDialog.state)
            || token == null
            || expiresInSeconds == -1L) {
          AuthUtils.reportError(3001, authDialog.callback, "The authentication error occurred.");
        } else {
          final AuthSession session = config.getSession();
          final ArrayList<String> scopes = config.scopes;
          // Converts the relative lifetime into an absolute epoch-millisecond time; e.g.
          // expires_in 3600 saved at time t gives t + 3,600,000.
          final long expiresAt = System.currentTimeMillis() + (expiresInSeconds * 1000L);
          session.save(config.clientId, scopes, token, expiresAt);
          // upload is posted to the current thread's looper, so it runs after this WebView
          // callback has returned.
          final Handler handler = new Handler();
          handler.post(
              new Runnable() {

                @Override
                public final void run() {
                  authDialog.callback.upload();
                }
              }
          );
        }
        // Both outcomes hide the loader and dismiss; returning true stops the WebView from loading
        // the custom-scheme URL.
        authDialog.loader.hide();
        authDialog.dismiss();
        return true;
      }
      // A store-listing link is first opened through the market scheme, falling back to the
      // original web URL when no activity handles that scheme.
      if (url.startsWith("https://play.google.com/store/apps/details?id=com.sec.penup")) {
        try {
          final Intent intent =
              new Intent(
                  "android.intent.action.VIEW",
                  Uri.parse(
                      "market://details?id=com.sec.penup")
              );
          authDialog.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
          authDialog.activity.startActivity(intent);
        }
      } else {
        view.loadUrl(url);
      }
      return true;
    }
  }

  /**
   * Authorize URL, built once in the constructor and loaded when the first page finishes.
   */
  public final StringBuilder authUrl;

  public final AuthConfig.Listener callback;

  /** Sign-in server; the setting "cloud_auth_url" points it elsewhere. */
  public final String baseUrl;

  public final WebView webView;

  /**
   * Random value sent as the state parameter and compared with the state echoed in the success
   * redirect.
   */
  public final String state;

  /**
   * Login-page loads that have started but whose delayed finish has not yet run.
   */
  public final AtomicInteger pageLoads = new AtomicInteger(0);

  /**
   * Set on the first page finish, so the authorize URL loads once unless the blank page finishes
   * again.
   */
  public final AtomicBoolean loaded = new AtomicBoolean(false);

  @SuppressLint("SetJavaScriptEnabled")
  public AuthWebDialog(@NonNull final AuthConfig config, final AuthConfig.Listener callback) {
    // requestWindowFeature has to run before setContentView, which comes at the end.
    super(config);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.config = config;
    this.callback = callback;
    setOnCancelListener(new AuthCancelListener(this));
    String value = "";
    baseUrl = PreferenceManager.getDefaultSharedPreferences(config.activity)
        .getString("cloud_auth_url", "https://apis.penup.com");
    authUrl = new StringBuilder(baseUrl + "/oauth/authorize");
    authUrl.append("?");
    AuthUtils.addParam(authUrl, "response_type", "token");
    AuthUtils.addParam(authUrl, "client_id", config.clientId);
    AuthUtils.addParam(authUrl, "redirect_uri", "penup://success");
    final ArrayList<String> scopes = config.scopes;
    final StringBuilder scopeBuilder = new StringBuilder();
    // Scopes are joined with '+' and the trailing '+' is removed; e.g. [read, write] gives
    // 'read+write'.
    if (scopes != null && scopes.size() != 0) {
      for (final String scope : scopes) {
        scopeBuilder.append(scope);
        scopeBuilder.append("+");
      }
      scopeBuilder.deleteCharAt(scopeBuilder.length() - 1);
    }
    AuthUtils.addParam(authUrl, "scope", scopeBuilder.toString());
    // Random state value that the redirect has to echo back.
    try {
      final Random generator = new SecureRandom();
      // The state is the MD5 digest of a random number in [0, 10,000,000) written as decimal text,
      // then printed in hex with Integer.toHexString, so any byte below 16 contributes one digit.
      int random = generator.nextInt(10000000);
      MessageDigest digester = MessageDigest.getInstance("MD5");
      digester.update(Integer.valueOf(random)
          .toString()
          .getBytes("UTF-8"));
      byte[] byteData = digester.digest();
      StringBuffer result = new StringBuffer();
      for (byte byteDatum : byteData) {
        String hex = Integer.toHexString(byteDatum & 255);
        result.append(hex);
      }
      value = result.toString();
    } catch (NoSuchAlgorithmException nae) {
      nae.printStackTrace();
    } catch (UnsupportedEncodingException use) {
      use.printStackTrace();
    }
    state = value;
    AuthUtils.addParam(authUrl, "state", state);
    // Removes the last character appended after the state parameter, closing off the query string.
    authUrl.deleteCharAt(authUrl.length() - 1);
    // The WebView fills the dialog (-1 is MATCH_PARENT) and runs JavaScript; wide viewport with
    // overview mode fits pages to the dialog width.
    webView = new WebView(config.activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    webView.setWebViewClient(new AuthWebViewClient());
    setContentView(webView);
  }
}
