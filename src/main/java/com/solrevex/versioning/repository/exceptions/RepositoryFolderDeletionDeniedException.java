package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when there was an attempt to delete a folder which may not be deleted.
 *
 */
public class RepositoryFolderDeletionDeniedException extends RepositoryFolderException {

    /**
     * Signals a refusal rather than a failed attempt, so no cause is accepted.
     */
    public RepositoryFolderDeletionDeniedException(String msg) {
        super(msg);
    }
}
