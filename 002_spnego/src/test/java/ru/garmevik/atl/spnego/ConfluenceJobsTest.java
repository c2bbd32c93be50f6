/*
 * The jobs through ConfluenceSpnegoAuthenticator, on the KDC and tests of 001_spnego.
 */
package ru.garmevik.atl.spnego;

public class ConfluenceJobsTest extends AuthenticatorJobs {
    public ConfluenceJobsTest() {
        super(new ConfluenceSpnegoAuthenticator(), "/login.action");
    }
}
