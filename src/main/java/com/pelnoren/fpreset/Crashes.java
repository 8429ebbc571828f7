/*
 * Keeps the stack trace of the last uncaught exception in private preferences and lets the About
 * screen read or clear it. install wraps whatever default handler exists when it runs.
 */
package com.pelnoren.fpreset;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 崩溃记录：进程内未捕获异常写入本地，下次进入“关于”页可查看/清除。*/
public final class Crashes {
    private static final String PREFS = "fpreset_crash";
    private static final String KEY = "last";

    private Crashes() {}

    /** Application.onCreate 里安装，串接原有处理器。 */
    public static void install(final Context ctx) {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Only one trace is kept, so each crash overwrites the previous one; failures while saving
        // are swallowed so the earlier handler still runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY, sw.toString()).commit();
            } catch (Throwable ignored) {}
            // Passes the exception on to the earlier handler, if any, which keeps the existing
            // crash behaviour.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** 上次记录的崩溃堆栈；无则空串。 */
    public static String last(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public static void clear(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }
}
