package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when there was a problem determining the folder name due to an empty name.
 *
 */
public class RepositoryFoldernameEmptyException extends RepositoryFoldernameException {

    /**
     * Only a message is accepted, because there is no name to report.
     */
    public RepositoryFoldernameEmptyException(String message) {
        super(message);

    }

}
