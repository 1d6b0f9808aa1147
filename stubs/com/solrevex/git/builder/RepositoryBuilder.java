/* Replacement of the git library com.solrevex.git, which is not in the project: see README (stubs/). */
package com.solrevex.git.builder;

import com.solrevex.git.GitCredentials;

import java.util.TimeZone;
import java.util.function.Supplier;

/** The identity and the credentials that a repository is opened or cloned with. */
public abstract class RepositoryBuilder<B extends RepositoryBuilder<B>> {

    protected String name;
    protected String email;
    protected TimeZone timeZone;
    protected GitCredentials credentials;
    protected Supplier<String> jwtToken;

    /** The author and committer name of every commit. */
    public B setName(String name) {
        this.name = name;
        return self();
    }

    public B setEmail(String email) {
        this.email = email;
        return self();
    }

    public B setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return self();
    }

    /** User name and password for every remote operation. */
    public B withCredentials(String username, char[] password) {
        this.credentials = new GitCredentials(username, password);
        return self();
    }

    /** A bearer token, read at each remote operation over HTTP. */
    public B withJwtToken(Supplier<String> jwtToken) {
        this.jwtToken = jwtToken;
        return self();
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}
