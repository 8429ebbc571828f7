/*
 * Runs one command as root through `su -c` and returns its output trimmed; "" when su is missing,
 * the command fails or it outlasts the timeout.
 */
package com.pelnoren.fpreset;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public final class RootShell {
    private RootShell() {}

    public static String exec(String cmd, long timeoutMs) {
        Process p = null;
        try {
            p = new ProcessBuilder("su", "-c", cmd).start();
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS) || p.exitValue() != 0) return "";
            try (Scanner in = new Scanner(p.getInputStream(), "UTF-8")) {
                return in.useDelimiter("\\A").hasNext() ? in.next().trim() : "";
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (p != null) p.destroy();
        }
    }
}
