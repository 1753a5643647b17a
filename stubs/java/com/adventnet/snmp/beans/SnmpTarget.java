// Stand-in for the SNMP API's SnmpTarget bean: one GET of an OID list through SNMP4J, v3 users kept in SNMP4J's USM in memory.
// Its numbers: version 0 v1, 1 v2c, 3 v3; auth protocol 0 none, 1 MD5, 2 SHA; priv protocol 0 none, 1 DES, 2 AES-128;
// security level 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTarget
{
    private static final Logger LOGGER = Logger.getLogger(SnmpTarget.class.getName());
    private static final OID[] AUTH = {null, AuthMD5.ID, AuthSHA.ID};
    private static final OID[] PRIV = {null, PrivDES.ID, PrivAES128.ID};

    private final USM usm = new USM(new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.maxCompatibility),
            new OctetString(MPv3.createLocalEngineID()), 0);
    private String host;
    private int port = 161;
    private int timeout = 5;
    private int retries;
    private String community = "public";
    private String writeCommunity;
    private int version;
    private String principal;
    private String contextName = "";
    private int authProtocol;
    private int privProtocol;
    private String authPassword;
    private String privPassword;
    private byte securityLevel;
    private boolean v3DatabaseFlag;
    private String[] jdbcParams;
    private SnmpOID[] oids;
    private Snmp snmp;

    public void setTargetHost(String host) { this.host = host; }
    public void setTargetPort(int port) { this.port = port; }
    public void setTimeout(int seconds) { this.timeout = seconds; }
    public void setRetries(int retries) { this.retries = retries; }
    public void setCommunity(String community) { this.community = community; }
    public void setWriteCommunity(String writeCommunity) { this.writeCommunity = writeCommunity; }
    public void setSnmpVersion(int version) { this.version = version; }
    public void setPrincipal(String principal) { this.principal = principal; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    public void setAuthProtocol(int authProtocol) { this.authProtocol = authProtocol; }
    public void setPrivProtocol(int privProtocol) { this.privProtocol = privProtocol; }
    public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }
    public void setPrivPassword(String privPassword) { this.privPassword = privPassword; }
    public void setSecurityLevel(byte securityLevel) { this.securityLevel = securityLevel; }
    public void setV3DatabaseFlag(boolean v3DatabaseFlag) { this.v3DatabaseFlag = v3DatabaseFlag; }
    /**
     * The JDBC parameters and the v3 database flag are only stored. This stub keeps v3 users
     * solely in its in-memory USM, whereas the bean it imitates can keep its v3 tables in a
     * database through these settings.
     */
    public void initJdbcParams(String driver, String url, String user, String password) { jdbcParams = new String[] {driver, url, user, password}; }
    public void setSnmpOIDList(SnmpOID[] oids) { this.oids = oids; }

    public void create_v3_tables()
    {
        usm.addUser(new UsmUser(new OctetString(principal), AUTH[authProtocol], octets(authPassword), PRIV[privProtocol], octets(privPassword)));
    }

    public SnmpVarBind[] snmpGetVariableBindings()
    {
        try {
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            dispatcher.addMessageProcessingModel(new MPv3(usm));
            snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
            snmp.listen();
            AbstractTarget<UdpAddress> target;
            PDU pdu;
            if (version == 3) {
                UserTarget<UdpAddress> userTarget = new UserTarget<>();
                userTarget.setSecurityName(new OctetString(principal));
                userTarget.setSecurityLevel(securityLevel == 0 ? 1 : securityLevel == 1 ? 2 : 3);
                target = userTarget;
                ScopedPDU scopedPDU = new ScopedPDU();
                scopedPDU.setContextName(new OctetString(contextName));
                pdu = scopedPDU;
            } else {
                target = new CommunityTarget<>(null, new OctetString(community));
                pdu = new PDU();
            }
            target.setAddress(new UdpAddress(InetAddress.getByName(host), port));
            target.setVersion(version);
            target.setTimeout(timeout * 1000L);
            target.setRetries(retries);
            for (SnmpOID oid : oids) {
                pdu.add(new VariableBinding(oid));
            }
            PDU response = snmp.send(pdu, target).getResponse();
            if (response == null || response.getType() == PDU.REPORT) {
                return null;
            }
            if (response.getErrorStatus() != PDU.noError) {
                LOGGER.log(Level.INFO, "SNMP get from " + host + ":" + port + " answered " + response.getErrorStatusText());
                return null;
            }
            List<? extends VariableBinding> bindings = response.getVariableBindings();
            SnmpVarBind[] result = new SnmpVarBind[bindings.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new SnmpVarBind(bindings.get(i));
            }
            return result;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "SNMP get from " + host + ":" + port + " failed", e);
            return null;
        }
    }

    public void releaseResources()
    {
        try {
            if (snmp != null) {
                snmp.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Closing the SNMP session failed", e);
        }
    }

    private static OctetString octets(String text)
    {
        return text == null ? null : new OctetString(text);
    }
}
