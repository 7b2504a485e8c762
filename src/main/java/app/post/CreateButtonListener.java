/*
 * Click handler for the Create button of a CollectionNameDialog. It hides the keyboard, and 100 ms
 * later reads the name, sets the post dialog to pan mode and shows its loader, then validates the
 * name. With a valid session it starts an ApiRequestThread that POSTs the name to the collection
 * endpoint with the session's access token; without one it starts a thread carrying a 3000
 * authentication error. In both cases the result goes to an AddItemCallback built on the
 * DialogHost, and the name dialog is dismissed.
 */
package app.post;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cloud.ApiError;
import cloud.AuthConfig;
import util.HttpMethod;
import util.Validator;
import auth.AuthSession;
import api.ApiRequestThread;
import api.ApiUrlBuilder;
import api2.ResponseType;

public final class CreateButtonListener implements View.OnClickListener {

  public final CollectionNameDialog dialog;

  public CreateButtonListener(final CollectionNameDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    final CollectionNameDialog nameDialog = dialog;
    final InputMethodManager inputMethodManager =
        (InputMethodManager) nameDialog.activity.getSystemService("input_method");
    inputMethodManager.hideSoftInputFromWindow(nameDialog.nameInput.getWindowToken(), 0);
    final Handler handler1 = new Handler();
    handler1.postDelayed(
        new Runnable() {

          @Override
          public final void run() {
            final DialogHost host = dialog.host;
            // The name is read inside the delayed runnable, so it is the field's text 100 ms after
            // the click.
            final String collectionName = nameDialog.nameInput.getText().toString();
            final PostDialog postDialog = host.host;
            final Window wnd = postDialog.getWindow();
            wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            postDialog.loader.setVisible(true);
            final AuthConfig authConfig = postDialog.config;
            final AddItemCallback callback = new AddItemCallback(host);
            Validator.checkNotNull("penupClient", authConfig);
            // An empty name throws IllegalArgumentException here, before any request starts or the
            // dialog is dismissed.
            if (collectionName == null || collectionName.length() == 0) {
              throw new IllegalArgumentException("The  'collectionName' is null or empty.");
            }
            Validator.checkMaxLength(25, collectionName, "collectionName");
            if (authConfig.getSession().isValid()) {
              final ApiUrlBuilder builder = new ApiUrlBuilder(new String[] {"collection"});
              final AuthSession session = authConfig.getSession();
              final String token;
              // The token is read while holding the session's monitor.
              synchronized (session) {
                token = session.accessToken;
              }
              builder.appendQuery("access_token", token);
              final String url = builder.url.toString();
              final Activity context = authConfig.activity;
              final HttpMethod method = HttpMethod.POST;
              // The request is configured by field assignment and must be fully set before start()
              // begins the thread; the name travels as payload, so the body and thumbnail stay
              // null.
              final ApiRequestThread request = new ApiRequestThread();
              request.requestBody = null;
              request.thumbnailUri = null;
              request.context = context;
              request.endpoint = url;
              request.payload = collectionName;
              request.httpMethod = method;
              request.responseType = ResponseType.NEW_COLLECTION;
              request.callback = callback;
              request.handler = new Handler();
              request.start();
            } else {
              final ApiError error =
                  new ApiError(
                      3000,
                      "The authentication is required."
                  );
              final Activity context = authConfig.activity;
              // Without a valid session no request is sent; this thread is built from the 3000
              // error, the response type and the same callback instead.
              new ApiRequestThread(context, error, ResponseType.NEW_COLLECTION, callback).start();
            }
            dialog.dismiss();
          }
        },
        100L
    );
  }
}
