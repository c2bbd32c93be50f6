/*
 * The jobs through ConfluenceSpnegoAuthenticator.
 */
package ru.garmevik.atl.spnego;

public class ConfluenceJobsTest extends AuthenticatorJobs {
    public ConfluenceJobsTest() {
        super(new ConfluenceSpnegoAuthenticator(), "/login.action");
    }
}
