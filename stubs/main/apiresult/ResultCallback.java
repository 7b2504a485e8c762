// Stand-in for the posting SDK's internal result callback (outside code): one parsed item, or null,
// with the server's status.
package apiresult;

import cloud.ApiError;
import model.Item;

public interface ResultCallback<T extends Item> {

    void onResult(ApiError error, T result);
}
