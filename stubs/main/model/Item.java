// Stand-in for the posting SDK's model base (outside code).
package model;

public interface Item {

    Item copy();
}
