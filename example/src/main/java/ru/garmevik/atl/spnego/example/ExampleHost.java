/*
 * The shortest host for trying the authenticators: embedded Jetty on localhost whose one filter
 * calls getUser(request, response) of the authenticator named on the command line, as the host's
 * security filter does. Everything else comes from the JVM's system properties.
 */
package ru.garmevik.atl.spnego.example;

import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Пример хоста: {@code ExampleHost <класс аутентификатора> <порт>}.
 */
public final class ExampleHost implements Filter
{
    private final DefaultAuthenticator authenticator;

    private ExampleHost(final DefaultAuthenticator authenticator)
    {
        this.authenticator = authenticator;
    }

    /**
     * Creates the authenticator by class name, as seraph.authenticator.class names it, and serves
     * HTTP with sessions on localhost at the given port until stopped.
     *
     * @param args класс аутентификатора и порт
     */
    public static void main(final String[] args)
            throws Exception
    {
        final DefaultAuthenticator authenticator =
                (DefaultAuthenticator) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new ExampleHost(authenticator)), "/*", EnumSet.of(DispatcherType.REQUEST));
        final Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(args[1])));
        server.setHandler(context);
        server.start();
        server.join();
    }

    /**
     * Asks the authenticator for the user; unless it committed the response or set 401, answers
     * with the path and the user, where the host would show its page or its login form.
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
            throws IOException
    {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;
        final Principal user = authenticator.getUser(request, response);
        if (response.isCommitted() || response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED)
        {
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println(request.getRequestURI() + ": "
                + (user == null ? "anonymous" : "logged in as " + user.getName()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final FilterConfig config)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
    }
}
