// Stand-in for the posting SDK's error value (outside code): a result code (0 = success) and its message.
package cloud;

public final class ApiError {

    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
