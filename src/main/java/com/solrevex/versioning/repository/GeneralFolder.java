package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.RepositoryFileException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;
import com.solrevex.versioning.repository.exceptions.RepositoryNamingException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * The folder interface. Contains folders and files.
 *
 */
public interface GeneralFolder<F extends GeneralFolder<F>> {

	/**
	 * Returns the name of this folder. May not be retrieved from the parent in case of the root folder!
	 *
	 * @return name of the folder
	 */
	String getName();

	/**
	 * Returns all sub-files located in this folder.
	 * The returned collection is a sorted view on the internal list of files.
	 * It may only be modified through the appropriate interface methods (create, copy, delete, move, rename, ...).
	 *
	 * @return collection of files
	 */
	Collection<GeneralFile> getFiles();

	/**
	 * Returns all sub-folders of this folder.
	 * The returned collection is a sorted view on the internal list of folders.
	 * It may only be modified through the appropriate interface methods (create, copy, delete, move, rename, ...).
	 *
	 * @return collection of folders
	 */
	Collection<F> getFolders();

	/**
	 * Returns the parent of this folder. Null if this is the root folder.
	 *
	 * @return the parent folder or null
	 */
	F getParent();

	/**
	 * Refresh all files and folders below this one (recursively). This ensures that the client
	 * sees the current state of the repository
	 */
	void refresh();

	/**
	 * @return true if the folder is currently being refreshed, false if not or, if the repository is not refreshable
	 * at all
	 */
	boolean isRefreshing();

	/**
	 * Allows access to the actual repository.
	 *
	 * @return the repository associated with this folder
	 */
	<I extends InputStream, O extends OutputStream> GeneralRepository<I, O, F> getRepository();

	/**
	 * Searches and returns the subfolder with the given name. The folder name must be in the format supported by the
	 * underlying location system, i.e. a relative path starting in this folder.
	 *
	 * @param folderName
	 *            the name of the subfolder. Whitespaces at the end or at the beginning should be trimmed by the
	 *            implementation. This method must never return {@code null}, but instead throw a
	 *            {@link RepositoryFolderMissingException} if there is no folder under this {@link #getPath() path}.
	 * @return the sub folder with the given name in this folder
	 * @throws RepositoryFolderMissingException
	 * 		if there is no folder with the given {@code folderName}
	 */
	F getSubfolder(String folderName) throws RepositoryFolderMissingException;

	/**
	 * Returns the path of the folder in terms of the underlying storage system.
	 *
	 * @return the path, starting with the root of the repository
	 */
	String getPath();

	/**
	 * Create an empty file with the given name in this folder.
	 *
	 * @param filename
	 * 		the name of the new file has to include the correct suffix. Whitespaces at the end or at the beginning should be trimmed by the implementation.
	 * @return the newly created file
	 * @throws RepositoryFileException
	 * 		if the file can not be created
	 * @throws RepositoryNamingException
	 * 		if the given {@code filename} is not allowed to be used
	 * @throws RepositoryImmutableException
	 * 		if the folder can only be read and not changed
	 */
	<T> GeneralFile<T> createFile(String filename)
			throws RepositoryFileException, RepositoryImmutableException, RepositoryNamingException;

	/**
	 * Creates a folder with the given name in this folder.
	 *
	 * @param foldername
	 * 		the name of the new folder. The implementing class has to test for invalid characters. Whitespaces at the end or at the beginning should be trimmed by the implementation.
	 * @return the newly created folder
	 * @throws RepositoryNamingException
	 * 		if the new folder's name is not allowed
	 * @throws RepositoryFolderException
	 * 		if the new folder can not be created
	 * @throws RepositoryImmutableException
	 * 		if the folder can only be read and not changed
	 */
	F createSubfolder(String foldername) throws RepositoryFolderException, RepositoryImmutableException, RepositoryNamingException;

	/**
	 * Looks up the given file name in the direct children of this folder. This operation may be different
	 * from resolving the file name when taking a path into account. In particular, a directory separator
	 * might be unsupported in the implementation.
	 *
	 * @param filename
	 * 		the name of the file to search for
	 * @return the file, not null
	 * @throws RepositoryFileMissingException
	 * 		if there is no file with the given {@code filename}
	 */
	GeneralFile getFile(String filename) throws RepositoryFileMissingException;

	/**
	 * Returns whether an arbitrary object, folder or file with the given name is allowed to be created in this folder.
	 *
	 * @param objectName
	 * 		name of the new looked up object
	 * @return {@code false} if the name contains forbidden characters, if the name matches an existing file or folder,
	 * or for any other reason, {@code true} if creating a file or folder with the given name should be possible
	 * @throws RepositoryNamingException
	 * 		if the given name is not allowed to be used
	 */
	boolean isNameAllowed(String objectName) throws RepositoryNamingException;

}
