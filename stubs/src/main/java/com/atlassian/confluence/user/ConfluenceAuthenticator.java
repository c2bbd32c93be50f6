/*
 * Stand-in for Confluence's Seraph authenticator, not shipped: the Seraph base, with its users
 * looked up as ConfluenceUser.
 */
package com.atlassian.confluence.user;

import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.security.Principal;

/**
 * Аутентификатор Confluence (заглушка).
 */
public class ConfluenceAuthenticator extends DefaultAuthenticator
{
    /**
     * Returns the directory's user of this name, or null.
     */
    @Override
    protected ConfluenceUser getUser(final String username)
    {
        final Principal user = super.getUser(username);
        return user == null ? null : user::getName;
    }
}
