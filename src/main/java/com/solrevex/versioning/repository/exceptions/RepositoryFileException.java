package com.solrevex.versioning.repository.exceptions;

/**
 * The super class of all exceptions that occur in the repository and are aligned with an existing (or not - existing)
 * RepositoryFile.
 *
 */
public class RepositoryFileException extends GeneralRepositoryException {

    /**
     * Use for failures detected by the repository itself, where there is no underlying exception.
     */
    public RepositoryFileException(final String msg) {
        super(msg);
    }

    /**
     * Instantiates a new repository file exception.
     *
     * @param cause
     *            cause of exception
     */
    public RepositoryFileException(final Throwable cause) {
        // Cause-only variant; callers that catch by this type receive any file-level subclass.
        super(cause);
    }

    /**
     * Preferred when both a readable message and the underlying failure are available.
     */
    public RepositoryFileException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

}
