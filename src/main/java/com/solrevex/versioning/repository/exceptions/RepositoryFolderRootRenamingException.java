package com.solrevex.versioning.repository.exceptions;

/**
 * This exceptions gets thrown when a renaming of a root folder is requested.
 *
 */
public class RepositoryFolderRootRenamingException extends RepositoryFolderException {

    /**
     * Only a message is accepted; it should identify the root folder that cannot be renamed.
     */
    public RepositoryFolderRootRenamingException(String message) {
        super(message);
    }

}
