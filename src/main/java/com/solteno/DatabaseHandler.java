/*
 * Keeps a SQLite table of bookings on the device. The helper creates the table on first open and
 * rebuilds it when the schema version changes, and addStatus inserts one row for each Booking
 * passed in.
 */
package com.solteno;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of the bookings made from this device.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "netcab.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_BOOKINGS = "bookings";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert leaves it
        // out, as addStatus does.
        db.execSQL("CREATE TABLE " + TABLE_BOOKINGS + " (id INTEGER PRIMARY KEY, email TEXT, password TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows before recreating it, so raising
        // DATABASE_VERSION discards every stored booking.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKINGS);
        onCreate(db);
    }

    /**
     * Only email and status are written, so the password column stays NULL. Returns the new row
     * id, or -1 if the insert fails.
     */
    public long addStatus(Booking booking) {
        ContentValues values = new ContentValues();
        values.put("email", booking.getEmail());
        values.put("status", booking.getStatus());
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_BOOKINGS, null, values);
        db.close();
        return id;
    }
}
