// Stand-in for the posting SDK's tag model (outside code).
package model;

public final class Tag implements Item {

    @Override
    public Tag copy() {
        return new Tag();
    }
}
