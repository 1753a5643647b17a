// Stands in for the Windows native directory library SDeskWmi (stubs/native/SDeskWmi.c calls these
// methods): does its directory lookups over LDAP with JNDI, bound as the given login.
package stubs.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class SDeskWmiStandIn
{
    /** Every group, as name (its cn) and adsPath. */
    public static ArrayList<Properties> getUserGroupsInDomain(String domainName, String controller, String login, String password,
            boolean isSSL) throws NamingException
    {
        return list(domainName, controller, login, password, isSSL, "(objectClass=group)", "cn");
    }

    /** The entries whose memberOf is the group (an adsPath or DN, already escaped for a filter), as name (sAMAccountName) and adsPath. */
    public static ArrayList<Properties> getUsersFromGroup(String domainName, String controller, String login, String password,
            String groupName, boolean isSSL, boolean isComputer) throws NamingException
    {
        String dn = groupName.regionMatches(true, 0, "LDAP://", 0, 7) ? groupName.substring(groupName.indexOf('/', 7) + 1) : groupName;
        String filter = "(&(memberOf=" + dn + ")" + (isComputer ? "(objectClass=computer)" : "(!(objectClass=computer))") + ")";
        return list(domainName, controller, login, password, isSSL, filter, "sAMAccountName");
    }

    /** The requested attributes the account has, plus ADsPath; empty when there is no such account. */
    public static Properties getADUserInfo(String domainName, String controller, String samAccountName, String login,
            String password, ArrayList<String> propList, boolean isSSL, boolean isUser) throws NamingException
    {
        Properties props = new Properties();
        String filter = (isUser ? "(&(objectClass=user)(!(objectClass=computer))" : "(&") + "(sAMAccountName={0}))";
        Object[] args = { samAccountName.substring(samAccountName.indexOf('\\') + 1) };
        for (SearchResult result : search(domainName, controller, login, password, isSSL, filter, args, propList.toArray(new String[0])))
        {
            for (Attribute attr : Collections.list(result.getAttributes().getAll()))
            {
                Object value = attr.get();
                props.setProperty(attr.getID(), value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : value.toString());
            }
            props.setProperty("ADsPath", "LDAP://" + controller + "/" + result.getNameInNamespace());
        }
        return props;
    }

    private static ArrayList<Properties> list(String domainName, String controller, String login, String password, boolean isSSL,
            String filter, String nameAttr) throws NamingException
    {
        ArrayList<Properties> list = new ArrayList<>();
        for (SearchResult result : search(domainName, controller, login, password, isSSL, filter, null, new String[] { nameAttr }))
        {
            Properties props = new Properties();
            Attribute name = result.getAttributes().get(nameAttr);
            if (name != null)
            {
                props.setProperty("name", name.get().toString());
            }
            props.setProperty("adsPath", "LDAP://" + controller + "/" + result.getNameInNamespace());
            list.add(props);
        }
        return list;
    }

    /**
     * A subtree search under the domain's base DN (corp.local gives DC=corp,DC=local). A short name
     * without a dot (CORP) binds as CORP\login and searches under the directory's naming context.
     */
    private static List<SearchResult> search(String domainName, String controller, String login, String password, boolean isSSL,
            String filter, Object[] args, String[] attrs) throws NamingException
    {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (isSSL ? "ldaps://" : "ldap://") + controller);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        boolean dotted = domainName.contains(".");
        env.put(Context.SECURITY_PRINCIPAL, login.contains("\\") || login.contains("@") ? login
                : dotted ? login + "@" + domainName : domainName + "\\" + login);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("java.naming.ldap.attributes.binary", "objectGUID");
        DirContext ctx = new InitialDirContext(env);
        try
        {
            String base = dotted ? "DC=" + domainName.replace(".", ",DC=")
                    : ctx.getAttributes("", new String[] { "namingContexts" }).get("namingContexts").get().toString();
            SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, attrs, false, false);
            return Collections.list(args == null ? ctx.search(base, filter, controls) : ctx.search(base, filter, args, controls));
        }
        finally
        {
            ctx.close();
        }
    }
}
