package com.solrevex.versioning.repository.exceptions;

/**
 * Checked base of the exceptions that the repository operations throw.
 *
 */
public class GeneralRepositoryException extends Exception {

    public GeneralRepositoryException() {
        super();
    }

    public GeneralRepositoryException(String msg) {
        super(msg);
    }

    /**
     * Throwable then takes the cause's toString as the message, or null when the cause is null.
     */
    public GeneralRepositoryException(Throwable cause) {
        super(cause);
    }

    public GeneralRepositoryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
