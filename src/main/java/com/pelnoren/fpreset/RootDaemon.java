/*
 * One root shell loop, started through su, that spares the service a su call every 2 s. It shares
 * a folder under the app's files: the app writes the flags "screen" (1 or 0) and "need"; while the
 * screen flag is 1 the loop writes user 150's fingerprint accept count from `dumpsys fingerprint`
 * to "acc", and while "need" exists the first ResumedActivity line of `dumpsys activity
 * activities` to "top". The loop ends when its pid no longer stands in "pid".
 */
package com.pelnoren.fpreset;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class RootDaemon {
    private RootDaemon() {}

    private static final String LOOP = "echo $$ > \"$d/pid\"; while [ \"$(cat \"$d/pid\" 2>/dev/null)\" = $$ ]; do"
            + " if [ \"$(cat \"$d/screen\" 2>/dev/null)\" = 1 ]; then dumpsys fingerprint | tr '{' '\\n'"
            + " | sed -n '/\"id\":150[,}]/s/.*\"accept\":\\([0-9]*\\).*/\\1/p' > \"$d/acc.tmp\";"
            + " mv \"$d/acc.tmp\" \"$d/acc\"; fi;"
            + " if [ -f \"$d/need\" ]; then dumpsys activity activities | grep -m1 ResumedActivity"
            + " > \"$d/top.tmp\"; mv \"$d/top.tmp\" \"$d/top\"; fi; sleep 1; done";

    private static Process proc;

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "rootd");
        d.mkdirs();
        return d;
    }

    public static synchronized void ensureRunning(Context ctx) {
        if (proc != null && proc.isAlive()) return;
        try {
            proc = new ProcessBuilder("su", "-c", "d='" + dir(ctx) + "'; " + LOOP)
                    .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        } catch (Exception e) {
            proc = null;
        }
    }

    public static synchronized void stop(Context ctx) {
        new File(dir(ctx), "pid").delete();
        if (proc != null) proc.destroy();
        proc = null;
    }

    public static void setScreenOn(Context ctx, boolean on) { write(new File(dir(ctx), "screen"), on ? "1" : "0"); }

    public static void setNeedActivity(Context ctx, boolean need) {
        File d = dir(ctx);
        if (need) write(new File(d, "need"), "1");
        else { new File(d, "need").delete(); new File(d, "top").delete(); }
    }

    public static int readSfAccept(Context ctx) {
        try { return Integer.parseInt(read(new File(dir(ctx), "acc"))); }
        catch (NumberFormatException e) { return -1; }
    }

    public static String readTopActivity(Context ctx) {
        File d = dir(ctx);
        return new File(d, "need").exists() ? read(new File(d, "top")) : "";
    }

    private static void write(File f, String s) {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(s.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception ignored) {}
    }

    private static String read(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim(); }
        catch (Exception e) { return ""; }
    }
}
