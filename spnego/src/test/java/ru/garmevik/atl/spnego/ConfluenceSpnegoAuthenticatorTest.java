/*
 * The authenticator tests through ConfluenceSpnegoAuthenticator.
 */
package ru.garmevik.atl.spnego;

public class ConfluenceSpnegoAuthenticatorTest extends AbstractSpnegoAuthenticatorTest {
    public ConfluenceSpnegoAuthenticatorTest() {
        // JUnit constructs each instance after the @BeforeClass kdc() start, so the authenticator
        // sees the KDC's system properties.
        super(new ConfluenceSpnegoAuthenticator(), "/login.action");
    }
}
