package com.solrevex.versioning.repository;

import com.solrevex.versioning.repository.exceptions.RepositoryFileWrongParentFolderException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Registry for {@link FileTypeHandler}s for file types that are to be associated with suffixes, i.e., file name endings.
 * <p><p> <b>Note:</b> This class uses a
 * globally shared registry map, so every initializer added to is visible from everywhere. Regardless of the parent
 * repository, each suffix can only be associated with one initializer. That way it is not possible to have different
 * repository implementations register different initializers for the same type. If you need context-dependent
 * initializers it is your responsibility to pass enough information to the initializer to create a correct repository
 * file.</p>
 *
 */
public enum FileTypeHandlerRegistry {
	/**
	 * An enum with no constants cannot be instantiated, so only the static members below are
	 * usable.
	 */
	;

	/**
	 * Internal list of file initializers. Synchronized for thread safety.
	 */
	private static final Map<String, FileTypeHandler<?>> FILE_TYPE_HANDLER_MAP = Collections.synchronizedMap(new HashMap<>());

	/** Default initializer that is used for all other file types */
	private static FileTypeHandler<?> defaultHandler = new DefaultFileTypeHandler();

	/**
	 * Registers the given initializer to uniquely handle the provided suffix. As only one
	 * {@link RepositoryFile}-producing method can be registered for each suffix, any attempts to register a second
	 * initializer cause a {@code false} return value without applying the change.
	 *
	 * @param suffix
	 *            the suffix to handle, {@code null} is treated as the empty suffix
	 * @param initializer
	 *            the file creator for the given suffix, must not be {@code null} or else this method returns {@code false}
	 * @return {@code true} if this initializer was added successfully, {@code false} if there is already an initializer
	 *         for the suffix, or {@code null} input
	 */
	public static <T> boolean register(final String suffix, final FileTypeHandler<T> initializer) {
		// A null handler is rejected up front so the map never holds null values and a lookup
		// never returns null instead of falling back to the default.
		if (initializer == null) {
			return false;
		}
		// make sure that the suffix is not set twice
		final String mySuffix = normalizeSuffix(suffix);
		// Checked and put in one call on the synchronized map, so of two threads registering the
		// same suffix at once only one succeeds.
		return FILE_TYPE_HANDLER_MAP.putIfAbsent(mySuffix, initializer) == null;
	}

	/**
	 * Removes the given pair from the initializer map. Submitted parameters must conform to those of the registration or
	 * this method returns {@code false}.
	 *
	 * @param suffix
	 *            the suffix to unregister, {@code null} is treated as the empty suffix
	 * @param handler
	 *            the initializer/handler to unregister, must not be {@code null} or else this method returns {@code
	 *            false}
	 * @return {@code true} if the pair was registered under the given suffix and thus removed, {@code false} if not
	 */
	public static <T> boolean unregister(final String suffix, final FileTypeHandler<T> handler) {
		if (handler == null) {
			return false;
		}
		// attempt to clear initializer from map
		final String mySuffix = normalizeSuffix(suffix);
		// Identity comparison: only the very instance that was registered can unregister the
		// suffix, an equal but different handler returns false. Checked and removed under the
		// map's lock, so a handler registered in between is not removed.
		synchronized (FILE_TYPE_HANDLER_MAP) {
			if (FILE_TYPE_HANDLER_MAP.containsKey(mySuffix) && FILE_TYPE_HANDLER_MAP.get(mySuffix) == handler) {
				FILE_TYPE_HANDLER_MAP.remove(mySuffix);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets a new default handler.
	 * Setting the default handler to {@code null} resets it to use the {@link DefaultFileTypeHandler}.
	 *
	 * @param handler
	 * 		the handler to use as default, {@code null} has the effect of a reset
	 */
	public static void setDefaultHandler(final FileTypeHandler<?> handler) {
		// Null resets to a fresh default instance, so defaultHandler is never null for the lookups
		// below.
		if (handler == null) {
			defaultHandler = new DefaultFileTypeHandler();
		} else {
			defaultHandler = handler;
		}
	}

	/**
	 * @return a synchronized copy of the suffixes registered for initializers
	 */
	public static Set<String> getRegisteredSuffixes() {
		// Iterating a synchronized map's key set requires holding the map's lock; copying under it
		// gives a snapshot the caller can use freely.
		synchronized (FILE_TYPE_HANDLER_MAP) {
			return new HashSet<>(FILE_TYPE_HANDLER_MAP.keySet());
		}
	}

	/**
	 * Returns a {@link RepositoryFile} that handles the given filename and may load/save data. The given file type
	 * suffix determines which method is used for creating files; unregistered suffixes use the default handler.
	 * <p> This method is
	 * used as is, i.e., without any caching. See {@link RepositoryFile#getData()} for information about caching.
	 * </p>
	 *
	 * @param filename
	 *            the name of the file; {@code null} yields {@code null}
	 * @param parent
	 *            the folder in which the file is located
	 * @return a repository file to handle such files and data loading
	 */
	static <T> RepositoryFile<T> init(final String filename, final GeneralFolder parent) {
		if (filename == null) {
			return null;
		}
		// A null parent is only rejected after the null filename check, so a null filename with a
		// null parent still yields null.
		Objects.requireNonNull(parent);

		// get the correct handler
        final String normSuffix = normalizeSuffix(RepositoryFile.getSuffix(filename));
        // The suffix is normalized the same way as on registration, so "CSV", ".csv" and " csv"
        // all find the same handler.
        final FileTypeHandler<?> fileTypeHandler = FILE_TYPE_HANDLER_MAP.getOrDefault(normSuffix, defaultHandler);

        // Unchecked cast: the caller's T is trusted to match the handler's data type; a mismatch
        // only fails later when the data is used.
        final RepositoryFile<T> repoFile = (RepositoryFile<T>) fileTypeHandler.init(filename, parent);
        // The parent paths are compared case-insensitively, so a handler returning a differently
        // cased parent is accepted.
        if (repoFile != null && !repoFile.getParent().getPath().toLowerCase(Locale.ENGLISH).equals(parent.getPath().toLowerCase(Locale.ENGLISH))) {
            try {
				// The exception is thrown and caught at once only to log a stack trace; a wrong
				// parent is reported but the file is still returned.
				throw new RepositoryFileWrongParentFolderException(repoFile.getParent().getPath());
			} catch (RepositoryFileWrongParentFolderException e) {
				LoggerFactory.getLogger(FileTypeHandlerRegistry.class).warn("Expected parent folder '" + parent + "' but found '" + repoFile.getParent() + "'", e);
            }
        }

		return repoFile;
	}

	/**
	 * Loads the data summary with the handler registered for the file's suffix, or the default handler.
	 */
	static DataSummary loadDataSummary(final GeneralFile repositoryFile) {

		// Uses the same normalized suffix lookup as init so the summary comes from the handler
		// that created the file.
		String normSuffix = normalizeSuffix(repositoryFile.getSuffix());
		final FileTypeHandler<?> fileTypeHandler = FILE_TYPE_HANDLER_MAP.getOrDefault(normSuffix, defaultHandler);
		try {
			// Any exception from a handler is logged and turned into null, so callers only ever
			// have to handle a null summary.
			return fileTypeHandler.createDataSummary(repositoryFile);
		} catch (Exception e) {
			// shouldn't occur
			LoggerFactory.getLogger(FileTypeHandlerRegistry.class)
					.warn("Could not create data summary for file '" + repositoryFile.getFullName() + "'", e);
			return null;
		}
	}

	/**
	 * Trims the suffix, makes it all-lowercase and removes a leading dot; {@code null} becomes the empty string.
	 */
	private static String normalizeSuffix(final String suffix) {
		// Only one leading dot is removed, e.g. " .TXT " becomes "txt" but "..txt" becomes ".txt".
		return suffix == null ? "" : suffix.trim().toLowerCase(Locale.ENGLISH).replaceFirst("^\\.", "");
	}

}
