package com.solrevex.versioning.repository.exceptions.versioning;

/**
 * General exception in case that versioning cannot be used.
 *
 */
public class VersioningException extends Exception {

    /** key representing that the basedir of a repository does not exist / is not a directory */
    public static final String BASEDIR_NOT_A_DIRECTORY = "basedir.not_a_directory";

    /** key representing that an entry could not be loaded */
    public static final String LOADING_ERROR = "general.loading_error";

    /** key representing a git related exception */
    public static final String GIT_EXCEPTION = "git.exception";

    /**
     * The key doubles as the Throwable message, so getMessage() returns the key and not readable
     * text.
     */
    private final String key;
    /**
     * Set only by the Object constructor, where it holds reason.toString(); it stays null when a
     * Throwable cause is given.
     */
    private final String reason;

    /**
     * Constructs a new <code>VersioningException</code> with the provided <code>key</code> and <code>cause</code>. The
     * key can be either one of the known keys or localized.
     *
     * @param key
     *            either one of the constants or a localized message key only
     * @param cause
     *            the cause of this exception
     */
    public VersioningException(String key, Throwable cause) {
        // The cause is stored by Throwable, and getReason() later falls back to the cause's
        // message.
        super(key, cause);
        this.key = key;
        this.reason = null;
    }

    /**
     * Constructs a new <code>VersioningException</code> with the provided <code>key</code> and <code>reason</code>. The
     * key can be either one of the known keys or localized. The reason represents typically the cause but can also be
     * null if the cause does not exist or is not instanceof {@link Throwable}.
     *
     * @param key
     *            either one of the constants or a localized message key only
     * @param reason
     *            the reason of this exception
     */
    public VersioningException(String key, Object reason) {
        super(key);
        this.key = key;
        // The reason is stored as a string at construction, so later changes to the object are not
        // reflected. A null reason leaves getReason() to fall back to the cause, but this
        // constructor never sets a cause.
        this.reason = reason != null ? reason.toString() : null;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the reason
     */
    public String getReason() {
        // A stored reason takes precedence over the cause, so getReason() returns a string form of
        // the detail and not the key.
        if (reason != null) {
            return reason;
        } else {
            // Returns null when neither a reason nor a cause exists, or when the cause has no
            // message.
            return getCause() != null ? getCause().getMessage() : null;
        }
    }

}
