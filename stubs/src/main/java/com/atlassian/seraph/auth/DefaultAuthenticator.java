/*
 * Stand-in for the host's Seraph base authenticator, not shipped: only the members that the SPNEGO
 * authenticators call. The logged-in user lives in the request's HTTP session, and the user
 * directory is the comma-separated names of the system property stubs.users.
 */
package com.atlassian.seraph.auth;

import java.security.Principal;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Базовый Seraph-аутентификатор хоста (заглушка).
 */
public class DefaultAuthenticator
{
    private static final String SESSION_USER = "com.atlassian.seraph.auth.user";

    /**
     * Returns the user that an earlier {@link #authoriseUserAndEstablishSession} kept in this
     * request's HTTP session, else null.
     */
    public Principal getUser(final HttpServletRequest request, final HttpServletResponse response)
    {
        final HttpSession session = request.getSession(false);
        return session == null ? null : (Principal) session.getAttribute(SESSION_USER);
    }

    /**
     * Returns the directory's user of this name, or null; the list is read at each look-up.
     */
    protected Principal getUser(final String username)
    {
        final boolean listed = Arrays.asList(System.getProperty("stubs.users", "").split(",")).contains(username);
        return listed ? () -> username : null;
    }

    /**
     * Keeps the user in the request's HTTP session, so that later requests of the session are that user.
     */
    protected boolean authoriseUserAndEstablishSession(final HttpServletRequest request,
            final HttpServletResponse response, final Principal user)
    {
        request.getSession().setAttribute(SESSION_USER, user);
        return true;
    }
}
