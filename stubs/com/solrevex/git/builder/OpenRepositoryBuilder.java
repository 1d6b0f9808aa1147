/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.builder;

import com.solrevex.git.GitRepository;
import com.solrevex.git.exceptions.GitRepositoryNotFoundException;

import java.io.IOException;

/** Opens the repository whose working tree is a given directory. */
public abstract class OpenRepositoryBuilder extends RepositoryBuilder<OpenRepositoryBuilder> {

    /**
     * @throws GitRepositoryNotFoundException
     * 		if the directory holds no repository
     * @throws IOException
     * 		if the repository cannot be read
     */
    public abstract GitRepository now() throws IOException, GitRepositoryNotFoundException;
}
