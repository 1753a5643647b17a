package com.adventnet.passtrix.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SQLPasswordActionsTest {
    static final String U = "sqlt_user";

    static boolean my(String db) {
        return db.equals("mysql");
    }

    static String url(String db) {
        return my(db) ? "jdbc:mariadb://127.0.0.1:3306/" : "jdbc:postgresql://127.0.0.1:5432/postgres";
    }

    /**
     * MySQL users are keyed by name and host, so the user is dropped as 'sqlt_user'@'%', the host
     * that the create and ALTER statements use.
     */
    static String drop(String db) {
        return my(db) ? "DROP USER IF EXISTS '" + U + "'@'%'" : "DROP USER IF EXISTS " + U;
    }

    static void admin(String db, String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(url(db), "ci_admin", "ci_admin_pw"); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    static void create(String db) throws Exception {
        admin(db, drop(db), my(db) ? "CREATE USER '" + U + "'@'%' IDENTIFIED BY 'Old_pw1'" : "CREATE USER " + U + " WITH PASSWORD 'Old_pw1'");
    }

    /**
     * The connection JSON carries the Connection URL and Connection Properties keys that
     * SQLInstance reads. user and password choose whose login is tried, userAccount always names
     * sqlt_user, and %USERNAME% and %NEWPASSWORD% are placeholders in the change query.
     */
    static JSONObject request(String db, String user, String password) {
        JSONObject props = new JSONObject().put("user", user).put("password", password);
        return new JSONObject().put("syncType", db).put("userAccount", U).put("connectionJson", new JSONObject()
                .put("Connection URL", url(db)).put("Connection Properties", props)
                .put("Accounts Discovery Query", my(db) ? "SELECT User FROM mysql.user" : "SELECT usename FROM pg_user")
                .put("Change Account Password Query", my(db) ? "ALTER USER '%USERNAME%'@'%' IDENTIFIED BY '%NEWPASSWORD%'"
                        : "ALTER USER %USERNAME% WITH PASSWORD '%NEWPASSWORD%'"));
    }

    @AfterEach
    void dropUser() throws Exception {
        admin("mysql", drop("mysql"));
        admin("postgresql", drop("postgresql"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql"})
    void verifiesPassword(String db) throws Exception {
        create(db);
        JSONObject status = new SQLPasswordActions(request(db, U, "Old_pw1")).isPasswordInSync();
        assertEquals(1, status.getInt("syncStatus"));
        assertTrue(status.getBoolean("isSync"));
        // A wrong password gives syncStatus 2 with isSync false, against 1 and true for the right
        // one.
        JSONObject wrong = new SQLPasswordActions(request(db, U, "wrong")).verifyPasswordViaAppGateway();
        assertEquals(2, wrong.getInt("syncStatus"));
        assertFalse(wrong.getBoolean("isSync"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql"})
    void discoversAccounts(String db) throws Exception {
        create(db);
        // Discovery runs as ci_admin, and the test checks only that sqlt_user appears in
        // accountList.
        JSONObject found = new SQLPasswordActions(request(db, "ci_admin", "ci_admin_pw")).discoverAccountsforSQL();
        assertTrue(found.getBoolean("workStatus"));
        assertTrue(found.getJSONArray("accountList").toList().contains(U));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql"})
    void resetsPassword(String db) throws Exception {
        create(db);
        // a quote and a backslash in the password stay part of it
        JSONObject reset = request(db, "ci_admin", "ci_admin_pw").put("newPassword", "New'pw\\2");
        assertTrue(new SQLPasswordActions(reset).resetPassword().getBoolean("isResetDone"));
        // Logging in as sqlt_user with New'pw\2 shows that the password was stored with its quote
        // and backslash intact.
        assertEquals(1, new SQLPasswordActions(request(db, U, "New'pw\\2")).isPasswordInSync().getInt("syncStatus"));
        // An empty new password with an old password of one space is rejected with the message
        // checked below.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new SQLPasswordActions(request(db, "ci_admin", "ci_admin_pw")
                .put("newPassword", "").put("oldPassword", " ")).resetPasswordViaAppGateway());
        assertTrue(e.getMessage().contains("New password or old password is empty"));
    }

    @Test
    void checksDeviceAvailable() throws Exception {
        assertTrue(SQLPasswordActions.isDeviceAvailable(3306, "127.0.0.1"));
        assertTrue(SQLPasswordActions.isDeviceAvailable(5432, "127.0.0.1"));
        // Binding port 0 and closing the socket gives a port with no listener left from this test,
        // and that port must report unavailable.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertFalse(SQLPasswordActions.isDeviceAvailable(closed, "127.0.0.1"));
    }
}
