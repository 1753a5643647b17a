// Stands in for an Active Directory domain controller: an UnboundID in-memory LDAP directory for one
// domain, loaded from an LDIF, taking simple binds by DN, sam@domain or DOMAIN\sam.
package stubs.ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.util.logging.Logger;

public class DomainControllerStandIn extends InMemoryOperationInterceptor
{
    private static final Logger LOGGER = Logger.getLogger(DomainControllerStandIn.class.getName());
    private String domainName;
    private String baseDN;
    private InMemoryDirectoryServer server;

    /** Starts the directory for domainName (corp.local has base DN DC=corp,DC=local) on 127.0.0.1:port (0: a free port). */
    public static InMemoryDirectoryServer start(int port, String domainName, String ldif) throws LDAPException
    {
        DomainControllerStandIn dc = new DomainControllerStandIn();
        dc.domainName = domainName;
        dc.baseDN = "DC=" + domainName.replace(".", ",DC=");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(dc.baseDN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        config.addInMemoryOperationInterceptor(dc);
        dc.server = new InMemoryDirectoryServer(config);
        dc.server.importFromLDIF(true, ldif);
        dc.server.startListening();
        return dc.server;
    }

    /** Maps sam@domain and DOMAIN\sam (DOMAIN: the domain name's first label) to the DN of the entry with that sAMAccountName. */
    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
    {
        String name = request.getRequest().getBindDN();
        int at = name.indexOf('@');
        int slash = name.indexOf('\\');
        String sam = null;
        if (at > 0 && name.substring(at + 1).equalsIgnoreCase(domainName))
        {
            sam = name.substring(0, at);
        }
        else if (slash > 0 && name.substring(0, slash).equalsIgnoreCase(domainName.split("\\.")[0]))
        {
            sam = name.substring(slash + 1);
        }
        if (sam == null)
        {
            return;
        }
        SearchResultEntry entry = server.searchForEntry(baseDN, SearchScope.SUB, Filter.createEqualityFilter("sAMAccountName", sam));
        if (entry == null)
        {
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
        }
        request.setRequest(new SimpleBindRequest(entry.getDN(), request.getRequest().getPassword().getValue()));
    }

    /** Arguments: port, domain name, LDIF file. */
    public static void main(String[] args) throws LDAPException
    {
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        LOGGER.info("Domain controller for " + args[1] + " listening on 127.0.0.1:" + server.getListenPort());
    }
}
