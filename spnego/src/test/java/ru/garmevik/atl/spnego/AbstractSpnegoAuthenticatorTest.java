/*
 * Sign-on, challenge, redirect and fall-back through an authenticator as the host calls it; run
 * for Jira and for Confluence.
 */
package ru.garmevik.atl.spnego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.security.Principal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Проверки аутентификатора: вход, 401, редирект, откат к обычному входу.
 */
public abstract class AbstractSpnegoAuthenticatorTest
{
    private final DefaultAuthenticator authenticator;
    private final String login;

    /**
     * @param authenticator the host's authenticator class, created after {@link Kdc#start}
     * @param login the host's login path
     */
    protected AbstractSpnegoAuthenticatorTest(final DefaultAuthenticator authenticator, final String login)
    {
        this.authenticator = authenticator;
        this.login = login;
    }

    /**
     * Starts the KDC before the authenticator class loads.
     */
    @BeforeClass
    public static void kdc()
            throws Exception
    {
        Kdc.start();
    }

    private MockHttpServletRequest signOnRequest(final String client)
            throws Exception
    {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ctx" + login);
        request.setContextPath("/ctx");
        request.addHeader("Authorization", Kdc.negotiate(client));
        return request;
    }

    /**
     * A realm user's token signs on as the lower-cased short name, and the session keeps the user.
     */
    @Test
    public void signOn()
            throws Exception
    {
        final MockHttpServletRequest request = signOnRequest("Alice");
        final MockHttpServletResponse response = new MockHttpServletResponse();
        final Principal user = authenticator.getUser(request, response);
        assertEquals("alice", user.getName());
        assertNull(response.getRedirectedUrl());
        final MockHttpServletRequest next = new MockHttpServletRequest("GET", login);
        next.setSession(request.getSession());
        final MockHttpServletResponse nextResponse = new MockHttpServletResponse();
        assertSame(user, authenticator.getUser(next, nextResponse));
        assertEquals(200, nextResponse.getStatus());
    }

    /**
     * An anonymous GET on the login path is challenged.
     */
    @Test
    public void challenge()
    {
        final MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(authenticator.getUser(new MockHttpServletRequest("GET", login), response));
        assertEquals(401, response.getStatus());
        assertEquals("Negotiate", response.getHeader("WWW-Authenticate"));
    }

    /**
     * With atl.spnego.redirect, a sign-on on the login path goes on to os_destination.
     */
    @Test
    public void redirect()
            throws Exception
    {
        System.setProperty("atl.spnego.redirect", "true");
        try
        {
            final MockHttpServletRequest request = signOnRequest("Alice");
            request.setParameter("os_destination", "/some/page");
            final MockHttpServletResponse response = new MockHttpServletResponse();
            assertEquals("alice", authenticator.getUser(request, response).getName());
            assertEquals("/ctx/some/page", response.getRedirectedUrl());
        }
        finally
        {
            System.clearProperty("atl.spnego.redirect");
        }
    }

    /**
     * A realm user whom the host lacks gets null and no session, so normal login goes on.
     */
    @Test
    public void fallBack()
            throws Exception
    {
        final MockHttpServletRequest request = signOnRequest("bob");
        assertNull(authenticator.getUser(request, new MockHttpServletResponse()));
        assertNull(request.getSession(false));
    }
}
