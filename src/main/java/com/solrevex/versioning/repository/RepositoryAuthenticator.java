package com.solrevex.versioning.repository;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Simple class to hold credentials for authentication purposes.
 *
 */
public class RepositoryAuthenticator {

	/**
	 * Nature of the authentication. Determines which credentials to use.
	 */
	public enum AuthType {
		/**
		 * User name and password, see the two-argument constructor.
		 */
		CREDENTIALS,
		/**
		 * A supplier providing the token on each request.
		 */
		JWT,
		/**
		 * No credentials; use the shared NONE instance.
		 */
		NONE
	}

	/**
	 * Common singleton for no authentication credentials.
	 */
	public static final RepositoryAuthenticator NONE = new RepositoryAuthenticator(AuthType.NONE);

	private final AuthType authType;
	private String user;
	/**
	 * The array is kept as given and returned as is, so the caller and this holder share the same
	 * password array.
	 */
	private char[] pass;
	// jwt reader when required
	private Supplier<String> jwtSupply;

	/**
	 * Only the public constructors and NONE create instances, so each type has exactly its
	 * matching credential set and the others stay null.
	 */
	private RepositoryAuthenticator(final AuthType authType) {
		this.authType = Objects.requireNonNull(authType);
	}

	/**
	 * Generic credential holder for user name and password.
	 * @param user
	 * 		the user name
	 * @param pass
	 * 		the password
	 */
	public RepositoryAuthenticator(final String user, final char[] pass) {
		this(AuthType.CREDENTIALS);
		this.user = Objects.requireNonNull(user);
		this.pass = Objects.requireNonNull(pass);
	}

	/**
	 * Holder for a supplier for a jwt
	 * @param jwtSupply
	 * 		the supplier for the jwt authentication token
	 */
	public RepositoryAuthenticator(Supplier<String> jwtSupply){
		this(AuthType.JWT);
		this.jwtSupply = Objects.requireNonNull(jwtSupply);
	}

	/**
	 * @return the stored user
	 */
	public String getUser() {
		// Null unless the type is CREDENTIALS.
		return user;
	}

	/**
	 * @return the stored password
	 */
	public char[] getPass() {
		return pass;
	}

	/**
	 * @return the jwt supplier
	 */
	public Supplier<String> getJwt() {
		// Null unless the type is JWT; the supplier is kept rather than a token so a fresh token
		// can be read when needed.
		return jwtSupply;
	}

	public AuthType getAuthType() {
		return authType;
	}

}
