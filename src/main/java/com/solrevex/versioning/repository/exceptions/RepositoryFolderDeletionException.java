package com.solrevex.versioning.repository.exceptions;

/**
 * {@link RepositoryFolderException} which is thrown when the deletion of a folder fails for whatever cause.
 *
 */
public class RepositoryFolderDeletionException extends RepositoryFolderException {

    /**
     * Message-only variant for failures that have no underlying exception.
     */
    public RepositoryFolderDeletionException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying I/O or repository failure attached as the cause.
     */
    public RepositoryFolderDeletionException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
