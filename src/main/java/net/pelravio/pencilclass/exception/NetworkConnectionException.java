package net.pelravio.pencilclass.exception;

/**
 * The device has no network connection. ErrorUtil turns it into the text shown to the user.
 */
public class NetworkConnectionException extends Exception {

    public NetworkConnectionException(String message) {
        super(message);
    }
}
