package com.solrevex.versioning.repository.exceptions;

/**
 * The super class of all exceptions that have to do with a folder and may not be assigned to a specific file object.
 *
 */
public class RepositoryFolderException extends GeneralRepositoryException {

    /**
     * Folder-level failures that cannot be tied to a single file object use this type.
     */
    public RepositoryFolderException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure attached as the cause.
     */
    public RepositoryFolderException(String message, Throwable cause) {
        super(message, cause);
    }
}
