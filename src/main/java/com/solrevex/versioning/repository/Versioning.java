/*
 * Extends GitRepository with one operation that takes a commit message and reports failure through
 * VersioningException.
 */
package com.solrevex.versioning.repository;

import com.solrevex.git.GitRepository;
import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

public interface Versioning extends GitRepository {

    void addAllAndCommitAndPush(final String commitMessage) throws VersioningException;
}
