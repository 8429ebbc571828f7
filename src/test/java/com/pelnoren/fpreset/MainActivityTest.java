/*
 * Robolectric tests of app start and the launcher screen. App.onCreate must remove two
 * notification ids and two channels while keeping the others. The root check must store its answer
 * as root_ok, the switch must write auto_reset_enabled, and the rows must start accessibility
 * settings and About. settled() is shared with AboutActivityTest for labels filled in by worker
 * threads.
 */
package com.pelnoren.fpreset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Waits, up to tries × 10 ms, for a background check (root, update) to replace "Checking…". */
    static String settled(TextView state, int tries) throws InterruptedException {
        // Each pass sleeps 10 ms, then drains the main looper so the worker's posted result can
        // run. The text is returned even if it still reads "Checking…", leaving the caller's
        // assertion to fail.
        for (int i = 0; i < tries && state.getText().toString().equals("Checking…"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return state.getText().toString();
    }

    @Test public void appStartRemovesLegacyNotificationsAndChannels() {
        App app = (App) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Three channels and three notifications are created; after onCreate only notification 7
        // and the "other" channel must remain.
        for (String ch : new String[]{"keepalive", "keepalive_alert", "other"})
            nm.createNotificationChannel(new NotificationChannel(ch, ch, NotificationManager.IMPORTANCE_LOW));
        for (int id : new int[]{1001, 1002, 7})
            nm.notify(id, new Notification.Builder(app, "other").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // Calling onCreate again after Robolectric's own start means it runs with the
        // notifications and channels above already present.
        app.onCreate();
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals(7, nm.getActiveNotifications()[0].getId());
        assertNull(nm.getNotificationChannel("keepalive"));
        assertNull(nm.getNotificationChannel("keepalive_alert"));
        assertNotNull(nm.getNotificationChannel("other"));
    }

    @Test public void storesRootAnswerFromSu() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // "Available" needs su's run of id to print uid=0, which the activity also stores as
        // root_ok.
        assertEquals("Available", settled(a.findViewById(R.id.tv_root_state), 500));
        assertTrue(a.getSharedPreferences("fpreset_prefs", 0).getBoolean("root_ok", false));
    }

    @Test public void switchStoresAutoReset() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences sp = a.getSharedPreferences("fpreset_prefs", 0);
        Switch auto = a.findViewById(R.id.sw_auto_reset);
        // Checked by default, because a missing key reads as true.
        assertTrue(auto.isChecked());
        // Each click toggles the switch and fires its listener, which applies the new value.
        auto.performClick();
        assertFalse(sp.getBoolean("auto_reset_enabled", true));
        auto.performClick();
        assertTrue(sp.getBoolean("auto_reset_enabled", false));
    }

    @Test public void rowsOpenAccessibilitySettingsAndAbout() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.row_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.row_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
