package com.solrevex.versioning.repository.exceptions;

/**
 * Signals that the method is trying to change the parent of a file to a location which is not a folder.
 *
 */
public class RepositoryFileWrongParentFolderException extends RepositoryFileException {

    /**
     * The argument is the rejected target location and becomes the exception message.
     */
    public RepositoryFileWrongParentFolderException(String newLocation) {
        super(newLocation);
    }

    /**
     * Cause-only variant, for when the failure comes from an underlying operation.
     */
    public RepositoryFileWrongParentFolderException(Throwable t) {
        super(t);
    }

    /**
     * Combines the rejected location as the message with the underlying failure.
     */
    public RepositoryFileWrongParentFolderException(String newLocation, Throwable t) {
        super(newLocation, t);
    }

}
