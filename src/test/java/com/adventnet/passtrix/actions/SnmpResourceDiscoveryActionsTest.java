/*
 * Starts snmpd on a free loopback UDP port with a generated config, then calls
 * SnmpResourceDiscoveryActions.discoverSnmpResForAG with lists of discovery profiles. The tests
 * check the system-group answer over v1, v2c and v3, and the empty result from wrong credentials.
 */
package com.adventnet.passtrix.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnmpResourceDiscoveryActionsTest {

    @TempDir
    static Path dir;
    static Process snmpd;
    static int port;

    @BeforeAll
    static void startSnmpd() throws Exception {
        System.setProperty("discovery.reverseDNS", "false");
        // This socket only finds a free port and is closed at once, so snmpd can bind that port.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // pub1 maps to v1 only and pub2 to v2c only, both from 127.0.0.1. v3user has SHA and AES
        // passwords and, as rouser with priv, must use privacy. persistentDir keeps snmpd's saved
        // state inside the temp dir.
        Path conf = Files.writeString(dir.resolve("snmpd.conf"), "[snmp] persistentDir " + dir.resolve("var")
                + "\nsysDescr Test agent\nsysObjectID .1.3.6.1.4.1.99999.7\nsysName test-host\nsysContact ops\nsysLocation lab\n"
                + "com2sec s1 127.0.0.1 pub1\ncom2sec s2 127.0.0.1 pub2\ngroup g v1 s1\ngroup g v2c s2\nview all included .1\n"
                + "access g \"\" any noauth exact all none none\ncreateUser v3user SHA authpass123 AES privpass123\nrouser v3user priv\n");
        Path pid = dir.resolve("snmpd.pid");
        // -f keeps snmpd in the foreground and -C skips the default config files, so only the -c
        // file applies; -Ln turns off logging and -I -smux leaves out the smux module.
        snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Ln", "-C", "-I", "-smux", "-c", conf.toString(), "-p", pid.toString(),
                "udp:127.0.0.1:" + port).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The loop polls at most 100 times at 50 ms, so it waits up to 5 seconds, and the tests
        // run afterwards whether or not the pid file appeared.
        for (int i = 0; i < 100 && !(Files.exists(pid) && Files.size(pid) > 0); i++) {
            Thread.sleep(50); // snmpd writes its pid file once it listens
        }
    }

    @AfterAll
    static void stopSnmpd() throws Exception {
        snmpd.destroy();
        snmpd.waitFor(); // snmpd saves its state under dir as it stops
    }

    /**
     * Its userName and both passwords match the createUser line of the config.
     */
    static final String V3_AUTH_PRIV = "{'version':3,'userName':'v3user','contextName':'','securityLevel':3,'authProtocol':2,"
            + "'authPassword':'authpass123','privProtocol':2,'privPassword':'privpass123','driverName':'','url':'','dbUsername':'','password':''}";

    static JSONObject discover(String... profiles) throws Exception {
        JSONArray list = new JSONArray();
        for (String profile : profiles) {
            // Every profile is pointed at the test port with a timeOut of 1.
            list.put(new JSONObject(profile).put("port", port).put("timeOut", 1));
        }
        JSONObject request = new JSONObject().put("hostName", "127.0.0.1").put("discoveryProfiles", list);
        return SnmpResourceDiscoveryActions.discoverSnmpResForAG(request);
    }

    @Test
    void discoversSystemGroupOverV2cV1AndV3() throws Exception {
        // each community answers one SNMP version only
        for (String profile : new String[] {"{'version':2,'readCommunity':'pub2','writeCommunity':''}",
                "{'version':1,'readCommunity':'pub1','writeCommunity':''}",
                V3_AUTH_PRIV}) {
            // The result is parsed again from its text, so the checks see what its JSON form
            // carries.
            JSONObject result = new JSONObject(discover(profile).toString());
            assertTrue(result.getBoolean("status"), profile);
            assertEquals("test-host", result.getString("desc"));
            assertEquals("Test agent", result.getString("resourceInfo"));
            // The OID is expected without the leading dot that the config uses.
            assertEquals("1.3.6.1.4.1.99999.7", result.getString("oId"));
            assertEquals("127.0.0.1", result.getString("ipAddress"));
            assertEquals(5, result.getJSONArray("varbinds").length());
        }
    }

    @Test
    void wrongCommunityOrErrorAnswerGivesEmptyResult() throws Exception {
        assertTrue(discover("{'version':2,'readCommunity':'wrong','writeCommunity':''}").isEmpty());
        // v3user is allowed only with privacy: the agent answers authNoPriv with an error
        assertTrue(discover(V3_AUTH_PRIV.replace("'securityLevel':3", "'securityLevel':1")).isEmpty());
        // a later profile that does not answer keeps the earlier one's result
        assertEquals("test-host", discover("{'version':2,'readCommunity':'pub2','writeCommunity':''}",
                "{'version':2,'readCommunity':'wrong','writeCommunity':''}").getString("desc"));
    }
}
