/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * A git repository with its working tree. Paths handed in and out are relative to the working tree
 * directory.
 */
public interface GitRepository extends AutoCloseable {

    /** Stages every change, deletions included. */
    GitRepository addAll() throws GitException;

    /** Stages the given paths. */
    GitRepository add(Iterable<Path> paths) throws GitException;

    /** Commits what is staged; returns null when nothing is staged. */
    GitCommit commit(String message) throws GitException;

    /** Pushes the current branch to origin; a rejected push is a GitException. */
    GitRepository push() throws GitException;

    /** Fetches from origin; returns the hash the remote-tracking branch points to, or null. */
    String fetch() throws GitException;

    /** Fetches and merges the remote-tracking branch; returns null, or the conflict that stopped it. */
    MergeConflict pull() throws GitException;

    /** Pulls and settles the given conflict with the remote's version. */
    MergeConflict pull(MergeConflict mergeConflict) throws GitException;

    /** Pulls and settles the given conflict with the local version. */
    MergeConflict mergePull(MergeConflict mergeConflict) throws GitException;

    GitStatus status() throws GitException;

    /** What the commit changed against its first parent. */
    FileChanges getChangedFiles(String commitHash) throws GitException;

    /** What changed from one commit to the other. */
    FileChanges getChangedFiles(String oldCommit, String newerCommit) throws GitException;

    /** What is staged. */
    FileChanges getChangedFilesForIndex() throws GitException;

    /** Commits reachable from HEAD, newest first. */
    Stream<GitCommit> log() throws GitException;

    /** Commits reachable from the remote-tracking branch, newest first. */
    Stream<GitCommit> trackingBranchLog() throws GitException;

    String branchName() throws GitException;

    String shortBranchName() throws GitException;

    String remoteTrackingBranchName() throws GitException;

    TrackingStatus branchTrackingStatus() throws GitException;

    TrackingStatus fetchAndGetBranchTrackingStatus() throws GitException;

    /** @return the working tree directory */
    Path getPath();

    /** @return the given file in the working tree */
    Path getFile(Path path);

    long getFileSize(Path path) throws IOException;

    /** The file's content as committed in HEAD. */
    InputStream peek(Path path) throws GitIOException;

    ReadableByteChannel peekAsChannel(Path path) throws GitIOException;

    /** The file's content in the given commit, written to a temporary file. */
    TempFile getFile(Path path, String commitHash) throws GitException;

    /** The commits that changed the file, newest first, following renames. */
    Stream<FileRevision> followFile(Path path) throws GitException;

    /** Writes the unified diff of the file between the two commits. */
    void calculateDiffString(OutputStream outputStream, Path path, String commitBefore, String commitAfter) throws GitException;

    GitRepository reset(Iterable<Path> paths) throws GitException;

    GitRepository resetAll() throws GitException;

    GitRepository checkout(Iterable<Path> paths) throws GitException;

    GitRepository checkoutAll() throws GitException;

    GitRepository clean() throws GitException;

    GitRepository resetHardAndClean() throws GitException;

    /** Switches to the branch or commit; a failure is an unchecked exception. */
    GitRepository checkout(String target);

    GitRepository resetHard(String ref) throws GitException;

    /** Index and working tree become the commit's content; HEAD stays. */
    GitRepository revertTo(String commitHash) throws GitException;

    GitRepository deleteFiles(Iterable<Path> paths) throws GitException;

    GitRepository remove(Iterable<Path> paths) throws GitException;

    void setCredentials(String username, char[] password);

    void setCredentials(GitCredentials credentials);

    void setJwtToken(Supplier<String> jwtToken);

    @Override
    void close();
}
