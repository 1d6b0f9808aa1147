package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.RepositoryFileException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFilenameAlreadyExistsException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFoldernameAlreadyExistsException;
import com.solrevex.versioning.repository.exceptions.RepositoryFoldernameEmptyException;
import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;
import com.solrevex.versioning.repository.exceptions.RepositoryNamingException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a folder in the versioning repository environment
 */
public class RepositoryFolder implements GeneralFolder<RepositoryFolder> {

	/**
	 * separates two names from each other in a path
	 */
	public static final String SEPARATOR = "/";

	/**
	 * Forbidden characters in folder names
	 */
	public static final String[] BLACKLISTED_STRINGS = new String[]{"/", "\\", ":", "<", ">", "*", "?", "\"", "|"};

	private String name;

	private final GeneralRepository repository;




	private RepositoryFolder parent;

	private String location;

	/**
	 * local files contained in this folder. May not be null!
	 */
	private Collection<GeneralFile> files = new CopyOnWriteArraySet<>();

	/**
	 * local folders contained in this folder. May not be null!
	 */
	private Collection<RepositoryFolder> folders = new CopyOnWriteArraySet<>();

	/**
	 * refreshing state atomic boolean
	 */
	private AtomicBoolean refreshing = new AtomicBoolean(false);

	/**
	 * Contents are loaded lazily on first access; see ensureInitialization.
	 */
	private AtomicBoolean isInitialized = new AtomicBoolean(false);

	/**
	 * Constructor for a folder in a versioning environment.
	 *
	 * @param name
	 *         the folder's name
	 * @param repository
	 *         the folder's repository
	 * @param parent
	 * 		the parent folder
	 */
	protected <I extends InputStream, O extends OutputStream> RepositoryFolder(final String name, GeneralRepository<I, O, RepositoryFolder> repository, RepositoryFolder parent) {
		// The parent must be assigned before isRoot is called. A root folder (null parent) keeps a
		// null name.
		this.parent = parent;
		if (!isRoot()) {
			setName(name);
		}
		// The repository is required. For a non-root folder the name is validated first.
		this.repository = Objects.requireNonNull(repository);
	}

	/**
	 * Checks if a name is allowed to be used in this folder. If this name is already used by a
	 * subfolder OR file a {@linkplain RepositoryFoldernameAlreadyExistsException} or {@linkplain
	 * RepositoryFilenameAlreadyExistsException} will be thrown.
	 *
	 * @param name
	 * 		the name of the file or folder to create
	 * @return True if the name is allowed to be used in this folder.
	 * @throws RepositoryNamingException
	 * 		if the name is empty, already in use or contains invalid characters
	 */
	@Override
	public boolean isNameAllowed(String name) throws RepositoryNamingException {
		// Checks run in order: blank name, forbidden substrings, then case-insensitive clashes
		// with subfolders and files. The method never returns false; every rejection is an
		// exception.
		if (StringUtils.trimToNull(name) == null) {
			throw new RepositoryFoldernameEmptyException(name);
		}
		// A name is rejected if it contains any listed string anywhere, e.g. "a:b". The hidden
		// names from FileSystemRepository are included.
		for (String blacklistedString : Stream.concat(Arrays.stream(BLACKLISTED_STRINGS), FileSystemRepository.HIDDEN_NAMES.stream()).collect(Collectors.toList())) {
			if (name.contains(blacklistedString)) {
				throw new RepositoryNamingException(blacklistedString);
			}
		}
		for (RepositoryFolder folder : getFolders()) {
			// Locale.ENGLISH keeps the case folding independent of the default locale, so "Data"
			// clashes with "data".
			if (folder.getName().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
				throw new RepositoryFoldernameAlreadyExistsException(folder.getName());
			}
		}
		for (GeneralFile<?> file : getFiles()) {
			if (file.getFullName().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
				throw new RepositoryFilenameAlreadyExistsException(file.getFullName());
			}
		}
		return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Collection<GeneralFile> getFiles() {
		ensureInitialization();
		// A copy is returned, so callers cannot change the folder's contents through it.
		return new ArrayList<>(files);
	}

	@Override
	public Collection<RepositoryFolder> getFolders() {
		ensureInitialization();
		return new ArrayList<>(folders);
	}

	@Override
	public RepositoryFolder getParent() {
		return parent;
	}

	@Override
	public void refresh() {
		refresh(true);
	}

	@Override
	public boolean isRefreshing() {
		return refreshing.get();
	}

	/**
	 * Get the repository this folder is contained in.
	 *
	 * @return the repository
	 */
	@Override
	public <I extends InputStream, O extends OutputStream> GeneralRepository<I, O, RepositoryFolder> getRepository() {
		return repository;
	}

	/**
	 * Get the subfolder of this folder with the provided name.
	 *
	 * @param name
	 * 		the name of the subfolder
	 * @return the subfolder
	 * @throws RepositoryFolderMissingException
	 * 		if the folder with this name does not exist
	 */
	@Override
	public RepositoryFolder getSubfolder(final String name) throws RepositoryFolderMissingException {
		// The lookup is case-insensitive. A null name throws NullPointerException.
		for (RepositoryFolder folder : getFolders()) {
			if (folder.getName().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
				return folder;
			}
		}
		throw new RepositoryFolderMissingException(name);
	}

	@Override
	public String getPath() {
		// The root path is "/". A child path is the parent path plus the name plus "/", e.g.
		// "/a/b/". It stays cached until resetLocation.
		if (location == null) {
			if (isRoot()) {
				location = SEPARATOR;
			} else {
				location = getParent().getPath() + getName() + SEPARATOR;
			}
		}
		return location;
	}

	@Override
	public <T> GeneralFile<T> createFile(String name) throws RepositoryFileException, RepositoryImmutableException, RepositoryNamingException {
		return getRepository().createFile(name, this);
	}

	@Override
	public RepositoryFolder createSubfolder(String name) throws RepositoryFolderException, RepositoryImmutableException, RepositoryNamingException {
		return getRepository().createFolder(name, this);
	}

	@Override
	public GeneralFile<?> getFile(String filename) throws RepositoryFileMissingException {
		ensureInitialization();
		for (GeneralFile<?> file : getFiles()) {
			if (file.getFullName().toLowerCase(Locale.ENGLISH).equals(filename.toLowerCase(Locale.ENGLISH))) {
				return file;
			}
		}
		throw new RepositoryFileMissingException(filename);
	}

	private void ensureInitialization() {
		// Only the first caller wins the compare-and-set and loads the contents, non-recursively.
		// Concurrent callers continue with whatever the sets hold at that moment.
		if (isInitialized.compareAndSet(false, true)) {
			refresh(false);
		}
	}

	@Override
	public String toString() {
		return getPath();
	}

	boolean isRoot() {
		return parent == null;
	}

	/**
	 * Refreshes the contents ({@link #folders} and {@link #files}) of the folder, and if
	 * requested its subfolders recursively.
	 */
	void refresh(boolean recursive) {
		// This is a cheap early exit. The compare-and-set below still decides the race between two
		// threads.
		if (isRefreshing()) {
			return;
		}
		if (refreshing.compareAndSet(false, true)) {
			FolderUpdate<RepositoryFolder> update = null;
			try {
				// The live sets are passed, not copies.
				update = getRepository().loadFolder(this, folders, files);
			} finally {
				// The flag is cleared before listeners are notified, so a listener may start
				// another refresh.
				refreshing.compareAndSet(true, false);
				if (update != null) {
					getRepository().notifyChanges(update);
				}
				// This runs in finally, so subfolders are refreshed even when loading threw. The
				// exception still propagates afterwards.
				if (recursive) {
					getFolders().forEach(RepositoryFolder::refresh);
				}
			}

		}
	}

	/**
	 * Sets the parent of this folder and resets its location and the locations of its contents.
	 *
	 * @param targetParent
	 * 		the target parent folder
	 */
	void setParent(RepositoryFolder targetParent) {
		this.parent = targetParent;
		// Clears the cached paths of this folder and of everything below it.
		resetLocation();
	}

	/**
	 * Add the repositoryFile to this folders {@link #files} collection.
	 *
	 * @param repositoryFile
	 * 		the file to add
	 */
	void addFile(final GeneralFile<?> repositoryFile) {
		// The initial load happens before any change, so a later lazy load cannot follow a manual
		// add.
		ensureInitialization();
		files.add(repositoryFile);
	}

	/**
	 * Adds the given repository file to this repository folder. This implementation takes care of
	 * unique elements
	 *
	 * @param addedFiles
	 * 		the files that have been added
	 */
	void addFiles(List<GeneralFile> addedFiles) {
		ensureInitialization();
		files.addAll(addedFiles);
	}

	/**
	 * Removes the provided file from this folders {@link #files} collection
	 *
	 * @param repositoryFile
	 * 		the repositoryFile to remove
	 */
	void removeFile(final GeneralFile<?> repositoryFile) {
		ensureInitialization();
		files.remove(repositoryFile);
	}

	/**
	 * Removes the provided files from this folders {@link #files} collection.
	 */
	void removeFiles(List<GeneralFile> removedFiles) {
		ensureInitialization();
		files.removeAll(removedFiles);
	}

	/**
	 * Add the provided {@link RepositoryFolder} to this objects {@link #folders} collection
	 *
	 * @param repositoryFolder
	 * 		the repositoryFolder to add
	 */
	void addFolder(RepositoryFolder repositoryFolder) {
		ensureInitialization();
		folders.add(repositoryFolder);
	}

	/**
	 * Adds the provided folders to this folders {@link #folders} collection.
	 */
	void addFolders(List<RepositoryFolder> addedFolders) {
		ensureInitialization();
		folders.addAll(addedFolders);
	}

	/**
	 * Removes the provided {@link RepositoryFolder} from this objects {@link #folders} collection.
	 * The given argument specifies the folder name, which is removed. If the folder was never
	 * added, nothing happens
	 *
	 * @param repositoryFolderName
	 * 		the name of the repositoryFolder to remove
	 */
	void removeFolder(String repositoryFolderName) {
		// A null name is ignored. Only the first case-insensitive match is removed.
		if (repositoryFolderName == null) {
			return;
		}
		ensureInitialization();
		String lowerRepoFolder = repositoryFolderName.toLowerCase(Locale.ENGLISH);
		folders.stream().filter(f -> f.getName().toLowerCase(Locale.ENGLISH).equals(lowerRepoFolder)).findFirst()
				.ifPresent(this::removeFolder);
	}

	/**
	 * Removes the provided {@link RepositoryFolder} from this objects {@link #folders} collection.
	 * The given argument determines, what folder is removed. If the folder was never added to
	 * this folder, nothing happens.
	 * @param removedFolder the folder to remove
	 */
	void removeFolder(RepositoryFolder removedFolder) {
		if (removedFolder == null) {
			return;
		}
		ensureInitialization();
		folders.remove(removedFolder);
	}

	/**
	 * Removes the provided folders from this folders {@link #folders} collection
	 *
	 * @param removedFolders
	 * 		the removed folders
	 */
	void removeFolders(List<RepositoryFolder> removedFolders) {
		if (removedFolders == null) {
			return;
		}
		ensureInitialization();
		folders.removeAll(removedFolders);
	}

	/**
	 * Sets the name of this folder
	 *
	 * @param name
	 *         the new name
	 */
	void setName(final String name) {
		// Rejects null or blank names with NullPointerException. The name is stored untrimmed.
		Objects.requireNonNull(StringUtils.trimToNull(name));
		this.name = name;
		resetLocation();
	}

	/**
	 * Resets the location of this folder as well as {@link #files}, {@link #folders}
	 */
	private void resetLocation() {
		location = null;
		// Descendant paths are built from this folder's path, so the reset recurses through the
		// whole subtree.
		if (folders != null) {
			folders.forEach(RepositoryFolder::resetLocation);
		}
		if (files != null) {
			files.forEach(GeneralFile::resetLocation);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RepositoryFolder that = (RepositoryFolder) o;
		// The name is compared case-sensitively and the repository by identity. Parents are
		// compared recursively, covering the whole ancestor chain.
		return Objects.equals(getName(), that.getName()) &&
				getRepository() == that.getRepository() &&
				Objects.equals(getParent(), that.getParent());
	}

	@Override
	public int hashCode() {
		// The lowercased name still agrees with equals, because equal names have equal lowercase
		// forms. Names differing only in case share a hash.
		return Objects.hash(getName() != null ? getName().toLowerCase(Locale.ENGLISH) : null, getRepository(), getParent());
	}
}
