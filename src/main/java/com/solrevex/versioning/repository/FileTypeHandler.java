package com.solrevex.versioning.repository;

/**
 * Interface responsible for handling the creation of {@link RepositoryFile}s for specific file formats, i.e., those of
 * the registered suffixes.
 *
 */
public interface FileTypeHandler<T> {

	/**
	 * Returns a {@link RepositoryFile} that handles the given filename and may load/save data. This method is used as
	 * is, i.e., without any caching. See {@link RepositoryFile#getData()} for information about caching.
	 * Implementers are responsible for making sure that the returned file is located below the given parent
	 * folder.
	 *
	 * @param filename
	 *            the name of the file, never {@code null}
	 * @param parent
	 *            the folder in which the file is located. Must be equals with the {@link RepositoryFile#getParent() parent} of the returned file.
	 * @return a repository file to handle such files and data loading
	 */
	RepositoryFile<T> init(String filename, GeneralFolder parent);

	/**
	 * Returns the data summary for the given file. The default implementation returns {@code null} which should be
	 * handled by the receiver.
	 *
	 * @param repositoryFile
	 *            the file to create a data summary for
	 * @return the data summary or {@code null}
	 */
	default DataSummary createDataSummary(GeneralFile<T> repositoryFile) {
		// Returning null here means callers such as the registry must handle a missing summary.
		return null;
	}

}
