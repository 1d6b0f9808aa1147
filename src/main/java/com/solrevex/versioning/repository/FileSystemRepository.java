/*
 * Presents a directory tree under a base directory as a repository of RepositoryFolder and
 * RepositoryFile objects, and each object's disk path is rebuilt by walking its parent links up to
 * the root. Every mutating call first checks that the repository is editable. It then changes the
 * disk through commons-io, updates the in-memory tree, moves or drops cached data summaries keyed
 * by the repository path, and finally notifies listeners. loadFolder reconciles one in-memory
 * folder with a fresh directory listing and returns the differences, which notifyChanges can
 * report later. When a VersioningAdapter is attached, its file events arrive through
 * changeListener, which locates tree nodes with findFolder and findFile, refreshing once on a
 * miss.
 */
package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.RepositoryFileCreationException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileWasMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFilenameAlreadyExistsException;
import com.solrevex.versioning.repository.exceptions.RepositoryFilenameNotPossibleException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderDeletionDeniedException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderRootMovingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderRootRenamingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFoldernameAlreadyExistsException;
import com.solrevex.versioning.repository.exceptions.RepositoryFoldernameException;
import com.solrevex.versioning.repository.exceptions.RepositoryFoldernameNotPossibleException;
import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;
import com.solrevex.versioning.repository.exceptions.RepositoryNamingException;
import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class FileSystemRepository
extends NotifyingRepository<FileInputStream, FileOutputStream, RepositoryFolder> {

    /**
     * Directory listings in loadFolder skip these names as well as any entry the platform reports
     * as hidden.
     */
    public static final Set<String> HIDDEN_NAMES = new HashSet<>();

    static {
        // names that are never listed as repository content
        HIDDEN_NAMES.add(".gitattributes");
    }

    /**
     * Shared no-op storage, installed whenever setDataSummaryStorage receives null.
     */
    public static final Storage DEV_NULL_STORAGE = new NoStorage();
    private Path baseDir;
    private Versioning versioningAccessor;
    /**
     * Only the initial value; init replaces it with a HashMapStorage during construction.
     */
    private Storage mdStorage = DEV_NULL_STORAGE;
    private RepositoryFolder rootFolder;
    private boolean isEditable;
    private String name;
    private RepositoryUser repoUser;

    /**
     * Registered with the versioning adapter in setVersioningAccessor. Paths are resolved against
     * baseDir in findFolder, so both relative paths and absolute paths inside baseDir are located.
     */
    private FileChangeListener changeListener = new FileChangeListener() {

        @Override
        public void fileAdded(Path path) {
            try {
                // findFile refreshes the parent folder once if the file is not yet known, so a
                // file created outside this class can still be found before the exception ends the
                // notification.
                notifyFileAdded(findFile(path));
            } catch (RepositoryFolderMissingException
                    | RepositoryFileMissingException e) {
                // unknown file or folder, nothing to notify
            }
        }

        @Override
        public void fileRemoved(Path path) {
            try {
                // Only the name and the parent folder are passed, because the file no longer
                // exists. A single-element path has no parent, and findFolder then returns the
                // root.
                notifyFileDeleted(path.getFileName().toString(), findFolder(path.getParent()));
            } catch(RepositoryFolderMissingException e) {
                // unknown folder, nothing to notify
            }
        }

        @Override
        public void fileChanged(Path path) {
            try {
                GeneralFile file = findFile(path);
                // update re-reads size and modification time from disk, rebuilds the data summary
                // and sends the change notification.
                FileSystemRepository.this.update(file);
            }  catch (RepositoryFolderMissingException | RepositoryFileMissingException e) {
                // unknown file or folder, nothing to update
            }
        }

        @Override
        public void fileRenamed(Path oldPath, Path currentPath) {
            try {
                GeneralFile file = findFile(currentPath);
                // The node is looked up under its new path; the old path only supplies the former
                // name.
                FileSystemRepository.this.notifyFileRenamed(file,  oldPath.getFileName().toString());
            }  catch (RepositoryFolderMissingException | RepositoryFileMissingException e) {
                // unknown file or folder, nothing to notify
            }
        }

        @Override
        public void notifyChange() {
            // Refreshes the whole tree from the root instead of a single node.
            getRootFolder().refresh();

        }
    };

    /**
     * Falls back to a VersioningAdapter built with the URL whenever checkAndSetVersioningAccess
     * attaches none: no user, a directory that is not versioned, or a failed adapter. Failure here
     * surfaces as VersioningException.
     */
    public FileSystemRepository(String name, Path baseDir, URL url, boolean isEditable, RepositoryUser repoUser) throws FileNotFoundException, VersioningException {
        // The directory is validated before anything else; init must run before versioning is
        // attached, so the root folder exists when adapter events arrive.
        this(name, baseDir, isEditable);
        this.repoUser = repoUser;
        init();
        if(!checkAndSetVersioningAccess()) {
            setVersioningAccessor(new VersioningAdapter(baseDir, url ,repoUser, false));
        }
    }

    public FileSystemRepository(String name, Path baseDir, boolean isEditable, RepositoryUser repoUser) throws FileNotFoundException {
        this(name, baseDir, isEditable);
        this.repoUser = repoUser;
        init();
        // Without a user or an existing versioned directory the repository stays unversioned, and
        // isVersioned returns false.
        checkAndSetVersioningAccess();
    }

    private FileSystemRepository(String name, Path baseDir, boolean isEditable) throws FileNotFoundException {
        setName(name);
        // A missing path and a path naming a regular file both report FileNotFoundException.
        if (!baseDir.toFile().exists() || !baseDir.toFile().isDirectory()) {
            throw new FileNotFoundException("No such directory " + baseDir.toFile().getAbsolutePath());
        }
        this.baseDir = baseDir;
        this.isEditable = isEditable;
    }

    @Override
    public boolean isVersioned() {
        return versioningAccessor != null;
    }

    @Override
    public Versioning getVersioning() {
        return versioningAccessor;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String newName) {
        // A null, empty or blank name throws NullPointerException; the accepted name is stored
        // untrimmed.
        Objects.requireNonNull(StringUtils.trimToNull(newName));
        this.name = newName;
    }

    @Override
    public RepositoryFolder getRootFolder() {
        return rootFolder;
    }

    /**
     * Creates a new physical folder and adds a {@link RepositoryFolder} for it as a child of the given
     * {@link RepositoryFolder}.
     */
    @Override
    public RepositoryFolder createFolder(String name, RepositoryFolder parent)
            throws RepositoryFolderException, RepositoryImmutableException, RepositoryNamingException {
        // Checked before taking the lock, so a read-only repository fails at once.
        guardNotEditable();
        // Keeps the name check, mkdir and addFolder together with respect to other calls
        // synchronized on this instance, such as clearCaches.
        synchronized (this) {
            // we create the folder only if the folderName is ok
            if (parent.isNameAllowed(name)) {
                // we create the physical dir
                boolean success = getPath(parent)
                        .resolve(name).toFile().mkdir();
                // mkdir returns false when the directory already exists or cannot be created;
                // nothing has been added to the tree at this point.
                if (!success) {
                    throw new RepositoryFolderException("Could not create " + name);
                }
                // we create the new folder and add it to the parent folder
                RepositoryFolder subfolder = new RepositoryFolder(name, this, parent);
                // since folder is empty, do not refresh here
                parent.addFolder(subfolder);
                // Listeners see the folder only after it is attached to its parent.
                notifyFolderAdded(subfolder);
                return subfolder;
            }
        }
        throw new RepositoryFolderException("Could not create " + name);
    }

    @Override
    public <T> GeneralFile<T> createFile(String name, RepositoryFolder parent)
            throws RepositoryFileException, RepositoryImmutableException, RepositoryNamingException {
        // The name is checked against the parent's in-memory entries before any disk access.
        guardNotEditable();
        if (parent.isNameAllowed(name)) {
            // The registry builds the file object for this name before the file exists on disk.
            RepositoryFile<?> repositoryFile = FileTypeHandlerRegistry.init(name, parent);
            File file = getPath(parent).resolve(name).toFile();
            try {
                // touch creates an empty file, or only updates the timestamp if one already
                // exists.
                FileUtils.touch(file);
                // Copying disk size and time into the object lets a later loadFolder see the file
                // as unchanged through checkFilesEqual, instead of replacing it.
                repositoryFile.setSize(file.length());
                repositoryFile.setLastModified(file.lastModified());
                parent.addFile(repositoryFile);
                notifyFileAdded(repositoryFile);
            } catch (IOException e) {
                throw new RepositoryFileCreationException(name, e);
            }

            // Returns the entry the parent now holds under the name, cast to the caller's type
            // parameter.
            return (GeneralFile<T>) parent.getFile(name);
        } else {
            throw new RepositoryNamingException(name);
        }

    }

    @Override
    public FileInputStream load(GeneralFile<?> repositoryFile) throws RepositoryFileWasMissingException {
        // The caller owns the returned stream and must close it.
        File file = getPath(repositoryFile).toFile();
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // Refreshing the parent first drops the stale entry from the tree before the caller
            // learns the file is gone.
            repositoryFile.getParent().refresh();
            throw new RepositoryFileWasMissingException(repositoryFile.getPath(), e);
        }
    }


    /**
     * Refreshes the given folder, i.e. load all files and subfolders of a given folderLocation, to make
     * sure the folder is up-to-date.
     * New items are added and deleted items are removed.
     */
    @Override
    public RepositoryFolder loadFolder(RepositoryFolder repositoryFolder) {
        // The folder's current children serve as the old state; the same folder object, now
        // updated, is returned.
        FolderUpdate<RepositoryFolder> folderUpdate = loadFolder(repositoryFolder, repositoryFolder.getFolders(), repositoryFolder.getFiles());
        return folderUpdate.getFolder();
    }

    @Override
    public void update(GeneralFile<?> repositoryFile) {
        // Null is ignored, so listeners that could not resolve a file can pass null safely.
        if (repositoryFile == null) {
            return;
        }
        // Only RepositoryFile carries settable size and time; other GeneralFile kinds keep their
        // values.
        if (repositoryFile instanceof RepositoryFile) {
            File file = getPath(repositoryFile).toFile();
            ((RepositoryFile<?>) repositoryFile).setSize(file.length());
            ((RepositoryFile<?>) repositoryFile).setLastModified(file.lastModified());
        }
        // The old summary is dropped and a freshly computed one stored right away, so the next
        // getDataSummary is served from storage.
        clearDataSummary(repositoryFile);
        mdStorage.store(getRepositoryPath(repositoryFile), FileTypeHandlerRegistry.loadDataSummary(repositoryFile));

        notifyFileChanged(repositoryFile);
    }

    /**
     * Deletes the given folder and all its subfolders.
     */
    @Override
    public void deleteFolder(RepositoryFolder repositoryFolder)
            throws RepositoryFolderDeletionDeniedException, RepositoryImmutableException {
        // The editability check comes first, so even a null folder throws on a read-only
        // repository.
        guardNotEditable();
        if (repositoryFolder == null) {
            return;
        } else if (repositoryFolder.getParent() == null) {
            // The root is recognised by its null parent, as set in init.
            throw new RepositoryFolderDeletionDeniedException(repositoryFolder.getName() + " is the root folder");
        }
        // Summaries of all files below are cleared before the disk delete and stay cleared even if
        // the delete fails.
        clearDataSummary(repositoryFolder);
        try {
            // forceDelete removes the directory with its whole contents.
            FileUtils.forceDelete(getPath(repositoryFolder).toFile());
            RepositoryFolder parentfolder = repositoryFolder.getParent();
            parentfolder.removeFolder(repositoryFolder);
            notifyFolderDeleted(repositoryFolder, parentfolder);
        } catch (IOException e) {
            // An IOException is logged, not thrown: the tree keeps the folder, no notification is
            // sent and the caller sees a normal return.
            LoggerFactory.getLogger(FileSystemRepository.class).error("Deleting folder " + repositoryFolder.getPath() + " failed", e);
        }
    }

    /**
     * deletes the actual file in the file system and
     * removes the {@link RepositoryFile} from its parent {@link RepositoryFolder}
     */
    @Override
    public void deleteFile(GeneralFile<?> repositoryFile) throws IOException, RepositoryImmutableException {
        // Null is ignored only after the editability check has passed.
        guardNotEditable();
        if (repositoryFile == null) {
            return;
        }
        // Files.delete throws if the file is already gone, before any in-memory state changes.
        Files.delete(getPath(repositoryFile));
        mdStorage.remove(getRepositoryPath(repositoryFile));
        // The parent is assumed to be a RepositoryFolder.
        RepositoryFolder parent = (RepositoryFolder) repositoryFile.getParent();
        parent.removeFile(repositoryFile);
        // Notified by name, since the file object is already detached from its parent.
        notifyFileDeleted(repositoryFile.getFullName(), parent);
    }

    /**
     * Tries to rename the given {@link RepositoryFolder}.
     */
    @Override
    public RepositoryFolder renameFolder(RepositoryFolder repositoryFolder, String name) throws RepositoryFolderRootRenamingException, RepositoryNamingException, RepositoryImmutableException, RepositoryFolderMissingException {
        // The root folder, the one without a parent, can never be renamed.
        guardNotEditable();
        if (repositoryFolder.getParent() == null) {
            throw new RepositoryFolderRootRenamingException(getName());
        } else if (repositoryFolder.getParent().isNameAllowed(name)) {
            // Captured before setName, because getPath is derived from the current name.
            String oldLocation = repositoryFolder.getPath();
            try {
                String formername = repositoryFolder.getName();
                // moveDirectory fails with an IOException if the target directory already exists.
                FileUtils.moveDirectory(getPath(repositoryFolder).toFile(), getPath(repositoryFolder.getParent()).resolve(name).toFile());
                repositoryFolder.setName(name);
                // Stored summaries follow the folder from its old path to the new one; the tree
                // already carries the new name.
                mdStorage.rename(oldLocation, repositoryFolder.getPath());
                notifyFolderRenamed(repositoryFolder, formername);
                return repositoryFolder;
            } catch (IOException e) {
                throw new RepositoryFoldernameException(repositoryFolder.getParent().getPath() + name, e);
            }
        }
        // Reached when isNameAllowed returned false without throwing.
        throw new RepositoryFoldernameNotPossibleException(repositoryFolder.getParent().getPath() + name);
    }

    @Override
    public <T> GeneralFile<T> renameFile(GeneralFile<T> repositoryFile, String name, boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFileException {
        guardNotEditable();

        GeneralFolder<?> parent = repositoryFile.getParent();
        // With overwrite, a name already taken counts as allowed, and the occupying file is
        // deleted below.
        boolean nameAllowed = isFileNameAllowed(parent, name, overwrite);
        if (nameAllowed) {
            try {
                // Both values are taken before setName changes what getFullName and getPath
                // return.
                String formerName = repositoryFile.getFullName();
                String formerPath = getRepositoryPath(repositoryFile);
                // Frees the target name first, because FileUtils.moveFile refuses an existing
                // destination. For example, renaming a.txt to b.txt over an existing b.txt deletes
                // that b.txt first.
                deleteOverwrittenFile(repositoryFile, parent, name, overwrite);
                FileUtils.moveFile(getPath(repositoryFile).toFile(), getPath(parent).resolve(name).toFile());
                ((RepositoryFile<T>) repositoryFile).setName(name);
                mdStorage.rename(formerPath, repositoryFile.getPath());
                notifyFileRenamed(repositoryFile, formerName);
                return repositoryFile;
            } catch (IOException e) {
                throw new RepositoryNamingException(e);
            }
        }
        // Reached when the name check returned false without throwing.
        throw new RepositoryFilenameNotPossibleException(parent.getPath() + name);
    }

    @Override
    public RepositoryFolder move(RepositoryFolder repositoryFolder, RepositoryFolder targetParent, boolean overwrite) throws RepositoryImmutableException, RepositoryFolderRootMovingException, RepositoryNamingException, RepositoryFolderException {
        // A move that keeps the folder's current name.
        return move(repositoryFolder, targetParent, repositoryFolder.getName(), overwrite);
    }

    @Override
    public RepositoryFolder move(RepositoryFolder repositoryFolder, RepositoryFolder targetParent, String name, boolean overwrite) throws RepositoryImmutableException, RepositoryFolderRootMovingException, RepositoryNamingException, RepositoryFolderException {
        guardNotEditable();
        // The root folder, the one without a parent, cannot be moved.
        if (repositoryFolder.getParent() == null) {
            throw new RepositoryFolderRootMovingException();
        }
        boolean nameAllowed = isFolderNameAllowed(targetParent, name, overwrite);
        if (nameAllowed) {
            String oldLocation = repositoryFolder.getPath();
            RepositoryFolder oldParent = repositoryFolder.getParent();
            // With overwrite, a different folder already under the name in the target is deleted
            // first, so moveDirectory finds no existing destination.
            deleteOverwrittenFolder(repositoryFolder, targetParent, name, overwrite);
            try {
                FileUtils.moveDirectory(getPath(repositoryFolder).toFile(), getPath(targetParent).resolve(name).toFile());
            } catch (IOException e) {
                throw new RepositoryFolderException(repositoryFolder.getPath() + " to " + targetParent.getPath(), e);
            }
            // The parent indexes the folder by its old name, so removal happens before setName.
            String oldname = repositoryFolder.getName();
            oldParent.removeFolder(oldname);
            // Parent and name are updated before addFolder, so the target indexes the folder under
            // its new name and getPath yields the new location.
            repositoryFolder.setParent(targetParent);
            repositoryFolder.setName(name);
            targetParent.addFolder(repositoryFolder);
            // Runs after the tree update, so getPath already returns the new path.
            mdStorage.rename(oldLocation, repositoryFolder.getPath());

            // check for rename
            if (oldname.toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
                notifyFolderMoved(repositoryFolder, oldParent);
            } else {
                notifyFolderMoved(repositoryFolder, oldParent, oldname);
            }
        }
        // Also returned unchanged when the name check returned false.
        return repositoryFolder;
    }

    @Override
    public <T> GeneralFile<T> move(GeneralFile<T> repositoryFile, RepositoryFolder targetParent, String newname, boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFolderException {
        guardNotEditable();
        // With overwrite, an occupied name passes, and the occupant is deleted before the move.
        boolean nameAllowed = isFileNameAllowed(targetParent, newname, overwrite);
        if (nameAllowed) {
            // Captured before the object is renamed and re-parented.
            String oldLocation = repositoryFile.getPath();
            RepositoryFolder oldParent = (RepositoryFolder) repositoryFile.getParent();
            try {
                // Inside the try, so an IOException from deleting the occupant also becomes a
                // RepositoryFolderException.
                deleteOverwrittenFile(repositoryFile, targetParent, newname, overwrite);
                FileUtils.moveFile(getPath(repositoryFile).toFile(), getPath(targetParent).resolve(newname).toFile());
            } catch (IOException e) {
                throw new RepositoryFolderException(repositoryFile.getPath() + " to " + targetParent.getPath(), e);
            }
            // Detached from the old parent under its old name, before the name changes.
            oldParent.removeFile(repositoryFile);

            // A RepositoryFile is moved in place and keeps its identity; any other kind is left to
            // a refresh of the target, which builds a new object from disk.
            if (repositoryFile instanceof RepositoryFile) {
                String oldName = repositoryFile.getFullName();
                ((RepositoryFile<T>) repositoryFile).setName(newname);
                targetParent.addFile(repositoryFile);
                ((RepositoryFile<T>) repositoryFile).setParent(targetParent);
                mdStorage.rename(oldLocation, repositoryFile.getPath());
                notifyFileMoved(repositoryFile, oldParent, oldName);
            } else {
                targetParent.refresh();
            }
        }
        return repositoryFile;
    }

    @Override
    public void copy(GeneralFile<?> repositoryFile, RepositoryFolder targetParent, boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFileException {
        guardNotEditable();
        // The copy always keeps the source file's full name.
        boolean nameAllowed = isFileNameAllowed(targetParent, repositoryFile.getFullName(), overwrite);
        if (nameAllowed) {
            try {
                // copyFile replaces an existing destination file.
                FileUtils.copyFile(getPath(repositoryFile).toFile(), getPath(targetParent).resolve(repositoryFile.getFullName()).toFile());
            } catch (IOException e) {
                throw new RepositoryFileException(repositoryFile.getPath() + " to " + targetParent.getPath(), e);
            }
            // The refresh creates a new object for the copy, which is then looked up by name.
            targetParent.refresh();
            GeneralFile<?> newfile = targetParent.getFile(repositoryFile.getFullName());
            // May be null when no summary was ever cached for the source.
            DataSummary summary = mdStorage.load(repositoryFile.getPath());
            // Without overwrite, only an existing summary is copied; with overwrite, the
            // destination's entry is replaced by the source's, even a null one.
            if (overwrite || summary != null) {
                mdStorage.store(newfile.getPath(), summary);
            }
        }

    }

    @Override
    public void copy(RepositoryFolder repositoryFolder, RepositoryFolder targetParent, boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFolderException {
        guardNotEditable();
        boolean nameAllowed = isFolderNameAllowed(targetParent, repositoryFolder.getName(), overwrite);
        if (nameAllowed) {
            try {
                // copyDirectory merges into an existing destination directory, which is why
                // overwrite only needs to get past the name check.
                FileUtils.copyDirectory(getPath(repositoryFolder).toFile(), getPath(targetParent).resolve(repositoryFolder.getName()).toFile());
            } catch (IOException e) {
                throw new RepositoryFolderException(repositoryFolder.getPath() + " to " + targetParent.getPath(), e);
            }
            targetParent.refresh();
            // The refresh must find the copied folder here, otherwise getSubfolder throws.
            RepositoryFolder subfolder = targetParent.getSubfolder(repositoryFolder.getName());
            // The storage copies the entries under the source folder's path to the new folder's
            // path.
            mdStorage.copyStartingWith(repositoryFolder.getPath(), subfolder.getPath());

        }


    }

    @Override
    public void setDataSummaryStorage(Storage storage) {
        // Null switches caching off by installing the shared no-op storage.
        if (storage == null) {
            mdStorage = DEV_NULL_STORAGE;
        } else {
            mdStorage = storage;
        }
    }

    @Override
    public DataSummary getDataSummary(GeneralFile<?> repositoryFile) {
        String repositoryPath = getRepositoryPath(repositoryFile);
        // Cache hit: the stored summary is returned without touching the file.
        if (mdStorage.contains(repositoryPath)) {
            return mdStorage.load(repositoryPath);
        }
        // Cache miss: the summary is computed by the registry and stored for later calls.
        DataSummary md = FileTypeHandlerRegistry.loadDataSummary(repositoryFile);
        mdStorage.store(repositoryPath, md);
        return md;
    }

    @Override
    public synchronized void clearCaches() {
        mdStorage.clear();
        getRootFolder().refresh();
    }

    @Override
    public FileOutputStream getOutputStream(GeneralFile repositoryFile) throws FileNotFoundException, RepositoryImmutableException {
        // The stream is written directly to disk; size, time and summary of the object are
        // refreshed only by update.
        guardNotEditable();
        return new FileOutputStream(getPath(repositoryFile).toFile());
    }

    @Override
    public void clearDataSummary(GeneralFile<?> repositoryFile) {
        mdStorage.remove(getRepositoryPath(repositoryFile));
    }

    @Override
    public void clearDataSummary(RepositoryFolder repositoryFolder) {
        // Recurses through the in-memory subfolders, removing the stored summary of each file on
        // the way.
        repositoryFolder.getFiles().forEach(file -> mdStorage.remove(getRepositoryPath(file)));
        repositoryFolder.getFolders().forEach(this::clearDataSummary);
    }

    @Override
    public Path getBaseDir() {
        return baseDir;
    }

    @Override
    public boolean isEditable() {
        return isEditable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    /**
     * Builds the path with slash separators from the in-memory names. For example, file b.txt in
     * folder a under the root resolves to baseDir/a/b.txt; null gives null.
     */
    @Override
    public Path getFilePath(GeneralFile repositoryFile) {
        if (repositoryFile != null) {
            StringBuilder result = new StringBuilder(repositoryFile.getFullName());
            GeneralFolder<?> folder = repositoryFile.getParent();
            // Stops at the root, so the root's empty name never becomes part of the path.
            while (folder.getParent() != null) {
                result.insert(0, folder.getName() + "/");
                folder = folder.getParent();
            }
            return baseDir.resolve(result.toString());
        }
        return null;
    }

    @Override
    public FolderUpdate<RepositoryFolder> loadFolder(RepositoryFolder repositoryFolder, Collection<RepositoryFolder> oldFolders, Collection<GeneralFile> oldFiles) {
        FolderUpdate<RepositoryFolder> folderUpdate = new FolderUpdate<>(repositoryFolder);
        // Both maps are keyed by lower-cased names, so disk entries match known entries regardless
        // of case.
        Map<String, GeneralFile<?>> fileNameMap = new HashMap<>();
        Map<String, RepositoryFolder> folderNameMap = new HashMap<>();

        // Every old entry starts out as deleted and is crossed off once it is found on disk.
        List<RepositoryFolder> deletedfolders = new ArrayList<>();
        if (oldFolders != null) {
            oldFolders.forEach(oldFolder -> folderNameMap.put(oldFolder.getName().toLowerCase(Locale.ENGLISH), oldFolder));
            deletedfolders.addAll(oldFolders);
        }
        List<GeneralFile> deletedfiles = new ArrayList<>();
        if (oldFiles != null) {
            oldFiles.forEach(oldFile -> fileNameMap.put(oldFile.getFullName().toLowerCase(Locale.ENGLISH), oldFile));
            deletedfiles.addAll(oldFiles);
        }

        // listFiles returns null when the path is not a readable directory.
        File[] listOfFiles = getPath(repositoryFolder).toFile().listFiles(listedFile -> !listedFile.isHidden() && !HIDDEN_NAMES.contains(listedFile.getName()));
        List<GeneralFile<?>> files = new ArrayList<>();
        List<RepositoryFolder> folders = new ArrayList<>();
        // directory could not be listed: everything known before counts as removed
        if (listOfFiles == null) {
            folderUpdate.getRemovedFolders().addAll(deletedfolders);
            folderUpdate.getRemovedFiles().addAll(deletedfiles);
            return folderUpdate;
        }
        for (File aFile : listOfFiles) {
            if (aFile.isFile()) {
                GeneralFile<?> generalFile = fileNameMap.get(aFile.getName().toLowerCase(Locale.ENGLISH));
                // A known file with equal size and modification time keeps its existing object.
                // For example, old A.txt with 10 bytes against a.txt on disk with 12 bytes matches
                // by name but becomes a changed file.
                if (checkFilesEqual(aFile, generalFile)) {
                    files.add(generalFile);
                    deletedfiles.remove(generalFile);
                } else {
                    // A changed file gets a new object, reported as changed instead of removed
                    // plus added. The old object is dropped from the removed list; the new one,
                    // equal to it by name, takes its place in the folder at the end.
                    RepositoryFile<?> repoFile = FileTypeHandlerRegistry.init(aFile.getName(), repositoryFolder);
                    repoFile.setSize(aFile.length());
                    repoFile.setLastModified(aFile.lastModified());

                    files.add(repoFile);
                    // A name known before means changed; an unknown name means added.
                    if (generalFile != null) {
                        folderUpdate.getChangedFiles().add(repoFile);
                        deletedfiles.remove(generalFile);
                    } else {
                        folderUpdate.getAddedFiles().add(repoFile);
                    }
                }
            } else if (aFile.isDirectory()) {
                RepositoryFolder generalFolder = folderNameMap.get(aFile.getName().toLowerCase(Locale.ENGLISH));
                // Folders are matched by name only; a matching folder keeps its object and its
                // contents are not reloaded here.
                if (checkFoldersEqual(aFile, generalFolder)) {
                    folders.add(generalFolder);
                    deletedfolders.remove(generalFolder);
                } else {
                    RepositoryFolder folder = new RepositoryFolder(aFile.getName(), this, repositoryFolder);

                    folders.add(folder);
                    folderUpdate.getAddedFolders().add(folder);
                }
            }
        }
        folderUpdate.getRemovedFolders().addAll(deletedfolders);
        folderUpdate.getRemovedFiles().addAll(deletedfiles);
        // Changed files are removed before they are added again, so the new object replaces the
        // old one that shares its name.
        repositoryFolder.removeFiles(folderUpdate.getRemovedFiles());
        repositoryFolder.removeFiles(folderUpdate.getChangedFiles());
        repositoryFolder.addFiles(folderUpdate.getChangedFiles());
        repositoryFolder.addFiles(folderUpdate.getAddedFiles());
        repositoryFolder.removeFolders(folderUpdate.getRemovedFolders());
        repositoryFolder.addFolders(folderUpdate.getAddedFolders());
        return folderUpdate;
    }

    @Override
    public void notifyChanges(FolderUpdate<RepositoryFolder> update) {
        // Removed entries are reported first, then changed, then added ones.
        update.getRemovedFiles().forEach(file -> notifyFileDeleted(file.getFullName(), update.getFolder()));
        // A removed folder still holds its parent link, which serves as the folder it was deleted
        // from.
        update.getRemovedFolders().forEach(folder -> notifyFolderDeleted(folder, folder.getParent()));

        update.getChangedFiles().forEach(this::notifyFileChanged);

        update.getAddedFiles().forEach(this::notifyFileAdded);
        update.getAddedFolders().forEach(this::notifyFolderAdded);
    }

    public RepositoryUser getRepositoryUser() {
        return repoUser;
    }

    /**
     * Maps a path to its in-memory folder, following names from the root one element at a time.
     */
    RepositoryFolder findFolder(Path path) throws RepositoryFolderMissingException {
        if(path == null) {
            // A null path, such as the parent of a single-element path, means the root.
            return rootFolder;
        }
        // normalize collapses dot-dot elements, so the startsWith check returns null for any path
        // that leaves baseDir.
        Path resolvedPath = baseDir.resolve(path).normalize();
        if(!resolvedPath.startsWith(baseDir)) {
            return null;
        }
        // Keeps only the part below baseDir. For example, baseDir /repo has 1 name and /repo/a/b
        // has 3, so subpath(1, 3) yields a/b.
        Path subPath = resolvedPath.subpath(baseDir.getNameCount(), resolvedPath.getNameCount());
        RepositoryFolder result = getRootFolder();
        for(Path element: subPath) {
            try {
                result = result.getSubfolder(element.toString());
            } catch (RepositoryFolderMissingException e) {
                // refresh once and retry, may still throw
                result.refresh(false);
                result = result.getSubfolder(element.toString());
            }
        }
        return result;
    }

    /**
     * Looks up the parent folder first, then the file by name, refreshing the folder once if the
     * name is not found.
     */
    GeneralFile findFile(Path path) throws RepositoryFolderMissingException, RepositoryFileMissingException {
        RepositoryFolder folder = findFolder(path.getParent());
        if(folder==null) {
            // findFolder returns null for paths outside baseDir, which is reported here as a
            // missing folder.
            throw new RepositoryFolderMissingException(path.toString());
        }
        String filename = path.getFileName().toString();

        try {
            return folder.getFile(filename);
        } catch (RepositoryFileMissingException rfme) {
            // refresh once and retry, may still throw
            folder.refresh(false);
            return folder.getFile(filename);
        }
    }

    /**
     * Folders count as the same when their names match ignoring case; the caller has already
     * paired them by lower-cased name.
     */
    protected boolean checkFoldersEqual(File aFile, RepositoryFolder generalFolder) {
        return  (generalFolder != null) && generalFolder.getName().toLowerCase(Locale.ENGLISH).equals(aFile.getName().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Names are not compared here, since the caller looked the file up by name; size and
     * modification time must both match exactly.
     */
    protected boolean checkFilesEqual(File aFile, GeneralFile<?> generalFile) {
        return (generalFile != null) && generalFile.getSize() == aFile.length() && generalFile.getLastModified() == aFile.lastModified();
    }

    /// ---- private helper methods ----

    private void init() {
        // The root has an empty name and a null parent; the null parent is how the root is
        // recognised throughout this class.
        rootFolder = new RepositoryFolder("", this, null);
        // Each repository starts with its own in-memory summary cache.
        setDataSummaryStorage(new HashMapStorage());
    }

    /**
     * Returns true only when an adapter was actually attached; an adapter failure is logged and
     * returns false.
     */
    private boolean checkAndSetVersioningAccess() {

        if (repoUser != null && VersioningAdapter.isVersioned(baseDir)) {
            try {
                setVersioningAccessor(new VersioningAdapter(baseDir, repoUser));
                return true;
            } catch (VersioningException e) {
                LoggerFactory.getLogger(FileSystemRepository.class).warn("Versioning not available", e);
                return false;
            }
        }
        return false;
    }

    /**
     * A taken name is rethrown as an exception unless overwrite is set. Other naming exceptions
     * propagate, and a plain false is passed through.
     */
    private boolean isFileNameAllowed(GeneralFolder<?> parent, String name, boolean overwrite) throws RepositoryNamingException {
        boolean nameAllowed;
        try {
            nameAllowed = parent.isNameAllowed(name);
        } catch (RepositoryFilenameAlreadyExistsException ae ) {
            if (!overwrite) {
                throw ae;
            } else {
                // overwrite anyway, also the same name
                nameAllowed = true;
            }
        }
        return nameAllowed;
    }

    /**
     * The folder counterpart of isFileNameAllowed, reacting to
     * RepositoryFoldernameAlreadyExistsException instead.
     */
    private boolean isFolderNameAllowed(RepositoryFolder parent, String name, boolean overwrite) throws RepositoryNamingException {
        boolean nameAllowed;
        try {
            nameAllowed = parent.isNameAllowed(name);
        } catch (RepositoryFoldernameAlreadyExistsException ae ) {
            if (!overwrite) {
                throw ae;
            } else {
                nameAllowed = true;
            }
        }
        return nameAllowed;
    }

    /**
     * With overwrite, deletes the file that stands under the name in the folder (in any case),
     * unless it is the file itself, so that one entry stays under that name.
     */
    private void deleteOverwrittenFile(GeneralFile<?> repositoryFile, GeneralFolder<?> folder, String name, boolean overwrite) throws IOException, RepositoryImmutableException {
        if (!overwrite) {
            return;
        }
        try {
            GeneralFile<?> existing = folder.getFile(name);
            // Identity comparison: renaming a file onto its own name, for example changing only
            // its case, never deletes the file itself.
            if (existing != repositoryFile) {
                // deleteFile also drops the occupant's summary and notifies listeners.
                deleteFile(existing);
            }
        } catch (RepositoryFileMissingException e) {
            // nothing stands under the name
        }
    }

    /** The same for a folder that stands under the name in the target folder. */
    private void deleteOverwrittenFolder(RepositoryFolder repositoryFolder, RepositoryFolder folder, String name, boolean overwrite) throws RepositoryFolderDeletionDeniedException, RepositoryImmutableException {
        if (!overwrite) {
            return;
        }
        try {
            RepositoryFolder existing = folder.getSubfolder(name);
            if (existing != repositoryFolder) {
                // deleteFolder refuses the root and logs, rather than throws, a failed disk
                // delete.
                deleteFolder(existing);
            }
        } catch (RepositoryFolderMissingException e) {
            // nothing stands under the name
        }
    }

    /** use this method whenever we need a key to the metadata map */
    private String getRepositoryPath(GeneralFile<?> repositoryFile) {
        // Storage keys are the repository path strings of files, so a rename or move must re-key
        // the storage as well.
        return repositoryFile.getPath();
    }

    /**
     *  Throws a {@link RepositoryImmutableException} if this repository is not editable ({@link #isEditable()} returns false).
     */
    private void guardNotEditable() throws RepositoryImmutableException {
        if (!isEditable) {
            throw new RepositoryImmutableException(getName());
        }
    }

    private void setVersioningAccessor(VersioningAdapter versioningAccessor) {
        if (this.versioningAccessor != null) {
            versioningAccessor.removeFileChangeListener(changeListener);
            versioningAccessor.close();
        }
        this.versioningAccessor = versioningAccessor;
        // Routing the adapter's file events through changeListener keeps the tree and listeners in
        // step with changes made by versioning.
        if (versioningAccessor != null) {
            versioningAccessor.addFileChangeListener(changeListener);
        }
    }

    /**
     * Collects names from the node up to the root, excluding the root's own name, and joins them
     * under baseDir. For example, folder c inside b yields baseDir/b/c, and the root yields
     * baseDir itself.
     */
    private Path getPath(GeneralFolder<?> repositoryFolder) {
        List<String> way = new ArrayList<>();
        GeneralFolder<?> folder = repositoryFolder;
        while (folder.getParent() != null) {
            way.add(0, folder.getName());
            folder = folder.getParent();
        }
        return Paths.get(baseDir.toString(), way.toArray(new String[0]));
    }

    private Path getPath(GeneralFile<?> repositoryFile) {
        // A file's path is its parent's path plus its full name.
        return getPath(repositoryFile.getParent()).resolve(repositoryFile.getFullName());
    }
}
