package com.solrevex.versioning.repository;

/**
 * Interface for providing basic data of some object such as number of lines, columns, missing values, etc. Extendable
 * via explicit DTOs for more complex data types.
 *
 */
public interface DataSummary {

    /**
     * Implementations should return a displayable text; the default implementation never returns
     * null but an empty string instead.
     */
    String getSummary();
}
