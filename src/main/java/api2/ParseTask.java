/*
 * A Runnable that parses one response body and hands the outcome to a receiver. Single-object
 * types (ARTIST, ARTWORK, COLLECTION, NEW_COLLECTION, TAG) report through the ResultCallback from
 * the first constructor. List types report items and cursor from JsonParser through the
 * ResponseListener from the second. run resets JsonParser's static code and message, then parses.
 * On JSONException it calls notifyError or notifyListenerError, which read those statics to build
 * the reported error. An error preset on the task skips parsing entirely.
 */
package api2;

import cloud.ApiError;
import apiresult.ResultCallback;
import app.post.ApiRequest;
import model.Artist;
import model.Artwork;
import model.Collection;
import model.Item;
import model.Tag;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParseTask implements Runnable {

  public ResponseType type = null;
  public String json;
  public ApiRequest.ResponseListener listener = null;
  /**
   * Receiver for single-object types; run casts it to the item type of the case, so its type
   * argument must match type.
   */
  public ResultCallback<? extends Item> callback = null;
  /**
   * When set before run, this error is delivered instead of parsing json.
   */
  public ApiError error = null;

  /**
   * For single-object types; listener stays null.
   */
  public ParseTask(final String json,
                   final ResponseType type,
                   final ResultCallback<? extends Item> callback) {
    this.json = json;
    this.type = type;
    this.callback = callback;
  }

  /**
   * For list types; callback stays null.
   */
  public ParseTask(final String json,
                   final ResponseType type,
                   final ApiRequest.ResponseListener listener) {
    this.json = json;
    this.type = type;
    this.listener = listener;
  }

  /**
   * Leaves every field at its default, so they must be assigned before run.
   */
  public ParseTask() {
  }

  /**
   * Reports a parse failure to callback with a null result, using whatever run left in
   * JsonParser.code. If the code is -1, the failure came before "code" was read (for example, the
   * body is not JSON), and it becomes code 1000 with a generic message. If a code was already
   * read, say 5, that code and the server's message pass through.
   */
  public final void notifyError() {
    int errorCode = JsonParser.code;

    switch (errorCode) {
      case -1: {
        callback.onResult(new ApiError(
                1000,
                "The internal server error occurred."),
            null);
        break;
      }
      default: {
        callback.onResult(new ApiError(
                errorCode,
                JsonParser.message),
            null);
        break;
      }
    }
  }

  /**
   * Same mapping as notifyError, sent to listener with null items and cursor for the list types.
   */
  public final void notifyListenerError() {
    int errorCode = JsonParser.code;

    switch (errorCode) {
      case -1: {
        listener.onResponse(new ApiError(
                1000,
                "The internal server error occurred."),
            null,
            null);
        break;
      }
      default: {
        listener.onResponse(new ApiError(
                errorCode,
                JsonParser.message),
            null,
            null);
        break;
      }
    }
  }

  @Override
  public final void run() {
    final ApiRequest.ResponseListener listener = this.listener;
    final ResultCallback<? extends Item> callback = this.callback;

    // The callback takes precedence when both receivers are set.
    if (this.error != null) {
      if (callback != null) {
        callback.onResult(this.error, null);
      } else if (listener != null) {
        listener.onResponse(this.error, null, null);
      }
    } else {
      // The reset makes a failure before "code" is read leave -1, which the notify methods map to
      // 1000. Without it, a code from an earlier parse would be reported.
      JsonParser.code = -1;
      JsonParser.message = "";

      String json = this.json;

      switch (type) {
        default: {
          break;
        }
        case ARTIST: {
          try {
            JSONObject root = new JSONObject(json);
            JsonParser.code = root.getInt("code");
            JsonParser.message = root.getString("message");

            ApiError error = new ApiError(JsonParser.code, JsonParser.message);
            Artist result = null;

            // An absent "result" still delivers the status error, with a null item.
            if (root.has("result")) {
              JSONObject data = root.getJSONObject("result");
              result = (Artist) JsonParser.parseArtist(data).copy();
            }

            ((ResultCallback<Artist>) callback).onResult(error, result);
          } catch (JSONException ex) {
            notifyError();
          }
          break;
        }
        case ARTWORK: {
          try {
            JSONObject root = new JSONObject(json);
            JsonParser.code = root.getInt("code");
            JsonParser.message = root.getString("message");

            ApiError error = new ApiError(JsonParser.code, JsonParser.message);
            Artwork result = null;

            if (root.has("result")) {
              JSONObject data = root.getJSONObject("result");
              result = (Artwork) JsonParser.parseArtwork(data).copy();
            }

            ((ResultCallback<Artwork>) callback).onResult(error, result);
          } catch (JSONException ex) {
            notifyError();
          }
          break;
        }
        case COLLECTION: {
          try {
            JSONObject root = new JSONObject(json);
            JsonParser.code = root.getInt("code");
            JsonParser.message = root.getString("message");

            ApiError error = new ApiError(JsonParser.code, JsonParser.message);
            Collection result = null;

            if (root.has("result")) {
              JSONObject data = root.getJSONObject("result");
              result = (Collection) JsonParser.parseCollection(data).copy();
            }

            ((ResultCallback<Collection>) callback).onResult(error, result);
          } catch (JSONException ex) {
            notifyError();
          }
          break;
        }
        // parseCollectionResult writes the static code and message itself, so this case needs no
        // separate status read.
        case NEW_COLLECTION: {
          try {
            ResultPair parseResult =
                JsonParser.parseCollectionResult(json);
            ((ResultCallback<Collection>) callback)
                .onResult((ApiError) parseResult.error, (Collection) parseResult.result);
          } catch (JSONException ex) {
            notifyError();
          }
          break;
        }
        // The tag is built inline from three required keys; a missing one jumps to notifyError
        // with the code already read.
        case TAG: {
          try {
            JSONObject root = new JSONObject(json);
            JsonParser.code = root.getInt("code");
            JsonParser.message = root.getString("message");

            ApiError error = new ApiError(JsonParser.code, JsonParser.message);
            Tag result = null;

            if (root.has("result")) {
              JSONObject data = root.getJSONObject("result");

              String tagId = data.getString("tagId");
              String tagName = data.getString("tagName");
              int artworkCount = data.getInt("artworkCount");

              Tag tag = new Tag();
              tag.tagId = tagId;
              tag.tagName = tagName;
              tag.artworkCount = artworkCount;
              result = (Tag) tag.copy();
            }

            ((ResultCallback<Tag>) callback).onResult(error, result);
          } catch (JSONException ex) {
            notifyError();
          }
          break;
        }
        // List cases need listener set; items arrive with the status error and the cursor, which
        // is null on the last page.
        case ARTIST_LIST: {
          try {
            PagedResponse<Artist> res = JsonParser.parseArtistList(json);
            listener.onResponse(res.error, res.items, res.cursor);
          } catch (JSONException ex) {
            notifyListenerError();
          }
          break;
        }
        case ARTWORK_LIST: {
          try {
            PagedResponse<Artwork> res = JsonParser.parseArtworkList(json);
            listener.onResponse(res.error, res.items, res.cursor);
          } catch (JSONException ex) {
            notifyListenerError();
          }
          break;
        }
        case COLLECTION_LIST: {
          try {
            PagedResponse<Collection> res = JsonParser.parseCollectionList(json);
            listener.onResponse(res.error, res.items, res.cursor);
          } catch (JSONException ex) {
            notifyListenerError();
          }
          break;
        }
        case TAG_LIST: {
          try {
            PagedResponse<Tag> res = JsonParser.parseTagList(json);
            listener.onResponse(res.error, res.items, res.cursor);
          } catch (JSONException ex) {
            notifyListenerError();
          }
          break;
        }
      }
    }
  }
}
