package com.adventnet.passtrix.remote.windows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ProcessCommandUtil {

    private static final Logger LOGGER = Logger.getLogger(ProcessCommandUtil.class.getName());
    private static final Pattern WHITE_LIST = Pattern.compile("[\\p{L}\\p{N} ._\\-@\\\\,=]*");
    private static final Pattern BLACK_LIST = Pattern.compile(".*[;&|$<>()`\\n].*", Pattern.DOTALL);

    /**
     * Runs the command line through the system shell. The command carries passwords, so only the
     * processId is logged.
     */
    public static void execProcess(Long processId, String command, Boolean waitFor) throws Exception {
        boolean isWindows = System.getProperty("os.name").indexOf("Windows") != -1;
        ProcessBuilder builder = isWindows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        builder.redirectErrorStream(true);
        LOGGER.log(Level.FINE, "Starting process {0}", processId);
        Process process = builder.start();
        if (!waitFor) {
            return;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        int exitCode = process.waitFor();
        LOGGER.log(Level.FINE, "Process {0} output: {1}", new Object[] { processId, output.toString(StandardCharsets.UTF_8) });
        if (exitCode != 0) {
            throw new Exception("Process " + processId + " exited with code " + exitCode);
        }
    }

    /**
     * True when the check is enabled and the value holds a character outside letters, digits,
     * space and . _ - @ \ , =
     */
    public static boolean isWhiteListed(String value, boolean enabled) {
        return enabled && value != null && !WHITE_LIST.matcher(value).matches();
    }

    /**
     * True when the check is enabled and the value holds a shell metacharacter.
     */
    public static boolean isBlackListed(String value, boolean enabled) {
        return enabled && value != null && BLACK_LIST.matcher(value).matches();
    }
}
