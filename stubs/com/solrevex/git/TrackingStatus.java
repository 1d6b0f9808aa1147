/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git;

/** How far the current branch stands from its remote-tracking branch. */
public final class TrackingStatus {

    private final int aheadCount;
    private final int behindCount;

    public TrackingStatus(int aheadCount, int behindCount) {
        this.aheadCount = aheadCount;
        this.behindCount = behindCount;
    }

    public int getAheadCount() {
        return aheadCount;
    }

    public int getBehindCount() {
        return behindCount;
    }
}
