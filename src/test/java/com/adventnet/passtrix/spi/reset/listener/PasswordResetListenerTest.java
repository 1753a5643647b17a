/*
 * Runs PasswordResetListener on task data built by run(). run() sends a shell script
 * Base64-encoded under "file" and points app.home at a temporary directory. The tests check the
 * output JSON and the file the recording script writes. They cover argument order and splitting,
 * deletion of the script, and errors for a failing script, a missing file and a file name that
 * leaves the listener folder.
 */
package com.adventnet.passtrix.spi.reset.listener;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.taskexecutor.AgRunnerTaskData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordResetListenerTest {

    @TempDir
    Path home;

    private JSONObject run(String fileName, String script) {
        // JUnit gives each test a fresh directory, so app.home is set again on every run.
        System.setProperty("app.home", home.toString());
        // "old pw" and "it's new" hold a space and a quote, and each must reach the script as one
        // argument. "p1 p2" is expected as two.
        JSONObject request = new JSONObject().put("accountId", 7).put("orgId", 1).put("fromAG", true)
                .put("filename", fileName).put("resourcename", "web01").put("dnsname", "web01.corp.local")
                .put("accountname", "alice").put("oldPassword", "old pw").put("newPassword", "it's new")
                .put("params", "p1 p2");
        if (script != null) {
            request.put("file", Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8)));
        }
        AgRunnerTaskData data = new AgRunnerTaskData(request);
        new PasswordResetListener().execute(data);
        return data.outputJson();
    }

    @Test
    void scriptGetsItsArgumentsInOrderAndIsDeleted() throws Exception {
        Path out = home.resolve("args.txt");
        JSONObject result = run("reset.sh", "#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > '" + out + "'\n");
        assertFalse(result.getBoolean("isErrorOrException"));
        assertTrue(result.getBoolean("isPwdResetListenerDone"));
        assertEquals(List.of("web01", "web01.corp.local", "alice", "old pw", "it's new", "p1", "p2"), Files.readAllLines(out));
        // orgId 1 and accountId 7 give listeners/1/7/reset.sh, which must be gone once the run
        // ends.
        assertFalse(Files.exists(home.resolve("listeners/1/7/reset.sh")));
    }

    @Test
    void failingScriptOrMissingFileIsAnError() {
        JSONObject result = run("reset.sh", "#!/bin/sh\nexit 3\n");
        assertTrue(result.getBoolean("isErrorOrException"));
        assertFalse(result.getBoolean("isPwdResetListenerDone"));
        result = run("reset.sh", null);
        assertTrue(result.getBoolean("isErrorOrException"));
        assertTrue(result.getString("EXCEPTION_NAME").contains("file"));
        // a file name that climbs out of the listener folder is neither written nor run
        Path ran = home.resolve("ran.txt");
        result = run("../../escape.sh", "#!/bin/sh\ntouch '" + ran + "'\n");
        assertTrue(result.getBoolean("isErrorOrException"));
        // From listeners/1/7, ../../escape.sh resolves to listeners/escape.sh. Neither that file
        // nor the ran.txt the script would create may exist.
        assertFalse(Files.exists(home.resolve("listeners/escape.sh")) || Files.exists(ran));
    }
}
