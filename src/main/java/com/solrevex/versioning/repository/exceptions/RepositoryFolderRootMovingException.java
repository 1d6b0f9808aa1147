package com.solrevex.versioning.repository.exceptions;

/**
 * This exceptions gets thrown when a move to the root folder of a repository is requested.
 *
 */
public class RepositoryFolderRootMovingException extends GeneralRepositoryException {

}
