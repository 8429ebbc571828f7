/*
 * Reads the installed version, and checks a small JSON release record (versionCode, versionName,
 * notes, apkUrl) off the main thread. The callback runs on the main thread with the record when
 * its versionCode is above the installed one, else with null (not newer, unreachable, unreadable).
 */
package com.pelnoren.fpreset;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class Updater {
    private Updater() {}

    /**
     * version holds the record's versionName, not its versionCode.
     */
    public static final class Info {
        public final String version, notes, apkUrl;
        Info(String version, String notes, String apkUrl) {
            this.version = version; this.notes = notes; this.apkUrl = apkUrl;
        }
    }

    public interface Callback { void onResult(Info info); }

    /**
     * Looks up this app's own package; NameNotFoundException is rethrown unchecked, so callers
     * need no throws clause.
     */
    private static PackageInfo pkg(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0); }
        catch (PackageManager.NameNotFoundException e) { throw new IllegalStateException(e); }
    }

    public static String currentVersionName(Context ctx) { return pkg(ctx).versionName; }

    public static long currentVersionCode(Context ctx) { return pkg(ctx).getLongVersionCode(); }

    public static void check(Context ctx, Callback cb) {
        // The worker holds only the application context, and the result is posted through a
        // main-looper Handler so the callback runs on the main thread.
        Context app = ctx.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Info info = fetch(app);
            main.post(() -> cb.onResult(info));
        }, "update-check").start();
    }

    private static Info fetch(Context ctx) {
        // The "update_url" preference, when set, replaces AppMeta.UPDATE_URL.
        String url = ctx.getSharedPreferences("fpreset_prefs", Context.MODE_PRIVATE)
                .getString("update_url", AppMeta.UPDATE_URL);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            JSONObject j;
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                // The "\\A" delimiter makes next() return the whole body as one token; an empty
                // body throws and ends in null below.
                j = new JSONObject(in.useDelimiter("\\A").next());
            }
            // An equal code counts as not newer: with 1 installed, a record with 1 gives null and
            // a record with 2 gives an Info.
            if (j.getLong("versionCode") <= currentVersionCode(ctx)) return null;
            // versionName and apkUrl are required, since getString throws without them; missing
            // notes become "".
            return new Info(j.getString("versionName"), j.optString("notes"), j.getString("apkUrl"));
        } catch (Exception e) {
            // Connect or read failures (each timing out after 5000 ms), error responses and bad
            // JSON all return null, the same result as "not newer".
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
