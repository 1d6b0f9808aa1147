package com.solrevex.versioning.repository;

/** Storage that throws away all data. Used as null storage only. */
class NoStorage implements Storage {

	@Override
	public boolean contains(final String objectPath) {
		// Always false, so callers will recompute the summary each time instead of reading a
		// cached one.
		return false;
	}

	@Override
	public DataSummary load(final String aPath) {
		return null;
	}

	@Override
	public void storeInternal(final String aPath, final DataSummary md) {
		/* Do nothing */
	}

	@Override
	public void clear() {
		/* Do nothing */
	}

	@Override
	public void remove(final String repositoryPath) {
		/* Do nothing */
	}

	@Override
	public void rename(final String oldLocation, final String newLocation) {
		/* Do nothing */
	}

	@Override
	public void copyStartingWith(final String originalPath, final String targetPath) {
		/* Do nothing */
	}

}
