package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.RepositoryFileException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileWasMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderDeletionDeniedException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderMissingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderRootMovingException;
import com.solrevex.versioning.repository.exceptions.RepositoryFolderRootRenamingException;
import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;
import com.solrevex.versioning.repository.exceptions.RepositoryNamingException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Abstraction from basic repository operations so clients don't have to take care of how the repository is operating
 */
public interface GeneralRepository<I extends InputStream, O extends OutputStream, F extends GeneralFolder<F>> {

	/**
	 * @return returns if this repository is versioned or not
	 */
	boolean isVersioned();

	/**
	 * Sets the display name returned by getName.
	 */
	void setName(String name);

	/**
	 * Returns the root folder of this repository.
	 *
	 * @return the root folder
	 */
	F getRootFolder();

	/**
	 * Returns the {@link Versioning} of this repository.
	 *
	 * @return the current {@link Versioning} object
	 */
	Versioning getVersioning();

	/**
	 * Returns the name of this repository
	 *
	 * @return the name of the repository
	 */
	String getName();

	/**
	 * Returns the base directory of this repository.
	 *
	 * @return path of base dir
	 */
	Path getBaseDir();

	/**
	 * @return whether the repository is editable or not
	 */
	public boolean isEditable();

	/**
	 * Sets whether the repository is editable or not
	 *
	 * @param editable
	 * 		whether the repo is editable or not
	 */
	public void setEditable(boolean editable);

	/**
	 * Creates a folder with the given name in the given parent folder.
	 *
	 * @param name
	 * 		the name of the new folder. The implementing class has to test for invalid characters.
	 * @param parent
	 * 		the parent folder for the creation operation
	 * @return the newly created folder
	 * @throws RepositoryNamingException
	 * 		if the new folder's name is not allowed
	 * @throws RepositoryFolderException
	 * 		if the new folder can not be created
	 * @throws RepositoryImmutableException
	 * 		if the folder can only be read and not changed
	 */
	F createFolder(String name, F parent) throws RepositoryFolderException, RepositoryImmutableException, RepositoryNamingException;

	/**
	 * Creates a file with the given name in the given parent folder.
	 *
	 * @param name
	 * 		the name of the new file. The implementing class has to test for invalid characters.
	 * @param parent
	 * 		the parent folder for the creation operation
	 * @return the newly created file
	 * @throws RepositoryNamingException
	 * 		if the new file's name is not allowed
	 * @throws RepositoryFileException
	 * 		if the file type is not supported by this repository or file can not be created for other reasons
	 * @throws RepositoryImmutableException
	 * 		if the repository can only be read and not changed
	 */
	<T> GeneralFile<T> createFile(String name, F parent) throws RepositoryFileException, RepositoryImmutableException, RepositoryNamingException;


	/**
	 * Loads the contents of the given folder.
	 *
	 * @param folder
	 * 		the folder to load the contents into
	 * @return the loaded folder
	 */
	F loadFolder(F folder);

	/**
	 * Returns the input stream of the given file
	 *
	 * @param file
	 * 		the file to get the input stream from
	 * @return the input stream
	 * @throws RepositoryFileWasMissingException
	 * 		if the given file does not exist
	 */
	I load(GeneralFile<?> file) throws RepositoryFileWasMissingException;

	/**
	 * Updates the given file
	 *
	 * @param file the file to be updated
	 */
	void update(GeneralFile<?> file);

	/* **********************************************************
	 * deleting data
	 * ********************************************************** */

	/**
	 * Deletes the given folder from the parent.
	 *
	 * @param folder
	 * 		the folder to delete (including its data etc.)
	 * @throws RepositoryFolderDeletionDeniedException
	 * 		if the deletion is denied, e.g. for the root folder
	 * @throws RepositoryImmutableException
	 * 		if the folder or anything below it is immutable
	 */
	void deleteFolder(F folder) throws RepositoryFolderDeletionDeniedException, RepositoryImmutableException;

	/**
	 * Deletes the given file.
	 *
	 * @param file
	 * 		the file to delete
	 * @throws IOException
	 * 		if the deletion fails
	 * @throws RepositoryImmutableException
	 * 		if the file is immutable
	 */
	void deleteFile(GeneralFile<?> file) throws IOException, RepositoryImmutableException;

	/**
	 * Renames a folder given as parameter with the given name.
	 *
	 * @param folder
	 * 		the folder to rename
	 * @param newName
	 * 		the new name
	 * @return the folder after renaming
	 * @throws RepositoryNamingException
	 * 		if the new name is already taken
	 * @throws RepositoryFolderRootRenamingException
	 * 		if the folder is a root directory which can not be renamed
	 * @throws RepositoryImmutableException
	 * 		if the folder to rename or any files beneath it are immutable
	 * @throws RepositoryFolderMissingException
	 * 		if the folder does not exist
	 */
	F renameFolder(F folder, String newName) throws RepositoryFolderRootRenamingException, RepositoryNamingException, RepositoryImmutableException, RepositoryFolderMissingException;

	/**
	 * Renames a file given as parameter with the given name. If overwrite is true the file will be overwritten if a
	 * file with this name already exists.
	 *
	 * @param file
	 * 		the file to rename
	 * @param newName
	 * 		the new name
	 * @param overwrite
	 * 		indicates if an existing file should be overwritten within the same folder
	 * @return the new file (with the new name)
	 * @throws RepositoryNamingException
	 * 		if the new file name is a folder name (or taken) and no overwrite is allowed
	 * @throws RepositoryImmutableException
	 * 		if either the file to rename or the file with the new name is immutable
	 * @throws RepositoryFileException
	 * 		if the file can not be renamed for other reasons
	 */
	<T> GeneralFile<T> renameFile(GeneralFile<T> file, String newName, boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFileException;

	/**
	 * Tries to move the given folder into the given parent
	 *
	 * @param folder
	 * 		the folder to move
	 * @param newParent
	 * 		the new parent folder to place the folder in
	 * @param overwrite
	 * 		whether to overwrite folders if they already exist in the target folder
	 * @return the moved folder
	 * @throws RepositoryFolderRootMovingException
	 * 		if the root folder is tried to be moved
	 * @throws RepositoryNamingException
	 * 		if overwrite is {@code false} and there is a subfolder with the same name in the new parent folder
	 * @throws RepositoryFolderException
	 * 		if the operation failed for other reasons
	 * @throws RepositoryImmutableException
	 * 		if the target location is immutable
	 */
	F move(F folder, F newParent, boolean overwrite) throws RepositoryImmutableException, RepositoryFolderRootMovingException, RepositoryNamingException, RepositoryFolderException;

	/**
	 * Like {@link #move(GeneralFolder, GeneralFolder, boolean)} but the target folder will be named
	 * differently.
	 *
	 * @param folder
	 * 		the folder to move
	 * @param newParent
	 * 		the new parent folder to place the folder in
	 * @param newName
	 * 		the new name of the folder
	 * @param overwrite
	 * 		whether to overwrite folders if they already exist in the target folder
	 * @return the moved folder
	 * @throws RepositoryFolderRootMovingException
	 * 		if the root folder is tried to be moved
	 * @throws RepositoryNamingException
	 * 		if the new name is not allowed, or overwrite is {@code false} and there is a subfolder with the same name in the new parent folder
	 * @throws RepositoryFolderException
	 * 		if the operation failed for other reasons
	 * @throws RepositoryImmutableException
	 * 		if the target location is immutable
	 */
	F move(F folder, F newParent, String newName, boolean overwrite) throws RepositoryImmutableException, RepositoryFolderRootMovingException, RepositoryNamingException, RepositoryFolderException;

	/**
	 * Moves the given file into the given parent, where the target file will be named
	 * differently.
	 *
	 * @param file
	 * 		the file to move
	 * @param newParent
	 * 		the new parent folder to place the file in
	 * @param newName
	 * 		the new name of the file
	 * @param overwrite
	 * 		whether to overwrite if a file with the same name already exists in the target folder
	 * @return the moved file
	 * @throws RepositoryNamingException
	 * 		if the new name is not allowed
	 * @throws RepositoryFolderException
	 * 		if the operation failed for other reasons
	 * @throws RepositoryImmutableException
	 * 		if the target location is immutable
	 */
	<T> GeneralFile<T> move(GeneralFile<T> file, F newParent, String newName, boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFolderException;

	/**
	 * Copies a file from one folder to another.
	 *
	 * @param file
	 * 		the file data entry to copy
	 * @param targetDir
	 * 		the target folder to place the file in
	 * @param overwrite
	 * 		whether to overwrite if a file with the same name already exists in the target folder
	 * @throws RepositoryImmutableException
	 * 		if the target location is immutable
	 * @throws RepositoryNamingException
	 * 		if the name can not be used in the target folder
	 * @throws RepositoryFileException
	 * 		if the copy fails
	 */
	void copy(GeneralFile<?> file, F targetDir, boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFileException;

	/**
	 * Copies a folder into a target folder.
	 *
	 * @param folder
	 * 		the folder data entry to copy
	 * @param targetDir
	 * 		the target folder to place the folder in
	 * @param overwrite
	 * 		whether to overwrite if a folder with the same name already exists in the target folder
	 * @throws RepositoryImmutableException
	 * 		if the target location is immutable
	 * @throws RepositoryNamingException
	 * 		if the name can not be used in the target folder
	 * @throws RepositoryFolderException
	 * 		if the copy fails
	 */
	void copy(final F folder, final F targetDir, final boolean overwrite) throws RepositoryImmutableException, RepositoryNamingException, RepositoryFolderException;

	/**
	 * Returns the output stream of the given file
	 *
	 * @param forFile
	 * 		the file to get the output stream from
	 * @return the output stream
	 * @throws FileNotFoundException
	 * 		if the file cannot be found
	 * @throws RepositoryImmutableException
	 * 		if the given file is immutable for this repository
	 */
	O getOutputStream(GeneralFile forFile) throws FileNotFoundException, RepositoryImmutableException;

	/**
	 * Returns the path of the given file.
	 *
	 * @param forFile
	 * 		for this file
	 * @return the path of this file
	 */
	Path getFilePath(GeneralFile forFile);

	/**
	 * Clears all caches including those of files and folders
	 */
	void clearCaches();

	/**
	 * Adds a {@link Storage} to this repository so it can use storage options on data summaries
	 *
	 * @param summaryStorage
	 * 		the new summary caching
	 */
	void setDataSummaryStorage(Storage summaryStorage);

	/**
	 * Returns a short summary of the given entry or {@code null} if no such summary exists.
	 *
	 * @param entry
	 * 		the entry to retrieve the summary from
	 * @return the summary or null
	 */
	DataSummary getDataSummary(GeneralFile<?> entry);

	/**
	 * Clears the given entry's cached summary, if any.
	 *
	 * @param entry
	 * 		the entry to remove from the summary cache
	 */
	void clearDataSummary(GeneralFile<?> entry);

	/**
	 * Clears cached summaries for the given folder, in contrast to the single entry variant above.
	 */
	void clearDataSummary(F folder);

	/**
	 * Registers a listener for changes of files and folders in this repository.
	 */
	void addChangeListener(RepositoryChangeListener<F> changeListener);

	/**
	 * Unregisters a listener previously added with addChangeListener.
	 */
	void removeChangeListener(RepositoryChangeListener<F> changeListener);

	/**
	 * Loads the given folder, comparing its contents with the given sub-folders and sub-files known
	 * before.
	 *
	 * @return the resulting {@link FolderUpdate}
	 */
	FolderUpdate<F> loadFolder(F folder, Collection<F> oldSubFolders, Collection<GeneralFile> oldSubFiles);

	/**
	 * Notifies entities in the repository after a {@link FolderUpdate} has been applied.
	 *
	 * @param folderUpdate
	 * 		the update that was applied
	 */
	void notifyChanges(FolderUpdate<F> folderUpdate);

}
