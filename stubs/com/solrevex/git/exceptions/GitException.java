/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.exceptions;

/** A git operation failed. */
public class GitException extends Exception {

    public GitException(String message) {
        super(message);
    }

    public GitException(String message, Throwable cause) {
        super(message, cause);
    }
}
