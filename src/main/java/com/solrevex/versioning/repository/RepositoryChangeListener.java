package com.solrevex.versioning.repository;

/**
 * Listener interface for a change of a repository entry (files and folders).
 *
 */
public interface RepositoryChangeListener<F extends GeneralFolder<F>> {

	/**
	 * A file was added to a folder
	 *
	 * @param file
	 * 		the added file
	 */
	void fileAdded(GeneralFile file);

	/**
	 * A file was modified
	 *
	 * @param file
	 * 		the file
	 */
	void fileChanged(GeneralFile file);

	/**
	 * A file was moved
	 *
	 * @param file
	 * 		the moved file
	 * @param formerParent
	 * 		the former parent folder
	 * @param formerName
	 * 		the former file name (relative to the parent folder)
	 */
	void fileMoved(GeneralFile file, F formerParent, String formerName);

	/**
	 * A file was renamed within the same parent folder
	 *
	 * @param file
	 * 		the file
	 * @param formerName
	 * 		the former file name (relative to the parent folder)
	 */
	void fileRenamed(GeneralFile file, String formerName);

	/**
	 * A file was deleted (with the given name relative to the given parent folder)
	 *
	 * @param filename
	 * 		the (relative) filename
	 * @param formerParent
	 * 		the former parent folder
	 */
	void fileDeleted(String filename, F formerParent);

	/**
	 * A folder was added to a folder
	 *
	 * @param folder
	 * 		the added folder
	 */
	void folderAdded(GeneralFolder<?> folder);

	/**
	 * Move a folder into a new folder
	 *
	 * @param folder
	 * 		the moved folder
	 * @param formerParent
	 * 		the former parent folder
	 */
	void folderMoved(F folder, F formerParent);

	/**
	 * Move a folder into a new folder under a new name
	 *
	 * @param folder
	 * 		the folder
	 * @param formerParent
	 * 		the former parent folder
	 * @param formerName
	 * 		the former folder name
	 */
	void folderMoved(F folder, F formerParent, String formerName);

	/**
	 * Rename a folder within the same parent folder
	 *
	 * @param folder
	 * 		the folder
	 * @param formerName
	 * 		the former folder name
	 */
	void folderRenamed(F folder, String formerName);

	/**
	 * Delete folder (with the given name in the given parent folder)
	 *
	 * @param folder
	 * 		the deleted folder
	 * @param formerParent
	 * 		the former parent folder
	 */
	void folderDeleted(F folder, F formerParent);

}
