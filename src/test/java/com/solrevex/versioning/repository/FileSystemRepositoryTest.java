/*
 * Tests FileSystemRepository on an unversioned temporary directory. Each test opens a fresh
 * repository there and registers an EventRecorder, then checks every operation three ways: what
 * lies on disk, what the folder and file objects report, and which change events arrive in which
 * order. FileTypeHandlerRegistry is static and shared by all tests. Tests that register
 * TextHandler therefore rely on the after-each step to remove it; otherwise later .txt files would
 * hold strings, and the read helper's cast would fail.
 */
package com.solrevex.versioning.repository;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.versioning.repository.exceptions.DataRetrievalException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFilenameAlreadyExistsException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderDeletionDeniedException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderRootMovingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderRootRenamingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFoldernameAlreadyExistsException;
import com.solrevex.versioning.repository.exceptions.RepositoryFoldernameEmptyException;
import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;
import com.solrevex.versioning.repository.exceptions.RepositoryNamingException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class FileSystemRepositoryTest {

    /** Files of text, summarised by their length. */
    static class TextHandler implements FileTypeHandler<String> {

        /**
         * Builds each file as a RepositoryFile typed to String, whose read and write turn bytes
         * into text and back in UTF-8; setData and getData go through them, as the "typed" test
         * shows.
         */
        @Override
        public RepositoryFile<String> init(String filename, GeneralFolder parent) {
            return new RepositoryFile<>(filename, parent, String.class) {
                @Override
                protected String read(InputStream is) throws IOException {
                    return new String(is.readAllBytes(), UTF_8);
                }

                @Override
                protected void write(String data) throws IOException, RepositoryImmutableException {
                    // The try block closes the output stream once the bytes are written, before
                    // write returns.
                    try (OutputStream os = getOutputStream()) {
                        os.write(data.getBytes(UTF_8));
                    }
                }
            };
        }

        @Override
        public DataSummary createDataSummary(GeneralFile<String> file) {
            // Summarises by character count, e.g. "abc" gives "3 chars"; when the data cannot be
            // read, no summary is returned.
            try {
                return new DefaultDataSummary(file.getData().length() + " chars");
            } catch (DataRetrievalException e) {
                return null;
            }
        }
    }

    @TempDir
    Path dir;
    private FileSystemRepository repository;
    private RepositoryFolder root;
    private final EventRecorder recorder = new EventRecorder();
    private final TextHandler textHandler = new TextHandler();

    @BeforeEach
    void open() throws Exception {
        // No user is given, and a plain directory has no versioning, so isVersioned is false for
        // this repository.
        repository = new FileSystemRepository("test", dir, true, null);
        root = repository.getRootFolder();
        repository.addChangeListener(recorder);
    }

    @AfterEach
    void unregister() {
        // Unregistering needs this same handler instance, since unregister with another
        // TextHandler returns false.
        FileTypeHandlerRegistry.unregister("txt", textHandler);
    }

    static GeneralFile<InputStream> write(RepositoryFolder folder, String name, String text) throws Exception {
        // Creating the file reports fileAdded and setting its data then reports fileChanged, so
        // each call adds two events.
        GeneralFile<InputStream> file = folder.createFile(name);
        file.setData(new ByteArrayInputStream(text.getBytes(UTF_8)));
        return file;
    }

    static String read(GeneralFile<?> file) throws Exception {
        // The cast holds only for files left to the default handler, whose data type is
        // InputStream; the stream is closed after reading.
        try (InputStream in = (InputStream) file.getData()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private List<String> onDisk(String folder) throws IOException {
        // Lists only the direct entries on disk under the given folder, sorted, with "" meaning
        // the repository's own directory; the try closes the directory stream.
        try (Stream<Path> list = Files.list(dir.resolve(folder))) {
            return list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private String summary(GeneralFile<?> file) {
        return repository.getDataSummary(file).getSummary();
    }

    @Test
    void browsesWhatIsOnDiskOnFirstAccess() throws Exception {
        // The tree is made on disk before the first access, and the repository picks it up when
        // the root's subfolders are first asked for.
        Files.createDirectories(dir.resolve("A/B"));
        Files.writeString(dir.resolve("A/f.txt"), "x");

        // Lookup ignores case ("a" finds folder "A"), but paths keep the case found on disk, and
        // folder paths end in a slash.
        RepositoryFolder b = root.getSubfolder("a").getSubfolder("b");
        assertEquals("/A/B/", b.getPath());
        assertEquals("/A/f.txt", root.getSubfolder("A").getFile("F.TXT").getPath());
        assertFalse(repository.isVersioned());
        assertThrows(RepositoryFolderMissingException.class, () -> root.getSubfolder("c"));
        assertThrows(RepositoryFileMissingException.class, () -> b.getFile("g.txt"));
        // A missing base directory is refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new FileSystemRepository("r", dir.resolve("missing"), true, null));
    }

    @Test
    void createsFoldersAndFilesUnderTheNamingRules() throws Exception {
        RepositoryFolder data = root.createSubfolder("data");
        GeneralFile<?> file = data.createFile("f.csv");

        assertTrue(Files.isRegularFile(dir.resolve("data/f.csv")));
        assertEquals(List.of(file), List.copyOf(data.getFiles()));
        // Creating a subfolder and a file reports one event each, in the order of the calls.
        assertEquals(List.of("folderAdded /data/", "fileAdded /data/f.csv"), recorder.events);
        // Blank names, characters such as ':' and '?', and the name ".gitattributes" are all
        // refused.
        assertThrows(RepositoryFoldernameEmptyException.class, () -> root.createSubfolder(" "));
        assertThrows(RepositoryNamingException.class, () -> root.createSubfolder("a:b"));
        assertThrows(RepositoryNamingException.class, () -> data.createFile("a?.csv"));
        assertThrows(RepositoryNamingException.class, () -> root.createFile(".gitattributes"));
        // Files and folders share one namespace within a folder, and clashes are found ignoring
        // case, so "DATA" clashes with folder "data" and "F.CSV" with file "f.csv".
        assertThrows(RepositoryFoldernameAlreadyExistsException.class, () -> root.createFile("DATA"));
        assertThrows(RepositoryFilenameAlreadyExistsException.class, () -> data.createSubfolder("F.CSV"));
        // The refused creations left nothing on disk; only the folder made first is there.
        assertEquals(List.of("data"), onDisk(""));
    }

    @Test
    void writesAndReadsTheBytesOfAFile() throws Exception {
        GeneralFile<InputStream> file = write(root, "notes.bin", "hello");

        assertEquals("hello", read(file));
        assertEquals(5, file.getSize());
        // Size is in bytes ("hello" in UTF-8 is 5), and the modification time is the one on disk,
        // in milliseconds.
        assertEquals(Files.getLastModifiedTime(dir.resolve("notes.bin")).toMillis(), file.getLastModified());
        assertEquals(List.of("fileAdded /notes.bin", "fileChanged /notes.bin"), recorder.events);
    }

    @Test
    void handlerRegisteredForASuffixMakesItsFiles() throws Exception {
        // The suffix is normalised, so ".TXT" is stored as "txt". A second handler for the same
        // suffix is refused with false, and the first one stays.
        assertTrue(FileTypeHandlerRegistry.register(".TXT", textHandler));
        assertFalse(FileTypeHandlerRegistry.register("txt", new TextHandler()));
        assertTrue(FileTypeHandlerRegistry.getRegisteredSuffixes().contains("txt"));

        // The suffix of "a.Txt" matches the registration ignoring case, so TextHandler makes the
        // file and it holds a String.
        GeneralFile<String> file = root.createFile("a.Txt");
        file.setData("typed");
        assertEquals("typed", Files.readString(dir.resolve("a.Txt")));
        assertEquals("typed", file.getData());
        assertEquals("5 chars", summary(file));

        // Removal needs the registered instance; another TextHandler of the same class is not
        // removed.
        assertFalse(FileTypeHandlerRegistry.unregister("txt", new TextHandler()));
        assertTrue(FileTypeHandlerRegistry.unregister("txt", textHandler));
        assertFalse(FileTypeHandlerRegistry.getRegisteredSuffixes().contains("txt"));
        // With no handler for the suffix, new files fall back to InputStream data.
        assertEquals(InputStream.class, root.createFile("b.txt").getDataType());

        // A default handler serves every suffix without a handler of its own. Resetting it to null
        // in finally keeps it out of later tests, and with null the InputStream default returns,
        // as d.any shows.
        FileTypeHandlerRegistry.setDefaultHandler(textHandler);
        try {
            assertEquals(String.class, root.createFile("c.any").getDataType());
        } finally {
            FileTypeHandlerRegistry.setDefaultHandler(null);
        }
        assertEquals(InputStream.class, root.createFile("d.any").getDataType());
    }

    @Test
    void summariesAreStoredRecomputedAndCleared() throws Exception {
        FileTypeHandlerRegistry.register("txt", textHandler);
        GeneralFile<String> file = root.createFile("s.txt");
        file.setData("abc");
        RepositoryFolder sub = root.createSubfolder("sub");
        GeneralFile<String> inner = sub.createFile("i.txt");
        inner.setData("ab");

        // Writing on disk behind the repository's back leaves the stored summary alone: it stays
        // "3 chars" until update reads the file again and stores "6 chars".
        Files.writeString(dir.resolve("s.txt"), "abcdef");
        assertEquals("3 chars", summary(file));
        repository.update(file);
        assertEquals("6 chars", summary(file));

        Files.writeString(dir.resolve("s.txt"), "a");
        // Clearing drops the stored summary, so the next request computes it afresh from the
        // one-character file.
        repository.clearDataSummary(file);
        assertEquals("1 chars", summary(file));

        Files.writeString(dir.resolve("sub/i.txt"), "abcd");
        // Clearing a folder also drops the summaries of the files below it.
        repository.clearDataSummary(sub);
        assertEquals("4 chars", summary(inner));

        Files.writeString(dir.resolve("sub/i.txt"), "abcde");
        // clearCaches drops inner's stored summary too, so it is computed from the five characters
        // now on disk.
        repository.clearCaches();
        assertEquals("5 chars", summary(inner));

        // Without a summary storage nothing is kept, so each request computes the summary from the
        // current data.
        repository.setDataSummaryStorage(null);
        Files.writeString(dir.resolve("sub/i.txt"), "ab");
        assertEquals("2 chars", summary(inner));
    }

    @Test
    void summariesFollowRenamesMovesAndCopies() throws Exception {
        FileTypeHandlerRegistry.register("txt", textHandler);
        RepositoryFolder folder = root.createSubfolder("folder");
        GeneralFile<String> file = folder.createFile("f.txt");
        file.setData("abc");
        // A .bak file has no registered handler, so it has no summary, and the text names the
        // file.
        assertEquals("No summary available for file /folder/f.txt.bak", summary(folder.createFile("f.txt.bak")));
        // the summaries stay as stored, while the content on disk says otherwise
        Files.writeString(dir.resolve("folder/f.txt"), "abcdef");

        // The stored summary follows the rename: it still reads "3 chars" although disk holds six
        // characters, so it was not recomputed.
        repository.renameFile(file, "g.txt", false);
        assertEquals("3 chars", summary(file));
        assertEquals("No summary available for file /folder/g.txt.bak", summary(folder.createFile("g.txt.bak")));
        repository.move(file, root, "h.txt", false);
        assertEquals("3 chars", summary(file));
        // The copy keeps the name h.txt and receives the stored summary, not one computed from
        // disk.
        repository.copy(file, folder, false);
        assertEquals("3 chars", summary(folder.getFile("h.txt")));

        // Renaming, moving and copying a folder carry along the stored summaries of the files
        // inside it.
        repository.renameFolder(folder, "renamed");
        assertEquals("3 chars", summary(folder.getFile("h.txt")));
        RepositoryFolder target = root.createSubfolder("target");
        repository.move(folder, target, false);
        assertEquals("3 chars", summary(folder.getFile("h.txt")));
        repository.copy(folder, root, false);
        assertEquals("3 chars", summary(root.getSubfolder("renamed").getFile("h.txt")));
    }

    @Test
    void deletesFilesAndFoldersButNotTheRoot() throws Exception {
        RepositoryFolder sub = root.createSubfolder("sub");
        GeneralFile<?> file = sub.createFile("f.txt");
        // Events from the setup are dropped so that only the deletions are compared.
        recorder.events.clear();

        repository.deleteFile(file);
        assertEquals(List.of(), onDisk("sub"));
        assertTrue(sub.getFiles().isEmpty());
        repository.deleteFolder(sub);
        assertEquals(List.of(), onDisk(""));
        assertTrue(root.getFolders().isEmpty());
        assertEquals(List.of("fileDeleted /sub/f.txt", "folderDeleted /sub/"), recorder.events);
        assertThrows(RepositoryFolderDeletionDeniedException.class, () -> repository.deleteFolder(root));
    }

    @Test
    void renamesFilesAndFolders() throws Exception {
        GeneralFile<InputStream> a = write(root, "a.txt", "A");
        write(root, "b.txt", "B");
        RepositoryFolder folder = root.createSubfolder("old");
        recorder.events.clear();

        // The clash check ignores case, so "B.TXT" clashes with b.txt when overwriting is off.
        assertThrows(RepositoryFilenameAlreadyExistsException.class, () -> repository.renameFile(a, "B.TXT", false));
        // renameFile returns the renamed file itself; the same object a is renamed again below,
        // which is why that event names c.txt as the former name.
        assertEquals("/c.txt", repository.renameFile(a, "c.txt", false).getPath());
        // With overwrite on, the existing b.txt is deleted first (fileDeleted comes before
        // fileRenamed). The file then takes the new name with the case as given, "B.txt", and
        // keeps its content "A".
        repository.renameFile(a, "B.txt", true);
        assertEquals("A", read(a));
        assertEquals(List.of("B.txt"), root.getFiles().stream().map(GeneralFile::getFullName).collect(Collectors.toList()));
        assertEquals("/new/", repository.renameFolder(folder, "new").getPath());
        assertEquals(List.of("B.txt", "new"), onDisk(""));
        assertEquals(List.of("fileRenamed a.txt -> /c.txt", "fileDeleted /b.txt", "fileRenamed c.txt -> /B.txt",
                "folderRenamed old -> /new/"), recorder.events);
        assertThrows(RepositoryFolderRootRenamingException.class, () -> repository.renameFolder(root, "x"));
    }

    @Test
    void movesFoldersAndFiles() throws Exception {
        RepositoryFolder from = root.createSubfolder("from");
        RepositoryFolder to = root.createSubfolder("to");
        RepositoryFolder sub = from.createSubfolder("sub");
        write(sub, "in.txt", "in");
        GeneralFile<InputStream> file = write(from, "f.txt", "F");
        write(to, "f.txt", "old");
        recorder.events.clear();

        // move returns the moved folder; since the name stays the same, the event names only the
        // old parent.
        assertEquals("/to/sub/", repository.move(sub, to, false).getPath());
        // Moving under a new name uses the event form with the former name.
        assertEquals("/from/other/", repository.move(sub, from, "other", false).getPath());
        assertThrows(RepositoryFilenameAlreadyExistsException.class, () -> repository.move(file, to, "f.txt", false));
        // With overwrite on, the target file is deleted first and the source then moved, which
        // gives two events.
        assertEquals("/to/f.txt", repository.move(file, to, "f.txt", true).getPath());
        assertEquals("F", read(to.getFile("f.txt")));
        // The new folder carries the name sub has had since the previous move. Moving sub there
        // with overwrite therefore replaces it: folderDeleted /to/other/, then a folderMoved
        // naming only the old parent.
        to.createSubfolder("other");
        repository.move(sub, to, true);
        assertEquals(List.of("in.txt"), onDisk("to/other"));
        assertEquals(List.of("f.txt", "other"), onDisk("to"));
        // Exactly two entries remain, the moved file and the moved folder.
        assertEquals(2, to.getFiles().size() + to.getFolders().size());
        assertEquals(List.of("folderMoved /from/ -> /to/sub/", "folderMoved /to/sub/ -> /from/other/", "fileDeleted /to/f.txt",
                "fileMoved /from/f.txt -> /to/f.txt", "folderAdded /to/other/", "folderDeleted /to/other/",
                "folderMoved /from/ -> /to/other/"), recorder.events);
        assertThrows(RepositoryFolderRootMovingException.class, () -> repository.move(root, to, false));
    }

    @Test
    void copiesFilesAndFolders() throws Exception {
        RepositoryFolder src = root.createSubfolder("src");
        RepositoryFolder dst = root.createSubfolder("dst");
        GeneralFile<InputStream> file = write(src, "f.txt", "F");
        recorder.events.clear();

        repository.copy(file, dst, false);
        assertEquals("F", read(dst.getFile("f.txt")));
        assertThrows(RepositoryFilenameAlreadyExistsException.class, () -> repository.copy(file, dst, false));
        // Copying a folder reports folderAdded for it and then fileAdded for the file copied into
        // it.
        repository.copy(src, dst, false);
        assertEquals("F", read(dst.getSubfolder("src").getFile("f.txt")));
        assertEquals("F", read(file));
        assertEquals(List.of("fileAdded /dst/f.txt", "folderAdded /dst/src/", "fileAdded /dst/src/f.txt"), recorder.events);
    }

    @Test
    void readOnlyRepositoryRefusesEveryChange() throws Exception {
        RepositoryFolder sub = root.createSubfolder("sub");
        GeneralFile<InputStream> file = write(root, "f.txt", "F");
        repository.setEditable(false);

        // Every kind of change is tried, including ones that would be invalid anyway, such as
        // moving sub into itself. Each is expected to fail with RepositoryImmutableException
        // rather than with some other error.
        List<Executable> changes = List.of(
                () -> root.createSubfolder("x"),
                () -> root.createFile("x"),
                () -> file.setData(new ByteArrayInputStream(new byte[1])),
                () -> repository.deleteFile(file),
                () -> repository.deleteFolder(sub),
                () -> repository.renameFile(file, "g.txt", false),
                () -> repository.renameFolder(sub, "x"),
                () -> repository.move(sub, sub, "x", false),
                () -> repository.move(file, sub, "g.txt", false),
                () -> repository.copy(file, sub, false),
                () -> repository.copy(sub, sub, false));
        for (Executable change : changes) {
            assertThrows(RepositoryImmutableException.class, change);
        }
        assertEquals("F", read(file));
        assertEquals(List.of("f.txt", "sub"), onDisk(""));
    }

    @Test
    void refreshTellsOfChangesOnDiskBehindTheRepositorysBack() throws Exception {
        write(root, "changed.txt", "1");
        write(root, "removed.txt", "x");
        root.createSubfolder("gone");
        GeneralFile<?> untouched = root.createFile("untouched.txt");
        recorder.events.clear();

        Files.writeString(dir.resolve("changed.txt"), "22");
        Files.delete(dir.resolve("removed.txt"));
        Files.delete(dir.resolve("gone"));
        Files.createDirectory(dir.resolve("new"));
        Files.writeString(dir.resolve("new.txt"), "n");
        // refresh compares the disk with what the repository knows and reports each difference;
        // the events are compared as a set, so their order is left open.
        root.refresh();

        assertEquals(Set.of("fileChanged /changed.txt", "fileDeleted /removed.txt", "folderDeleted /gone/",
                "fileAdded /new.txt", "folderAdded /new/"), Set.copyOf(recorder.events));
        assertEquals(2, root.getFile("changed.txt").getSize());
        // An unchanged file keeps its object rather than getting a fresh one.
        assertSame(untouched, root.getFile("untouched.txt"));
        recorder.events.clear();
        // A second refresh with nothing new on disk reports nothing.
        root.refresh();
        assertEquals(List.of(), recorder.events);
    }

    @Test
    void aRemovedListenerHearsNothingAndAFailingOneStopsNoOther() throws Exception {
        // Throws on the first event; the listener registered after it must still be told.
        EventRecorder failing = new EventRecorder() {
            @Override
            public void folderAdded(GeneralFolder<?> folder) {
                throw new IllegalStateException("listener fails");
            }
        };
        EventRecorder hearing = new EventRecorder();
        // A second repository on the same directory, with its own listeners. recorder is also
        // registered on the test's own repository, and its empty list shows that neither that
        // registration nor the removed one hears the change made through other.
        FileSystemRepository other = new FileSystemRepository("other", dir, true, null);
        other.addChangeListener(failing);
        other.addChangeListener(hearing);
        other.addChangeListener(recorder);
        other.removeChangeListener(recorder);

        other.getRootFolder().createSubfolder("a");
        assertEquals(List.of("folderAdded /a/"), hearing.events);
        assertEquals(List.of(), recorder.events);
    }
}
