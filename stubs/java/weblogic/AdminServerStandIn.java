// Stand-in for the application server's admin server as its JMX clients see it: an RMI registry holding
// the domain runtime JMX connector server (logins checked against a user store), the domain -> security
// configuration -> realm -> authentication provider MBeans and the MBean type service; the default
// authenticator resets passwords in that user store.
package weblogic;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class AdminServerStandIn {

    private static final Logger LOGGER = Logger.getLogger(AdminServerStandIn.class.getName());
    private static final String USER_EDITOR = "weblogic.management.security.authentication.UserEditorMBean";
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<String> userEditors = new ArrayList<>();
    private final MBeanServer mbs = MBeanServerFactory.newMBeanServer();

    public interface Service { ObjectName getDomainConfiguration(); }
    public interface Domain { ObjectName getSecurityConfiguration(); }
    public interface Security { ObjectName getDefaultRealm(); }
    public interface Realm { ObjectName[] getAuthenticationProviders(); }
    public interface TypeService { String[] getSubtypes(String type); }

    // args: port adminUser adminPassword [user=password ...]
    public static void main(String[] args) throws Exception {
        String[] logins = Arrays.copyOfRange(args, 2, args.length);
        logins[0] = args[1] + "=" + args[2];
        LOGGER.info("Admin server stand-in listening on 127.0.0.1:" + start(Integer.parseInt(args[0]), logins));
    }

    // logins: user=password; port 0 picks a free port; returns the port
    public static int start(int port, String... logins) throws Exception {
        AdminServerStandIn server = new AdminServerStandIn();
        for (String login : logins) {
            String[] pair = login.split("=", 2);
            server.users.put(pair[0], pair[1]);
        }
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        LocateRegistry.createRegistry(port);
        JMXAuthenticator authenticator = credentials -> {
            if (!(credentials instanceof String[] c) || !c[1].equals(server.users.get(c[0]))) {
                throw new SecurityException("Authentication failed");
            }
            return new Subject(true, Set.of(new JMXPrincipal(c[0])), Set.of(), Set.of());
        };
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/weblogic.management.mbeanservers.domainruntime"),
                Map.of(JMXConnectorServer.AUTHENTICATOR, authenticator), server.mbs);
        server.registerBeans();
        connectorServer.start();
        return port;
    }

    public void resetUserPassword(String user, String newPassword) {
        if (users.replace(user, newPassword) == null) {
            throw new IllegalArgumentException("User " + user + " does not exist");
        }
    }

    private void registerBeans() throws Exception {
        ObjectName[] providers = {
            provider("DefaultIdentityAsserter", "weblogic.security.providers.authentication.DefaultIdentityAsserterMBean", null),
            provider("DefaultAuthenticator", "weblogic.security.providers.authentication.DefaultAuthenticatorMBean",
                    getClass().getMethod("resetUserPassword", String.class, String.class))};
        ObjectName realm = register("Name=myrealm,Type=Realm", Realm.class, () -> providers);
        ObjectName security = register("Name=mydomain,Type=SecurityConfiguration", Security.class, () -> realm);
        ObjectName domain = register("Name=mydomain,Type=Domain", Domain.class, () -> security);
        register("Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
                Service.class, () -> domain);
        // getSubtypes answers only the UserEditorMBean type, with the interfaces of providers
        // registered with a reset operation, and gives an empty array for every other type; the
        // real MBeanTypeService lists subtypes for any MBean type.
        register("Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService", TypeService.class,
                type -> USER_EDITOR.equals(type) ? userEditors.toArray(new String[0]) : new String[0]);
    }

    // an authentication provider; one with a password reset operation is a user editor
    private ObjectName provider(String name, String interfaceClassName, Method resetOperation) throws Exception {
        ModelMBeanOperationInfo[] operations = {};
        if (resetOperation != null) {
            // Each provider here exposes at most this single reset operation, named after the
            // method. The real DefaultAuthenticatorMBean also offers user operations such as
            // createUser, removeUser, userExists and changeUserPassword, so calls to those fail
            // against this stub.
            operations = new ModelMBeanOperationInfo[] {new ModelMBeanOperationInfo(name, resetOperation)};
            userEditors.add(interfaceClassName);
        }
        RequiredModelMBean bean = new RequiredModelMBean(new ModelMBeanInfoSupport(interfaceClassName, name, null, null,
                operations, null, new DescriptorSupport("name=" + name, "descriptorType=mbean",
                "interfaceClassName=" + interfaceClassName)));
        bean.setManagedResource(this, "ObjectReference");
        ObjectName objectName = new ObjectName("com.bea:Name=" + name + ",Realm=myrealm,Type=AuthenticationProvider");
        mbs.registerMBean(bean, objectName);
        return objectName;
    }

    private <T> ObjectName register(String name, Class<T> type, T bean) throws Exception {
        ObjectName objectName = new ObjectName("com.bea:" + name);
        mbs.registerMBean(new StandardMBean(bean, type), objectName);
        return objectName;
    }
}
