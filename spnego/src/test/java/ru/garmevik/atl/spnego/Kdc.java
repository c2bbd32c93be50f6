/*
 * A real Kerberos KDC (Apache Kerby) in the test JVM, realm CORP.EXAMPLE, with the service
 * HTTP/localhost in the keytab that SpnegoSupport reads, and clients that get SPNEGO tokens for it.
 */
package ru.garmevik.atl.spnego;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * KDC для тестов: пользователи {@code Alice} и {@code bob}, сервис-клиент {@code svc/localhost};
 * в {@code stubs.users} только {@code alice}.
 */
public final class Kdc
{
    private static File clients;

    private Kdc()
    {
    }

    /**
     * Starts the KDC once and sets the system properties, before an authenticator class loads.
     */
    public static synchronized void start()
            throws Exception
    {
        if (clients != null)
        {
            return;
        }
        final File dir = Files.createTempDirectory("kdc").toFile();
        final SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("CORP.EXAMPLE");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(NetworkUtil.getServerPort());
        kdc.init();
        kdc.start();
        final File service = new File(dir, "http.keytab");
        kdc.createAndExportPrincipals(service, "HTTP/localhost");
        clients = new File(dir, "clients.keytab");
        kdc.createAndExportPrincipals(clients, "Alice", "bob", "svc/localhost");
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
        System.setProperty("atl.spnego.keytab", service.getPath());
        System.setProperty("stubs.users", "alice");
    }

    /**
     * Logs the client in from its keytab and returns the {@code Authorization} header of a fresh
     * SPNEGO token for {@code HTTP@localhost}.
     */
    public static String negotiate(final String client)
            throws Exception
    {
        final Map<String, String> opts = new HashMap<String, String>();
        opts.put("useKeyTab", "true");
        opts.put("keyTab", clients.getPath());
        opts.put("principal", client);
        opts.put("doNotPrompt", "true");
        final LoginContext lc = new LoginContext("client", new Subject(), null, new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String appName)
            {
                return new AppConfigurationEntry[]{new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, opts)};
            }
        });
        lc.login();
        return Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<String>) () ->
        {
            final GSSManager manager = GSSManager.getInstance();
            final GSSContext context = manager.createContext(
                    manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            final byte[] token = context.initSecContext(new byte[0], 0, 0);
            context.dispose();
            return "Negotiate " + Base64.getEncoder().encodeToString(token);
        });
    }
}
