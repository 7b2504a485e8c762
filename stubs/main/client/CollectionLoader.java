// Stand-in for the posting SDK's collection pager (outside code): GETs one page of the user's
// collections and hands on the address of the next page (null on the last one).
package client;

import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import api.ApiRequestThread;
import api2.ResponseType;
import app.post.PostDialog;
import cloud.AuthConfig;
import model.Collection;
import model.Item;
import util.HttpMethod;

public final class CollectionLoader {

    public static void load(AuthConfig config, final String url,
                            final PostDialog.CollectionListCallback callback) {
        ApiRequestThread request = new ApiRequestThread();
        request.context = config.activity;
        request.endpoint = url;
        request.httpMethod = HttpMethod.GET;
        request.responseType = ResponseType.COLLECTION_LIST;
        request.callbackList = (error, items, cursor) -> {
            ArrayList<Collection> list = new ArrayList<>();
            if (items != null) {
                for (Item item : items) {
                    list.add((Collection) item);
                }
            }
            callback.onLoaded(error, list, cursor == null ? null : nextUrl(url, cursor));
        };
        request.handler = new Handler();
        request.start();
    }

    static String nextUrl(String url, String cursor) {
        Uri uri = Uri.parse(url);
        Uri.Builder next = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("after")) {
                next.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        return next.appendQueryParameter("after", cursor).build().toString();
    }
}
