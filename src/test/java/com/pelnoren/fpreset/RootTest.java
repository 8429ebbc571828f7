/*
 * Tests RootShell and RootDaemon against real processes, and holds helpers that AutoResetTest
 * imports statically. The helpers write dumpsys output per service, build fingerprint JSON, poll
 * for a condition and read the daemon's pid. The tests cover output, non-zero exit and timeout in
 * RootShell. They also check that the daemon follows user 150's accept count, reports the top
 * activity only while asked, and exits once stopped.
 */
package com.pelnoren.fpreset;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RootTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Writes what the stand-in dumpsys prints for a service (fingerprint, activity). */
    static void device(String service, String output) throws Exception {
        // The folder is named by the DUMPSYS_STATE environment variable, with one file per service
        // name.
        File dir = new File(System.getenv("DUMPSYS_STATE"));
        dir.mkdirs();
        Files.write(new File(dir, service).toPath(), output.getBytes(StandardCharsets.UTF_8));
    }

    static String prints(int user0, int user150) {
        // prints(1, 5) gives user 0 an accept count of 1 and user 150 a count of 5; the daemon's
        // sed keeps only the id 150 entry.
        return "{\"prints\":[{\"id\":0,\"count\":2,\"accept\":" + user0 + "},{\"id\":150,\"count\":1,\"accept\":" + user150 + "}]}";
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 × 25 ms, which is 5 s, then asserts, so a condition never met fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    /** The daemon's pid while it runs, else 0. */
    static String daemonPid(Context ctx) {
        try { return new String(Files.readAllBytes(new File(ctx.getFilesDir(), "rootd/pid").toPath())).trim(); }
        catch (Exception e) { return "0"; }
    }

    /**
     * A pid counts as alive while /proc/<pid> exists.
     */
    static boolean alive(String pid) { return new File("/proc/" + pid).exists(); }

    @After public void stopDaemon() { RootDaemon.stop(ctx); }

    @Test public void rootShellReturnsOutputOrEmpty() {
        assertEquals("one\ntwo", RootShell.exec("echo one; echo two", 3000L));
        // A non-zero exit discards the output already printed.
        assertEquals("", RootShell.exec("echo partial; exit 3", 3000L));
        long start = System.nanoTime();
        // A 300 ms timeout must return "" well within 3 s, since the process is destroyed instead
        // of waited for.
        assertEquals("", RootShell.exec("sleep 5; echo late", 300L));
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }

    @Test public void daemonFollowsUser150AndTopActivityOnRequest() throws Exception {
        // Before the daemon writes "acc", reading it gives "", which fails to parse and yields -1.
        device("fingerprint", "");
        // Both lines contain ResumedActivity; grep -m1 keeps the first one, which is trimmed when
        // read back.
        device("activity", "  mResumedActivity: ActivityRecord{1 u0 com.android.chrome/.Main t3}\n  ResumedActivity: x");
        assertEquals(-1, RootDaemon.readSfAccept(ctx));
        RootDaemon.setScreenOn(ctx, true);
        RootDaemon.ensureRunning(ctx);
        device("fingerprint", prints(3, 7));
        await(() -> RootDaemon.readSfAccept(ctx) == 7);
        device("fingerprint", prints(9, 8));
        await(() -> RootDaemon.readSfAccept(ctx) == 8);

        // Waits past a loop turn to show that nothing is reported while "need" is absent.
        Thread.sleep(1500);
        assertEquals("", RootDaemon.readTopActivity(ctx));
        RootDaemon.setNeedActivity(ctx, true);
        await(() -> RootDaemon.readTopActivity(ctx).equals("mResumedActivity: ActivityRecord{1 u0 com.android.chrome/.Main t3}"));
        // Clearing the request deletes "need" and "top", so the read returns "" at once.
        RootDaemon.setNeedActivity(ctx, false);
        assertEquals("", RootDaemon.readTopActivity(ctx));

        String pid = daemonPid(ctx);
        assertTrue(alive(pid));
        RootDaemon.stop(ctx);
        await(() -> !alive(pid));
    }
}
