// Stand-in for the posting SDK's tag model (outside code).
package model;

public final class Tag implements Item {

    public String tagId;
    public String tagName;
    public int artworkCount;

    @Override
    public Tag copy() {
        Tag t = new Tag();
        t.tagId = tagId;
        t.tagName = tagName;
        t.artworkCount = artworkCount;
        return t;
    }
}
