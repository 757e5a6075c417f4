package net.pelravio.pencilclass.exception;

/**
 * The server could not be reached (an IOException on the way). ErrorUtil turns it into the text shown to the user.
 */
public class ServerConnectionException extends Exception {

    public ServerConnectionException(String message) {
        super(message);
    }
}
