/*
 * Stand-in for the RPC client library's call exception: the error code and message that the
 * server answered, or code -1 where no answer came.
 */
package ch.tormelia.net;

public class HTTPCallException extends Exception {

    private int errorCode;

    public HTTPCallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
