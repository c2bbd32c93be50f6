/*
 * The rules that the authenticators rest on: when a challenge is sent, which tokens are refused, where a
 * sign-on redirects, and the settings read at construction.
 */
package ru.garmevik.atl.spnego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Правила SpnegoSupport.
 */
public class SpnegoSupportTest
{
    /**
     * Accepts every name, so that a null from handle comes from SpnegoSupport's own checks.
     */
    private static final SpnegoSupport.UserBinder ANYONE = name -> () -> name;

    private final SpnegoSupport spnego = new SpnegoSupport("/login.jsp,/", "/login.jsp");

    /**
     * Starts the KDC before a SpnegoSupport reads its settings.
     */
    @BeforeClass
    public static void kdc()
            throws Exception
    {
        Kdc.start();
    }

    private static MockHttpServletRequest request(final String method, final String uri, final String authorization)
    {
        final MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.setContextPath("/jira");
        if (authorization != null)
        {
            request.addHeader("Authorization", authorization);
        }
        return request;
    }

    /**
     * Returns the challenge that handle sets, or null; handle itself must return null.
     */
    private static String challenge(final SpnegoSupport spnego, final MockHttpServletRequest request, final boolean committed)
    {
        final MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCommitted(committed);
        assertNull(spnego.handle(request, response, ANYONE));
        return response.getHeader("WWW-Authenticate");
    }

    private static SpnegoSupport withProperty(final String name, final String value)
    {
        System.setProperty(name, value);
        try
        {
            return new SpnegoSupport("/login.jsp,/", "/login.jsp");
        }
        finally
        {
            System.clearProperty(name);
        }
    }

    /**
     * Only an uncommitted anonymous GET on a listed path, context path stripped, is challenged,
     * once a request.
     */
    @Test
    public void challengeRules()
    {
        final MockHttpServletRequest root = request("GET", "/jira", null);
        assertEquals("Negotiate", challenge(spnego, root, false));
        assertNull(challenge(spnego, root, false));
        final MockHttpServletRequest nosso = request("GET", "/jira/login.jsp", null);
        nosso.setParameter("nosso", "");
        assertNull(challenge(spnego, nosso, false));
        final MockHttpServletRequest logout = request("GET", "/jira/login.jsp", null);
        logout.setParameter("logout", "true");
        assertNull(challenge(spnego, logout, false));
        assertNull(challenge(spnego, request("POST", "/jira/login.jsp", null), false));
        assertNull(challenge(spnego, request("GET", "/jira/browse", null), false));
        assertNull(challenge(spnego, request("GET", "/jira/login.jsp", null), true));
    }

    /**
     * Another realm, a service principal, an NTLM token and broken base64 give null.
     */
    @Test
    public void refusedTokens()
            throws Exception
    {
        final SpnegoSupport otherRealm = withProperty("atl.spnego.realm", "OTHER.EXAMPLE");
        assertNotNull(spnego.handle(request("GET", "/jira/", Kdc.negotiate("bob")), new MockHttpServletResponse(), ANYONE));
        assertNull(otherRealm.handle(request("GET", "/jira/", Kdc.negotiate("bob")), new MockHttpServletResponse(), ANYONE));
        final String ntlm = Base64.getEncoder().encodeToString("NTLMSSP\0\1\0\0\0".getBytes(StandardCharsets.US_ASCII));
        for (final String authorization : new String[]{Kdc.negotiate("svc/localhost"), "Negotiate " + ntlm, "Negotiate ***"})
        {
            assertNull(spnego.handle(request("GET", "/jira/", authorization), new MockHttpServletResponse(), ANYONE));
        }
    }

    /**
     * A sign-on redirects to "/" under the context path when os_destination is not a local path.
     */
    @Test
    public void redirectTargets()
            throws Exception
    {
        System.setProperty("atl.spnego.redirect", "true");
        try
        {
            for (final String target : new String[]{"//x", "http://x", "/a\\b", null})
            {
                final MockHttpServletRequest request = request("GET", "/jira/login.jsp", Kdc.negotiate("bob"));
                request.setParameter("os_destination", target);
                final MockHttpServletResponse response = new MockHttpServletResponse();
                assertNotNull(spnego.handle(request, response, ANYONE));
                assertEquals("/jira/", response.getRedirectedUrl());
            }
        }
        finally
        {
            System.clearProperty("atl.spnego.redirect");
        }
    }

    /**
     * atl.spnego.enabled=false turns SPNEGO off; a set atl.spnego.challenge replaces the paths.
     */
    @Test
    public void settings()
            throws Exception
    {
        final SpnegoSupport off = withProperty("atl.spnego.enabled", "false");
        assertNull(challenge(off, request("GET", "/jira/login.jsp", null), false));
        assertNull(challenge(off, request("GET", "/jira/login.jsp", Kdc.negotiate("bob")), false));
        final SpnegoSupport other = withProperty("atl.spnego.challenge", "/other");
        assertNull(challenge(other, request("GET", "/jira/login.jsp", null), false));
        assertEquals("Negotiate", challenge(other, request("GET", "/jira/other", null), false));
    }
}
