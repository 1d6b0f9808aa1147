/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.jgit;

import com.solrevex.git.FileChanges;
import com.solrevex.git.FileRevision;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitCredentials;
import com.solrevex.git.GitRepository;
import com.solrevex.git.GitStatus;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.TempFile;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheCheckout;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.FollowFilter;
import org.eclipse.jgit.revwalk.RenameCallback;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/** A repository and its working tree, each call handed on to JGit. */
final class JGitRepository implements GitRepository {

    /** A piece of JGit work whose failures become GitExceptions. */
    private interface Work<T> {
        T run() throws IOException, GitAPIException, GitException;
    }

    private final Git git;
    private final Repository repository;
    private final String name;
    private final String email;
    private final TimeZone timeZone;
    private CredentialsProvider credentials;
    private Supplier<String> jwtToken;

    JGitRepository(Git git, String name, String email, TimeZone timeZone, GitCredentials credentials, Supplier<String> jwtToken) {
        this.git = git;
        this.repository = git.getRepository();
        this.name = name;
        this.email = email == null ? "" : email;
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
        this.credentials = credentials;
        this.jwtToken = jwtToken;
    }

    /** Hands the credentials and, over HTTP, the bearer token read now to the command's transport. */
    static <C extends TransportCommand<C, ?>> C authorize(C command, CredentialsProvider credentials, Supplier<String> jwtToken) {
        command.setCredentialsProvider(credentials);
        if (jwtToken != null) {
            command.setTransportConfigCallback(transport -> {
                if (transport instanceof TransportHttp) {
                    ((TransportHttp) transport).setAdditionalHeaders(Map.of("Authorization", "Bearer " + jwtToken.get()));
                }
            });
        }
        return command;
    }

    /**
     * After a lightweight clone, points the branch at the remote one without checking out its files;
     * where the remote has no branch yet, makes and pushes the initial commit if asked to.
     */
    void completeClone(boolean light, boolean createBranchOnRemote, String initialCommitMessage) throws GitException {
        call("Clone", () -> {
            if (repository.resolve(Constants.HEAD) != null) {
                return null;
            }
            String branch = repository.getFullBranch();
            Ref remoteBranch = repository.exactRef(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + Repository.shortenRefName(branch));
            if (light && remoteBranch != null) {
                RefUpdate update = repository.updateRef(branch);
                update.setNewObjectId(remoteBranch.getObjectId());
                update.update();
                track(branch);
            } else if (remoteBranch == null && createBranchOnRemote) {
                commit(initialCommitMessage, true);
                track(branch);
                push();
            }
            return null;
        });
    }

    @Override
    public GitRepository addAll() throws GitException {
        stage(List.of("."));
        return this;
    }

    @Override
    public GitRepository add(Iterable<Path> paths) throws GitException {
        stage(names(paths));
        return this;
    }

    @Override
    public GitCommit commit(String message) throws GitException {
        return commit(message, false);
    }

    @Override
    public GitRepository push() throws GitException {
        return call("Push", () -> {
            String branch = repository.getFullBranch();
            for (PushResult result : authorize(git.push().setRemote(Constants.DEFAULT_REMOTE_NAME).setRefSpecs(new RefSpec(branch + ":" + branch)), credentials, jwtToken).call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        throw new GitException("Push of " + branch + " rejected: " + update.getStatus());
                    }
                }
            }
            return this;
        });
    }

    @Override
    public String fetch() throws GitException {
        return call("Fetch", () -> {
            authorize(git.fetch().setRemote(Constants.DEFAULT_REMOTE_NAME), credentials, jwtToken).call();
            ObjectId tracked = trackingBranch();
            return tracked == null ? null : tracked.name();
        });
    }

    @Override
    public MergeConflict pull() throws GitException {
        return pull(Collections.emptySet(), false);
    }

    @Override
    public MergeConflict pull(MergeConflict mergeConflict) throws GitException {
        return pull(mergeConflict.getConflictingPaths(), false);
    }

    @Override
    public MergeConflict mergePull(MergeConflict mergeConflict) throws GitException {
        return pull(mergeConflict.getConflictingPaths(), true);
    }

    @Override
    public GitStatus status() throws GitException {
        return call("Status", () -> {
            Status status = git.status().call();
            return new GitStatus(status.isClean(), paths(status.getUncommittedChanges()), paths(status.getUntracked()), paths(status.getConflicting()));
        });
    }

    @Override
    public FileChanges getChangedFiles(String commitHash) throws GitException {
        return call("Diff", () -> {
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit commit = walk.parseCommit(resolve(commitHash));
                RevCommit parent = commit.getParentCount() == 0 ? null : walk.parseCommit(commit.getParent(0));
                return changes(tree(walk, parent), tree(walk, commit));
            }
        });
    }

    @Override
    public FileChanges getChangedFiles(String oldCommit, String newerCommit) throws GitException {
        return call("Diff", () -> {
            try (RevWalk walk = new RevWalk(repository)) {
                return changes(tree(walk, walk.parseCommit(resolve(oldCommit))), tree(walk, walk.parseCommit(resolve(newerCommit))));
            }
        });
    }

    @Override
    public FileChanges getChangedFilesForIndex() throws GitException {
        return call("Diff", () -> {
            try (RevWalk walk = new RevWalk(repository)) {
                ObjectId head = repository.resolve(Constants.HEAD);
                return changes(tree(walk, head == null ? null : walk.parseCommit(head)), new DirCacheIterator(repository.readDirCache()));
            }
        });
    }

    @Override
    public Stream<GitCommit> log() throws GitException {
        return call("Log", () -> commits(repository.resolve(Constants.HEAD)));
    }

    @Override
    public Stream<GitCommit> trackingBranchLog() throws GitException {
        return call("Log", () -> commits(trackingBranch()));
    }

    @Override
    public String branchName() throws GitException {
        return call("Branch", repository::getFullBranch);
    }

    @Override
    public String shortBranchName() throws GitException {
        return call("Branch", repository::getBranch);
    }

    @Override
    public String remoteTrackingBranchName() throws GitException {
        return call("Branch", this::trackingBranchName);
    }

    @Override
    public TrackingStatus branchTrackingStatus() throws GitException {
        return call("Tracking status", () -> {
            BranchTrackingStatus status = BranchTrackingStatus.of(repository, repository.getBranch());
            return status == null ? null : new TrackingStatus(status.getAheadCount(), status.getBehindCount());
        });
    }

    @Override
    public TrackingStatus fetchAndGetBranchTrackingStatus() throws GitException {
        fetch();
        return branchTrackingStatus();
    }

    @Override
    public Path getPath() {
        return repository.getWorkTree().toPath();
    }

    @Override
    public Path getFile(Path path) {
        return getPath().resolve(path);
    }

    @Override
    public long getFileSize(Path path) throws IOException {
        return Files.size(getFile(path));
    }

    @Override
    public InputStream peek(Path path) throws GitIOException {
        try {
            return blob(path, Constants.HEAD).openStream();
        } catch (IOException e) {
            throw new GitIOException("Reading " + path + " failed", e);
        }
    }

    @Override
    public ReadableByteChannel peekAsChannel(Path path) throws GitIOException {
        return Channels.newChannel(peek(path));
    }

    @Override
    public TempFile getFile(Path path, String commitHash) throws GitException {
        return call("Reading " + path, () -> {
            ObjectLoader blob = blob(path, commitHash);
            TempFile file = new TempFile(Files.createTempFile("git", "-" + path.getFileName()));
            try (OutputStream out = Files.newOutputStream(file.getPath())) {
                blob.copyTo(out);
            }
            return file;
        });
    }

    @Override
    public Stream<FileRevision> followFile(Path path) throws GitException {
        return call("Log of " + path, () -> {
            ObjectId head = repository.resolve(Constants.HEAD);
            List<FileRevision> revisions = new ArrayList<>();
            if (head == null) {
                return revisions.stream();
            }
            // The callback fires while the walk looks at the commit that renamed the file, so that
            // commit still holds the path followed before it.
            String[] followed = {path.toString()};
            FollowFilter filter = FollowFilter.create(followed[0], repository.getConfig().get(DiffConfig.KEY));
            filter.setRenameCallback(new RenameCallback() {
                @Override
                public void renamed(DiffEntry entry) {
                    followed[0] = entry.getOldPath();
                }
            });
            try (RevWalk walk = new RevWalk(repository)) {
                walk.setRewriteParents(false);
                walk.setTreeFilter(filter);
                walk.markStart(walk.parseCommit(head));
                String pathInCommit = followed[0];
                for (RevCommit commit = walk.next(); commit != null; commit = walk.next()) {
                    revisions.add(new FileRevision(toCommit(commit), Paths.get(pathInCommit)));
                    pathInCommit = followed[0];
                }
            }
            return revisions.stream();
        });
    }

    @Override
    public void calculateDiffString(OutputStream outputStream, Path path, String commitBefore, String commitAfter) throws GitException {
        call("Diff of " + path, () -> {
            try (DiffFormatter formatter = new DiffFormatter(outputStream)) {
                formatter.setRepository(repository);
                formatter.setPathFilter(PathFilter.create(path.toString()));
                formatter.format(resolve(commitBefore), resolve(commitAfter));
                formatter.flush();
            }
            return null;
        });
    }

    @Override
    public GitRepository reset(Iterable<Path> paths) throws GitException {
        ResetCommand reset = git.reset();
        names(paths).forEach(reset::addPath);
        return call("Reset", () -> {
            reset.call();
            return this;
        });
    }

    @Override
    public GitRepository resetAll() throws GitException {
        return call("Reset", () -> {
            git.reset().call();
            return this;
        });
    }

    @Override
    public GitRepository checkout(Iterable<Path> paths) throws GitException {
        return call("Checkout", () -> {
            git.checkout().addPaths(names(paths)).call();
            return this;
        });
    }

    @Override
    public GitRepository checkoutAll() throws GitException {
        return call("Checkout", () -> {
            git.checkout().setAllPaths(true).call();
            return this;
        });
    }

    @Override
    public GitRepository clean() throws GitException {
        return call("Clean", () -> {
            git.clean().setCleanDirectories(true).call();
            return this;
        });
    }

    @Override
    public GitRepository resetHardAndClean() throws GitException {
        resetHard(Constants.HEAD);
        return clean();
    }

    @Override
    public GitRepository checkout(String target) {
        try {
            git.checkout().setName(target).call();
            return this;
        } catch (GitAPIException e) {
            throw new IllegalStateException("Checkout of " + target + " failed", e);
        }
    }

    @Override
    public GitRepository resetHard(String ref) throws GitException {
        return call("Reset", () -> {
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
            return this;
        });
    }

    @Override
    public GitRepository revertTo(String commitHash) throws GitException {
        return call("Revert", () -> {
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit commit = walk.parseCommit(resolve(commitHash));
                DirCache index = repository.lockDirCache();
                try {
                    DirCacheCheckout checkout = new DirCacheCheckout(repository, index, commit.getTree());
                    checkout.setFailOnConflict(false);
                    checkout.checkout();
                } finally {
                    index.unlock();
                }
            }
            return this;
        });
    }

    @Override
    public GitRepository deleteFiles(Iterable<Path> paths) throws GitException {
        return call("Delete", () -> {
            for (Path path : paths) {
                Files.deleteIfExists(getFile(path));
            }
            return this;
        });
    }

    @Override
    public GitRepository remove(Iterable<Path> paths) throws GitException {
        return call("Remove", () -> {
            org.eclipse.jgit.api.RmCommand remove = git.rm();
            names(paths).forEach(remove::addFilepattern);
            remove.call();
            return this;
        });
    }

    @Override
    public void setCredentials(String username, char[] password) {
        setCredentials(new GitCredentials(username, password));
    }

    @Override
    public void setCredentials(GitCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setJwtToken(Supplier<String> jwtToken) {
        this.jwtToken = jwtToken;
    }

    @Override
    public void close() {
        git.close();
    }

    /// ---- private helper methods ----

    private <T> T call(String what, Work<T> work) throws GitException {
        try {
            return work.run();
        } catch (IOException e) {
            throw new GitIOException(what + " failed", e);
        } catch (GitAPIException | JGitInternalException e) {
            throw new GitException(what + " failed", e);
        }
    }

    private void stage(Collection<String> patterns) throws GitException {
        AddCommand add = git.add();
        AddCommand update = git.add().setUpdate(true);
        patterns.forEach(pattern -> {
            add.addFilepattern(pattern);
            update.addFilepattern(pattern);
        });
        call("Add", () -> {
            add.call();
            return update.call();
        });
    }

    private GitCommit commit(String message, boolean allowEmpty) throws GitException {
        if (!allowEmpty && getChangedFilesForIndex().isClean()) {
            return null;
        }
        PersonIdent identity = new PersonIdent(name, email, Instant.now(), timeZone.toZoneId());
        return call("Commit", () -> toCommit(git.commit().setMessage(message).setAuthor(identity).setCommitter(identity)
                .setAllowEmpty(true).setSign(false).call()));
    }

    /**
     * Fetches, then merges the remote-tracking branch. The merge is first tried in memory, so a
     * conflict on a path that is not to be settled leaves everything local as it was. Conflicts on
     * the settled paths take the local (keepOurs) or the remote version.
     */
    private MergeConflict pull(Set<Path> settled, boolean keepOurs) throws GitException {
        fetch();
        return call("Pull", () -> {
            ObjectId tracked = trackingBranch();
            if (tracked == null) {
                return null;
            }
            ObjectId head = repository.resolve(Constants.HEAD);
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit theirs = walk.parseCommit(tracked);
                RevCommit ours = head == null ? null : walk.parseCommit(head);
                if (ours == null || walk.isMergedInto(ours, theirs)) {
                    merge(theirs, FastForwardMode.FF_ONLY);
                    return null;
                }
                if (walk.isMergedInto(theirs, ours)) {
                    return null;
                }
                ResolveMerger trial = (ResolveMerger) MergeStrategy.RECURSIVE.newMerger(repository, true);
                if (!trial.merge(ours, theirs)) {
                    Set<Path> conflicting = paths(trial.getUnmergedPaths());
                    if (!settled.containsAll(conflicting)) {
                        return new MergeConflict(conflicting);
                    }
                }
                MergeResult result = merge(theirs, FastForwardMode.NO_FF);
                if (result.getConflicts() != null) {
                    for (String path : result.getConflicts().keySet()) {
                        git.checkout().setStage(keepOurs ? CheckoutCommand.Stage.OURS : CheckoutCommand.Stage.THEIRS).addPath(path).call();
                        git.add().addFilepattern(path).call();
                    }
                }
                String message = repository.readMergeCommitMsg();
                commit(message != null ? message : "Merge " + Repository.shortenRefName(trackingBranchName()), true);
                return null;
            }
        });
    }

    private MergeResult merge(RevCommit theirs, FastForwardMode mode) throws GitAPIException, GitException {
        MergeResult result = git.merge().include(theirs).setFastForward(mode).setCommit(false).setStrategy(MergeStrategy.RECURSIVE).call();
        if (!result.getMergeStatus().isSuccessful() && result.getMergeStatus() != MergeResult.MergeStatus.CONFLICTING) {
            throw new GitException("Merge failed: " + result.getMergeStatus());
        }
        return result;
    }

    private void track(String branch) throws IOException {
        StoredConfig config = repository.getConfig();
        String shortName = Repository.shortenRefName(branch);
        config.setString(ConfigConstants.CONFIG_BRANCH_SECTION, shortName, ConfigConstants.CONFIG_KEY_REMOTE, Constants.DEFAULT_REMOTE_NAME);
        config.setString(ConfigConstants.CONFIG_BRANCH_SECTION, shortName, ConfigConstants.CONFIG_KEY_MERGE, branch);
        config.save();
    }

    private String trackingBranchName() throws IOException {
        return new BranchConfig(repository.getConfig(), repository.getBranch()).getRemoteTrackingBranch();
    }

    private ObjectId trackingBranch() throws IOException {
        String tracking = trackingBranchName();
        Ref ref = tracking == null ? null : repository.exactRef(tracking);
        return ref == null ? null : ref.getObjectId();
    }

    private ObjectId resolve(String revision) throws IOException, GitException {
        if (revision == null) {
            return null;
        }
        ObjectId id = repository.resolve(revision);
        if (id == null) {
            throw new GitException("Unknown revision " + revision);
        }
        return id;
    }

    private ObjectLoader blob(Path path, String revision) throws IOException {
        ObjectId commit = repository.resolve(revision);
        if (commit == null) {
            throw new IOException("Unknown revision " + revision);
        }
        try (RevWalk walk = new RevWalk(repository);
             TreeWalk file = TreeWalk.forPath(repository, path.toString(), walk.parseCommit(commit).getTree())) {
            if (file == null) {
                throw new IOException("No " + path + " in " + revision);
            }
            return repository.open(file.getObjectId(0), Constants.OBJ_BLOB);
        }
    }

    private AbstractTreeIterator tree(RevWalk walk, RevCommit commit) throws IOException {
        if (commit == null) {
            return new EmptyTreeIterator();
        }
        ObjectReader reader = walk.getObjectReader();
        return new CanonicalTreeParser(null, reader, commit.getTree());
    }

    private FileChanges changes(AbstractTreeIterator before, AbstractTreeIterator after) throws IOException {
        FileChanges changes = new FileChanges();
        try (TreeWalk walk = new TreeWalk(repository)) {
            walk.setRecursive(true);
            walk.addTree(before);
            walk.addTree(after);
            RenameDetector renames = new RenameDetector(repository);
            renames.addAll(DiffEntry.scan(walk));
            for (DiffEntry entry : renames.compute()) {
                switch (entry.getChangeType()) {
                    case ADD:
                        changes.getAdded().add(Paths.get(entry.getNewPath()));
                        break;
                    case MODIFY:
                        changes.getModified().add(Paths.get(entry.getNewPath()));
                        break;
                    case DELETE:
                        changes.getRemoved().add(Paths.get(entry.getOldPath()));
                        break;
                    case RENAME:
                        changes.getRenamed().add(new FileChanges.PathPair(Paths.get(entry.getOldPath()), Paths.get(entry.getNewPath())));
                        break;
                    default:
                        changes.getCopied().add(new FileChanges.PathPair(Paths.get(entry.getOldPath()), Paths.get(entry.getNewPath())));
                }
            }
        }
        return changes;
    }

    private Stream<GitCommit> commits(ObjectId start) throws IOException {
        List<GitCommit> commits = new ArrayList<>();
        if (start != null) {
            try (RevWalk walk = new RevWalk(repository)) {
                walk.markStart(walk.parseCommit(start));
                walk.forEach(commit -> commits.add(toCommit(commit)));
            }
        }
        return commits.stream();
    }

    private static GitCommit toCommit(RevCommit commit) {
        return new GitCommit(commit.getName(), commit.getFullMessage(), commit.getAuthorIdent().getName(), commit.getAuthorIdent().getWhenAsInstant().toEpochMilli());
    }

    private static List<String> names(Iterable<Path> paths) {
        return StreamSupport.stream(paths.spliterator(), false).map(Path::toString).collect(Collectors.toList());
    }

    private static Set<Path> paths(Collection<String> names) {
        return names.stream().map(Paths::get).collect(Collectors.toSet());
    }
}
