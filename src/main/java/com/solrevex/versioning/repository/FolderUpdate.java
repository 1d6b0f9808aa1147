package com.solrevex.versioning.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a change of a {@link GeneralFolder}. Contains information about folders and files that were added,
 * removed or changed for the given folder. Mainly used after an update operation has completed.
 *
 */
public class FolderUpdate<F extends GeneralFolder<F>> {

	/**
	 * The lists are mutable and returned directly; whoever builds the update fills them through
	 * the getters.
	 */
	private final F folder;
	private List<F> addedFolders = new ArrayList<>();
	private List<F> removedFolders = new ArrayList<>();
	private List<GeneralFile> addedFiles = new ArrayList<>();
	private List<GeneralFile> removedFiles = new ArrayList<>();
	private List<GeneralFile> changedFiles = new ArrayList<>();

	/**
	 * Creates a new {@link FolderUpdate} representing the given folder.
	 *
	 * @param folder
	 * 		the folder to which the update refers
	 */
	public FolderUpdate(final F folder) {
		this.folder = folder;
	}

	/**
	 * Returns the update's folder.
	 *
	 * @return the folder to which all lists refer
	 */
	public F getFolder() {
		return folder;
	}

	/**
	 * Returns all added folders.
	 *
	 * @return folders that have been added since the last refresh and have not been removed/re-added since
	 */
	public List<F> getAddedFolders() {
		// Returns the live list, so changes by the caller are visible in this update.
		return addedFolders;
	}

	/**
	 * Returns all removed folders.
	 *
	 * @return folders that have been removed since the last refresh and have not been re-added since
	 */
	public List<F> getRemovedFolders() {
		return removedFolders;
	}

	/**
	 * Returns all added files.
	 *
	 * @return files that have been added since the last refresh and have not been removed/re-added since
	 */
	public List<GeneralFile> getAddedFiles() {
		return addedFiles;
	}

	/**
	 * Returns all removed files.
	 *
	 * @return files that have been removed since the last refresh and have not been re-added since
	 */
	public List<GeneralFile> getRemovedFiles() {
		return removedFiles;
	}

	/**
	 * Returns all changed files.
	 *
	 * @return files that have been changed since the last refresh and have not been removed/re-added since
	 */
	public List<GeneralFile> getChangedFiles() {
		return changedFiles;
	}
}
