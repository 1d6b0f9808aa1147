/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

/** The files that differ between two states, each path relative to the repository root. */
public final class FileChanges {

    /** A file that stands under a new path, as renamed or copied. */
    public static final class PathPair {

        private final Path oldPath;
        private final Path newPath;

        public PathPair(Path oldPath, Path newPath) {
            this.oldPath = oldPath;
            this.newPath = newPath;
        }

        public Path getOldPath() {
            return oldPath;
        }

        public Path getNewPath() {
            return newPath;
        }
    }

    private final Collection<Path> added = new ArrayList<>();
    private final Collection<Path> modified = new ArrayList<>();
    private final Collection<Path> removed = new ArrayList<>();
    private final Collection<PathPair> renamed = new ArrayList<>();
    private final Collection<PathPair> copied = new ArrayList<>();

    public Collection<Path> getAdded() {
        return added;
    }

    public Collection<Path> getModified() {
        return modified;
    }

    public Collection<Path> getRemoved() {
        return removed;
    }

    public Collection<PathPair> getRenamed() {
        return renamed;
    }

    public Collection<PathPair> getCopied() {
        return copied;
    }

    /** @return whether nothing was added, modified, removed, renamed or copied */
    public boolean isClean() {
        return added.isEmpty() && modified.isEmpty() && removed.isEmpty() && renamed.isEmpty() && copied.isEmpty();
    }
}
