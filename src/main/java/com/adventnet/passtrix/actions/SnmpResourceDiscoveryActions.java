/*
 * Probes hosts over SNMP to identify discovered resources. discoverSnmpResForAG tries each
 * discovery profile in the request in order, giving it the resolved host name and retry count. It
 * stops at the first profile whose probe reports "status" true. discoverSNMPResources gets a
 * target from createSnmpTargetInstance, requests five fixed OIDs, retries only for profiles with a
 * positive id, and turns the answer into a result JSON. createSnmpTargetInstance configures the
 * target for community-based or version 3 user-based access from the profile's fields.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.HelperUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SnmpResourceDiscoveryActions {

    private static final Logger LOGGER = Logger.getLogger(SnmpResourceDiscoveryActions.class.getName());

    /**
     * If no profile answers, the last profile's empty result is returned, and an empty
     * "discoveryProfiles" array gives an empty object. A RuntimeException from any profile ends
     * the loop.
     */
    public static JSONObject discoverSnmpResForAG(JSONObject discoverResourcesJSON) throws SQLException, ClassNotFoundException, InterruptedException {
        JSONObject resultData = new JSONObject();
        for (Object object : discoverResourcesJSON.getJSONArray("discoveryProfiles")) {
            JSONObject profileObject = (JSONObject)object;
            // Computed again from the whole request on every pass; the request's own "hostName" is
            // filled from it only if it was absent.
            String ipAddress = LinuxPasswordActions.getHostNameForResourceDiscovery(discoverResourcesJSON);
            // A missing "retries" becomes 0, which means a single attempt.
            int retries = discoverResourcesJSON.optInt("retries", 0);
            if (!discoverResourcesJSON.has("hostName")) {
                discoverResourcesJSON.put("hostName", ipAddress);
            }
            profileObject.put("hostName",ipAddress);
            profileObject.put("retries",retries);
            resultData = discoverSNMPResources(profileObject);
            // The first profile that answers gives the result; later ones are not tried.
            if (resultData.optBoolean("status")) {
                break;
            }
        }
        return resultData;
    }

    public static JSONObject discoverSNMPResources(JSONObject data) {
        JSONObject resultData = new JSONObject(); 
        try {
                // A missing "retries" or "hostName" throws here and ends in the RuntimeException
                // below. profileId defaults to 0, which turns off retries.
                Long retries = data.getLong("retries");
                String ipAddress = data.getString("hostName");
                Long profileId = data.optLong("profileId",0L);
                SnmpTarget target = null;
                SnmpVarBind vbs[] = null;
                // All five OIDs are requested in one get. The result uses positions 0, 1 and 3;
                // positions 2 and 4 are only logged.
                SnmpOID oids[] = new SnmpOID[5];
                oids[0] = new SnmpOID("1.1.0");
                oids[1] = new SnmpOID("1.2.0");
                oids[2] = new SnmpOID("1.4.0");
                oids[3] = new SnmpOID("1.5.0");
                oids[4] = new SnmpOID("1.6.0");
                LOGGER.log(Level.FINEST, "Before calling createSnmpTarget()");
                target = SnmpResourceDiscoveryActions.createSnmpTargetInstance(data);
                target.setSnmpOIDList(oids);
                LOGGER.log(Level.FINEST, "After calling createSnmpTarget()");
                // The target's resources are released even when the get throws. A null result is
                // what triggers the retries below.
                try {
                    vbs = target.snmpGetVariableBindings();
                } finally {
                    target.releaseResources();
                }
                // Retries run only for a positive profileId, each on a fresh target after a 5 ms
                // pause, until a get returns non-null or the count is used up. Example: retries 2
                // with null answers every time makes three gets in total and returns an empty
                // object.
                if(profileId > 0){
                    for (int i = 0; i < retries && vbs == null; i++) {
                        Thread.sleep(5L);
                        LOGGER.log(Level.FINEST, "Before calling createSnmpTarget() retry no : " + (i + 1));
                        target = SnmpResourceDiscoveryActions.createSnmpTargetInstance(data);
                        target.setSnmpOIDList(oids);
                        LOGGER.log(Level.FINEST, "After calling createSnmpTarget()");
                        try {
                            vbs = target.snmpGetVariableBindings();
                        } finally {
                            target.releaseResources();
                        }
                    }
                }
                LOGGER.log(Level.FINEST, "After getting variable bindings");
                // With no bindings the result has no "status", so discoverSnmpResForAG moves on to
                // the next profile.
                if (null == vbs) {
                    return resultData;
                }
                // The bindings are read by fixed position; an array shorter than five throws here
                // and ends in the RuntimeException below.
                String resourceInfo = vbs[0].getVariable().toString();
                String oId = vbs[1].getVariable().toString();
                String hostName = vbs[3].getVariable().toString();
                LOGGER.log(Level.FINEST, "varbinds[0].getVariable() : " + resourceInfo);
                LOGGER.log(Level.FINEST, "varbinds[1].getVariable() : " + oId);
                LOGGER.log(Level.FINEST, "varbinds[2].getVariable() : " + String.valueOf(vbs[2].getVariable()));
                LOGGER.log(Level.FINEST, "varbinds[3].getVariable() : " + String.valueOf(vbs[3].getVariable()));
                LOGGER.log(Level.FINEST, "varbinds[4].getVariable() : " + String.valueOf(vbs[4].getVariable()));
                String desc = "";
                // desc is the name from position 3, or "" when that is empty.
                if (null != hostName && !"".equals(hostName)) {
                    desc = hostName;
                }
                try {
                    // Reverse lookup is on unless the system property "discovery.reverseDNS" is
                    // set to something other than "true". Only a NullPointerException from the
                    // lookup is caught, which leaves the address as given.
                    if ("true".equals(System.getProperty("discovery.reverseDNS", "true"))) {
                        ipAddress = HelperUtil.reverseDns(ipAddress);
                    }
                } catch (NullPointerException npe) {
                    LOGGER.log(Level.INFO, npe.getMessage());
                }
                resultData.put("oId", oId);
                resultData.put("resourceInfo", resourceInfo);
                resultData.put("desc", desc);
                resultData.put("ipAddress", ipAddress);
                resultData.put("varbinds", vbs);
                resultData.put("status", true);
                resultData.put("profileId", profileId);
                return resultData;
        } catch (Exception exception) {
                LOGGER.log(Level.SEVERE,"Exception in snmp resource discovery ",exception);
                // The cause is only logged; the thrown exception carries neither a message nor a
                // cause.
                throw new RuntimeException();
        }
    }

    /**
     * Sets the target's own retries to 0, because repeats are done by discoverSNMPResources.
     * "version" 2 uses community strings with library version 1, 3 sets up user-based security,
     * and any other value uses community strings with version 0. Every field read with getString,
     * getLong or getInt must be present, or this throws.
     */
    public static SnmpTarget createSnmpTargetInstance(JSONObject data) throws SQLException, ClassNotFoundException {
        SnmpTarget target = new SnmpTarget();
        Long port = data.getLong("port");
        int version = data.getInt("version");
        String ipAddress = data.getString("hostName");
        Long timeOut = data.getLong("timeOut");
        target.setTargetHost(ipAddress);
        target.setTargetPort(port.intValue());
        target.setTimeout(timeOut.intValue());
        target.setRetries(0);
        if (version == 2) {
            String readCommunity = data.getString("readCommunity");
            String writeCommunity = data.getString("writeCommunity");
            target.setCommunity(readCommunity);
            // The write community is set only when it is non-empty, and the read community is set
            // as given.
            if (writeCommunity != null && writeCommunity.length() > 0) {
                target.setWriteCommunity(writeCommunity);
            }
            target.setSnmpVersion(1);
        } else if (version == 3) {
            String contextName = data.getString("contextName");
            String authPassword = data.getString("authPassword");
            String privPassword = data.getString("privPassword");
            int securityLevel = data.getInt("securityLevel");
            String password = data.getString("password");
            Long authProtocol = data.getLong("authProtocol");
            Long privProtocol = data.getLong("privProtocol");
            String userName = data.getString("userName");
            String driverName = data.getString("driverName");
            String url = data.getString("url");
            String dbUsername = data.getString("dbUsername");
            if (contextName != null && contextName.length() > 0) {
                target.setContextName(contextName);
            }
            target.setAuthProtocol(authProtocol.intValue());
            if (authPassword != null && authPassword.length() > 0) {
                target.setAuthPassword(authPassword);
            }
            target.setPrivProtocol(privProtocol.intValue());
            if (privPassword != null && privPassword.length() > 0) {
                target.setPrivPassword(privPassword);
            }
            target.setPrincipal(userName);
            target.setSnmpVersion(3);
            // Version 3 security data is kept in a database reached with the profile's driverName,
            // url, dbUsername and password, and its tables are created before the target is
            // returned.
            target.setV3DatabaseFlag(true);
            target.setSecurityLevel((byte)securityLevel);
            target.initJdbcParams(driverName, url, dbUsername, password);
            target.create_v3_tables();
            LOGGER.info("Dummy printed in order to add a little delay to wait for snmp target creation. If not for this print, then for some customers, the discovery will fail.");
        } else {
            String readCommunity = data.getString("readCommunity");
            String writeCommunity = data.getString("writeCommunity");
            target.setCommunity(readCommunity);
            if (writeCommunity != null && writeCommunity.length() > 0) {
                target.setWriteCommunity(writeCommunity);
            }
            target.setSnmpVersion(0);
        }
        return target;
    }
}
