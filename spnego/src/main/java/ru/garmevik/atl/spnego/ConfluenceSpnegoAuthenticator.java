/*
 * Adds Kerberos/SPNEGO single sign-on to Confluence: when the standard authenticator finds no
 * user, the request goes to SpnegoSupport, and the user name it yields is looked up and logged in
 * with a session.
 */
package ru.garmevik.atl.spnego;

import com.atlassian.confluence.user.ConfluenceAuthenticator;
import com.atlassian.confluence.user.ConfluenceUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfluenceSpnegoAuthenticator extends ConfluenceAuthenticator {
    private static final SpnegoSupport SPNEGO = new SpnegoSupport(
            "/login.action,/",
            "/login.action"
    );

    @Override
    public java.security.Principal getUser(HttpServletRequest request, HttpServletResponse response) {
        java.security.Principal super_principal = super.getUser(request, response);
        // A principal from the standard login wins, so SPNEGO runs only for requests that are
        // otherwise anonymous.
        if(super_principal != null){
            return super_principal;
        }
        return SPNEGO.handle(request, response, user_name -> {
            ConfluenceUser user = getUser(user_name);
            // Null is returned when the name matches no Confluence user or when authorisation and
            // session setup fail.
            if(user != null && authoriseUserAndEstablishSession(request, response, user)){
                return user;
            }
            return null;
        });
    }
}
