package com.solrevex.versioning.repository.exceptions;

/**
 * This exceptions gets thrown when a file requested is of the repository is missing.
 *
 */
public class RepositoryFileMissingException extends RepositoryFileException {

    /**
     * Only a message is accepted, so a missing file is reported without any underlying cause.
     */
    public RepositoryFileMissingException(final String message) {
        super(message);
    }
}
