/*
 * Carries a server error code as its message and the HTTP status in code; being unchecked it needs
 * no throws clause.
 */
package unnamed;

// An error answer of the server: the message is the error code, code the HTTP status.
public final class OrderApiException extends RuntimeException {
    public final int code;

    public OrderApiException(String errorCode, int code) {
        super(errorCode);
        this.code = code;
    }
}
