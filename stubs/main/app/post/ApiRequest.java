// Stand-in for the posting SDK's list listener (outside code): one page of items and the cursor of
// the next page (null on the last one).
package app.post;

import java.util.ArrayList;

import cloud.ApiError;
import model.Item;

public final class ApiRequest {

    public interface ResponseListener {
        void onResponse(ApiError error, ArrayList<? extends Item> items, String cursor);
    }
}
