// Stand-in for the posting SDK's sign-in scopes (outside code).
package cloud;

public enum Scope {
    POST_RESOURCES("post_resources"),
    READ_MY_RESOURCES("read_my_resources");

    private final String value;

    Scope(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
