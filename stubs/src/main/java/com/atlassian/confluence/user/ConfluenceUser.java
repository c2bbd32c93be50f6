/*
 * Stand-in for Confluence's user type, not shipped: a principal, as the SPNEGO authenticator
 * hands it on.
 */
package com.atlassian.confluence.user;

import java.security.Principal;

/**
 * Пользователь Confluence (заглушка).
 */
public interface ConfluenceUser extends Principal
{
}
