package com.solrevex.versioning.repository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Simple storage that uses a hash map to store values. Used for default, volatile storages.
 */
class HashMapStorage implements Storage {

	/**
	 * Keys are always stored lower-cased, so lookups are case-insensitive and "A/b" and "a/B"
	 * share one entry.
	 */
	private Map<String, DataSummary> map = new HashMap<>();

	@Override
	public boolean contains(final String objectPath) {
		// A null path is looked up as a null key, which the stored keys never are, so it yields
		// false rather than an exception.
		return map.containsKey(objectPath == null ? null : objectPath.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public DataSummary load(final String aPath) {
		// Unlike contains and remove, a null path throws a NullPointerException here.
		return map.get(aPath.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public void storeInternal(final String aPath, final DataSummary md) {
		map.put(aPath.toLowerCase(Locale.ENGLISH), md);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public void remove(final String repositoryPath) {
		map.remove(repositoryPath == null ? null : repositoryPath.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public void rename(final String oldLocation, final String newLocation) {
		// Moves the entry under the old location and, for a folder, every entry below it, so
		// renaming a folder carries along the summaries of everything below it.
		copyOrMove(oldLocation.toLowerCase(Locale.ENGLISH), newLocation.toLowerCase(Locale.ENGLISH), true);
	}

	@Override
	public void copyStartingWith(final String originalPath, final String targetPath) {
		copyOrMove(originalPath.toLowerCase(Locale.ENGLISH), targetPath.toLowerCase(Locale.ENGLISH), false);
	}

	private void copyOrMove(final String prefix, final String newPrefix, final boolean move) {
		// Iterates over a sorted copy of the keys because the loop adds and removes map entries,
		// which would break iteration over the live key set.
		for (String key : new TreeSet<>(map.keySet())) {
			// A file path matches only itself; a folder path, which ends with the separator,
			// matches everything below it.
			if (key.equals(prefix) || prefix.endsWith(RepositoryFolder.SEPARATOR) && key.startsWith(prefix)) {
				// Example: prefix "/a/", new prefix "/z/" turns key "/a/f.csv" into "/z/f.csv".
				final String newKey = newPrefix + key.substring(prefix.length());
				map.put(newKey, map.get(key));
				// A rename that changes only the case keeps the key, which must then stay.
				if (move && !newKey.equals(key)) {
					map.remove(key);
				}
			}
		}
	}
}
