/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.exceptions;

/** The directory holds no git repository. */
public class GitRepositoryNotFoundException extends GitException {

    public GitRepositoryNotFoundException(String message) {
        super(message);
    }
}
