/*
 * Runs one HTTP call to the API on its own thread and hands the outcome to a Handler as a
 * ParseTask. The caller fills the public fields (endpoint, httpMethod, payload or requestBody with
 * thumbnailUri, callbackList) before start(). run() then picks GET, file POST or plain POST.
 * responseType.isListType() decides whether the list listener or the single-item callback gets the
 * result or error. An error set up front skips the request and is delivered the same way.
 */
package api;

import apiresult.ResultCallback;
import cloud.ApiError;

import app.post.ApiRequest;

import util.HttpMethod;

import model.Artwork;
import model.Item;

import api2.ParseTask;
import api2.ResponseType;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public final class ApiRequestThread extends Thread {

    public Context context;
    public String endpoint;
    public String payload;
    public ResponseType responseType;
    public ResultCallback<? extends Item> callback;
    public ApiRequest.ResponseListener callbackList;
    public HttpMethod httpMethod;
    public Artwork requestBody = null;
    public Uri thumbnailUri;
    public ApiError error = null;

    public Handler handler;

    public ApiRequestThread(Activity activity, ApiError apiError, ResponseType responseType,
                            ResultCallback callback) {
        this.context = activity;
        this.error = apiError;
        this.responseType = responseType;
        this.callback = callback;
        // new Handler() binds to the looper of the constructing thread, so ParseTask runs there;
        // the no-argument constructor leaves handler null.
        handler = new Handler();
    }

    public ApiRequestThread() {}

    /**
     * Posts a ParseTask carrying only the error and exactly one receiver, chosen by responseType.
     */
    public final void postError(ApiError error) {
        if (responseType.isListType()) {
            ParseTask task = new ParseTask();
            task.callback = null;
            task.error = error;
            task.listener = callbackList;
            handler.post(task);
        } else {
            ParseTask task = new ParseTask();
            task.listener = null;
            task.error = error;
            task.callback = callback;
            handler.post(task);
        }
    }

    @Override
    public final void run() {
        String result = null;
        // An error passed to the constructor replaces the request entirely.
        if (error != null) {
            postError(error);
            return;
        }

        try {
            String deviceUUID = ApiHttpClient.getDeviceId(context);

            // Any other httpMethod leaves result null, which still reaches ParseTask.
            if (httpMethod == HttpMethod.GET) {
                result = ApiHttpClient.requestGet(endpoint, deviceUUID);
            } else if (httpMethod == HttpMethod.POST) {
                if (requestBody != null) {
                    result = ApiHttpClient.requestPostWithFile(endpoint, requestBody, thumbnailUri,
                            deviceUUID);
                } else {
                    result = ApiHttpClient.requestPost(endpoint, payload, deviceUUID);
                }
            }

            if (responseType.isListType()) {
                handler.post(new ParseTask(result, responseType, callbackList));
            }
            else {
                handler.post(new ParseTask(result, responseType, callback));
            }

        } catch (JSONException e) {
            postError(new ApiError(1000,
                    "The internal server error occurred."));
        } catch (SocketTimeoutException e) {
            // Caught ahead of IOException, its superclass, so timeouts get 9001 rather than 9000.
            postError(new ApiError(9001,
                    "The timeout is exceeded."));
        } catch (IOException e) {
            postError(new ApiError(9000,
                    "The network connection error occurred."));
        }
    }
}
