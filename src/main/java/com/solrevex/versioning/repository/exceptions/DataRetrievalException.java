package com.solrevex.versioning.repository.exceptions;

/**
 * Gets thrown if a data retrieval fails.
 *
 */
public class DataRetrievalException extends RepositoryFileException {

    /**
     * Wraps only a cause, so the message is derived from that cause by the standard Throwable
     * rules.
     */
    public DataRetrievalException(Throwable cause) {
        super(cause);

    }

}
