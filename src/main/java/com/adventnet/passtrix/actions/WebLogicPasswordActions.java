/*
 * Resets or verifies a user's password on an application server reached through remote JMX.
 * initConnection opens a connector and an MBean server connection into static fields.
 * changeRemotePasswordForWebLogic then follows the domain's security configuration to the default
 * realm's authentication providers, picks the provider whose interface is a user-editor subtype,
 * and invokes "resetUserPassword" on it. These static fields are shared by every instance, so the
 * lookups must run in that order on a fresh connection. closeConnection runs after each action,
 * and verifyPassword only reports whether a connection could be made.
 */
package com.adventnet.passtrix.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.json.JSONObject;

public class WebLogicPasswordActions {

    private static final Logger LOGGER = Logger.getLogger(WebLogicPasswordActions.class.getName());
    private final JSONObject webLogicActionData;
    /**
     * Static and shared by all instances; initConnection sets them and the lookup helpers read
     * them.
     */
    private static JMXConnector connector = null;
    private static MBeanServerConnection connection = null;
    /**
     * Filled by getAuthProvider and read by getUserEditor, so getAuthProvider must run first on
     * the same connection.
     */
    static ObjectName[] atnProviders = null;
    static ObjectName mBeanTypeService = null;

    public WebLogicPasswordActions(JSONObject webLogicActionData) {
        this.webLogicActionData = webLogicActionData;
    }

    public boolean changePassword(){
        JSONObject resetResult = changeRemotePasswordForWebLogic(webLogicActionData);
        return resetResult.getBoolean("isResetDone");
    }

    /**
     * Returns 1 when the connection opened and 2 when it did not; a missing request field still
     * throws from initConnection.
     */
    public int verifyPassword(){
        boolean verifyResult = initConnection(webLogicActionData);
        closeConnection();
        return verifyResult ? 1 : 2;
    }

    /**
     * A missing "userName" or "newPassword" throws before any connection is made. A refused
     * connection gives isResetDone false, any failure after connecting is rethrown, and the
     * connector is closed in every case.
     */
    public static synchronized JSONObject changeRemotePasswordForWebLogic(JSONObject data) {
        JSONObject resultData = new JSONObject();
        String userName = data.getString("userName");
        String newPassword = data.getString("newPassword");
        try {
            boolean isConnected = initConnection(data);
            if (isConnected) {
                try {
                    getAuthProvider();
                    ObjectName userEditor = getUserEditor();
                    connection.invoke( userEditor, "resetUserPassword",
                            new Object[] {userName, newPassword},
                            new String[] {"java.lang.String", "java.lang.String"});
                } catch (Exception ce) {
                    LOGGER.log(Level.SEVERE, "Password Reset for WebLogic Server failed "+ ce);
                    throw new RuntimeException(ce);
                }
                LOGGER.log(Level.FINEST, "Password Reset Success for WebLogic Server");
                resultData.put("isResetDone", true);
            } else {
                resultData.put("isResetDone", false);
            }
            return resultData;
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "exception occured while changing password for webLogic resType "+exception);
            throw new RuntimeException(exception);
        } finally {
            closeConnection();
        }
    }

    /**
     * Builds the service URL from protocol, or secureProtocol when "connectionType" is "SSL", plus
     * hostname, port and the path jndiroot + mserver; for example, "/jndi/" and "srv" give
     * "/jndi/srv". A failed connect or MBean connection returns false, and a missing request field
     * throws.
     */
    public static synchronized boolean initConnection(JSONObject data) {
        JMXServiceURL serviceURL = null;
        try{
            Long portL = data.getLong("portL");
            String protocol = data.getString("protocol");
            String secureProtocol = data.getString("secureProtocol");
            String hostname = data.getString("hostname");
            String jndiroot = data.getString("jndiroot");
            String mserver = data.getString("mserver");
            HashMap<String, Object> connectionDetails = new HashMap<>();
            // The admin name and password go into the environment under the JNDI principal and
            // credentials keys.
            connectionDetails.put("java.naming.security.principal", data.getString("adminusername"));
            connectionDetails.put("java.naming.security.credentials", data.getString("password"));
            if ("SSL".equals(data.getString("connectionType"))) {
                serviceURL = new JMXServiceURL(secureProtocol, hostname, portL.intValue(), jndiroot + mserver);
                // One SSL socket factory serves both the naming lookup and the RMI client
                // connections.
                SslRMIClientSocketFactory clientSocket = new SslRMIClientSocketFactory();
                connectionDetails.put("com.sun.jndi.rmi.factory.socket", clientSocket);
                connectionDetails.put("jmx.remote.rmi.client.socket.factory", clientSocket);
            } else {
                serviceURL = new JMXServiceURL(protocol, hostname, portL.intValue(), jndiroot + mserver);
            }
            // JMXConnectorFactory looks for the protocol provider in this package, and remote
            // requests wait at most 10000 ms.
            connectionDetails.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
            connectionDetails.put("jmx.remote.x.request.waiting.timeout", 10000L);
            try{
                // Any connector left from an earlier call is closed before the field is replaced.
                closeConnection();
                connector = JMXConnectorFactory.connect(serviceURL, connectionDetails);
            } catch(Exception ce) {
                LOGGER.log(Level.INFO,"Exception occurred while creating connector in the WebLogic server "+ ce);
                return false;
            }
            try {
                connection = connector.getMBeanServerConnection();
                return true;
            } catch (Exception ce){
                LOGGER.log(Level.INFO,"Exception occurred while connecting to WebLogic server "+ ce);
                return false;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.INFO,exception.getMessage());
            throw new RuntimeException(exception);
        }
    }


    // The connection is shared by the class, so it is opened, used and closed under the class lock.
    static synchronized void closeConnection() {
        try {
            // The fields keep their references after closing; the next initConnection replaces
            // them.
            if (connector != null) {
                connector.close();
            }
        } catch (IOException ce) {
            LOGGER.log(Level.INFO, "Exception occurred while closing the connector to the WebLogic server " + ce);
        }
    }

    /**
     * Follows attributes from the domain runtime service to DomainConfiguration,
     * SecurityConfiguration, DefaultRealm and its AuthenticationProviders. It stores the providers
     * and the type-service name in the static fields, and any failure becomes a RuntimeException.
     */
    static void getAuthProvider(){
        try {
            mBeanTypeService = new ObjectName("com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService");
            ObjectName service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
            ObjectName domainMBean = (ObjectName)connection.getAttribute(service, "DomainConfiguration");
            ObjectName securityConfiguration = (ObjectName)connection.getAttribute(domainMBean, "SecurityConfiguration");
            ObjectName defaultRealm = (ObjectName)connection.getAttribute(securityConfiguration, "DefaultRealm");
            atnProviders = (ObjectName[])connection.getAttribute(defaultRealm, "AuthenticationProviders");
        } catch (Exception ce) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting Authprovider "+ ce);
            throw new RuntimeException(ce);
        }
    }

    /**
     * Until one provider matches, reads each provider's "interfaceClassName" descriptor field and
     * compares it with the UserEditorMBean subtypes listed by the type service. The list is
     * fetched again for every provider that has a class name, and the method returns null when
     * none matches.
     */
    static ObjectName getUserEditor(){
        ObjectName userEditor = null;
        try{
            for (ObjectName provider : atnProviders) {
                if (userEditor == null) {
                    ModelMBeanInfo info = (ModelMBeanInfo)connection.getMBeanInfo(provider);
                    String className = (String)info.getMBeanDescriptor().getFieldValue("interfaceClassName");
                    if (className != null) {
                        String[] beans = (String[])connection.invoke(mBeanTypeService, "getSubtypes",
                                new Object[] { "weblogic.management.security.authentication.UserEditorMBean" },
                                new String[] { "java.lang.String" });
                        for (String bean : beans) {
                            if (bean.equals(className))
                                userEditor = provider;
                        }
                    }
                }
            }
        } catch (Exception ce) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting Users from Server "+ ce);
            throw new RuntimeException(ce);
        }
        return userEditor;
    }

}
