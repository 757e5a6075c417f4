package net.pelravio.pencilclass.exception;

/**
 * The server answered, but with an error or a body that could not be used. ErrorUtil turns it into the text shown to the user.
 */
public class ServerResponseException extends Exception {

    public ServerResponseException(String message) {
        super(message);
    }
}
