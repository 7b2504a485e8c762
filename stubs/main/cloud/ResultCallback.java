// Stand-in for the posting SDK's public result callback (outside code). The SDK's dialogs report
// through apiresult.ResultCallback.onResult, which reaches the app's onResponse.
package cloud;

import model.Item;

public interface ResultCallback extends apiresult.ResultCallback<Item> {

    void onResponse(ApiError error, Item result);

    @Override
    default void onResult(ApiError error, Item result) {
        onResponse(error, result);
    }
}
