// Stand-in for the posting SDK's artwork model (outside code).
package model;

public final class Artwork implements Item {

    public String artworkId;
    public String title;
    public String description;
    public String userId;
    public String userName;
    public String origUserId;
    public String origArtworkId;
    public int favoriteCount;
    public String collectionId;
    public double imageRatio;
    public String fileUrl;
    public String fileType;
    public String thumbUrl;
    public Boolean allowShare;

    @Override
    public Artwork copy() {
        Artwork a = new Artwork();
        a.artworkId = artworkId;
        a.title = title;
        a.description = description;
        a.userId = userId;
        a.userName = userName;
        a.origUserId = origUserId;
        a.origArtworkId = origArtworkId;
        a.favoriteCount = favoriteCount;
        a.collectionId = collectionId;
        a.imageRatio = imageRatio;
        a.fileUrl = fileUrl;
        a.fileType = fileType;
        a.thumbUrl = thumbUrl;
        a.allowShare = allowShare;
        return a;
    }
}
