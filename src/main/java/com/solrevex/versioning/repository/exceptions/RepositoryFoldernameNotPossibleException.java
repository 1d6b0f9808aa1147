package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when we have illegal characters in the folder name that we cannot handle.
 *
 */
public class RepositoryFoldernameNotPossibleException extends RepositoryFoldernameException {

    /**
     * The rejected folder name itself is used as the exception message.
     */
    public RepositoryFoldernameNotPossibleException(String name) {
        super(name);
    }

}
