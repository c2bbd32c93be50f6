/*
 * Jira authenticator that keeps Jira's normal user lookup and, only when that finds nobody, tries
 * Kerberos through SpnegoSupport, mapping the Kerberos short name to a Jira user and opening a
 * session for it.
 */
package ru.garmevik.atl.spnego;

import com.atlassian.jira.security.login.JiraSeraphAuthenticator;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Seraph-аутентификатор для {@code seraph.authenticator.class}.
 *
 * <p>Поведение:</p>
 * <ol>
 *   <li>если пользователь уже вошёл — стандартный путь Jira;</li>
 *   <li>иначе SPNEGO по {@link SpnegoSupport};</li>
 *   <li>без SPNEGO - null, дальше обычная авторизация.</li>
 * </ol>
 *
 * <p>Параметры задаются system-properties JVM (см. {@link SpnegoSupport}).</p>
 */
public class JiraSpnegoAuthenticator extends JiraSeraphAuthenticator
{
    /**
     * Shared by all requests; its system properties are read once, when this class is initialised.
     */
    private static final SpnegoSupport SPNEGO = new SpnegoSupport(
            "/login.jsp,/secure/Dashboard.jspa,/",
            "/login.jsp");

    /**
     * {@inheritDoc}
     */
    @Override
    public Principal getUser(final HttpServletRequest request, final HttpServletResponse response)
    {
        final Principal existing = super.getUser(request, response);
        if (existing != null)
        {
            return existing;
        }
        // Reached only without an existing user; a null result lets normal login proceed.
        return SPNEGO.handle(request, response, new SpnegoSupport.UserBinder()
        {
            @Override
            public Principal bind(final String username)
            {
                final Principal user = JiraSpnegoAuthenticator.this.getUser(username);
                // A user is returned only if found and the inherited session step succeeds;
                // otherwise null makes SpnegoSupport log an unusable local user.
                if (user != null && authoriseUserAndEstablishSession(request, response, user))
                {
                    return user;
                }
                return null;
            }
        });
    }

}
