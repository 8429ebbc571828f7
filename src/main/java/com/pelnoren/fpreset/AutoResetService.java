/*
 * Watches a counter read through RootDaemon, marks a reset as pending when it rises, and opens
 * PromptActivity once the foreground moves elsewhere. Two paths consume the pending timestamp kept
 * in shared preferences: accessibility window changes to the home launcher, and the 2-second loop
 * that reads the top activity from RootDaemon or a root shell. Both paths share lastTriggerAt for
 * a 20-second cooldown, and both clear the pending key and tell RootDaemon the activity feed is no
 * longer needed. onServiceConnected resolves the launcher, registers the screen receiver and
 * starts the loop; onDestroy stops the loop, the receiver and the daemon.
 */
package com.pelnoren.fpreset;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 无障碍前台保底 + ROOT 后台轮询 位置判断。
 *
 * 1) 无障碍：Home + pending -> 立即重置。
 * 2) 每 2s 读 ROOT 守护进程写的快照，读不到顶层 Activity 时回退到 shell。
 * 3) onServiceConnected：注册 SCREEN_ON/OFF 广播接收器。
 */
public class AutoResetService extends AccessibilityService {

    private static final String TAG = "FpResetAuto";
    private static final String PREFS = "fpreset_prefs";
    /**
     * Public key holding the wall-clock time a reset became pending; 0 or absent means nothing is
     * pending.
     */
    public static final String K_PENDING = "sf_pending_at";
    /**
     * A pending mark older than this is dropped without triggering.
     */
    private static final long WINDOW_MS = 30 * 60 * 1000L;   // 30 分钟窗口
    private static final long POLL_MS = 2000L;               // 主循环轮询间隔

    /**
     * Example: "ActivityRecord{a1b2 u0 com.example.app/.Main t12}" yields group 1 "u0" and group 2
     * "com.example.app"; the lazy match takes the first whitespace-separated u-number followed by
     * a package and a slash.
     */
    private static final Pattern P_TOP_ACTIVITY =
            Pattern.compile("ActivityRecord\\{[^}]*?\\s(u\\d+)\\s+([\\w.]+)/");

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fallback launcher package, replaced in onServiceConnected when the home intent resolves.
     */
    private String homePkg = "com.sec.android.app.launcher";
    /**
     * Last package seen in a window-state event, used to ignore repeated events from the same app.
     */
    private String lastPkg;
    /**
     * Shared by both trigger paths; any trigger blocks another for 20 seconds.
     */
    private long lastTriggerAt = 0L;
    private long lastPoll = 0L;
    private long lastHeartbeat = 0L;
    private BroadcastReceiver screenReceiver;

    // 基线跟踪：首次轮询时初始化，持久化到 sp
    private int lastSfAccept = -1;
    private static final String K_LAST_ACCEPT = "last_sf_accept";
    private static final String K_BOOT_MARKER = "boot_marker";  // 开机标记(系统的开机次数)

    /**
     * The system's boot count, e.g. "12", which stays the same for the whole boot; a stored
     * baseline is reused only while this value matches the saved one.
     */
    private String bootMarker() {
        return String.valueOf(Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, 0));
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Intent h = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = getPackageManager().resolveActivity(h, 0);
        // homePkg keeps its default when no activity resolves for the home intent.
        if (ri != null && ri.activityInfo != null) homePkg = ri.activityInfo.packageName;
        Log.d(TAG, "service connected, home=" + homePkg);
        registerScreenReceiver();
        // The loop re-posts itself every POLL_MS on the main looper until onDestroy removes it.
        handler.post(loop);
    }

    private void registerScreenReceiver() {
        try {
            // Reports the current screen state once at registration, since the receiver only sees
            // later changes.
            RootDaemon.setScreenOn(this, screenOn());
            screenReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    boolean on = Intent.ACTION_SCREEN_ON.equals(i.getAction());
                    RootDaemon.setScreenOn(AutoResetService.this, on);
                }
            };
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, f);
        } catch (Exception e) {
            Log.e(TAG, "register screen receiver failed: " + e);
        }
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(loop);
        if (screenReceiver != null)
            try { unregisterReceiver(screenReceiver); } catch (Exception e) { /* ignore */ }
        RootDaemon.stop(this);
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence p = e.getPackageName();
        if (p == null) return;
        String curPkg = p.toString();
        // Consecutive events from one package return early, so reaching home triggers only after
        // some other package was shown.
        if (curPkg.equals(lastPkg)) return;
        lastPkg = curPkg;

        if (!curPkg.equals(homePkg)) return;

        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!sp.getBoolean("auto_reset_enabled", true)) return;
        long pendingAt = sp.getLong(K_PENDING, 0L);
        if (pendingAt == 0L) return;
        // An expired mark is removed here, so the polling path stops watching as well.
        if (System.currentTimeMillis() - pendingAt > WINDOW_MS) {
            sp.edit().remove(K_PENDING).apply();
            return;
        }
        // Within the cooldown the pending mark is left in place for a later event.
        if (System.currentTimeMillis() - lastTriggerAt < 20000L) return;
        lastTriggerAt = System.currentTimeMillis();
        // The pending key is removed and the daemon told to drop the activity feed before the
        // prompt opens, so the polling path does not fire a second time.
        sp.edit().remove(K_PENDING).apply();
        RootDaemon.setNeedActivity(this, false);
        Log.d(TAG, "home + pending -> trigger reset");
        triggerReset();
    }

    @Override public void onInterrupt() {}

    // === 主循环 (2s 间隔) ===
    //   a) pollRootFingerprint():读 daemon 写的 SF 指纹计数器，若增加则 pending=now。
    //   b) pollLeftSecureFolder():pending 时检查前台是否已离开安全文件夹，离开则触发重置。
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            pollRootFingerprint();
            pollLeftSecureFolder();
            handler.postDelayed(this, POLL_MS);
        }
    };

    /** 把读 daemon 快照 + 判定 OPEN 放在 loop 里；内部做 cooldown 避免抖动。 */
    private void pollRootFingerprint() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Turning the feature off stops the daemon on every cycle.
        if (!sp.getBoolean("auto_reset_enabled", true)) {
            RootDaemon.stop(this);
            return;
        }
        if (!sp.getBoolean("root_ok", false)) return;
        // No counter reads while the screen is off; pending marks still age out in
        // pollLeftSecureFolder.
        if (!screenOn()) return;

        long now = System.currentTimeMillis();
        // Calls closer than 1.5 s apart are skipped; the 2 s loop normally passes this check.
        if (now - lastPoll < 1500L) return;       // 节流
        lastPoll = now;

        // 确保守护进程在运行
        RootDaemon.ensureRunning(this);
        // 上报屏幕状态
        RootDaemon.setScreenOn(this, screenOn());

        int acc = RootDaemon.readSfAccept(this);
        // A negative value means no reading, and the baseline stays untouched.
        if (acc < 0) return;

        // 每 60s 打印一次心跳
        if (now - lastHeartbeat > 60000L) {
            lastHeartbeat = now;
            Log.d(TAG, "poll ok, sf accept=" + acc);
        }

        // 首次 or 基线丢失：同一开机标记下沿用已存基线，否则以当前值重建基线。
        if (lastSfAccept < 0) {
            // Example: saved marker "12", current "12", stored 40 gives a baseline of 40 and the
            // comparison below runs; a current marker of "13" (a new boot) instead rebuilds the
            // baseline at acc and returns without detecting anything this cycle.
            boolean sameBoot = sp.getString(K_BOOT_MARKER, "").equals(bootMarker());
            int stored = sp.getInt(K_LAST_ACCEPT, -1);
            if (!sameBoot || stored < 0) {
                lastSfAccept = acc;
                sp.edit().putInt(K_LAST_ACCEPT, acc).putString(K_BOOT_MARKER, bootMarker()).apply();
                Log.d(TAG, "sf accept baseline = " + acc);
                return;
            }
            lastSfAccept = stored;
        }

        // 计数器增加：安全文件夹指纹验证成功，记录 pending 等待离开时重置。
        if (acc > lastSfAccept) {
            lastSfAccept = acc;
            // The new baseline, the marker and the pending time are stored in one edit; the daemon
            // is then asked to supply the top activity.
            sp.edit().putInt(K_LAST_ACCEPT, acc).putString(K_BOOT_MARKER, bootMarker())
                    .putLong(K_PENDING, now).apply();
            RootDaemon.setNeedActivity(this, true);
            Log.d(TAG, "sf fingerprint auth detected -> pending reset (acc=" + acc + ")");
            Db.get(this).log("sf_open", "fingerprint", true);
        } else if (acc < lastSfAccept) {
            // 计数器回退：重新建立基线
            lastSfAccept = acc;
            // Only the baseline is rewritten; an existing pending mark is kept.
            sp.edit().putInt(K_LAST_ACCEPT, acc).apply();
            Log.d(TAG, "sf accept counter reset -> baseline " + acc);
        }
    }

    /** ROOT 兜底路径：直接每 2s 读顶层 Activity，作为无障碍的后备方案。 */
    private void pollLeftSecureFolder() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // With nothing pending, no top-activity read happens this cycle.
        long pendingAt = sp.getLong(K_PENDING, 0L);
        if (pendingAt == 0L) return;
        // While the feature is off, the daemon request is cleared but the pending mark is kept.
        if (!sp.getBoolean("auto_reset_enabled", true)) {
            RootDaemon.setNeedActivity(this, false);
            return;
        }
        if (System.currentTimeMillis() - pendingAt > WINDOW_MS) {
            sp.edit().remove(K_PENDING).apply();
            RootDaemon.setNeedActivity(this, false);
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTriggerAt < 20000L) return;
        String dump = RootDaemon.readTopActivity(this);
        // Falls back to a root shell with a 2.5 s limit when the daemon snapshot is empty; the
        // cycle simply ends if both are empty.
        if (dump.isEmpty()) dump = RootShell.exec("dumpsys activity activities | grep -m1 ResumedActivity", 2500L);
        if (dump.isEmpty()) return;
        Matcher m = P_TOP_ACTIVITY.matcher(dump);
        if (!m.find()) return;
        String user = m.group(1), pkg = m.group(2);
        // A top record for user "u150" or for this app's own package counts as not yet left, so
        // polling continues; any other match triggers.
        if ("u150".equals(user) || pkg.equals(getPackageName())) return;
        sp.edit().remove(K_PENDING).apply();
        RootDaemon.setNeedActivity(this, false);
        lastTriggerAt = now;
        Log.d(TAG, "left secure folder (fg=" + user + " " + pkg + ") -> trigger reset");
        triggerReset();
    }

    private void triggerReset() {
        // Logs the leave event before starting the prompt; a failed start is only logged, and the
        // pending mark is already gone by then.
        Db.get(this).log("sf_leave", "auto", true);
        Intent i = new Intent(this, PromptActivity.class);
        // NEW_TASK is required to start an activity from a service; SINGLE_TOP with CLEAR_TOP
        // reuses an open prompt instead of stacking another.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try { startActivity(i); } catch (Exception e) { Log.e(TAG, "startActivity failed: " + e); }
    }

    private boolean screenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off.
        return pm != null && pm.isInteractive();
    }
}
