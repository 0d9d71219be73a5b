/*
 * Stores saved creations in a SQLite table of a name and a serialized text, with the name as the
 * primary key. CreationDisplayActivity creates a helper, lists the rows and closes it again.
 * Saving and deleting work by name.
 */
package com.velradex.my.face3d.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The database of saved creations: one serialized ShareData per saved image, keyed by the image's
 * file name.
 */
public class AppComponent extends SQLiteOpenHelper {
    private static final String TABLE = "creations";

    public AppComponent(Context context) {
        super(context, "creations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveCreation(String name, String serialized) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("data", serialized);
        // CONFLICT_REPLACE deletes any row with the same name before inserting. Saving a name
        // twice therefore keeps a single row, which gets a new rowid and lists as the newest.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteCreation(String name) {
        getWritableDatabase().delete(TABLE, "name = ?", new String[]{name});
    }

    /**
     * The serialized creations, oldest first.
     */
    public List<String> getCreations() {
        List<String> creations = new ArrayList<>();
        // Ordering by rowid gives insertion order. An empty table yields an empty list.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"data"}, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            creations.add(cursor.getString(0));
        }
        cursor.close();
        return creations;
    }
}
