/*
 * The app's records: one SQLite table of events (time, event, source, ok), written by the service
 * and the reset prompt, counted and cleared on the About screen.
 */
package com.pelnoren.fpreset;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class Db extends SQLiteOpenHelper {
    private static final String TABLE = "records";
    private static Db instance;
    private final Context app;

    private Db(Context app) {
        super(app, "fpreset.db", null, 1);
        this.app = app;
    }

    /** The instance of the application object that asks; a host that makes a new one gets its own. */
    public static synchronized Db get(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.app != app) {
            if (instance != null) instance.close();
            instance = new Db(app);
        }
        return instance;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " time INTEGER NOT NULL, event TEXT NOT NULL, source TEXT, ok INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void log(String event, String source, boolean ok) {
        ContentValues v = new ContentValues();
        v.put("time", System.currentTimeMillis());
        v.put("event", event);
        v.put("source", source);
        v.put("ok", ok ? 1 : 0);
        getWritableDatabase().insert(TABLE, null, v);
    }

    public long count() { return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE); }

    public void clear() { getWritableDatabase().delete(TABLE, null, null); }
}
