/*
 * Drives WebLogicPasswordActions against one AdminServerStandIn that is started for the whole
 * class. request() builds each request as JSON, and changePassword requests add userName and
 * newPassword to it. The server and its passwords last across tests, so a changed password for
 * alice carries into later tests. Each check on alice holds in any test order, since it only needs
 * new-pw accepted or old-pw refused after a change.
 */
package com.adventnet.passtrix.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import javax.management.remote.JMXConnector;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.AdminServerStandIn;

class WebLogicPasswordActionsTest {

    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = AdminServerStandIn.start(0, "weblogic=welcome1", "alice=old-pw");
    }

    private static JSONObject request(String user, String password) {
        return new JSONObject().put("portL", port).put("protocol", "t3").put("secureProtocol", "t3s")
                .put("hostname", "127.0.0.1").put("jndiroot", "/jndi/")
                .put("mserver", "weblogic.management.mbeanservers.domainruntime")
                .put("adminusername", user).put("password", password).put("connectionType", "PLAIN");
    }

    private static int verify(String user, String password) {
        return new WebLogicPasswordActions(request(user, password)).verifyPassword();
    }

    // the connector the last call opened: closed once the call returns
    private static void assertLastConnectorClosed() throws Exception {
        // get(null) reads connector as a static field, shared by every instance and holding
        // whatever the latest call opened. A closed JMXConnector throws IOException from
        // getConnectionId.
        Field connector = WebLogicPasswordActions.class.getDeclaredField("connector");
        connector.setAccessible(true);
        assertThrows(IOException.class, ((JMXConnector) connector.get(null))::getConnectionId);
    }

    @Test
    void verifyPasswordAcceptsOnlyTheRightPassword() throws Exception {
        // verifyPassword reports 1 for accepted credentials and 2 for refused ones; it does not
        // throw.
        assertEquals(1, verify("weblogic", "welcome1"));
        assertLastConnectorClosed();
        assertEquals(2, verify("weblogic", "wrong"));
    }

    @Test
    void changePasswordResetsTheUsersPassword() throws Exception {
        JSONObject data = request("weblogic", "welcome1").put("userName", "alice").put("newPassword", "new-pw");
        assertTrue(new WebLogicPasswordActions(data).changePassword());
        assertLastConnectorClosed();
        assertEquals(1, verify("alice", "new-pw"));
        assertEquals(2, verify("alice", "old-pw"));
    }

    @Test
    void concurrentChangesEachReachTheirOwnServer() throws Exception {
        // A second server holds bob, and toBob differs from toAlice only in portL and the user.
        // Twenty changes run on a pool thread while twenty run here, and each must report
        // isResetDone.
        int other = AdminServerStandIn.start(0, "weblogic=welcome1", "bob=old-pw");
        JSONObject toBob = request("weblogic", "welcome1").put("portL", other).put("userName", "bob").put("newPassword", "b-pw");
        JSONObject toAlice = request("weblogic", "welcome1").put("userName", "alice").put("newPassword", "new-pw");
        CompletableFuture<Void> bob = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 20; i++) {
                assertTrue(WebLogicPasswordActions.changeRemotePasswordForWebLogic(toBob).getBoolean("isResetDone"));
            }
        });
        for (int i = 0; i < 20; i++) {
            assertTrue(WebLogicPasswordActions.changeRemotePasswordForWebLogic(toAlice).getBoolean("isResetDone"));
        }
        // get() rethrows a failed assertion from the other thread, wrapped in ExecutionException,
        // so a failed bob change fails the test.
        bob.get();
    }

    @Test
    void changePasswordFailsOnBadAdminLoginOrUnknownUser() {
        JSONObject badLogin = request("weblogic", "wrong").put("userName", "alice").put("newPassword", "x");
        assertFalse(new WebLogicPasswordActions(badLogin).changePassword());
        JSONObject unknown = request("weblogic", "welcome1").put("userName", "nobody").put("newPassword", "x");
        // A refused admin login comes back as false, but an unknown target user surfaces as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> new WebLogicPasswordActions(unknown).changePassword());
    }
}
