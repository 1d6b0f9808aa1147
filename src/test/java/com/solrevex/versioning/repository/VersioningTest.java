/*
 * Drives the versioning layer of file-system repositories against real git repositories: opening
 * an existing working tree, cloning from a shared remote, staging, committing, pushing and
 * fetching, reading status, history, content and diffs, passing credentials to an HTTP transport,
 * and the keys that construction failures carry. Most tests clone through cloneAs, change files
 * through the repository's folder API, call the Versioning object and check the outcome through
 * its read methods or straight on the remote through remoteLog. Clones made for different users
 * share one remote, so one clone's pushes show up in, and can block, another's.
 */
package com.solrevex.versioning.repository;

import static com.solrevex.versioning.repository.FileSystemRepositoryTest.read;
import static com.solrevex.versioning.repository.FileSystemRepositoryTest.write;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.git.FileChanges;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitStatus;
import com.solrevex.git.TempFile;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;
import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;

class VersioningTest extends GitTestBase {

    /**
     * Message of the empty commit that the first clone creates when the remote has no branch yet;
     * every history checked below ends with it.
     */
    private static final String INITIAL = "Initial project setup. Contains no files.";

    /**
     * Lists the messages newest first, so a whole history can be compared with one list.
     */
    private static List<String> messages(Versioning versioning) throws GitException {
        return versioning.log().map(GitCommit::getMessage).collect(Collectors.toList());
    }

    @Test
    void opensAGitWorkingTreeAsVersioned() throws Exception {
        Path tree = Files.createDirectory(tmp.resolve("tree"));
        // Closing the JGit handle right away leaves only the initialised directory for
        // FileSystemRepository to open itself.
        Git.init().setDirectory(tree.toFile()).call().close();

        FileSystemRepository opened = new FileSystemRepository("opened", tree, true, ALICE);
        assertTrue(opened.isVersioned());
        assertEquals(tree, opened.getVersioning().getPath());
        // A freshly initialised repository has no commits, and log yields an empty stream rather
        // than failing.
        assertEquals(0, opened.getVersioning().log().count());
        // Without a user the same git tree is not treated as versioned.
        assertFalse(new FileSystemRepository("no user", tree, true, null).isVersioned());
        // A subdirectory of a working tree does not count; the repository must have its working
        // tree exactly at the base directory.
        assertFalse(new FileSystemRepository("inside", Files.createDirectory(tree.resolve("sub")), true, ALICE).isVersioned());
        assertFalse(new FileSystemRepository("plain", Files.createDirectory(tmp.resolve("plain")), true, ALICE).isVersioned());
    }

    @Test
    void clonesARemoteAndMakesTheBranchOfAnEmptyOne() throws Exception {
        // The first clone of the empty remote creates the branch with the initial commit on both
        // sides, as the next two assertions show.
        FileSystemRepository first = cloneAs("first", ALICE);
        assertEquals(List.of(INITIAL), remoteLog().stream().map(c -> c.getFullMessage()).collect(Collectors.toList()));
        assertEquals(List.of(INITIAL), messages(first.getVersioning()));
        write(first.getRootFolder(), "a.txt", "A");
        first.getVersioning().addAllAndCommitAndPush("Add a");

        // credentials mean nothing to a file: remote
        FileSystemRepository second = cloneAs("second", BOB);
        // The second clone, made for another user, sees the file the first one pushed.
        assertEquals("A", read(second.getRootFolder().getFile("a.txt")));
        assertEquals(List.of("Add a", INITIAL), messages(second.getVersioning()));

        // With the last argument true the clone leaves the working tree empty, as the next line
        // shows, yet peek still reads the file from HEAD.
        VersioningAdapter light = new VersioningAdapter(Files.createDirectory(tmp.resolve("light")), remote, ALICE, true);
        assertFalse(Files.exists(light.getPath().resolve("a.txt")));
        try (InputStream in = light.peek(Paths.get("a.txt"))) {
            assertEquals("A", new String(in.readAllBytes(), UTF_8));
        }
        assertEquals(List.of("Add a", INITIAL), messages(light));
        // Not in try-with-resources, so it is closed explicitly.
        light.close();
    }

    @Test
    void recordsAndSharesChanges() throws Exception {
        FileSystemRepository ours = cloneAs("ours", ALICE);
        Versioning versioning = ours.getVersioning();
        RepositoryFolder docs = ours.getRootFolder().createSubfolder("docs");
        write(docs, "a.txt", "A");
        versioning.addAllAndCommitAndPush("Add docs");

        // remoteLog lists newest first, so index 0 is the commit just pushed.
        PersonIdent author = remoteLog().get(0).getAuthorIdent();
        assertEquals("Add docs", remoteLog().get(0).getFullMessage());
        assertEquals("alice", author.getName());
        assertEquals("alice@example.com", author.getEmailAddress());
        // The author's offset comes from the user's time zone, here +09:00.
        assertEquals(ZoneOffset.ofHours(9), author.getZoneOffset());
        // Author and committer are built from the same user, so the two identities are equal.
        assertEquals(author, remoteLog().get(0).getCommitterIdent());

        // With nothing staged, commit returns null instead of making an empty commit.
        assertNull(versioning.commit("nothing staged"));
        write(docs, "b.txt", "B");
        write(ours.getRootFolder(), "c.txt", "C");
        // Only b.txt is staged, so c.txt is still reported as untracked after this commit.
        versioning.add(List.of(Paths.get("docs/b.txt")));
        GitCommit addB = versioning.commit("Add b");
        assertEquals(List.of(Paths.get("docs/b.txt")), List.copyOf(versioning.getChangedFiles(addB.getCommitHash()).getAdded()));
        assertEquals(Set.of(Paths.get("c.txt")), versioning.status().getUntracked());
        ours.deleteFile(docs.getFile("a.txt"));
        versioning.addAll();
        GitCommit addC = versioning.commit("Add c, remove a");
        FileChanges changes = versioning.getChangedFiles(addC.getCommitHash());
        assertEquals(List.of(Paths.get("c.txt")), List.copyOf(changes.getAdded()));
        assertEquals(List.of(Paths.get("docs/a.txt")), List.copyOf(changes.getRemoved()));
        versioning.push();
        assertEquals(addC.getCommitHash(), remoteLog().get(0).getName());
        // After the push, fetch returns the hash of the remote-tracking branch, which is the
        // commit just pushed.
        assertEquals(addC.getCommitHash(), versioning.fetch());

        FileSystemRepository theirs = cloneAs("theirs", BOB);
        write(theirs.getRootFolder(), "d.txt", "D");
        theirs.getVersioning().addAllAndCommitAndPush("Add d");
        // The second user's commits carry an empty email.
        assertEquals("", remoteLog().get(0).getAuthorIdent().getEmailAddress());
        write(ours.getRootFolder(), "e.txt", "E");
        // The remote moved on with Add d, so pushing Add e is rejected, and the adapter reports it
        // as a VersioningException keyed GIT_EXCEPTION.
        VersioningException rejected = assertThrows(VersioningException.class, () -> versioning.addAllAndCommitAndPush("Add e"));
        assertEquals(VersioningException.GIT_EXCEPTION, rejected.getKey());
        // Nothing of the rejected push reached the remote.
        assertEquals("Add d", remoteLog().get(0).getFullMessage());
    }

    @Test
    void looksAtStatusBranchesAndTracking() throws Exception {
        FileSystemRepository ours = cloneAs("ours", ALICE);
        Versioning versioning = ours.getVersioning();
        // The branch name depends on the clone, so the expected full names are built from the
        // short one.
        String branch = versioning.shortBranchName();
        assertEquals("refs/heads/" + branch, versioning.branchName());
        assertEquals("refs/remotes/origin/" + branch, versioning.remoteTrackingBranchName());
        assertTrue(versioning.status().isClean());

        write(ours.getRootFolder(), "a.txt", "A");
        assertEquals(Set.of(Paths.get("a.txt")), versioning.status().getUntracked());
        versioning.addAll();
        GitStatus staged = versioning.status();
        // Once staged, the new file counts as an uncommitted change and no longer as untracked.
        assertEquals(Set.of(Paths.get("a.txt")), staged.getUncommittedChanges());
        assertTrue(staged.getConflicting().isEmpty());
        assertEquals(List.of(Paths.get("a.txt")), List.copyOf(versioning.getChangedFilesForIndex().getAdded()));
        versioning.commit("Add a");
        // After the commit the index matches HEAD.
        assertTrue(versioning.getChangedFilesForIndex().isClean());

        FileSystemRepository theirs = cloneAs("theirs", BOB);
        write(theirs.getRootFolder(), "b.txt", "B");
        theirs.getVersioning().addAllAndCommitAndPush("Add b");
        write(theirs.getRootFolder(), "c.txt", "C");
        theirs.getVersioning().addAllAndCommitAndPush("Add c");

        // Without a fetch the tracking branch still points at the clone's start: ahead 1 (Add a),
        // behind 0.
        TrackingStatus before = versioning.branchTrackingStatus();
        assertEquals(List.of(1, 0), List.of(before.getAheadCount(), before.getBehindCount()));
        // After fetching, the two commits pushed by the other clone count too: ahead 1, behind 2.
        TrackingStatus after = versioning.fetchAndGetBranchTrackingStatus();
        assertEquals(List.of(1, 2), List.of(after.getAheadCount(), after.getBehindCount()));
        // The tracking log follows the remote branch, so the local Add a is absent.
        assertEquals(List.of("Add c", "Add b", INITIAL),
                versioning.trackingBranchLog().map(GitCommit::getMessage).collect(Collectors.toList()));
    }

    @Test
    void looksAtHistoryAndContent() throws Exception {
        FileSystemRepository ours = cloneAs("ours", ALICE);
        Versioning versioning = ours.getVersioning();
        GeneralFile<InputStream> file = write(ours.getRootFolder(), "a.txt", "one\n");
        versioning.addAll();
        String one = versioning.commit("one").getCommitHash();
        // Replacing the data rewrites the file in the working tree, which the next addAll stages
        // as a modification.
        file.setData(new ByteArrayInputStream("two\n".getBytes(UTF_8)));
        versioning.addAll();
        String two = versioning.commit("two").getCommitHash();
        ours.renameFile(file, "b.txt", false);
        versioning.addAll();
        String three = versioning.commit("rename").getCommitHash();

        FileChanges renamed = versioning.getChangedFiles(three);
        // The rename is reported as one old/new pair, not as an addition plus a removal.
        assertEquals(Paths.get("a.txt"), renamed.getRenamed().iterator().next().getOldPath());
        assertEquals(Paths.get("b.txt"), renamed.getRenamed().iterator().next().getNewPath());
        assertTrue(renamed.getAdded().isEmpty() && renamed.getRemoved().isEmpty());
        assertEquals(List.of(Paths.get("a.txt")), List.copyOf(versioning.getChangedFiles(one, two).getModified()));
        // A null older commit compares the newer one with its parent, so (null, two) equals (one,
        // two).
        assertEquals(List.of(Paths.get("a.txt")), List.copyOf(versioning.getChangedFiles(null, two).getModified()));
        // A null newer commit compares the older one with its parent: one against the empty
        // initial commit shows a.txt added. Both null give null.
        assertEquals(List.of(Paths.get("a.txt")), List.copyOf(versioning.getChangedFiles(one, null).getAdded()));
        assertNull(versioning.getChangedFiles(null, null));
        assertEquals(List.of("rename", "two", "one", INITIAL), messages(versioning));

        // followFile crosses the rename, newest first, giving the path the file had in each
        // commit.
        assertEquals(List.of(three + " b.txt", two + " a.txt", one + " a.txt"), versioning.followFile(Paths.get("b.txt"))
                .map(r -> r.getCommit().getCommitHash() + " " + r.getPath()).collect(Collectors.toList()));
        try (InputStream in = versioning.peek(Paths.get("b.txt"))) {
            assertEquals("two\n", new String(in.readAllBytes(), UTF_8));
        }
        try (ReadableByteChannel channel = versioning.peekAsChannel(Paths.get("b.txt"))) {
            // The buffer holds 10 bytes but the content is the 4 bytes of two and a newline.
            assertEquals(4, channel.read(ByteBuffer.allocate(10)));
        }
        // a.txt no longer exists in HEAD, so peek fails with GitIOException.
        assertThrows(GitIOException.class, () -> versioning.peek(Paths.get("a.txt")));
        // getFile with a path only resolves it in the working tree; no git object is read.
        assertEquals(ours.getBaseDir().resolve("b.txt"), versioning.getFile(Paths.get("b.txt")));
        assertEquals(4, versioning.getFileSize(Paths.get("b.txt")));
        Path old;
        // The temporary file holds the content as of commit one; closing it deletes it, which the
        // check below confirms.
        try (TempFile atOne = versioning.getFile(Paths.get("a.txt"), one)) {
            old = atOne.getPath();
            assertEquals("one\n", Files.readString(old));
        }
        assertFalse(Files.exists(old));
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        versioning.calculateDiffString(diff, Paths.get("a.txt"), one, two);
        // The diff text is passed as the failure message, so a mismatch shows what was produced.
        assertTrue(diff.toString(UTF_8).contains("-one\n+two\n"), diff.toString(UTF_8));
    }

    @Test
    void credentialsReachTheHttpTransport() throws Exception {
        List<String> authorizations = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port; the handler records each request's Authorization header and
        // refuses with 401 and a Basic challenge, so every remote operation fails after sending
        // its credentials.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // A missing header is recorded as the string null.
            authorizations.add(String.valueOf(authorization));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
            // A length of -1 sends the response without a body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/repo.git");
            AtomicInteger tokens = new AtomicInteger();
            // The supplier counts its calls, so the recorded tokens show it is read again at each
            // remote operation: token-1 for the clone, token-2 for the later fetch.
            RepositoryUser jwtUser = new RepositoryUser("jwt", null, null, new RepositoryAuthenticator(() -> "token-" + tokens.incrementAndGet()));
            assertThrows(VersioningException.class, () -> new VersioningAdapter(Files.createDirectory(tmp.resolve("clone")), url, jwtUser, false));
            assertEquals("Bearer token-1", authorizations.get(0));

            Path tree = Files.createDirectory(tmp.resolve("tree"));
            // A plain repository whose origin points at the server, so fetch goes over HTTP.
            try (Git git = Git.init().setDirectory(tree.toFile()).call()) {
                StoredConfig config = git.getRepository().getConfig();
                config.setString("remote", "origin", "url", url.toString());
                config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
                config.save();
            }
            Versioning jwt = new FileSystemRepository("jwt", tree, true, jwtUser).getVersioning();
            authorizations.clear();
            assertThrows(GitException.class, jwt::fetch);
            assertEquals("Bearer token-2", authorizations.get(0));
            // The new supplier takes effect on the next remote operation.
            jwt.setJwtToken(() -> "replaced");
            authorizations.clear();
            assertThrows(GitException.class, jwt::fetch);
            assertEquals("Bearer replaced", authorizations.get(0));

            Versioning basic = new FileSystemRepository("basic", tree, true, BOB).getVersioning();
            authorizations.clear();
            assertThrows(GitException.class, basic::fetch);
            // Checked with contains because the assertion only needs the expected header among
            // those recorded, whatever requests came before it.
            assertTrue(authorizations.contains(basicAuthorization("bob:secret")), authorizations.toString());
            // Replacing the credentials changes the header sent on the next fetch.
            basic.setCredentials("carol", "other".toCharArray());
            authorizations.clear();
            assertThrows(GitException.class, basic::fetch);
            assertTrue(authorizations.contains(basicAuthorization("carol:other")), authorizations.toString());

            Versioning none = new FileSystemRepository("none", tree, true,
                    new RepositoryUser("none", null, TimeZone.getDefault(), RepositoryAuthenticator.NONE)).getVersioning();
            authorizations.clear();
            assertThrows(GitException.class, none::fetch);
            assertEquals(Set.of("null"), Set.copyOf(authorizations));
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }

    private static String basicAuthorization(String userAndPassword) {
        // The expected Basic header: the user and password joined by a colon, UTF-8 encoded, then
        // Base64.
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(UTF_8));
    }

    @Test
    void failuresKeepTheirKeys() throws Exception {
        Path missing = tmp.resolve("missing");
        // A missing base directory fails before any git work, in both constructors, with
        // BASEDIR_NOT_A_DIRECTORY.
        assertEquals(VersioningException.BASEDIR_NOT_A_DIRECTORY,
                assertThrows(VersioningException.class, () -> new VersioningAdapter(missing, ALICE)).getKey());
        assertEquals(VersioningException.BASEDIR_NOT_A_DIRECTORY,
                assertThrows(VersioningException.class, () -> new VersioningAdapter(missing, remote, ALICE, false)).getKey());
        Path plain = Files.createDirectory(tmp.resolve("plain"));
        // An existing directory that holds no repository fails to load, with LOADING_ERROR.
        assertEquals(VersioningException.LOADING_ERROR,
                assertThrows(VersioningException.class, () -> new VersioningAdapter(plain, ALICE)).getKey());
        // Cloning from a remote URL that does not exist fails; only the exception type is checked
        // here.
        assertThrows(VersioningException.class, () -> new VersioningAdapter(plain, tmp.resolve("no-remote").toUri().toURL(), ALICE, false));
    }
}
