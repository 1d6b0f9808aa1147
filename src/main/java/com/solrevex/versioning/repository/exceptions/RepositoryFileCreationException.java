package com.solrevex.versioning.repository.exceptions;

/**
 * This exceptions gets thrown when there was a problem creating a file within the repository.
 *
 */
public class RepositoryFileCreationException extends RepositoryFileException {

    /**
     * Message-only variant for failures detected by the repository itself, with no underlying
     * exception.
     */
    public RepositoryFileCreationException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new repository file creation exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public RepositoryFileCreationException(final String message, final Throwable cause) {
        // Keeps the underlying failure attached, so its stack trace is reported along with the
        // message.
        super(message, cause);
    }

}
