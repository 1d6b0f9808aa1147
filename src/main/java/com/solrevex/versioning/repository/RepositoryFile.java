package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.DataRetrievalException;
import com.solrevex.versioning.repository.exceptions.RepositoryFileException;
import com.solrevex.versioning.repository.exceptions.RepositoryImmutableException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A file in a repository.
 *
 * Implementers MUST implement the {@link #read(InputStream)} and {@link #write(Object)} methods. They
 * MAY be non-static fields inside the repository implementation.
 *
 * @param <T>
 * 		the type of the file content
 */
public abstract class RepositoryFile<T> implements GeneralFile<T> {


	/**
	 * The name is kept exactly as given (untrimmed); prefix and suffix are always derived from it
	 * in setName.
	 */
	private String name;
	private String prefix;
	private String suffix;
	private GeneralFolder parent;
	/**
	 * Caching is off by default, so every getData call reads from the repository until a subclass
	 * enables it.
	 */
	private boolean supportsCaching = false;
	private final Class<T> dataType;
	private T data;

	private String location;

	private long size;
	private long lastModified;

	/**
	 * Constructor for a base repository file.
	 *
	 * @param name
	 * 		the full name of the file
	 * @param parent
	 * 		the parent of this file
	 * @param dataType
	 * 		the type of data this file has
	 */
	public RepositoryFile(String name, GeneralFolder parent, Class<T> dataType) {
		// Throws NullPointerException for a null or blank name before any other field is set.
		setName(name);
		this.dataType = dataType;
		// The parent must be non-null because getData, setData and getPath all go through it.
		this.parent = Objects.requireNonNull(parent);
	}

	@Override
	public String getFullName() {
		return name;
	}

	@Override
	public T getData() throws DataRetrievalException {
		// Only a non-null cached value short-circuits, so a read that returned null is repeated on
		// every call.
		if (supportsCaching && data != null) {
			return data;
		}
		final T readData;
		// The stream is closed even if read fails, unless read hands that very stream on: then
		// its consumer closes it. Any exception from load, read or close is wrapped in
		// DataRetrievalException.
		InputStream stream = null;
		try {
			stream = parent.getRepository().load(this);
			readData = read(stream);
			if (readData != stream) {
				stream.close();
			}
		} catch (Exception e) {
			IOUtils.closeQuietly(stream);
			throw new DataRetrievalException(e);
		}
		// The cache is filled only after a successful read.
		if (supportsCaching) {
			data = readData;
		}
		return readData;
	}

	@Override
	public String getPath() {
		// Cached lazily. The parent path is expected to end with the separator, e.g. "/a/" +
		// "b.txt" gives "/a/b.txt". setName and setParent clear it so it is rebuilt.
		if (location == null) {
			location = parent.getPath() + getFullName();
		}
		return location;
	}

	@Override
	public Class<T> getDataType() {
		return dataType;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getSuffix() {
		return suffix;
	}

	@Override
	public void setData(T newData) throws RepositoryFileException, RepositoryImmutableException {
		try {
			// The data is written first, then the repository is notified. The cache changes only
			// if both succeed, so a failed store leaves the old cached value.
			write(newData);
			getParent().getRepository().update(this);
			if (supportsCaching) {
				data = newData;
			}
		} catch (IOException e) {
			// Only IOException is wrapped here. RepositoryImmutableException propagates unchanged.
			throw new RepositoryFileException("store failed " + getPath(), e);
		}
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public GeneralFolder getParent() {
		return parent;
	}

	@Override
	public void resetLocation() {
		location = null;
	}

	/**
	 * Sets the size of the file, optional method.
	 *
	 * @param size
	 * 		the size of the file.
	 */
	void setSize(long size) {
		this.size = size;
	}

	/**
	 * Sets the last modification timestamp of the file, optional method.
	 *
	 * @param lastModified
	 * 		the date last modified
	 */
	void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Sets the parent of this file and resets its location.
	 *
	 * @param targetParent
	 * 		the target parent folder
	 */
	void setParent(GeneralFolder targetParent) {
		this.parent = targetParent;
		// The path depends on the parent, so the cached location must be dropped.
		resetLocation();
	}

	/**
	 * Sets the name of this file.
	 *
	 * @param name
	 *         the new name
	 */
	void setName(final String name) {
		// Rejects null or blank names with NullPointerException.
		Objects.requireNonNull(StringUtils.trimToNull(name));
		this.name = name;
		this.prefix = getPrefix(name);
		this.suffix = getSuffix(name);
		resetLocation();
	}

	/**
	 * Reads the data of type {@link T} from the given {@link InputStream}.
	 *
	 * @param is
	 * 		the stream to read from
	 * @return the data contained within the InputStream
	 * @throws IOException
	 * 		when reading fails
	 */
	protected abstract T read(InputStream is) throws IOException;

	/**
	 * Writes the given data to the {@link OutputStream}
	 *
	 * @param data
	 * 		the data to write
	 * @throws IOException
	 * 		when writing fails
	 * @throws RepositoryImmutableException
	 * 		if this file is immutable
	 */
	protected abstract void write(T data) throws IOException, RepositoryImmutableException;


	/**
	 * Set whether this file supports caching. If set to true the data will only be read once in
	 * {@link #getData()} and further calls use the cached data
	 *
	 * @param supportsCaching
	 * 		whether this file supports caching
	 */
	protected void setSupportsCaching(boolean supportsCaching) {
		this.supportsCaching = supportsCaching;
	}

	/**
	 * Get an output stream for this file which is used within {@link #write(Object)}
	 *
	 * @return an output stream.
	 * @throws FileNotFoundException
	 * 		when the file is not found
	 * @throws RepositoryImmutableException
	 * 		if this file is immutable
	 */
	protected OutputStream getOutputStream() throws FileNotFoundException, RepositoryImmutableException {
		return getParent().getRepository().getOutputStream(this);
	}

	/**
	 * Gets the suffix of an filename.
	 *
	 * @param name
	 * 		the filename
	 * @return the suffix, or an empty String if no file name extension is used
	 */
	static String getSuffix(String name) {
		// The name is trimmed before searching, and the suffix follows the last dot: "a.tar.gz"
		// gives "gz", "README" gives "", ".hidden" gives "hidden", "name." gives "".
		final String fileName = StringUtils.trimToNull(name);
		Objects.requireNonNull(fileName);
		final int index = fileName.lastIndexOf('.');
		if (index >= 0) {
			return fileName.substring(index + 1);
		} else {
			return "";
		}
	}

	/**
	 * Get the prefix of a filename.
	 *
	 * @param fileName
	 * 		the filename
	 * @return the prefix
	 */
	static String getPrefix(String fileName) {
		// Unlike getSuffix, the name is not trimmed. "a.tar.gz" gives "a.tar", ".hidden" gives ""
		// and "README" gives "README".
		Objects.requireNonNull(fileName);
		int index = fileName.lastIndexOf('.');
		if (index < 0) {
			return fileName;
		} else if (index == 0) {
			return "";
		}
		return fileName.substring(0, index);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RepositoryFile<?> that = (RepositoryFile<?>) o;
		// Equality uses the exact, case-sensitive name, the parent and the data type. Content and
		// cache are ignored, and hashCode uses the same fields.
		return name.equals(that.name) &&
				getParent().equals(that.getParent()) &&
				Objects.equals(getDataType(), that.getDataType());
	}

	@Override
	public int hashCode() {

		return Objects.hash(name, getParent(), getDataType());
	}
}
