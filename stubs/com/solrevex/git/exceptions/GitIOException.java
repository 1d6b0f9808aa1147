/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.exceptions;

/** Reading or writing repository content failed. */
public class GitIOException extends GitException {

    public GitIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
