package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown when a method invocation would change an immutable repository.
 *
 */
public class RepositoryImmutableException extends GeneralRepositoryException {

    /**
     * The message should describe the change that was refused.
     */
    public RepositoryImmutableException(String msg) {
        super(msg);
    }

}
