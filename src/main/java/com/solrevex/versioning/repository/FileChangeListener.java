package com.solrevex.versioning.repository;

import java.nio.file.Path;

/**
 * Listener interface for changes to repository files. Not a {@link RepositoryChangeListener}.
 *
 */
interface FileChangeListener {

	/**
	 * A file was added to an inspected folder
	 * @param file
	 * 		the file that was added
	 */
	void fileAdded(Path file);

	/**
	 * A file was removed from an inspected folder
	 * @param file
	 * 		the file that was removed
	 */
	void fileRemoved(Path file);

	/**
	 * A file was changed in an inspected folder
	 * @param file
	 * 		the file that was changed
	 */
	void fileChanged(Path file);

	/**
	 * A file was renamed in an inspected folder
	 * @param oldFile
	 * 		the former file path
	 * @param newFile
	 * 		the new file path
	 */
	void fileRenamed(Path oldFile, Path newFile);

	/**
	 * Notify the listener that some change happened.
	 */
	void notifyChange();
}
