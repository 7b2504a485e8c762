// Stand-in for the posting SDK's collection model (outside code).
package model;

public final class Collection implements Item {

    public String collectionId;
    public String collectionName;

    @Override
    public Collection copy() {
        Collection c = new Collection();
        c.collectionId = collectionId;
        c.collectionName = collectionName;
        return c;
    }
}
