/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

import java.nio.file.Path;

/** A commit that changed a file, and the path that the file had in it. */
public final class FileRevision {

    private final GitCommit commit;
    private final Path path;

    public FileRevision(GitCommit commit, Path path) {
        this.commit = commit;
        this.path = path;
    }

    public GitCommit getCommit() {
        return commit;
    }

    public Path getPath() {
        return path;
    }
}
