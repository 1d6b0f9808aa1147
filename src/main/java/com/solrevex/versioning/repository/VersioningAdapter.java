/*
 * Wraps a GitRepository, delegating versioning operations to it and reporting working-tree changes
 * to registered FileChangeListeners. Calls that name their paths (add, remove, deleteFiles) send
 * one event per path. Calls that rewrite the tree wholesale (resets, checkouts, clean, revertTo,
 * resetHard) send a general refresh instead. Pulls are diffed against lastCommitHash, the head
 * hash remembered from construction or from the last commit or conflict-free pull, so commit and
 * the pull variants share that field. Constructors and addAllAndCommitAndPush turn Git failures
 * into VersioningException; the other methods let GitException through.
 */
package com.solrevex.versioning.repository;

import com.solrevex.git.FileChanges;
import com.solrevex.git.FileRevision;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitCredentials;
import com.solrevex.git.GitRepository;
import com.solrevex.git.GitStatus;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.TempFile;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.builder.CloneRepositoryBuilder;
import com.solrevex.git.builder.OpenRepositoryBuilder;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;
import com.solrevex.git.exceptions.GitRepositoryNotFoundException;
import com.solrevex.git.jgit.GitBuilder;
import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/** This class implements the {@link Versioning} interface and offers versioning to SolreVex by delegating to Git. The delegation requires translation between
 * {@link com.solrevex.versioning.repository.exceptions.versioning.VersioningException} and {@link com.solrevex.git.exceptions.GitException}.
 * Furthermore, it implements change notifications.
 */
public class VersioningAdapter implements Versioning {

	/**
	 * Assigned exactly once by either constructor; every repository call goes through it.
	 */
	private final GitRepository git;
	/**
	 * A copy-on-write list lets notification loops iterate a snapshot, so a listener may add or
	 * remove listeners from inside a callback without a ConcurrentModificationException.
	 */
	private List<FileChangeListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Baseline for the next pull diff; stays null when no head could be read, e.g. for an empty
	 * log.
	 */
	private String lastCommitHash;

	/**
	 * Clones from a remote repository into the supplied base directory. If lightweight is
	 * {@code true}, then clones without checking out all files immediately.
	 *
	 * @param baseDir
	 * 		the directory to clone into
	 * @param repositoryUrl
	 * 		the remote repository's URL to clone from
	 * @param repoUser
	 * 		the user to use with the repository
	 * @param lightweight
	 * 		whether or not to clone lightweight, i.e. without checking out all files
	 * @throws VersioningException
	 * 		if the base directory is not a directory or cloning fails
	 */
	VersioningAdapter(Path baseDir, URL repositoryUrl, RepositoryUser repoUser, boolean lightweight) throws VersioningException {
		// Rejects a null, missing or non-directory base directory before any clone work starts.
		if (baseDir == null || !baseDir.toFile().exists() || !baseDir.toFile().isDirectory()) {
			throw new VersioningException(VersioningException.BASEDIR_NOT_A_DIRECTORY, baseDir);
		}
		CloneRepositoryBuilder cloneBuilder = GitBuilder.clone(repositoryUrl.toString());
		// The builder also receives the user's name, e-mail and time zone, plus the message for
		// the initial commit.
		cloneBuilder.createBranchOnRemoteIfNotYetExists(true);
		cloneBuilder.setName(repoUser.getUsername());
		cloneBuilder.setEmail(repoUser.getEmail());
		cloneBuilder.setTimeZone(repoUser.getTimeZone());
		cloneBuilder.setInitialCommitMessage("Initial project setup. Contains no files.");
		// With no authenticator, no authentication is set on the builder; an auth type other than
		// JWT or CREDENTIALS falls to the default branch and also sets none.
		RepositoryAuthenticator repoAuth = repoUser.getAuthenticator();
		if (repoAuth != null) {
			switch (repoAuth.getAuthType()){
				case JWT:
					cloneBuilder.withJwtToken(repoAuth.getJwt());
					break;
				case CREDENTIALS:
					cloneBuilder.withCredentials(repoAuth.getUser(), repoAuth.getPass());
					break;
				default:
					break;
			}
		}
		try {
			// Lightweight clones go through lightInto, which skips checking out all files
			// immediately; otherwise a full clone into baseDir.
			if (lightweight) {
				git = cloneBuilder.lightInto(baseDir);
			} else {
				git = cloneBuilder.into(baseDir);
			}
		} catch (GitException e) {
			// Keeps the Git message as the versioning message, with the GitException as cause.
			throw new VersioningException(e.getMessage(), e);
		}
		// A failure to read the head is deliberately swallowed: the clone already succeeded, and
		// lastCommitHash merely stays null.
		try {
			lastCommitHash = getCommitIdUnsafe();
		} catch (GitException e) {
			// do nothing
		}
	}

	/**
	 * Creates a wrapper around the git repository located within the supplied base directory.
	 *
	 * @param baseDir
	 * 		the base directory of the Git repository
	 * @param repoUser
	 * 		the repo user to use with the repository
	 * @throws VersioningException
	 * 		if no valid git repository could be found in the supplied location
	 */
	VersioningAdapter(Path baseDir, RepositoryUser repoUser) throws VersioningException {
		if (baseDir == null || !baseDir.toFile().exists() || !baseDir.toFile().isDirectory()) {
			throw new VersioningException(VersioningException.BASEDIR_NOT_A_DIRECTORY, baseDir);
		}
		// Same identity and authentication setup as the cloning constructor, but the repository is
		// opened in place; opening only happens in now().
		final OpenRepositoryBuilder openBuilder = GitBuilder.open(baseDir);
		openBuilder.setName(repoUser.getUsername());
		openBuilder.setEmail(repoUser.getEmail());
		openBuilder.setTimeZone(repoUser.getTimeZone());
		try {
			RepositoryAuthenticator repoAuth = repoUser.getAuthenticator();
			if (repoAuth != null) {
				switch (repoAuth.getAuthType()){
					case JWT:
						openBuilder.withJwtToken(repoAuth.getJwt());
						break;
					case CREDENTIALS:
						openBuilder.withCredentials(repoAuth.getUser(), repoAuth.getPass());
						break;
					default:
						break;
				}
			}
			// IOException or a missing repository both surface as LOADING_ERROR.
			git = openBuilder.now();
		} catch (IOException | GitRepositoryNotFoundException e) {
			throw new VersioningException(VersioningException.LOADING_ERROR, e);
		}
		try {
			lastCommitHash = getCommitIdUnsafe();
		} catch (GitException e) {
			// do nothing
		}
	}

	@Override
	public void addAllAndCommitAndPush(String message) throws VersioningException {
		// Runs add, commit and push in that order; a GitException at any step becomes
		// GIT_EXCEPTION, and earlier steps are not undone.
		try {
			addAll();
			GitCommit commit = commit(message);
			// A null commit leaves lastCommitHash as it was, and the push still runs.
			if (commit != null) {
				lastCommitHash = commit.getCommitHash();
			}
			push();
		} catch (GitException e) {
			throw new VersioningException(VersioningException.GIT_EXCEPTION, e);
		}
	}

	@Override
	public GitRepository addAll() throws GitException {
		// Returns the adapter rather than the wrapped repository, so chained calls keep sending
		// notifications; addAll itself sends none.
		git.addAll();
		return this;
	}

	@Override
	public String fetch() throws GitException {
		return git.fetch();
	}

	@Override
	public GitStatus status() throws GitException {
		return git.status();
	}

	@Override
	public FileChanges getChangedFiles(final String commitHash) throws GitException {
		return git.getChangedFiles(commitHash);
	}

	@Override
	public FileChanges getChangedFilesForIndex() throws GitException {
		return git.getChangedFilesForIndex();
	}

	@Override
	public MergeConflict pull() throws GitException {
		// On a conflict-free pull, listeners are told which files the pull changed.
		MergeConflict conflict = git.pull();
		consumePullResult(conflict);
		return conflict;
	}

	@Override
	public MergeConflict pull(final MergeConflict mergeConflict) throws GitException {
		// Same as pull(), but continues from an earlier conflict.
		MergeConflict conflict = git.pull(mergeConflict);
		consumePullResult(conflict);
		return conflict;
	}

	@Override
	public MergeConflict mergePull(final MergeConflict mergeConflict) throws GitException {
		MergeConflict conflict = git.mergePull(mergeConflict);
		consumePullResult(conflict);
		return conflict;
	}

	@Override
	public GitCommit commit(String message) throws GitException {
		// Advancing lastCommitHash here makes the next pull diff start at this commit, so locally
		// committed files are not reported again as incoming changes.
		GitCommit commit = git.commit(message);
		if (commit != null) {
			this.lastCommitHash = commit.getCommitHash();
		}
		return commit;
	}

	@Override
	public GitRepository push() throws GitException {
		git.push();
		return this;
	}

	@Override
	public Path getPath() {
		return git.getPath();
	}

	@Override
	public void close() {
		git.close();
	}

	@Override
	public ReadableByteChannel peekAsChannel(final Path path) throws GitIOException {
		return git.peekAsChannel(path);
	}

	@Override
	public TrackingStatus fetchAndGetBranchTrackingStatus() throws GitException {
		return git.fetchAndGetBranchTrackingStatus();
	}

	@Override
	public GitRepository resetAll() throws GitException {
		// The affected files are not known here, so listeners get a general refresh rather than
		// per-file events.
		git.resetAll();
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public GitRepository checkoutAll() throws GitException {
		git.checkoutAll();
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public GitRepository resetHardAndClean() throws GitException {
		git.resetHardAndClean();
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public Path getFile(final Path path) {
		return git.getFile(path);
	}

	@Override
	public long getFileSize(Path path) throws IOException {
		return git.getFileSize(path);
	}

	@Override
	public InputStream peek(Path path) throws GitIOException {
		return git.peek(path);
	}

	@Override
	public GitRepository deleteFiles(Iterable<Path> paths) throws GitException {
		git.deleteFiles(paths);
		// Events go out only after the Git call returns; if it throws, none are sent. The Iterable
		// is traversed twice, so it must be re-iterable, or no events are sent.
		paths.forEach(this::notifyFileRemoved);
		return this;
	}

	@Override
	public GitRepository add(final Iterable<Path> files) throws GitException {
		git.add(files);
		// Each path is reported as added, whether or not it was already tracked.
		files.forEach(this::notifyFileAdded);
		return this;
	}

	@Override
	public GitRepository remove(final Iterable<Path> filePaths) throws GitException {
		git.remove(filePaths);
		filePaths.forEach(this::notifyFileRemoved);
		return this;
	}

	@Override
	public GitRepository reset(final Iterable<Path> filePaths) throws GitException {
		// A per-path reset still triggers a general refresh rather than per-path events.
		git.reset(filePaths);
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public TrackingStatus branchTrackingStatus() throws GitException {
		return git.branchTrackingStatus();
	}

	@Override
	public GitRepository clean() throws GitException {
		git.clean();
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public GitRepository checkout(final Iterable<Path> paths) throws GitException {
		git.checkout(paths);
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public String branchName() throws GitException {
		return git.branchName();
	}

	@Override
	public String shortBranchName() throws GitException {
		return git.shortBranchName();
	}

	@Override
	public String remoteTrackingBranchName() throws GitException {
		return git.remoteTrackingBranchName();
	}

	@Override
	public Stream<GitCommit> log() throws GitException {
		return git.log();
	}

	@Override
	public Stream<GitCommit> trackingBranchLog() throws GitException {
		return git.trackingBranchLog();
	}

	@Override
	public GitRepository checkout(final String target) {
		// Unlike most methods here, this declares no checked exception.
		git.checkout(target);
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public Stream<FileRevision> followFile(final Path path) throws GitException {
		return git.followFile(path);
	}

	@Override
	public TempFile getFile(final Path path, final String commit) throws GitException {
		return git.getFile(path, commit);
	}

	@Override
	public void calculateDiffString(final OutputStream outputStream, final Path path, final String commitBefore, final String commitAfter) throws GitException {
		git.calculateDiffString(outputStream, path, commitBefore, commitAfter);
	}

	@Override
	public GitRepository revertTo(final String commitHash) throws GitException {
		git.revertTo(commitHash);
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public GitRepository resetHard(final String ref) throws GitException {
		git.resetHard(ref);
		notifyNeedsRefreshing();
		return this;
	}

	@Override
	public void setCredentials(final String username, final char[] password) {
		git.setCredentials(username, password);
	}

	@Override
	public FileChanges getChangedFiles(String oldCommit, String newerCommit) throws GitException {
		// Both hashes give the range diff. With only one, that single commit's changes are used.
		// Both null yields null, which notifyChangedFiles ignores. Example: lastCommitHash null
		// and the head after the pull is X, so the changes of commit X alone are reported.
		if (oldCommit != null && newerCommit != null) {
			return git.getChangedFiles(oldCommit, newerCommit);
		} else if (newerCommit != null) {
			return getChangedFiles(newerCommit);
		} else if (oldCommit != null) {
			return getChangedFiles(oldCommit);
		}
		return null;
	}

	@Override
	public void setCredentials(GitCredentials gitCredentials) {
		git.setCredentials(gitCredentials);
	}

	@Override
	public void setJwtToken(final Supplier<String> jwtToken) {
		git.setJwtToken(jwtToken);
	}

	/** Adds a {@link FileChangeListener} to the instance so it will be notified of changes in the repository.
	 *
	 * @param fileChangeListener
	 * 		the listener to add
	 */
	void addFileChangeListener(final FileChangeListener fileChangeListener) {
		// Skips listeners already present (by equals), so each listener receives an event once.
		if (!listeners.contains(fileChangeListener)) {
			listeners.add(fileChangeListener);
		}
	}

	/** Removes the given {@link FileChangeListener} from the instance so it will no longer be notified of changes in the repository.
	 *
	 * @param fileChangeListener
	 * 		the listener to remove
	 */
	void removeFileChangeListener(final FileChangeListener fileChangeListener) {
		// Removing a listener that was never added leaves the list unchanged.
		listeners.remove(fileChangeListener);
	}

	/**
	 * Non-throwing variant for use after a pull: a log failure is logged as a warning and gives
	 * null.
	 */
	private String getCommitId() {
			try {
				return getCommitIdUnsafe();
			} catch (GitException e) {
				LoggerFactory.getLogger(VersioningAdapter.class).warn("Git log access failed", e);
			}
			return null;
	}

	private String getCommitIdUnsafe() throws GitException {
		// Takes the hash of the first commit from git.log() as the head; an empty log gives null.
		return git.log().findFirst().map(GitCommit::getCommitHash).orElse(null);
	}

	/**
	 * After a conflict, lastCommitHash is left alone, so the next successful pull reports
	 * everything since the same baseline.
	 */
	private void consumePullResult(MergeConflict conflict) throws GitException {
		// Only send changed notifications if the pull did not cause a merge conflict
		if (conflict == null) {
			String commitHash = getCommitId();
			FileChanges changedFiles = getChangedFiles(lastCommitHash, commitHash);
			// The baseline moves before listeners run; if the head could not be read, it becomes
			// null.
			lastCommitHash = commitHash;
			notifyChangedFiles(changedFiles);
		}
	}

	private void notifyChangedFiles(FileChanges changedFiles) {
		// Nothing is sent for a null or clean change set.
		if (changedFiles == null || changedFiles.isClean()) {
			return;
		}
		changedFiles.getAdded().forEach(this::notifyFileAdded);
		// A copy leaves its source in place, so only the new path is reported, as an addition.
		changedFiles.getCopied().forEach(c -> notifyFileAdded(c.getNewPath()));
		changedFiles.getModified().forEach(this::notifyFileChanged);
		// Renames carry both paths so listeners can move their state rather than drop and re-add
		// it.
		changedFiles.getRenamed().forEach(this::notifyFileRenamed);
		changedFiles.getRemoved().forEach(this::notifyFileRemoved);
	}

	private void notifyNeedsRefreshing() {
		// Used when the exact set of affected files is unknown.
		listeners.forEach(FileChangeListener::notifyChange);
	}

	private void notifyFileRenamed(FileChanges.PathPair pair) {
		listeners.forEach(l -> l.fileRenamed(pair.getOldPath(), pair.getNewPath()));
	}

	private void notifyFileChanged(final Path path) {
		listeners.forEach(l -> l.fileChanged(path));
	}

	private void notifyFileAdded(final Path path) {
		listeners.forEach(l -> l.fileAdded(path));
	}

	private void notifyFileRemoved(final Path path) {
		listeners.forEach(l -> l.fileRemoved(path));
	}

	/**
	 * Determines whether the supplied path contains a versioned project.
	 *
	 * @param baseDir
	 * 		the supplied base directory to check for a versioned project
	 * @return whether or not the supplied base directory contains a versioned project
	 */
	static boolean isVersioned(Path baseDir) {
		// Returns false for a null, missing or non-directory path instead of throwing.
		if (baseDir == null || !baseDir.toFile().exists() || !baseDir.toFile().isDirectory()) {
			return false;
		}
		final OpenRepositoryBuilder open = GitBuilder.open(baseDir);
		// Opens the repository only to prove it exists; try-with-resources closes it at once. Only
		// IOException or a not-found error yields false; other exceptions propagate.
		try (GitRepository repo = open.now()) {
			return true;
		} catch (IOException | GitRepositoryNotFoundException e) {
			return false;
		}
	}



}
