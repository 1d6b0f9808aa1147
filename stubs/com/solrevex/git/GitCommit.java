/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

/** A commit as read from the repository. */
public final class GitCommit {

    private final String commitHash;
    private final String message;
    private final String authorName;
    private final long time;

    public GitCommit(String commitHash, String message, String authorName, long time) {
        this.commitHash = commitHash;
        this.message = message;
        this.authorName = authorName;
        this.time = time;
    }

    /** @return the 40 hex digits of the commit's id */
    public String getCommitHash() {
        return commitHash;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthorName() {
        return authorName;
    }

    /** @return the commit time in milliseconds since the epoch */
    public long getTime() {
        return time;
    }
}
