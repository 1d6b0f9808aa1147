/*
 * Fallback handler whose files carry raw input streams: reading hands the stream back unchanged,
 * writing copies it into the file's output stream, and each summary just names the file's path.
 */
package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Default {@link FileTypeHandler} that allows for using the default {@link RepositoryFile} implementation.
 */
class DefaultFileTypeHandler implements FileTypeHandler<InputStream> {

	@Override
	public RepositoryFile<InputStream> init(final String filename, GeneralFolder parent) {
		return new RepositoryFile<InputStream>(filename, parent, InputStream.class) {

			@Override
			protected InputStream read(final InputStream is) {
				return is;
			}

			@Override
			protected void write(final InputStream data) throws IOException, RepositoryImmutableException {
				// Try-with-resources closes the file's output stream even when the copy fails; the
				// given input stream is not closed here.
				try (OutputStream os = getOutputStream()) {
					IOUtils.copy(data, os);
				}
			}
		};
	}

	@Override
	public DataSummary createDataSummary(GeneralFile<InputStream> repositoryFile) {
		return new DefaultDataSummary("No summary available for file " + repositoryFile.getPath());
	}
}
