/*
 * Carries the error code only inside the message, e.g. "error 5" for code 5.
 */
package ch.tormelia.service.raster.client;

/**
 * A failed client call, with the error code that the server answered (1 where none).
 */
public class ClientException extends Exception {

    public ClientException(int errorCode) {
        super("error " + errorCode);
    }
}
