package com.adventnet.passtrix.utils.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.apache.commons.net.telnet.TelnetClient;
import org.json.JSONObject;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * One logged-in interactive CLI session, over SSH (a shell channel with a pty) or Telnet, opened
 * from a session JSON: "hostName", "port", "userName", "password" and optional "isTelnet".
 */
public class SshCliInstance implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(SshCliInstance.class.getName());
    private static final int LOGIN_TIMEOUT = 10000;
    private static final int LOGIN_QUIET = 1000;

    private Session session;
    private ChannelShell channel;
    private TelnetClient telnet;
    private InputStream in;
    private OutputStream out;
    // Output read but not yet matched by a prompt
    private final StringBuilder output = new StringBuilder();

    public SshCliInstance build(JSONObject sessionJson) throws Exception {
        String hostName = sessionJson.getString("hostName");
        int port = sessionJson.getInt("port");
        String userName = sessionJson.getString("userName");
        String password = sessionJson.getString("password");
        if (sessionJson.optBoolean("isTelnet")) {
            telnet = new TelnetClient();
            telnet.connect(hostName, port);
            in = telnet.getInputStream();
            out = telnet.getOutputStream();
            if (waitFor(LOGIN_TIMEOUT, "login:", "Username:") < 0) {
                throw new TimeoutException("No login prompt from " + hostName + ":" + port);
            }
            send(userName + "\r\n");
            if (waitFor(LOGIN_TIMEOUT, "Password:") < 0) {
                throw new TimeoutException("No password prompt from " + hostName + ":" + port);
            }
            send(password + "\r\n");
            checkTelnetLogin(hostName, port);
        } else {
            session = new JSch().getSession(userName, hostName, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(LOGIN_TIMEOUT);
            channel = (ChannelShell) session.openChannel("shell");
            channel.setPty(true);
            in = channel.getInputStream();
            out = channel.getOutputStream();
            channel.connect(LOGIN_TIMEOUT);
        }
        return this;
    }

    /**
     * Runs the steps in order: sends commands[i] (nothing when empty) with Enter unless removeEnter,
     * then waits up to timeOuts[i] seconds for prompts[i]. Only rawCommands[i] is ever logged.
     */
    public String executeCliCommand(String[] prompts, String[] commands, String[] rawCommands, int[] timeOuts, boolean isTelnet, boolean removeEnter) throws Exception {
        for (int i = 0; i < commands.length; i++) {
            LOGGER.info("Executing CLI command: " + rawCommands[i]);
            if (!commands[i].isEmpty()) {
                send(removeEnter ? commands[i] : commands[i] + (isTelnet ? "\r\n" : "\n"));
            }
            if (!prompts[i].isEmpty() && waitFor(timeOuts[i] * 1000L, prompts[i]) < 0) {
                throw new TimeoutException("Prompt '" + prompts[i] + "' not received for command: " + rawCommands[i]);
            }
        }
        return "SUCCESS";
    }

    // Waits for the login result: fails on a returning login prompt or a failure message, or when
    // nothing came after the password; succeeds once other output has come and gone quiet (or the
    // wait ends with output but without a failure).
    private void checkTelnetLogin(String hostName, int port) throws IOException, InterruptedException, TimeoutException {
        long end = System.currentTimeMillis() + LOGIN_TIMEOUT;
        long lastData = 0;
        while (System.currentTimeMillis() < end) {
            if (read()) {
                String text = output.toString().trim();
                if (text.contains("incorrect") || text.contains("failed") || text.endsWith("login:") || text.endsWith("Username:")) {
                    throw new IOException("Telnet login failed: " + text);
                }
                lastData = text.isEmpty() ? 0 : System.currentTimeMillis();
            } else if (lastData > 0 && System.currentTimeMillis() - lastData >= LOGIN_QUIET) {
                return;
            } else {
                Thread.sleep(50);
            }
        }
        if (lastData == 0) {
            throw new TimeoutException("No answer after the password from " + hostName + ":" + port);
        }
    }

    // Reads until one of the markers shows up, drops the output up to and including it and
    // returns its index; -1 when none came within timeoutMillis.
    private int waitFor(long timeoutMillis, String... markers) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (int i = 0; i < markers.length; i++) {
                int at = output.indexOf(markers[i]);
                if (at >= 0) {
                    output.delete(0, at + markers[i].length());
                    return i;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return -1;
            }
            if (!read()) {
                Thread.sleep(50);
            }
        }
    }

    private boolean read() throws IOException {
        int available = in.available();
        if (available <= 0) {
            return false;
        }
        byte[] bytes = new byte[available];
        int count = in.read(bytes);
        if (count > 0) {
            output.append(new String(bytes, 0, count, StandardCharsets.UTF_8));
        }
        return count > 0;
    }

    private void send(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        if (telnet != null) {
            telnet.disconnect();
        }
    }
}
