/*
 * Drives CustomCliPasswordActions against local servers. An embedded SSH server offers a "$ "
 * shell with a passwd dialogue that changes the static password pw, and plain socket servers mimic
 * a Telnet login. The tests check status codes, a scripted change, timeout messages and Telnet
 * outcomes.
 */
package com.adventnet.passtrix.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.*;
import org.junit.jupiter.api.*;

class CustomCliPasswordActionsTest {
	static SshServer sshd;
	/**
	 * The authenticator and the passwd dialogue share this value; a test that changes it must put
	 * back "old" for the others.
	 */
	static String pw = "old";

	@BeforeAll
	static void start() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, s) -> p.equals(pw));
		// Shell: "$ " prompt; passwd asks current and new password
		sshd.setShellFactory(c -> new AbstractCommandSupport(null, null) {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(getInputStream()));
					// l starts as "", so the first pass prints the "$ " prompt before any input is
					// read; the loop ends when the client closes its stream.
					for (String l = ""; l != null; l = r.readLine()) {
						if (l.equals("passwd")) {
							say("Current password:");
							String cur = r.readLine();
							say("New password:");
							String n = r.readLine();
							// The new password takes effect only if the current one matched;
							// either way the shell answers with a prompt.
							if (cur.equals(pw)) pw = n;
						}
						say("$ ");
					}
				} catch (IOException e) {
				}
			}
			void say(String s) throws IOException {
				getOutputStream().write(s.getBytes());
				getOutputStream().flush();
			}
		});
		sshd.start();
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop();
	}

	static JSONObject sess(String p, int port) {
		return new JSONObject().put("hostName", "127.0.0.1").put("port", port).put("userName", "u").put("password", p);
	}

	// steps: "prompt;command", rawCommand "raw"+i
	static JSONObject req(JSONObject s, String... steps) {
		JSONArray a = new JSONArray();
		for (String st : steps) {
			// The -1 limit keeps a trailing empty part, so "$;" yields prompt "$" and an empty
			// command; rawCommand takes the step's index because a.length() is read before the
			// put.
			String[] p = st.split(";", -1);
			a.put(new JSONObject().put("prompt", p[0]).put("command", p[1]).put("rawCommand", "raw" + a.length()).put("timeOut", 2));
		}
		JSONObject j = new JSONObject().put("execCliSession", s).put("connCliSession", s).put("removeEnter", false);
		return steps.length > 0 ? j.put("sshCommandSet", new JSONObject().put("commandSet", a)) : j;
	}

	@Test
	void verifyAndReset() {
		int port = sshd.getPort();
		assertEquals(1, new CustomCliPasswordActions(req(sess("old", port))).isPasswordInSync());
		assertEquals(2, new CustomCliPasswordActions(req(sess("bad", port))).isPasswordInSync());
		// Each step sends its command and then waits for its prompt: "passwd" waits for "Current
		// password:", "old" waits for "New password:", and "new" waits for "$", which leaves pw as
		// "new".
		assertTrue(new CustomCliPasswordActions(req(sess("old", port), "$;", "Current password:;passwd", "New password:;old", "$;new")).changePassword());
		assertTrue(CustomCliPasswordActions.verifyPasswordUsingCli(req(sess("new", port))).getBoolean("isSync"));
		assertEquals(2, new CustomCliPasswordActions(req(sess("old", port))).isPasswordInSync());
		pw = "old";
	}

	@Test
	void promptNeverComes() {
		JSONObject r = req(sess("old", sshd.getPort()), "$;", "nope;secret");
		JSONObject v = CustomCliPasswordActions.verifyPasswordUsingCli(r);
		assertFalse(v.getBoolean("isSync"));
		assertFalse(v.has("result"));
		String m = assertThrows(RuntimeException.class, () -> CustomCliPasswordActions.resetRemotePassword(r)).getMessage();
		// The failure names raw1 and the missing prompt, but never the sent text "secret".
		assertTrue(m.contains("raw1") && m.contains("nope") && !m.contains("secret"), m);
	}

	@Test
	void telnet() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		new Thread(() -> {
			try {
				while (true) {
					Socket c = ss.accept();
					BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
					PrintStream o = new PrintStream(c.getOutputStream(), true);
					o.print("login: ");
					String u = r.readLine();
					o.print("Password: ");
					// The user and password lines are joined, so only u with pw ("upw") gets a
					// shell prompt; anything else gets "Login incorrect" and a new login prompt.
					o.print((u + r.readLine()).equals("upw") ? "\r\nLast login: now\r\n$ " : "\r\nLogin incorrect\r\nlogin: ");
					if (r.readLine().equals("id")) o.print("uid=0\r\n$ ");
					r.readLine();
				}
			} catch (Exception e) {
			}
		}).start();
		JSONObject s = sess("pw", ss.getLocalPort()).put("isTelnet", true);
		assertEquals("SUCCESS", CustomCliPasswordActions.resetRemotePassword(req(s, "$;", "uid=0;id")));
		// put changes s itself, so this second run logs in with password "x" on a fresh connection
		// and must fail.
		assertThrows(RuntimeException.class, () -> CustomCliPasswordActions.resetRemotePassword(req(s.put("password", "x"), "$;")));
		ss.close();
	}

	@Test
	void telnetSilentAfterPassword() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket c = ss.accept()) {
					BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
					PrintStream o = new PrintStream(c.getOutputStream(), true);
					o.print("login: ");
					r.readLine();
					o.print("Password: ");
					r.readLine();
					r.readLine(); // then says nothing until the client leaves
				} catch (Exception e) {
				}
			}).start();
			// The server stays silent after the password, which gives status 2, the same as a
			// refused password.
			assertEquals(2, new CustomCliPasswordActions(req(sess("pw", ss.getLocalPort()).put("isTelnet", true))).isPasswordInSync());
		}
	}
}
