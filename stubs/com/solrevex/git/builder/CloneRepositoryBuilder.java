/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.builder;

import com.solrevex.git.GitRepository;
import com.solrevex.git.exceptions.GitException;

import java.nio.file.Path;

/** Clones a remote's branch into an empty directory. */
public abstract class CloneRepositoryBuilder extends RepositoryBuilder<CloneRepositoryBuilder> {

    protected boolean createBranchOnRemote;
    protected String initialCommitMessage;

    /** Where the remote has no branch yet, an empty commit makes one on both sides. */
    public CloneRepositoryBuilder createBranchOnRemoteIfNotYetExists(boolean createBranchOnRemote) {
        this.createBranchOnRemote = createBranchOnRemote;
        return this;
    }

    public CloneRepositoryBuilder setInitialCommitMessage(String initialCommitMessage) {
        this.initialCommitMessage = initialCommitMessage;
        return this;
    }

    /** Clones and checks out the files. */
    public abstract GitRepository into(Path directory) throws GitException;

    /** Clones without checking out the files. */
    public abstract GitRepository lightInto(Path directory) throws GitException;
}
