package com.adventnet.passtrix.security;

import java.io.File;
import java.io.IOException;

public class PMPCodeViolationCheck {

    /**
     * True when filePath, made canonical, lies inside baseDir made canonical, or is baseDir itself
     * when allowBaseDir is true.
     */
    public static boolean isFileAccessAllowed(String baseDir, String filePath, boolean allowBaseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String file = new File(filePath).getCanonicalPath();
        if (file.equals(base)) {
            return allowBaseDir;
        }
        return file.startsWith(base + File.separator);
    }
}
