/*
 * The jobs through JiraSpnegoAuthenticator.
 */
package ru.garmevik.atl.spnego;

/**
 * Задачи для Jira.
 */
public class JiraJobsTest extends AuthenticatorJobs
{
    /**
     * Jira's authenticator and login path.
     */
    public JiraJobsTest()
    {
        super(new JiraSpnegoAuthenticator(), "/login.jsp");
    }
}
