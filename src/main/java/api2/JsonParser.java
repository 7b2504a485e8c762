/*
 * Turns API response JSON text into model objects and paged lists. Each list parser builds a root
 * JSONObject and calls parseStatus to store the status code and message in the static fields and
 * the response's error. Only if a "result" object exists does it parse each array entry with a
 * per-type helper and read the next-page cursor with parsePagination. Single-object parsers such
 * as parseArtist take an object the caller has already extracted. A missing or mistyped key throws
 * JSONException to the caller instead of yielding partial data.
 */
package api2;

import cloud.ApiError;
import model.Artist;
import model.Artwork;
import model.Collection;
import model.Item;
import model.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class JsonParser {

  /**
   * Status code of the latest response read by parseStatus or parseCollectionResult. It is static,
   * so every parse in the process writes the same slot, and ParseTask presets it to -1 to detect a
   * failure that happens before the code is read.
   */
  public static int code;
  /**
   * Message paired with code, written at the same points.
   */
  public static String message;

  /**
   * Every key is read before any field is assigned, so a missing key throws before the Artist is
   * filled and no half-filled object is returned.
   */
  public static Artist parseArtist(JSONObject data) throws JSONException {
    Artist artist = new Artist();

    String userId = data.getString("userId");
    String userName = data.getString("userName");
    String userDescription = data.getString("description");
    String userProfileImageUrl = data.getString("userImageUrl");
    int userPostCount = data.getInt("postCount");
    int userRepostCount = data.getInt("repostCount");
    int userRepostedCount = data.getInt("repostedCount");
    int userFavoritedCount = data.getInt("favoritedCount");
    int userFollowerCount = data.getInt("followerCount");
    int userFollowingCount = data.getInt("followingCount");

    artist.userId = userId;
    artist.userName = userName;
    artist.description = userDescription;
    artist.profileImageUrl = userProfileImageUrl;
    artist.postCount = userPostCount;
    artist.repostCount = userRepostCount;
    artist.repostedCount = userRepostedCount;
    artist.favoritedCount = userFavoritedCount;
    artist.followerCount = userFollowerCount;
    artist.followingCount = userFollowingCount;

    return artist;
  }

  /**
   * Reads all thirteen values first, so a missing key throws before any Artwork field is set.
   */
  public static Artwork parseArtwork(JSONObject data) throws JSONException {
    Artwork artwork = new Artwork();

    String artworkId = data.getString("artworkId");
    String artworkTitle = data.getString("title");
    String artworkDescription = data.getString("description");
    String userId = data.getString("userId");
    String userName = data.getString("userName");
    String origUserId = data.getString("origUserId");
    String origArtworkId = data.getString("origArtworkId");
    int favoriteCount = data.getInt("favoriteCount");
    String collectionId = data.getString("collectionId");
    double imageRatio = data.getDouble("imageRatio");
    String fileUrl = data.getString("fileUrl");
    String fileType = data.getString("fileType");
    String thumbUrl = data.getString("fileUrl");

    artwork.artworkId = artworkId;
    artwork.title = artworkTitle;
    artwork.description = artworkDescription;
    artwork.userId = userId;
    artwork.userName = userName;
    artwork.origUserId = origUserId;
    artwork.origArtworkId = origArtworkId;
    artwork.favoriteCount = favoriteCount;
    artwork.collectionId = collectionId;
    artwork.imageRatio = imageRatio;
    artwork.fileUrl = fileUrl;
    artwork.fileType = fileType;
    artwork.thumbUrl = thumbUrl;

    return artwork;
  }

  /**
   * All four keys must be present, with the two counts as ints, or JSONException is thrown; the
   * returned Collection carries the id and name.
   */
  public static Collection parseCollection(JSONObject data) throws JSONException {
    Collection collection = new Collection();

    String collectionId = data.getString("collectionId");
    String collectionName = data.getString("collectionName");
    int collectionArtworkCount = data.getInt("artworkCount");
    int collectionFollowerCount = data.getInt("followerCount");

    collection.collectionId = collectionId;
    collection.collectionName = collectionName;

    return collection;
  }

  /**
   * Parses a whole artist page from raw JSON text; a missing "code" or "message" throws before any
   * item is read.
   */
  public static PagedResponse<Artist> parseArtistList(final String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    PagedResponse<Artist> response = new PagedResponse<>();

    // Runs before the result check, so the status is recorded even for a response without a
    // result, which then returns an empty list and a null cursor.
    parseStatus(root, response);

    if (root.has("result")) {
      JSONObject result = root.getJSONObject("result");
      // Once "result" is present, "artistList" and later "pagination" are both required.
      JSONArray artistList = result.getJSONArray("artistList");
      int size = artistList.length();

      // One malformed entry throws out of the loop, so the caller gets no items rather than part
      // of the page.
      for (int i = 0; i < size; i++) {
        JSONObject entry = artistList.getJSONObject(i);
        Artist artist = parseArtist(entry);
        response.items.add(artist);
      }

      parsePagination(result, response);
    }

    return response;
  }

  /**
   * Same flow as parseArtistList, reading "artworkList".
   */
  public static PagedResponse<Artwork> parseArtworkList(final String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    PagedResponse<Artwork> response = new PagedResponse<>();

    parseStatus(root, response);

    if (root.has("result")) {
      JSONObject result = root.getJSONObject("result");
      JSONArray artworkList = result.getJSONArray("artworkList");
      int size = artworkList.length();

      for (int i = 0; i < size; i++) {
        JSONObject entry = artworkList.getJSONObject(i);
        Artwork artwork = parseArtwork(entry);
        response.items.add(artwork);
      }

      parsePagination(result, response);
    }

    return response;
  }

  public static PagedResponse<Collection> parseCollectionList(final String json)
      throws JSONException {
    JSONObject root = new JSONObject(json);
    PagedResponse<Collection> response = new PagedResponse<>();

    parseStatus(root, response);

    if (root.has("result")) {
      JSONObject result = root.getJSONObject("result");
      JSONArray collectionList = result.getJSONArray("collectionList");
      int size = collectionList.length();

      for (int i = 0; i < size; i++) {
        JSONObject entry = collectionList.getJSONObject(i);
        Collection collection = parseCollection(entry);
        response.items.add(collection);
      }

      parsePagination(result, response);
    }

    return response;
  }

  /**
   * Fills a ResultPair whose error is set once code and message are read, and whose result stays
   * null unless "result" exists.
   */
  public static ResultPair parseCollectionResult(final String json)
      throws JSONException {
    JSONObject root = new JSONObject(json);
    ResultPair result = new ResultPair();

    result.error = null;
    result.result = null;

    // Also written to the static fields, so ParseTask's error path reports this code if a later
    // key is missing.
    code = root.getInt("code");
    message = root.getString("message");

    result.error = new ApiError(code, message);

    if (root.has("result")) {
      JSONObject data = root.getJSONObject("result");

      Collection collection = new Collection();
      collection.collectionId = data.getString("collectionId");
      collection.collectionName = data.getString("collectionName");

      // Only collectionId and collectionName are read here, so this response needs no count keys,
      // unlike parseCollection.
      result.result = collection.copy();
    }

    return result;
  }

  /**
   * Builds each Tag inline from tagId, tagName and artworkCount; otherwise the flow matches the
   * other list parsers.
   */
  public static PagedResponse<Tag> parseTagList(final String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    PagedResponse<Tag> response = new PagedResponse<>();

    parseStatus(root, response);

    if (root.has("result")) {
      JSONObject result = root.getJSONObject("result");
      JSONArray tagList = result.getJSONArray("tagList");
      int size = tagList.length();

      for (int i = 0; i < size; i++) {
        JSONObject entry = tagList.getJSONObject(i);

        Tag tag = new Tag();
        String tagId = entry.getString("tagId");
        String tagName = entry.getString("tagName");
        int tagArtworkCount = entry.getInt("artworkCount");
        tag.tagId = tagId;
        tag.tagName = tagName;
        tag.artworkCount = tagArtworkCount;

        response.items.add(tag);
      }

      parsePagination(result, response);
    }

    return response;
  }

  /**
   * Requires an int "code" and a string "message" at the root and wraps them in an ApiError
   * whatever their value, so a success response also carries an error object.
   */
  public static <T extends Item> void parseStatus(
      final JSONObject root, final PagedResponse<T> response)
      throws JSONException {
    code = root.getInt("code");
    message = root.getString("message");

    response.error = new ApiError(code, message);
  }

  /**
   * Takes result.pagination.after as the next-page cursor. When that value is the text "null", the
   * cursor stays null, which marks that no further page exists.
   */
  public static void parsePagination(
      final JSONObject result, final PagedResponse<? extends Item> response)
      throws JSONException {
    JSONObject pagination = result.getJSONObject("pagination");
    String after = new String(pagination.getString("after"));

    if (!after.equals("null")) {
      response.cursor = new String(after);
    }
  }
}
