package com.solrevex.versioning.repository;

/**
 * Customizable storage for the repository for easier maintenance of the repository.
 *
 */
public interface Storage {

	/**
	 * Whether there is a stored value present for this path.
	 *
	 * @param path
	 * 		the path
	 * @return true if there is a stored value for this path
	 */
	boolean contains(String path);

	/**
	 * If present, returns the stored value, else returns null.
	 *
	 * @param path
	 * 		the path
	 * @return the stored value, if present, else null
	 */
	DataSummary load(String path);

	/**
	 * Stores this value, or removes the stored value if it is null.
	 *
	 * @param path
	 * 		the path to be stored
	 * @param md
	 * 		the item to store
	 */
	default void store(String path, DataSummary md) {
		// A null value means removal. This guarantees storeInternal is never called with null, so
		// implementations of storeInternal need no null handling.
		if (md == null) {
			remove(path);
		} else {
			storeInternal(path, md);
		}
	}

	/**
	 * Stores this value. This method will never be invoked with a null metadata.
	 *
	 * @param path
	 * 		the path to be stored
	 * @param md
	 * 		the item to store
	 */
	void storeInternal(String path, DataSummary md);

	/**
	 * Clears the storage.
	 */
	void clear();

	/**
	 * Removes the stored value for the given path.
	 *
	 * @param path
	 * 		the path
	 */
	void remove(String path);

	/**
	 * Renames a path including all subsequent paths. The old path and all subsequent paths are
	 * deleted, and each dependency is recreated (with the same metadata), with a prefix change as
	 * needed.
	 *
	 * @param oldPrefix
	 * 		the old prefix
	 * @param newPrefix
	 * 		the new prefix
	 */
	void rename(String oldPrefix, String newPrefix);

	/**
	 * Copies a path including all subsequent paths. The old path and all subsequent paths are
	 * kept, and each dependency is copied (with the same metadata), with a prefix change as
	 * needed.
	 *
	 * @param oldPrefix
	 * 		the old prefix
	 * @param newPrefix
	 * 		the new prefix
	 */
	void copyStartingWith(String oldPrefix, String newPrefix);
}
