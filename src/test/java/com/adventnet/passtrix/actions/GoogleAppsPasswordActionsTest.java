package com.adventnet.passtrix.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.google.GoogleApiStandIn;

class GoogleAppsPasswordActionsTest {

    /**
     * A three-part JWT whose header and claims are base64url JSON without padding; its last part
     * is just the encoded word "signature".
     */
    private static final String JWT = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "."
            + b64("{\"iss\":\"svc@p.iam.gserviceaccount.com\",\"sub\":\"admin@example.com\"}") + "." + b64("signature");
    private static GoogleApiStandIn google;

    @BeforeAll
    static void start() throws Exception {
        google = GoogleApiStandIn.start("ann@example.com=Old#Pass1");
    }

    @AfterAll
    static void stop() {
        google.stop();
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject request(String jwt, String user) {
        return new JSONObject().put("jwt", jwt).put("accountName", user)
                .put("reqBody", "{\"password\":\"New#Pass2\"}").put("proxyDetails", new JSONArray());
    }

    @Test
    void resetSetsTheNewPassword() {
        assertTrue(GoogleAppsPasswordActions.changeRemotePassword(request(JWT, "ann@example.com")).getBoolean("isResetDone"));
        // Reading the stored password back from the server shows that the reqBody password was
        // sent.
        assertEquals("New#Pass2", google.password("ann@example.com"));
    }

    @Test
    void failuresCarryTheirReason() {
        JSONObject result = GoogleAppsPasswordActions.changeRemotePassword(request(JWT, "bob@example.com"));
        assertFalse(result.getBoolean("isResetDone"));
        assertEquals("Resource Not Found: bob@example.com", result.getString("errorMessage"));
        assertEquals("Failed to get access token",
                GoogleAppsPasswordActions.changeRemotePassword(request("not-a-jwt", "ann@example.com")).getString("errorMessage"));
        // Passing proxyDetails as the string "" instead of a JSONArray gives the generic reset
        // failure message.
        assertEquals("Failed to password reset for gapps",
                GoogleAppsPasswordActions.changeRemotePassword(request(JWT, "ann@example.com").put("proxyDetails", "")).getString("errorMessage"));
    }

    @Test
    void changePasswordThrowsTheFailureMessage() {
        // A different unknown account, cy, shows that changePassword throws the same text that
        // changeRemotePassword puts in errorMessage.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new GoogleAppsPasswordActions(request(JWT, "cy@example.com")).changePassword());
        assertEquals("Resource Not Found: cy@example.com", e.getMessage());
    }
}
