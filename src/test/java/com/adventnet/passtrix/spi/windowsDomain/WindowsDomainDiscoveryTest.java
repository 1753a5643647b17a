/*
 * Runs WindowsDomainADGroupFetch and WindowsDomainAccountDiscovery as task executors against
 * DomainControllerStandIn, an in-memory LDAP directory for corp.local loaded from corp.ldif. Their
 * output JSON is compared with the expected groups and accounts. os.name reads Windows for the
 * whole class and is restored afterwards, and all tests share the one directory server.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ad.DomainControllerStandIn;

class WindowsDomainDiscoveryTest
{
    /**
     * Read at class load, before start() overwrites it, so stop() can restore the real value.
     */
    static final String OS = System.getProperty("os.name");
    static InMemoryDirectoryServer dc;
    static String host;

    // The stand-in starts first so the JDK sets up its sockets for the real OS; the directory
    // library loads only when os.name holds Windows.
    @BeforeAll
    static void start() throws Exception
    {
        dc = DomainControllerStandIn.start(0, "corp.local", "stubs/ad/corp.ldif");
        // host carries the listen port. It is sent as dcName and appears inside every expected
        // adsPath.
        host = "127.0.0.1:" + dc.getListenPort();
        System.setProperty("os.name", "Windows");
    }

    @AfterAll
    static void stop()
    {
        System.setProperty("os.name", OS);
        dc.shutDown(true);
    }

    static JSONObject run(AppgatewayTaskExecutor task, String extra)
    {
        // run() copies each key of extra over this base, so "password:wrong" replaces the
        // password. org.json accepts the unquoted keys and values.
        JSONObject in = new JSONObject("{domainName:corp.local,loginName:Administrator,password:Pa55word}").put("dcName", host);
        JSONObject x = new JSONObject("{" + extra + "}");
        x.keySet().forEach(k -> in.put(k, x.get(k)));
        AgRunnerTaskData data = new AgRunnerTaskData(in);
        task.execute(data);
        return data.outputJson();
    }

    static String g(String cn)
    {
        return "{name:'" + cn + "',adsPath:'LDAP://" + host + "/CN=" + cn + ",CN=Users,DC=corp,DC=local'}";
    }

    static void same(String expected, Object actual)
    {
        // JSONArray.similar compares element by element, so the order of groups or accounts must
        // match as well.
        assertTrue(new JSONArray(expected).similar(actual), String.valueOf(actual));
    }

    @Test
    void fetchesEveryGroup()
    {
        JSONObject out = run(new WindowsDomainADGroupFetch(), "");
        same("[" + g("IT Admins") + "," + g("IT Support") + "," + g("Staff") + "]", out.get("adGroups"));
        assertEquals("CN=Administrator,CN=Users,DC=corp,DC=local", out.get("loginUserAdsPath"));
        assertEquals("DC=CORP,DC=LOCAL", out.get("baseDN"));
    }

    @Test
    void filtersGroupsAndRefusesWrongPassword()
    {
        same("[" + g("IT Admins") + "," + g("IT Support") + "]",
                run(new WindowsDomainADGroupFetch(), "adGroupNameCrit:StartsWith,adGroupNameValue:it").get("adGroups"));
        JSONObject out = run(new WindowsDomainADGroupFetch(), "password:wrong");
        // A refused bind is reported as AD_SERVER_NOT_REACHABLE, and the output has no adGroups
        // key.
        assertEquals("AD_SERVER_NOT_REACHABLE", out.get("errorMessage"));
        assertFalse(out.has("adGroups"));
    }

    @Test
    void discoversUserMembersOfSelectedGroup()
    {
        String sel = "selectedADGroups:['IT Admins'],";
        JSONObject group = run(new WindowsDomainAccountDiscovery(), sel).getJSONArray("groups").getJSONObject(0);
        assertEquals(new JSONObject(g("IT Admins")).get("adsPath"), group.get("adsPath"));
        same("[Administrator,jsmith]", group.get("accounts"));
        // The Java literal yields the JSON string 'CORP\\Administrator', which is
        // CORP\Administrator. That DOMAIN\sam login must find the same two members.
        JSONObject shortLogin = run(new WindowsDomainAccountDiscovery(), sel + "loginName:'CORP\\\\Administrator'");
        same("[Administrator,jsmith]", shortLogin.getJSONArray("groups").getJSONObject(0).get("accounts"));
        for (String[] c : new String[][] { { "EndsWith:TOR", "Administrator" }, { "NotEquals:[Administrator,JSMITH]", "jsmith" } })
        {
            // Splitting at the first colon only keeps the value whole, whether a plain string or
            // the JSON array spliced in for NotEquals.
            String[] crit = c[0].split(":", 2);
            JSONObject out = run(new WindowsDomainAccountDiscovery(), sel + "accNameCrit:" + crit[0] + ",accNameValue:" + crit[1]);
            same("[" + c[1] + "]", out.getJSONArray("groups").getJSONObject(0).get("accounts"));
        }
    }
}
