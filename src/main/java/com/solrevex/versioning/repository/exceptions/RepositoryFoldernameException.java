package com.solrevex.versioning.repository.exceptions;

/**
 * The super class of all exceptions that occur when actions are taking place on a repository folder and the action is
 * based upon the name of the folder.
 *
 */
public class RepositoryFoldernameException extends RepositoryNamingException {

    /**
     * Message-only variant for name problems found by validation.
     */
    public RepositoryFoldernameException(String msg) {
        super(msg);
    }

    /**
     * Cause-only variant; the message is derived from the cause.
     */
    public RepositoryFoldernameException(Throwable cause) {
        super(cause);
    }

    /**
     * Combines a readable message with the underlying failure.
     */
    public RepositoryFoldernameException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
