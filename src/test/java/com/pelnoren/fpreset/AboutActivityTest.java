/*
 * Exercises the About screen under Robolectric: the version, author and package labels, the link
 * rows, the device and crash cards, the record count, clearing records, and the update check
 * against a local HttpServer. Each test first points the "update_url" preference at a port where
 * nothing answers, or at a server started by serve(). It then opens the activity and waits in
 * settle() for the background update check to replace "Checking…". Only after that does it assert
 * on labels, on the latest dialog from ShadowDialog, on toasts, or on activities started through
 * shadowOf(a).
 */
package com.pelnoren.fpreset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * The same application object backs Db.get, the preferences and Crashes, so state written here
     * is what the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AboutActivity a;

    /** Nothing answers there, so no check leaves the machine. */
    @Before public void noServer() { updateUrl("http://127.0.0.1:9/release.json"); }

    /**
     * Stops the server at once (0 s delay) when a test started one.
     */
    @After public void stopServer() { if (server != null) server.stop(0); }

    /**
     * commit() writes synchronously, so the URL is in place before the activity's worker thread
     * reads it.
     */
    private void updateUrl(String url) {
        app.getSharedPreferences("fpreset_prefs", 0).edit().putString("update_url", url).commit();
    }

    private void serve(String record) throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/release.json", ex -> {
            // record.length() is used as the byte length, which matches only because the records
            // in these tests are ASCII.
            ex.sendResponseHeaders(200, record.length());
            ex.getResponseBody().write(record.getBytes());
            ex.close();
        });
        server.start();
        updateUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/release.json");
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Opens About and lets its silent update check settle. */
    private AboutActivity open() throws InterruptedException {
        a = Robolectric.setupActivity(AboutActivity.class);
        settle();
        return a;
    }

    /** Clicks a row, lets the update check (if any) settle and returns the dialog shown, if any. */
    private AlertDialog click(int id) throws InterruptedException {
        a.findViewById(id).performClick();
        settle();
        // Returns the latest dialog shown so far in the test, or null when none has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void settle() throws InterruptedException {
        // Runs posted main-thread work first, then polls tv_update_state up to 500 × 10 ms, which
        // is 5 s.
        ShadowLooper.idleMainLooper();
        MainActivityTest.settled(a.findViewById(R.id.tv_update_state), 500);
    }

    /**
     * android.R.id.message is the dialog's message text view.
     */
    private static String message(AlertDialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    private void press(AlertDialog d, int button) {
        // The main looper is drained after the click so the button handler's effects are visible
        // to the next assertion.
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void showsVersionAuthorAndPackage() throws Exception {
        open();
        // Expects the test build's versionName 1.0 and versionCode 1.
        assertEquals("Version 1.0 (1)", text(R.id.tv_app_version));
        assertEquals("By " + AppMeta.AUTHOR, text(R.id.tv_author));
        assertTrue(text(R.id.tv_meta).startsWith("com.pelnoren.fpreset · Android "));
    }

    @Test public void rowsOpenTheirLinksOrToastWithoutBrowser() throws Exception {
        open();
        // rows and urls are parallel arrays: index i pairs each row with the link its ACTION_VIEW
        // intent must carry.
        int[] rows = {R.id.tv_author, R.id.row_blog, R.id.row_repo, R.id.row_more};
        String[] urls = {AppMeta.AUTHOR_URL, AppMeta.BLOG_URL, AppMeta.REPO_URL, AppMeta.MORE_URL};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(urls[i], it.getDataString());
        }
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, which sends the click down the toast path.
        shadowOf(app).checkActivities(true);
        click(R.id.row_blog);
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test public void deviceCardColourAndDialog() throws Exception {
        // A "SAMSUNG" manufacturer must give the state_ok colour and the device dialog; "Google"
        // must give state_warn.
        ShadowBuild.setManufacturer("SAMSUNG");
        open();
        assertEquals(a.getColor(R.color.state_ok), ((TextView) a.findViewById(R.id.tv_device_state)).getCurrentTextColor());
        assertEquals(a.getString(R.string.device_dialog_message), message(click(R.id.row_device)));
        ShadowBuild.setManufacturer("Google");
        open();
        assertEquals(a.getColor(R.color.state_warn), ((TextView) a.findViewById(R.id.tv_device_state)).getCurrentTextColor());
    }

    @Test public void permissionsRowOpensDialog() throws Exception {
        open();
        assertEquals(a.getString(R.string.permissions_message), message(click(R.id.row_perms)));
    }

    @Test public void crashCardShowsKeptTraceAndClears() throws Exception {
        assertEquals(View.GONE, open().findViewById(R.id.card_crash).getVisibility());
        // Calls the default uncaught-exception handler directly instead of crashing a thread; the
        // next open must show the kept trace.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        View card = open().findViewById(R.id.card_crash);
        assertEquals(View.VISIBLE, card.getVisibility());
        AlertDialog d = click(R.id.row_crash);
        assertTrue(message(d).startsWith("java.lang.IllegalStateException: boom"));
        // The negative button clears the trace: the card hides and Crashes.last returns "".
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("", Crashes.last(app));
    }

    @Test public void recordCountFollowsRecordsAndRefreshesOnReturn() {
        Db.get(app).log("sf_open", "fingerprint", true);
        Db.get(app).log("sf_leave", "auto", true);
        // A controller is kept so the lifecycle can be driven; the pause-to-resume round trip
        // below must reread the count from Db.
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        a = c.get();
        assertEquals("2 records kept", text(R.id.tv_records_state));
        Db.get(app).log("reset", "prompt", true);
        c.pause().stop().restart().start().resume();
        assertEquals("3 records kept", text(R.id.tv_records_state));
    }

    @Test public void clearRecordsAsksFirst() throws Exception {
        Db.get(app).log("sf_open", "fingerprint", true);
        open();
        // Cancelling keeps the single record; confirming deletes all of them, updates the label
        // and toasts.
        press(click(R.id.row_clear_records), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, Db.get(app).count());
        press(click(R.id.row_clear_records), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Db.get(app).count());
        assertEquals("0 records kept", text(R.id.tv_records_state));
        assertEquals("Records cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test public void newerReleaseOpensDialogWithNotesAndDownload() throws Exception {
        // versionCode 2 is above the installed 1, so the check returns a release record.
        serve("{\"versionCode\":2,\"versionName\":\"2.0\",\"notes\":\"Faster\",\"apkUrl\":\"https://dl.example/2.apk\"}");
        open();
        AlertDialog d = click(R.id.row_update);
        assertEquals("Version 2.0 is available", text(R.id.tv_update_state));
        assertEquals("Faster", message(d));
        press(d, AlertDialog.BUTTON_POSITIVE);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://dl.example/2.apk", it.getDataString());
    }

    @Test public void newerReleaseWithoutNotesShowsBothVersions() throws Exception {
        serve("{\"versionCode\":2,\"versionName\":\"2.0\",\"apkUrl\":\"x\"}");
        open();
        // With no notes in the record, the message falls back to naming the current and the new
        // version.
        assertEquals("Current version 1.0, new version 2.0", message(click(R.id.row_update)));
    }

    @Test public void notNewerOrUnreachableReadsAsLatest() throws Exception {
        // The first round serves versionCode 1, equal to the installed code and so not newer; the
        // second has no server. Both must read as latest.
        for (boolean reachable : new boolean[]{true, false}) {
            if (reachable) serve("{\"versionCode\":1,\"versionName\":\"1.0\",\"apkUrl\":\"x\"}");
            else stopServer();
            // Resets toasts so the one asserted comes from this round.
            ShadowToast.reset();
            open();
            assertNull(click(R.id.row_update));
            assertEquals("You have the latest version", text(R.id.tv_update_state));
            assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void silentCheckOnOpeningSetsOnlyTheLabel() throws Exception {
        // The check that runs on open changes only the label; neither a dialog nor a toast may
        // appear.
        serve("{\"versionCode\":5,\"versionName\":\"3.1\",\"notes\":\"n\",\"apkUrl\":\"x\"}");
        open();
        assertEquals("Version 3.1 is available", text(R.id.tv_update_state));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }
}
