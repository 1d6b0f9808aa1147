/*
 * Opens a FileSystemRepository on the directory named by the first argument, cloning the remote
 * from the second argument into it when one is given. It then creates notes/hello.txt, writes a
 * UTF-8 text to it and reads it back, and prints the folder's contents and the file's data
 * summary. Only when the repository is versioned does it commit and push every change and print
 * the newest commit.
 */
import com.solrevex.versioning.repository.FileSystemRepository;
import com.solrevex.versioning.repository.GeneralFile;
import com.solrevex.versioning.repository.RepositoryAuthenticator;
import com.solrevex.versioning.repository.RepositoryFolder;
import com.solrevex.versioning.repository.RepositoryUser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;

/**
 * Opens a repository on a directory (cloning a remote into it when a URL is given), writes a file
 * and reads it back, and commits and pushes where the repository is versioned.
 *
 * Usage: RepositoryExample DIRECTORY [REMOTE_URL [USER_NAME]]
 */
public class RepositoryExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: RepositoryExample DIRECTORY [REMOTE_URL [USER_NAME]]");
            System.exit(2);
        }
        // The directory is created first because the repository constructor throws
        // FileNotFoundException for a base directory that does not exist.
        Path dir = Files.createDirectories(Paths.get(args[0]));
        // The user name falls back to "example" when no third argument is given; no e-mail and no
        // authentication are supplied.
        RepositoryUser user = new RepositoryUser(args.length > 2 ? args[2] : "example", null, TimeZone.getDefault(), RepositoryAuthenticator.NONE);
        FileSystemRepository repository = args.length > 1
                ? new FileSystemRepository("example", dir, new URL(args[1]), true, user)
                : new FileSystemRepository("example", dir, true, user);

        RepositoryFolder folder = repository.getRootFolder().createSubfolder("notes");
        GeneralFile<InputStream> file = folder.createFile("hello.txt");
        file.setData(new ByteArrayInputStream("Hello, repository!".getBytes(StandardCharsets.UTF_8)));
        try (InputStream data = file.getData()) {
            System.out.println("data of " + file.getPath() + ": " + new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }

        System.out.println("contents of " + folder.getPath() + ":");
        folder.getFolders().forEach(sub -> System.out.println("  " + sub.getPath()));
        folder.getFiles().forEach(f -> System.out.println("  " + f.getPath() + " (" + f.getSize() + " bytes)"));
        // No handler is registered for the suffix here, and for such files the tests get the text
        // "No summary available for file" followed by the file's path.
        System.out.println("summary: " + repository.getDataSummary(file).getSummary());

        if (repository.isVersioned()) {
            repository.getVersioning().addAllAndCommitAndPush("Add " + file.getPath());
            // The first element of the stream from log() is the current head, so this prints the
            // commit just made.
            repository.getVersioning().log().findFirst().ifPresent(commit ->
                    System.out.println("newest commit: " + commit.getCommitHash() + " " + commit.getMessage()));
        }
    }
}
