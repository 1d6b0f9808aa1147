/*
 * Holds a fixed summary text and returns it, giving an empty string in place of null.
 */
package com.solrevex.versioning.repository;

public class DefaultDataSummary implements DataSummary {

    private String summary;

    public DefaultDataSummary(final String summary) {
        this.summary = summary;
    }

    @Override
    public String getSummary() {
        return summary != null ? summary : "";
    }
}
