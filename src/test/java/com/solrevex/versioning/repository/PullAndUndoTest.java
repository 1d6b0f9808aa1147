/*
 * Tests the git side of FileSystemRepository with two clones of one remote, "ours" and "theirs",
 * made by different users. It covers pulls that bring in the other side's commits, conflicts
 * settled by taking their side or keeping ours, the undo operations (reset, checkout, clean,
 * revert, hard reset), and deleting versus removing files. The recorder is registered on ours only
 * after the setup it needs, so the events checked come from the step under test, alongside what is
 * on disk and in the commit history.
 */
package com.solrevex.versioning.repository;

import static com.solrevex.versioning.repository.FileSystemRepositoryTest.write;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.git.MergeConflict;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PullAndUndoTest extends GitTestBase {

    private final EventRecorder recorder = new EventRecorder();

    /**
     * The unchecked cast holds only for files whose data type is InputStream, as are all files
     * here, since no handler is registered in these tests.
     */
    @SuppressWarnings("unchecked")
    private static void setText(GeneralFile<?> file, String text) throws Exception {
        ((GeneralFile<InputStream>) file).setData(new ByteArrayInputStream(text.getBytes(UTF_8)));
    }

    /**
     * Reads straight from disk, bypassing the repository's objects.
     */
    private static String text(FileSystemRepository repository, String path) throws Exception {
        return Files.readString(repository.getBaseDir().resolve(path));
    }

    /**
     * The first entry of log() is the current head; orElseThrow fails the test when there is no
     * commit.
     */
    private static String head(Versioning versioning) throws Exception {
        return versioning.log().findFirst().orElseThrow().getCommitHash();
    }

    @Test
    void pullBringsTheOtherUsersChangesToDiskAndListeners() throws Exception {
        FileSystemRepository theirs = cloneAs("theirs", BOB);
        RepositoryFolder docs = theirs.getRootFolder().createSubfolder("docs");
        GeneralFile<InputStream> change = write(docs, "change.txt", "1");
        GeneralFile<InputStream> rename = write(docs, "rename.txt", "rename me");
        GeneralFile<InputStream> remove = write(docs, "remove.txt", "remove me");
        // Pushed before ours clones, so ours starts with the three files.
        theirs.getVersioning().addAllAndCommitAndPush("Add docs");
        FileSystemRepository ours = cloneAs("ours", ALICE);
        // Registered after cloning, so only later events are recorded.
        ours.addChangeListener(recorder);

        // docs belongs to theirs, so all these changes are made in that clone.
        write(docs, "new.txt", "new");
        setText(change, "22");
        theirs.renameFile(rename, "renamed.txt", false);
        theirs.deleteFile(remove);
        theirs.getVersioning().addAllAndCommitAndPush("Change docs");

        // pull returns null when nothing conflicts, and the changed files land on disk in ours.
        assertNull(ours.getVersioning().pull());
        try (var list = Files.list(ours.getBaseDir().resolve("docs"))) {
            assertEquals(Set.of("change.txt", "new.txt", "renamed.txt"), list.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
        }
        assertEquals("22", text(ours, "docs/change.txt"));
        // what the pull reports comes after what loading the folders on first access reports
        List<String> events = recorder.events;
        assertEquals(List.of("fileAdded /docs/new.txt", "fileChanged /docs/change.txt", "fileRenamed rename.txt -> /docs/renamed.txt",
                "fileDeleted /docs/remove.txt"), events.subList(events.size() - 4, events.size()));
        assertEquals(head(theirs.getVersioning()), head(ours.getVersioning()));
    }

    @Test
    void conflictsChangeNothingUntilSettledWithEitherSide() throws Exception {
        FileSystemRepository ours = cloneAs("ours", ALICE);
        GeneralFile<InputStream> shared = write(ours.getRootFolder(), "c.txt", "base\n");
        ours.getVersioning().addAllAndCommitAndPush("Add c");
        FileSystemRepository theirs = cloneAs("theirs", BOB);
        GeneralFile<?> theirShared = theirs.getRootFolder().getFile("c.txt");
        ours.addChangeListener(recorder);

        setText(theirShared, "theirs\n");
        theirs.getVersioning().addAllAndCommitAndPush("Theirs");
        setText(shared, "ours\n");
        // Committed locally but not pushed, so ours and the remote now differ in the same line.
        ours.getVersioning().addAll();
        String ourCommit = ours.getVersioning().commit("Ours").getCommitHash();
        recorder.events.clear();

        // The conflicting pull leaves everything as before: head is our commit, the file keeps our
        // text, the status is clean and no events arrive.
        MergeConflict conflict = ours.getVersioning().pull();
        assertNotNull(conflict);
        assertEquals(Set.of(Paths.get("c.txt")), conflict.getConflictingPaths());
        assertEquals(ourCommit, head(ours.getVersioning()));
        assertEquals("ours\n", text(ours, "c.txt"));
        assertTrue(ours.getVersioning().status().isClean());
        assertEquals(List.of(), recorder.events);

        // Passing the conflict back to pull settles it with their side. The file takes their text,
        // one fileChanged is reported, and the pushed result has two parents, so it is a merge
        // commit.
        assertNull(ours.getVersioning().pull(conflict));
        assertEquals("theirs\n", text(ours, "c.txt"));
        assertEquals(List.of("fileChanged /c.txt"), recorder.events);
        ours.getVersioning().push();
        assertEquals(head(ours.getVersioning()), remoteLog().get(0).getName());
        assertEquals(2, remoteLog().get(0).getParentCount());

        // theirs first catches up with the merge, so the next conflict is again about that one
        // line.
        theirs.getVersioning().pull();
        setText(theirShared, "theirs again\n");
        theirs.getVersioning().addAllAndCommitAndPush("Theirs again");
        setText(ours.getRootFolder().getFile("c.txt"), "ours again\n");
        ours.getVersioning().addAll();
        ours.getVersioning().commit("Ours again");
        MergeConflict again = ours.getVersioning().pull();
        // mergePull settles the conflict the other way, keeping our text, and the result can be
        // pushed.
        assertNull(ours.getVersioning().mergePull(again));
        assertEquals("ours again\n", text(ours, "c.txt"));
        ours.getVersioning().push();
        assertEquals(head(ours.getVersioning()), remoteLog().get(0).getName());
    }

    @Test
    void undoRestoresTheTreeAndTellsTheListeners() throws Exception {
        FileSystemRepository ours = cloneAs("ours", ALICE);
        Versioning versioning = ours.getVersioning();
        RepositoryFolder root = ours.getRootFolder();
        GeneralFile<InputStream> a = write(root, "a.txt", "A1");
        versioning.addAll();
        String one = versioning.commit("one").getCommitHash();
        setText(a, "A2");
        write(root, "b.txt", "B");
        versioning.addAll();
        String two = versioning.commit("two").getCommitHash();
        // Registered only now, so the commits above are not recorded.
        ours.addChangeListener(recorder);

        setText(a, "dirty");
        write(root, "untracked.txt", "U");
        versioning.addAll();
        // resetAll unstages everything without touching the files: a.txt stays changed on disk and
        // untracked.txt becomes untracked again.
        versioning.resetAll();
        assertEquals(Set.of(Paths.get("a.txt")), versioning.status().getUncommittedChanges());
        assertEquals(Set.of(Paths.get("untracked.txt")), versioning.status().getUntracked());
        versioning.addAll();
        // Unstaging only a.txt leaves untracked.txt staged as added, and nothing is staged as
        // modified.
        versioning.reset(List.of(Paths.get("a.txt")));
        assertEquals(List.of(Paths.get("untracked.txt")), List.copyOf(versioning.getChangedFilesForIndex().getAdded()));
        assertTrue(versioning.getChangedFilesForIndex().getModified().isEmpty());

        recorder.events.clear();
        // Checking out a path puts back its committed content and reports the change to the
        // listeners.
        versioning.checkout(List.of(Paths.get("a.txt")));
        assertEquals("A2", text(ours, "a.txt"));
        assertEquals(List.of("fileChanged /a.txt"), recorder.events);
        setText(root.getFile("a.txt"), "dirty");
        versioning.checkoutAll();
        assertEquals("A2", text(ours, "a.txt"));

        // untracked.txt is still staged from before, so it is unstaged first; clean then deletes
        // it as an untracked file and reports fileDeleted.
        versioning.resetAll();
        recorder.events.clear();
        versioning.clean();
        assertFalse(Files.exists(ours.getBaseDir().resolve("untracked.txt")));
        assertEquals(List.of("fileDeleted /untracked.txt"), recorder.events);

        setText(root.getFile("a.txt"), "dirty");
        write(root, "new.txt", "N");
        // Does both at once: the changed file is restored and the new one deleted.
        versioning.resetHardAndClean();
        assertEquals("A2", text(ours, "a.txt"));
        assertFalse(Files.exists(ours.getBaseDir().resolve("new.txt")));

        // Remembered so that, after checking out a commit directly, the branch can be checked out
        // again to return to its head.
        String branch = versioning.shortBranchName();
        versioning.checkout(one);
        assertEquals("A1", text(ours, "a.txt"));
        assertEquals(one, head(versioning));
        versioning.checkout(branch);
        assertEquals(two, head(versioning));

        recorder.events.clear();
        // revertTo makes the working tree match commit one but commits nothing, so head stays at
        // two. Committing afterwards gives a commit whose files equal those of one.
        versioning.revertTo(one);
        assertEquals(two, head(versioning));
        assertEquals("A1", text(ours, "a.txt"));
        assertFalse(Files.exists(ours.getBaseDir().resolve("b.txt")));
        assertEquals(Set.of("fileChanged /a.txt", "fileDeleted /b.txt"), Set.copyOf(recorder.events));
        String reverted = versioning.commit("back to one").getCommitHash();
        assertTrue(versioning.getChangedFiles(one, reverted).isClean());

        // resetHard moves head back to two and brings b.txt back on disk.
        versioning.resetHard(two);
        assertEquals(two, head(versioning));
        assertEquals("B", text(ours, "b.txt"));
    }

    @Test
    void deletingAndRemovingFilesTellsTheListeners() throws Exception {
        FileSystemRepository ours = cloneAs("ours", ALICE);
        RepositoryFolder docs = ours.getRootFolder().createSubfolder("docs");
        write(docs, "a.txt", "A");
        write(docs, "b.txt", "B");
        ours.getVersioning().addAllAndCommitAndPush("Add docs");
        ours.addChangeListener(recorder);

        // deleteFiles removes the file from disk only, while remove also stages the removal, which
        // is why only b.txt appears as removed in the index. Both count as uncommitted changes,
        // and each reports fileDeleted.
        ours.getVersioning().deleteFiles(List.of(Paths.get("docs/a.txt")));
        ours.getVersioning().remove(List.of(Paths.get("docs/b.txt")));

        Path dir = ours.getBaseDir().resolve("docs");
        assertFalse(Files.exists(dir.resolve("a.txt")) || Files.exists(dir.resolve("b.txt")));
        assertEquals(List.of(Paths.get("docs/b.txt")), List.copyOf(ours.getVersioning().getChangedFilesForIndex().getRemoved()));
        assertEquals(Set.of(Paths.get("docs/a.txt"), Paths.get("docs/b.txt")), ours.getVersioning().status().getUncommittedChanges());
        assertEquals(List.of("fileDeleted /docs/a.txt", "fileDeleted /docs/b.txt"), recorder.events);
    }
}
