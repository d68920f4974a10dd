// Stand-in for Firebase Realtime Database's error, handed to onCancelled callbacks.
package com.google.firebase.database;

/**
 * Wraps one throwable, which supplies the message and the cause.
 */
public class DatabaseError {
    private final Throwable cause;

    private DatabaseError(Throwable cause) {
        this.cause = cause;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(e);
    }

    public String getMessage() {
        return cause.getMessage();
    }

    public DatabaseException toException() {
        return new DatabaseException(getMessage(), cause);
    }
}
