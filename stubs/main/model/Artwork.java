// Stand-in for the posting SDK's artwork model (outside code).
package model;

public final class Artwork implements Item {

    public String title;
    public String description;
    public String collectionId;
    public Boolean allowShare;

    @Override
    public Artwork copy() {
        Artwork a = new Artwork();
        a.title = title;
        a.description = description;
        a.collectionId = collectionId;
        a.allowShare = allowShare;
        return a;
    }
}
