/*
 * Gives each git test a fresh bare repository in a temporary folder as the shared remote, reached
 * through a file: URL, and clones it into a new folder for each name. remoteLog reads the commits
 * that have reached the remote.
 */
package com.solrevex.versioning.repository;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A bare remote in a temporary folder, reached by a file: URL, and the users that clone it. */
abstract class GitTestBase {

    static final RepositoryUser ALICE = new RepositoryUser("alice", "alice@example.com", TimeZone.getTimeZone("Asia/Tokyo"), RepositoryAuthenticator.NONE);
    /**
     * BOB has no e-mail or time zone but does carry credentials, while ALICE has both and no
     * authentication.
     */
    static final RepositoryUser BOB = new RepositoryUser("bob", null, null, new RepositoryAuthenticator("bob", "secret".toCharArray()));

    @TempDir
    Path tmp;
    Path bare;
    URL remote;

    @BeforeEach
    void createRemote() throws Exception {
        bare = tmp.resolve("remote.git");
        Git.init().setBare(true).setDirectory(bare.toFile()).call().close();
        remote = bare.toUri().toURL();
    }

    /**
     * createDirectory fails if the folder exists, so each name can be cloned only once per test.
     */
    FileSystemRepository cloneAs(String name, RepositoryUser user) throws Exception {
        return new FileSystemRepository(name, Files.createDirectory(tmp.resolve(name)), remote, true, user);
    }

    /**
     * JGit's log starts at the bare repository's HEAD and lists the newest commit first, so get(0)
     * is its head commit.
     */
    List<RevCommit> remoteLog() throws Exception {
        try (Git git = Git.open(bare.toFile())) {
            List<RevCommit> commits = new ArrayList<>();
            git.log().call().forEach(commits::add);
            return commits;
        }
    }
}
