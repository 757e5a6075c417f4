package net.pelravio.pencilclass.exception;

/**
 * Any other failure. ErrorUtil turns it into the text shown to the user.
 */
public class UnexpectedException extends Exception {

    public UnexpectedException(String message) {
        super(message);
    }
}
