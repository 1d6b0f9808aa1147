/*
 * Keeps this repository's change listeners and relays each event to them: every package-private
 * notify method calls the matching listener method on each registered listener. The list is
 * copy-on-write, so listeners may be added or removed while an event is delivered, and each call
 * iterates over a snapshot taken when it starts.
 */
package com.solrevex.versioning.repository;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link GeneralRepository} implementation with notification
 *
 */
public abstract class NotifyingRepository<I extends InputStream, O extends OutputStream, F extends GeneralFolder<F>> implements GeneralRepository<I, O, F> {
	private static final Logger LOGGER = LoggerFactory.getLogger(NotifyingRepository.class);

	// listener failures are logged so that the remaining listeners are still notified
	private List<RepositoryChangeListener<F>> listeners = new CopyOnWriteArrayList<RepositoryChangeListener<F>>() {
		@Override
		public void forEach(Consumer action) {
			// Only Exception is caught here, so an Error thrown by a listener still ends the loop
			// and reaches the caller of the notify method.
			super.forEach(item -> {
				try {
					action.accept(item);
				} catch (Exception e) {
					LOGGER.error("Listener failed during call", e);
				}
			});
		}
	};

	@Override
	public void addChangeListener(final RepositoryChangeListener<F> changeListener) {
		// Skips a listener already present by equals, so each registered listener gets every event
		// only once and a single remove fully unregisters it.
		if (!listeners.contains(changeListener)) {
			listeners.add(changeListener);
		}
	}

	@Override
	public void removeChangeListener(final RepositoryChangeListener<F> changeListener) {
		listeners.remove(changeListener);
	}


	void notifyFileAdded(final GeneralFile file) {
		listeners.forEach(l -> l.fileAdded(file));
	}

	void notifyFileChanged(final GeneralFile file) {
		listeners.forEach(l -> l.fileChanged(file));
	}

	void notifyFileMoved(final GeneralFile file, final F formerParent, final String formerName) {
		listeners.forEach(l -> l.fileMoved(file, formerParent, formerName));
	}

	void notifyFileRenamed(final GeneralFile file, final String formerName) {
		listeners.forEach(l -> l.fileRenamed(file, formerName));
	}

	void notifyFileDeleted(final String filename, final F formerParent) {
		listeners.forEach(l -> l.fileDeleted(filename, formerParent));
	}

	void notifyFolderAdded(final F folder) {
		listeners.forEach(l -> l.folderAdded(folder));
	}

	void notifyFolderMoved(final F folder, final F formerParent) {
		listeners.forEach(l -> l.folderMoved(folder, formerParent));
	}

	void notifyFolderRenamed(final F folder, final String formerName) {
		listeners.forEach(l -> l.folderRenamed(folder, formerName));
	}

	/**
	 * Overload for a move that also changed the folder's name, so listeners receive the former
	 * name too.
	 */
	void notifyFolderMoved(final F folder, final F formerParent, final String formerName) {
		listeners.forEach(l -> l.folderMoved(folder, formerParent, formerName));
	}

	void notifyFolderDeleted(final F folder, final F formerParent) {
		listeners.forEach(l -> l.folderDeleted(folder, formerParent));
	}
}
