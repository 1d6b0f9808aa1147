package com.solrevex.versioning.repository.exceptions;

/**
 * Signals that it is not possible to use given filename for a repository file.
 *
 */
public class RepositoryFilenameNotPossibleException extends RepositoryNamingException {

    /**
     * The message should name the rejected filename, since no other detail is stored.
     */
    public RepositoryFilenameNotPossibleException(String message) {
        super(message);
    }

}
