/*
 * The authenticator tests through JiraSpnegoAuthenticator.
 */
package ru.garmevik.atl.spnego;

/**
 * Проверки для Jira.
 */
public class JiraSpnegoAuthenticatorTest extends AbstractSpnegoAuthenticatorTest
{
    /**
     * Jira's authenticator and login path.
     */
    public JiraSpnegoAuthenticatorTest()
    {
        super(new JiraSpnegoAuthenticator(), "/login.jsp");
    }
}
