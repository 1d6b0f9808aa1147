package com.solrevex.versioning.repository;

import java.util.Objects;
import java.util.TimeZone;

/**
 * A user of the repository service.
 *
 */
public class RepositoryUser {

	/**
	 * The authenticator for this user.
	 */
	private final RepositoryAuthenticator authenticator;

	/**
	 * Username.
	 */
	private final String username;

	/**
	 * Email of the user, may be null
	 */
	private final String email;

	/**
	 * Time zone of the user.
	 */
	private final TimeZone timeZone;

	/**
	 * Constructor for an object that represents a User.
	 *
	 * @param username      the username
	 * @param email
	 * 		the email address, optional.
	 * @param timeZone
	 * 		the timezone of the user
	 * @param authenticator the authenticator for this user
	 */
	public RepositoryUser(final String username, final String email, final TimeZone timeZone,
						  final RepositoryAuthenticator authenticator) {
		// Only the username is required; a null throws NullPointerException. Email, time zone and
		// authenticator are stored as given and may be null.
		this.username = Objects.requireNonNull(username);
		this.email = email;
		this.authenticator = authenticator;
		this.timeZone = timeZone;
	}

	/**
	 * Returns the {@link RepositoryAuthenticator}
	 *
	 * @return the {@link RepositoryAuthenticator}
	 */
	public RepositoryAuthenticator getAuthenticator() {
		return authenticator;
	}

	/**
	 * Returns the username of this repository user.
	 *
	 * @return the username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the email of this repository user. May be null
	 *
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Returns the timezone of this user.
	 * @return the timezone
	 */
	public TimeZone getTimeZone() {
		return timeZone;
	}


}
