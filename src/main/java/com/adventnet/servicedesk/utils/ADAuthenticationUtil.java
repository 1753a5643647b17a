/*
 * Checks a user's password against an LDAP directory with a simple bind, by opening a directory
 * context and closing it at once. A shared singleton reached through getInstance does the work and
 * keeps no per-call state.
 */
package com.adventnet.servicedesk.utils;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

public class ADAuthenticationUtil {

    private static final Logger LOGGER = Logger.getLogger(ADAuthenticationUtil.class.getName());
    private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

    public static ADAuthenticationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A simple bind to the domain controller. True when it succeeds, false when the credentials are
     * refused; an unreachable server throws.
     */
    public boolean authenticateUserInAD(String domainController, String domainName, String loginName, String password, boolean isSSL) throws Exception {
        String principal = (loginName.indexOf("\\") != -1 || loginName.indexOf("@") != -1) ? loginName : loginName + "@" + domainName;
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // No port is added here, so the scheme's default port applies unless domainController
        // carries one.
        env.put(Context.PROVIDER_URL, (isSSL ? "ldaps://" : "ldap://") + domainController);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (AuthenticationException exception) {
            LOGGER.log(Level.INFO, "AD authentication failed for {0}", principal);
            return false;
        }
    }
}
