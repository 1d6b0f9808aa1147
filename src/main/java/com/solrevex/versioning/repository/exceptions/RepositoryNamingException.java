package com.solrevex.versioning.repository.exceptions;

/**
 * Exception which get's thrown when some repository action happens where the user want's to name something.
 *
 */
public class RepositoryNamingException extends GeneralRepositoryException {

    /**
     * Catch this type to handle both file-name and folder-name problems.
     */
    public RepositoryNamingException(String msg) {
        super(msg);
    }

    /**
     * Cause-only variant; the message is derived from the cause.
     */
    public RepositoryNamingException(Throwable cause) {
        super(cause);
    }

    /**
     * Combines a readable message with the underlying failure.
     */
    public RepositoryNamingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
