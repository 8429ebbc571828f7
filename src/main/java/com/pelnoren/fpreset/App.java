/*
 * Application entry that installs the crash recorder first, so later startup failures are
 * captured, then removes leftover notifications and channels.
 */
package com.pelnoren.fpreset;

import android.app.Application;
import android.app.NotificationManager;

/** 应用级初始化：崩溃记录、清理旧版本遗留的常驻通知渠道。 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Crashes.install(this);
        cleanLegacyNotifications();
    }

    /** 清除旧版常驻通知遗留的通知与渠道，升级后通知栏不再残留。 */
    private void cleanLegacyNotifications() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            // Cancels the fixed notification ids and deletes both named channels; any exception is
            // swallowed so startup continues.
            nm.cancel(1001);
            nm.cancel(1002);
            nm.deleteNotificationChannel("keepalive");
            nm.deleteNotificationChannel("keepalive_alert");
        } catch (Exception ignored) {}
    }
}
