package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.DataRetrievalException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileException;
import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;

/**
 * Any file that can be located anywhere in the repository and has a name.
 *
 */
public interface GeneralFile<T> {

	/**
	 * Returns the full name of the file. This includes the suffix extension but excludes the repository root path. See
	 * {@link #getPrefix()} and {@link #getSuffix()} for the first and second part of the full name.
	 *
	 * @return the full name of the file
	 */
	String getFullName();

	/**
	 * Returns the data after retrieving them from cache or the underlying (wrapped/delegated) object. This method is
	 * expected to load the data from local storage (e.g. a database or the local file system). Any form of
	 * transformation of the data must take place in the wrapped/delegated object.
	 *
	 * @return the data of the file
	 * @throws DataRetrievalException
	 * 		if the data is not available
	 */
	T getData() throws DataRetrievalException;

	/**
	 * Returns the path (name plus parent path) of this file as string, starting from the repository root.
	 *
	 * @return the path of this file
	 */
	String getPath();

	/**
	 * @return the class of the file's contents (e.g. {@link java.io.InputStream} in case of an unknown file).
	 */
	Class<T> getDataType();

	/**
	 * Returns the name excluding the suffix.
	 *
	 * @return the part of the name before the suffix separator ({@code .})
	 */
	String getPrefix();

	/**
	 * Returns the suffix of the name.
	 *
	 * @return the suffix of the name
	 */
	String getSuffix();

	/**
	 * Sets the data. This method is expected to store the data to local storage (e.g. database or local file system).
	 * Any form of transformation of the data must take place in the wrapped/delegated object.
	 *
	 * @param data
	 * 		the data to set for this file
	 * @throws RepositoryFileException
	 * 		if the file can not be written to
	 * @throws RepositoryImmutableException
	 * 		if the file can only be read and not changed
	 */
	void setData(T data) throws RepositoryFileException, RepositoryImmutableException;

	/**
	 * Returns the size of the file in bytes. If this file has not a valid size return -1.
	 *
	 * @return the size of the file or -1 if the size is not determinable.
	 */
	long getSize();

	/**
	 * Returns the date of the file. Returns 0 if the date is invalid or does not exist.
	 *
	 * @return the date of where the file was last updated/edited.
	 */
	long getLastModified();

	/**
	 * Returns the parent of this object which is the {@link GeneralFolder} which this object is a
	 * child of.
	 *
	 * @return the parent
	 */
	GeneralFolder getParent();

	/**
	 * This is a service method which should be called when repository files are moved around.
	 */
	void resetLocation();
}
