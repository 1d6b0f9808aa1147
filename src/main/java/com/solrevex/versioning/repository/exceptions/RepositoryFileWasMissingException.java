package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when a file is was missing but does not exist anymore, eg. on delete.
 *
 */
public class RepositoryFileWasMissingException extends RepositoryFileException {

    /**
     * The first argument becomes the exception message, so pass the location being reported.
     */
    public RepositoryFileWasMissingException(String newLocation, Throwable t) {
        super(newLocation, t);
    }

}
