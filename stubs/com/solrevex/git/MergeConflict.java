/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

import java.nio.file.Path;
import java.util.Set;

/** A pull that could not be merged: the paths that conflict, relative to the repository root. */
public final class MergeConflict {

    private final Set<Path> conflictingPaths;

    public MergeConflict(Set<Path> conflictingPaths) {
        this.conflictingPaths = conflictingPaths;
    }

    public Set<Path> getConflictingPaths() {
        return conflictingPaths;
    }
}
