/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.jgit;

import com.solrevex.git.GitRepository;
import com.solrevex.git.builder.CloneRepositoryBuilder;
import com.solrevex.git.builder.OpenRepositoryBuilder;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitRepositoryNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;

/** Opens and clones repositories with JGit. */
public final class GitBuilder {

    private GitBuilder() {
    }

    /** Opens the repository whose working tree is exactly the given directory. */
    public static OpenRepositoryBuilder open(Path dir) {
        return new OpenRepositoryBuilder() {
            @Override
            public GitRepository now() throws IOException, GitRepositoryNotFoundException {
                File gitDir = dir.resolve(Constants.DOT_GIT).toFile();
                if (!RepositoryCache.FileKey.isGitRepository(gitDir, FS.DETECTED)) {
                    throw new GitRepositoryNotFoundException("No git repository in " + dir);
                }
                Git git = new Git(new FileRepositoryBuilder().setGitDir(gitDir).setWorkTree(dir.toFile()).setMustExist(true).build());
                return new JGitRepository(git, name, email, timeZone, credentials, jwtToken);
            }
        };
    }

    /** Clones the remote at the given URL. */
    public static CloneRepositoryBuilder clone(String url) {
        return new CloneRepositoryBuilder() {
            @Override
            public GitRepository into(Path directory) throws GitException {
                return cloneInto(directory, false);
            }

            @Override
            public GitRepository lightInto(Path directory) throws GitException {
                return cloneInto(directory, true);
            }

            private GitRepository cloneInto(Path directory, boolean light) throws GitException {
                CloneCommand command = Git.cloneRepository().setURI(url).setDirectory(directory.toFile()).setNoCheckout(light);
                Git git;
                try {
                    git = JGitRepository.authorize(command, credentials, jwtToken).call();
                } catch (GitAPIException | JGitInternalException e) {
                    throw new GitException("Cloning " + url + " failed", e);
                }
                JGitRepository repository = new JGitRepository(git, name, email, timeZone, credentials, jwtToken);
                try {
                    repository.completeClone(light, createBranchOnRemote, initialCommitMessage);
                } catch (GitException e) {
                    repository.close();
                    throw e;
                }
                return repository;
            }
        };
    }
}
