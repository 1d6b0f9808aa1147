package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when the user wants to create a folder or rename a folder, but the target already exist with the same
 * name.
 *
 */
public class RepositoryFoldernameAlreadyExistsException extends RepositoryFoldernameException {

    /**
     * Only a message is accepted; it should name the conflicting folder.
     */
    public RepositoryFoldernameAlreadyExistsException(String message) {
        super(message);
    }

}
