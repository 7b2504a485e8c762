// Stand-in for the posting SDK's request method (outside code).
package util;

public enum HttpMethod {
    GET,
    POST
}
