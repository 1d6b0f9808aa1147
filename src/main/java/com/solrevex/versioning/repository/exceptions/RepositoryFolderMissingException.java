package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when a repository folder is missing.
 *
 */
public class RepositoryFolderMissingException extends RepositoryFolderException {

    /**
     * Only a message is accepted; it should identify the missing folder.
     */
    public RepositoryFolderMissingException(String msg) {
        super(msg);
    }
}
