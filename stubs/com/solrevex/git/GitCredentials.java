/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/** A user name and a password for remote operations; handed to JGit's transports as they are. */
public final class GitCredentials extends UsernamePasswordCredentialsProvider {

    public GitCredentials(String username, char[] password) {
        super(username, password);
    }
}
