// Stand-in for the posting SDK's artist model (outside code).
package model;

public final class Artist implements Item {

    @Override
    public Artist copy() {
        return new Artist();
    }
}
