/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

import java.nio.file.Path;
import java.util.Set;

/** The working tree against the index and HEAD, each path relative to the repository root. */
public final class GitStatus {

    private final boolean clean;
    private final Set<Path> uncommittedChanges;
    private final Set<Path> untracked;
    private final Set<Path> conflicting;

    public GitStatus(boolean clean, Set<Path> uncommittedChanges, Set<Path> untracked, Set<Path> conflicting) {
        this.clean = clean;
        this.uncommittedChanges = uncommittedChanges;
        this.untracked = untracked;
        this.conflicting = conflicting;
    }

    public boolean isClean() {
        return clean;
    }

    /** @return the tracked paths that changed, staged or not */
    public Set<Path> getUncommittedChanges() {
        return uncommittedChanges;
    }

    public Set<Path> getUntracked() {
        return untracked;
    }

    public Set<Path> getConflicting() {
        return conflicting;
    }
}
