/*
 * Kinds of response body a ParseTask can parse, each flagged by whether it carries a page of
 * items.
 */
package api2;

public enum ResponseType {

  ARTIST(false),
  ARTWORK(false),
  COLLECTION(false),
  NEW_COLLECTION(false),
  TAG(false),
  ARTIST_LIST(true),
  ARTWORK_LIST(true),
  COLLECTION_LIST(true),
  TAG_LIST(true),
  POPULAR_ARTWORK_LIST(true);

  private boolean mIsListType;

  ResponseType(boolean isListType) {
    mIsListType = isListType;
  }

  public final boolean isListType() {
    return mIsListType;
  }
}
