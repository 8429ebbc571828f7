/*
 * Drives AutoResetService under Robolectric alongside the real RootDaemon, with dumpsys output set
 * through RootTest.device. connect() stores root_ok, makes the screen interactive, sets user 150's
 * accept count to 5 with a user-150 activity resumed, registers a home launcher, and then creates
 * and connects the service. Each test either raises the accept count or writes the K_PENDING mark
 * directly. It then delivers window events or advances the main looper 2 s per tick. Assertions
 * are made on PromptActivity starts and on the rows in the records table.
 */
package com.pelnoren.fpreset;

import static com.pelnoren.fpreset.AutoResetService.K_PENDING;
import static com.pelnoren.fpreset.RootTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoResetTest {
    private static final String HOME = "com.example.home";
    /**
     * A resumed-activity line for user 0, a different user from the user-150 activity set in
     * connect.
     */
    private static final String CHROME = "ResumedActivity: ActivityRecord{3 u0 com.android.chrome/.Main t5}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the service and MainActivity use.
     */
    private final SharedPreferences sp = app.getSharedPreferences("fpreset_prefs", 0);
    private ServiceController<AutoResetService> controller;

    /** The system's start of the service, with root known, the screen on and a launcher. */
    @Before public void connect() throws Exception {
        sp.edit().putBoolean("root_ok", true).commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        device("fingerprint", prints(1, 5));
        device("activity", "ResumedActivity: ActivityRecord{1 u150 com.samsung.knox.securefolder/.Main t9}");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        controller = Robolectric.buildService(AutoResetService.class).create();
        controller.get().onServiceConnected();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Stops the daemon the service started, so the next test begins without one.
     */
    @After public void stopDaemon() { RootDaemon.stop(app); }

    /**
     * Runs the main-looper tasks that fall due within the next 2 s.
     */
    private static void tick() { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); }

    /** A loop turn that reads the counter: the service skips reads less than 1.5 s apart. */
    private static void readingTick() throws InterruptedException {
        Thread.sleep(1500);
        tick();
    }

    private String records() {
        StringBuilder b = new StringBuilder();
        // Rows come back in insertion order, each written as the event plus "+" for ok=1 or "-"
        // for 0, e.g. "sf_open+ sf_leave+".
        try (Cursor c = Db.get(app).getReadableDatabase().rawQuery("SELECT event, ok FROM records", null)) {
            while (c.moveToNext()) b.append(c.getString(0)).append(c.getInt(1) == 1 ? "+ " : "- ");
        }
        return b.toString().trim();
    }

    private void windowOf(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        controller.get().onAccessibilityEvent(e);
    }

    private boolean promptOpened() {
        // Each call consumes one started intent, so a second call only sees later starts.
        Intent i = shadowOf(controller.get()).getNextStartedActivity();
        if (i != null) assertEquals(PromptActivity.class.getName(), i.getComponent().getClassName());
        return i != null;
    }

    /**
     * 0 means no pending mark.
     */
    private long pending() { return sp.getLong(K_PENDING, 0L); }

    private void pending(long at) { sp.edit().putLong(K_PENDING, at).commit(); }

    @Test public void counterRiseMarksPendingAndLauncherOpensPrompt() throws Exception {
        // Checks the manifest entry: the service requires BIND_ACCESSIBILITY_SERVICE and points at
        // the accessibility_service XML.
        ServiceInfo si = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), 128).get(0).serviceInfo;
        assertEquals(AutoResetService.class.getName(), si.name);
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, si.permission);
        assertEquals(R.xml.accessibility_service, si.metaData.getInt(AccessibilityService.SERVICE_META_DATA));

        // Waits for the daemon to publish the starting count 5; one reading turn then takes it as
        // the baseline, so nothing is pending.
        await(() -> RootDaemon.readSfAccept(app) == 5);
        readingTick();
        assertEquals(0L, pending());
        // A rise from 5 to 6 sets the mark and logs sf_open, but no prompt opens until the user
        // leaves.
        device("fingerprint", prints(1, 6));
        await(() -> RootDaemon.readSfAccept(app) == 6);
        readingTick();
        assertNotEquals(0L, pending());
        assertEquals("sf_open+", records());
        assertFalse(promptOpened());

        // A launcher window opens the prompt, clears the mark and logs sf_leave.
        windowOf(HOME);
        assertTrue(promptOpened());
        assertEquals(0L, pending());
        assertEquals("sf_open+ sf_leave+", records());
    }

    @Test public void loopOpensPromptWhenTopIsAnotherUsersApp() throws Exception {
        // A fresh mark with no window event, so the loop must detect leaving from the top
        // activity.
        pending(System.currentTimeMillis());
        tick();
        // A resumed activity of this app for user 0 does not trigger the prompt; the Chrome line
        // after it does.
        device("activity", "ResumedActivity: ActivityRecord{2 u0 com.pelnoren.fpreset/.AboutActivity t4}");
        tick();
        assertFalse(promptOpened());
        device("activity", CHROME);
        tick();
        assertTrue(promptOpened());
        assertEquals("sf_leave+", records());
    }

    @Test public void staleMarkIsDroppedWithoutPrompt() throws Exception {
        device("activity", CHROME);
        // A mark at 1 ms past the epoch is dropped both by the window path and by the loop,
        // without any prompt.
        pending(1L);
        windowOf(HOME);
        assertEquals(0L, pending());
        pending(1L);
        tick();
        assertEquals(0L, pending());
        assertFalse(promptOpened());
    }

    @Test public void secondTriggerWithinCooldownOpensNothing() throws Exception {
        pending(System.currentTimeMillis());
        windowOf(HOME);
        assertTrue(promptOpened());
        // A second mark just after the first prompt: neither window events nor the loop may open
        // another, and the mark stays set.
        pending(System.currentTimeMillis());
        windowOf("com.android.chrome");
        windowOf(HOME);
        device("activity", CHROME);
        tick();
        assertFalse(promptOpened());
        assertNotEquals(0L, pending());
    }

    @Test public void autoResetOffStopsDaemonAndDestroyStopsAll() throws Exception {
        await(() -> alive(daemonPid(app)));
        String pid = daemonPid(app);
        // Switching auto reset off makes the next tick stop the daemon; switching it back on
        // starts one with a new pid.
        sp.edit().putBoolean("auto_reset_enabled", false).commit();
        tick();
        await(() -> !alive(pid));

        sp.edit().putBoolean("auto_reset_enabled", true).commit();
        readingTick();
        await(() -> alive(daemonPid(app)));
        String pid2 = daemonPid(app);
        // Destroying the service must kill the daemon, unregister every receiver and leave no task
        // scheduled on the main looper.
        controller.destroy();
        await(() -> !alive(pid2));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(java.time.Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test public void promptLogsSuccessOrCancelAndFinishes() {
        // A success and then a cancel: each prompt finishes and logs "reset", with ok true and
        // then false.
        PromptActivity p = Robolectric.setupActivity(PromptActivity.class);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(p.isFinishing());
        p = Robolectric.setupActivity(PromptActivity.class);
        ShadowBiometricPrompt.cancelCurrentSession();
        ShadowLooper.idleMainLooper();
        assertTrue(p.isFinishing());
        assertEquals("reset+ reset-", records());
    }
}
