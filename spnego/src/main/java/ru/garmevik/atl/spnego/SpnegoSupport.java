/*
 * Performs server-side SPNEGO authentication for servlet requests on behalf of a caller that
 * supplies a UserBinder. handle runs at most once per request, guarded by a request attribute. A
 * Negotiate header is decoded and accepted through JGSS under a service Subject logged in from the
 * keytab. The resulting principal is checked against the configured realm, lowercased and handed
 * to the binder. Without a header, configured GET paths get a 401 Negotiate challenge. The service
 * Subject is cached for an hour and shared across threads.
 */
package ru.garmevik.atl.spnego;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Общий SPNEGO/Kerberos-каркас для Seraph-аутентификаторов семейства Atlassian.
 *
 * <p>Делает две вещи:</p>
 * <ol>
 *   <li>если пришёл {@code Authorization: Negotiate <token>} - проверяет его через JGSS и возвращает {@link Principal};</li>
 *   <li>на заданных {@code GET}-страницах без токена - шлёт {@code WWW-Authenticate: Negotiate}.</li>
 * </ol>
 *
 * <p>{@code Subject} сервиса берётся из keytab напрямую ({@code LoginContext}), вызовы JGSS идут под этим
 * {@code Subject} через {@link Subject#doAs}.</p>
 *
 * <p>Параметры задаются одноимёнными system-properties JVM:
 * <ul>
 *   <li>{@code atl.spnego.enabled} - вкл/выкл (по умолчанию true)</li>
 *   <li>{@code atl.spnego.keytab} - путь keytab ({@code /etc/atl-krb/http.keytab})</li>
 *   <li>{@code atl.spnego.realm} - realm ({@code CORP.EXAMPLE})</li>
 *   <li>{@code atl.spnego.challenge} - URI для {@code Negotiate} ({@code /login.jsp,/secure/Dashboard.jspa,/})</li>
 *   <li>{@code atl.spnego.login} - URI входа ({@code /login.jsp})</li>
 *   <li>{@code atl.spnego.redirect} - редирект после входа на URI входа (по умолчанию false)</li>
 * </ul>
 */
public final class SpnegoSupport
{
    /**
     * Any non-null value under this request attribute stops a second pass, so repeated calls
     * within one request neither re-accept the token nor send a second challenge.
     */
    private static final String ATTR_DONE = "ru.garmevik.atl.spnego.done";

    /**
     * Any value other than a case-insensitive "true" disables SPNEGO, because Boolean.parseBoolean
     * returns false for it.
     */
    private final boolean enabled =
            Boolean.parseBoolean(System.getProperty("atl.spnego.enabled", "true"));
    private final String keytab =
            System.getProperty("atl.spnego.keytab", "/etc/atl-krb/http.keytab");
    /**
     * Upper-cased once so it can be compared with the upper-cased realm taken from each client
     * principal.
     */
    private final String realm =
            System.getProperty("atl.spnego.realm", "CORP.EXAMPLE").toUpperCase(Locale.ROOT);
    private final Set<String> challengePaths;
    private final Set<String> loginPaths;

    /**
     * Cached service login shared by all threads; volatile lets the unlocked fast path in
     * subject() see values published inside the lock.
     */
    private volatile Subject serviceSubject;
    private volatile long subjectTime;

    /**
     * Создаёт помощник с дефолтными путями «челленджа» и «логина».
     *
     * @param challengeDefault пути, где ответить {@code Negotiate} (через запятую)
     * @param loginDefault пути входа, где после SPNEGO возможен редирект (через запятую)
     */
    public SpnegoSupport(final String challengeDefault, final String loginDefault)
    {
        // A set system property replaces the constructor default entirely rather than adding to
        // it.
        this.challengePaths = split(System.getProperty("atl.spnego.challenge", challengeDefault));
        this.loginPaths = split(System.getProperty("atl.spnego.login", loginDefault));
        LOG.info("SPNEGO authenticator: enabled=" + enabled + " keytab=" + keytab + " realm=" + realm
                + " challenge=" + challengePaths + " login=" + loginPaths);
    }

    /**
     * Splits on commas, trims entries and drops blanks, so "/a, ,/b" yields {"/a", "/b"};
     * duplicates collapse, and an empty string gives an empty set that matches no path.
     */
    private static Set<String> split(final String value)
    {
        final Set<String> set = new HashSet<String>();
        for (final String p : value.split(","))
        {
            if (!p.trim().isEmpty())
            {
                set.add(p.trim());
            }
        }
        return set;
    }

    /**
     * Strips the context path so configured paths match in any deployment: URI "/jira/login.jsp"
     * with context "/jira" gives "/login.jsp", and URI "/jira" gives "", returned as "/".
     */
    private static String path(final HttpServletRequest request)
    {
        String p = request.getRequestURI();
        final String context = request.getContextPath();
        if (context != null && !context.isEmpty() && p.startsWith(context))
        {
            p = p.substring(context.length());
        }
        return p.isEmpty() ? "/" : p;
    }

    /**
     * The mere presence of nosso or logout, even with an empty value, suppresses the challenge so
     * the user reaches the normal form.
     */
    private boolean skip(final HttpServletRequest request)
    {
        return request.getParameter("nosso") != null || request.getParameter("logout") != null;
    }

    /**
     * Аутентификация SPNEGO для запроса.
     *
     * @return прошедший проверку принципал, иначе {@code null} (браузер получит 401 или продолжит штатную форму)
     */
    public Principal handle(final HttpServletRequest request, final HttpServletResponse response, final UserBinder binder)
    {
        // A null request or response is handled like disabled: no attribute is set and nothing is
        // sent.
        if (!enabled || request == null || response == null)
        {
            return null;
        }
        if (request.getAttribute(ATTR_DONE) != null)
        {
            return null; // SPNEGO уже обработан в этом запросе
        }
        // Set before any work, so a failed token or a sent challenge also counts as done for the
        // rest of the request.
        request.setAttribute(ATTR_DONE, Boolean.TRUE);

        final String path = path(request);
        final String authorization = request.getHeader("Authorization");
        // The scheme is matched case-insensitively on the first ten characters, "Negotiate " with
        // its space, and the token is the trimmed remainder.
        if (authorization != null && authorization.regionMatches(true, 0, "Negotiate ", 0, 10))
        {
            // Null covers NTLM tokens, bad base64, JGSS failures and contexts needing another
            // round; no 401 is sent here, so the caller falls back to normal login.
            final String principal = accept(authorization.substring(10).trim(), response);
            if (principal == null)
            {
                return null;
            }
            final int at = principal.lastIndexOf('@');
            final String realm = at > 0 ? principal.substring(at + 1).toUpperCase(Locale.ROOT) : "";
            final String name = at > 0 ? principal.substring(0, at) : principal;
            if (!this.realm.equals(realm) || name.contains("/"))
            {
                LOG.warning("SPNEGO: rejected principal " + principal + " (realm/service principal)");
                return null;
            }
            final String user = name.toLowerCase(Locale.ROOT);
            final Principal bound = binder.bind(user);
            if (bound == null)
            {
                LOG.warning("SPNEGO: Kerberos OK for " + principal + " but no usable local user '" + user + "'");
                return null;
            }
            LOG.info("SPNEGO: logged in " + user + " (" + principal + ") on " + path);
            // Redirects only a GET on a configured login path when atl.spnego.redirect is true;
            // Boolean.getBoolean rereads that property on each call, and the principal is still
            // returned after redirecting.
            if (loginPaths.contains(path) && Boolean.getBoolean("atl.spnego.redirect") && "GET".equalsIgnoreCase(request.getMethod()))
            {
                redirectAfterLogin(request, response);
            }
            return bound;
        }

        // Challenges only uncommitted responses, since headers and status can no longer change
        // after commit.
        if (challengePaths.contains(path) && "GET".equalsIgnoreCase(request.getMethod())
                && !skip(request) && !response.isCommitted())
        {
            response.setHeader("WWW-Authenticate", "Negotiate");
            // Status and header are set, then null is returned so the surrounding chain decides
            // what body follows.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return null;
    }

    private void redirectAfterLogin(final HttpServletRequest request, final HttpServletResponse response)
    {
        String target = request.getParameter("os_destination");
        if (target == null || !target.startsWith("/") || target.startsWith("//") || target.contains("\\"))
        {
            target = "/";
        }
        try
        {
            response.sendRedirect(request.getContextPath() + target);
        }
        catch (final Exception e)
        {
            // A failed redirect is logged at FINE only; the login itself still stands.
            LOG.log(Level.FINE, "SPNEGO: redirect failed", e);
        }
    }

    private Subject subject()
            throws Exception
    {
        final Subject cached = serviceSubject;
        // Fast path without locking: the Subject is reused while younger than 3,600,000 ms, one
        // hour.
        if (cached != null && System.currentTimeMillis() - subjectTime < 3600000L)
        {
            return cached;
        }
        synchronized (this)
        {
            // Re-checked under the lock so waiting threads do not each log in again after one
            // thread has refreshed.
            if (serviceSubject != null && System.currentTimeMillis() - subjectTime < 3600000L)
            {
                return serviceSubject;
            }
            final Map<String, String> opts = new HashMap<String, String>();
            opts.put("useKeyTab", "true");
            opts.put("keyTab", keytab);
            // With "*" and isInitiator false the module takes keys for any principal in the
            // keytab, and storeKey keeps them in the Subject for accepting.
            opts.put("principal", "*");
            opts.put("storeKey", "true");
            opts.put("isInitiator", "false");
            opts.put("doNotPrompt", "true");
            // doNotPrompt makes an unusable keytab fail login instead of prompting;
            // refreshKrb5Config rereads the Kerberos configuration on each login.
            opts.put("refreshKrb5Config", "true");
            final Configuration cfg = new Configuration()
            {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(final String appName)
                {
                    return new AppConfigurationEntry[]{new AppConfigurationEntry(
                            "com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, opts)};
                }
            };
            // A null callback handler suffices because prompting is disabled; a LoginException
            // propagates to accept, which rejects the token.
            final LoginContext lc = new LoginContext("atl-spnego", new Subject(), null, cfg);
            lc.login();
            serviceSubject = lc.getSubject();
            subjectTime = System.currentTimeMillis();
            return serviceSubject;
        }
    }

    private String accept(final String b64Token, final HttpServletResponse response)
    {
        try
        {
            final byte[] token = Base64.getDecoder().decode(b64Token);
            // Tokens whose first two decoded bytes are 'N' and 'T' are treated as NTLM and skipped
            // without touching JGSS.
            if (token.length > 1 && token[0] == 'N' && token[1] == 'T')
            {
                LOG.fine("SPNEGO: NTLM token ignored");
                return null;
            }
            // Runs under the service Subject so JGSS finds the acceptor keys there; an exception
            // from subject() itself also lands in the catch below.
            return Subject.doAs(subject(), new PrivilegedExceptionAction<String>()
            {
                @Override
                public String run()
                        throws Exception
                {
                    final GSSManager manager = GSSManager.getInstance();
                    final Oid spnego = new Oid("1.3.6.1.5.5.2");
                    final Oid krb5 = new Oid("1.2.840.113554.1.2.2");
                    // A null name with ACCEPT_ONLY builds an acceptor credential from whatever
                    // keys the Subject holds, for both the spnego and krb5 mechanisms.
                    final GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                            new Oid[]{spnego, krb5}, GSSCredential.ACCEPT_ONLY);
                    final GSSContext context = manager.createContext(credential);
                    try
                    {
                        final byte[] out = context.acceptSecContext(token, 0, token.length);
                        // Any reply token is put in the header before completion is checked.
                        if (out != null && out.length > 0)
                        {
                            response.setHeader("WWW-Authenticate", "Negotiate " + Base64.getEncoder().encodeToString(out));
                        }
                        // One round per request only: a context still waiting for more tokens is
                        // abandoned and yields null.
                        if (!context.isEstablished())
                        {
                            LOG.warning("SPNEGO: context not established after one round");
                            return null;
                        }
                        return context.getSrcName().toString();
                    }
                    finally
                    {
                        // Disposed in every case, whether accepted, incomplete or failed.
                        context.dispose();
                    }
                }
            });
        }
        catch (final Exception e)
        {
            // doAs wraps exceptions thrown by the action, so the cause is logged when present.
            final Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.warning("SPNEGO: token rejected: " + cause);
            // Matching uses the exception's string form and is case-sensitive; any match discards
            // the cached Subject, and the lock keeps this from interleaving with a refresh in
            // subject().
            synchronized (this)
            {
                // сбросить Subject сервиса, чтобы перечитать keytab при следующем запросе
                if (String.valueOf(cause).contains("Checksum") || String.valueOf(cause).contains("key"))
                {
                    serviceSubject = null;
                }
            }
            return null;
        }
    }

    /**
     * Static, so it is set during class initialisation before any constructor logs, despite being
     * declared below them.
     */
    private static final Logger LOG = Logger.getLogger("ru.garmevik.atl.spnego");

    static String dump(final Object[] arr)
    {
        return Arrays.toString(arr);
    }

    /**
     * Связывает имя принципала (уже приведённое в нижний регистр, без realm) с принципалом приложения.
     */
    public interface UserBinder
    {
        /**
         * Returns the application principal for the short name, or null when no usable local user
         * exists, after which handle logs and returns null.
         */
        Principal bind(String localUser);
    }
}
