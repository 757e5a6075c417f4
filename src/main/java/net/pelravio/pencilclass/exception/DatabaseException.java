package net.pelravio.pencilclass.exception;

/**
 * Reading or writing the local database failed. ErrorUtil turns it into the text shown to the user.
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }
}
