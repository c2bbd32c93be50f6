/*
 * Stand-in for Jira's Seraph authenticator, not shipped: all that the SPNEGO authenticator calls
 * comes from the Seraph base.
 */
package com.atlassian.jira.security.login;

import com.atlassian.seraph.auth.DefaultAuthenticator;

/**
 * Аутентификатор Jira (заглушка).
 */
public class JiraSeraphAuthenticator extends DefaultAuthenticator
{
}
