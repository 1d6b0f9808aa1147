package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when the user wants to rename a repository file but a file with the given name already exist.
 *
 */
public class RepositoryFilenameAlreadyExistsException extends RepositoryNamingException {

    /**
     * The message should name the conflicting file, since no other detail is stored.
     */
    public RepositoryFilenameAlreadyExistsException(String message) {
        super(message);

    }

}
