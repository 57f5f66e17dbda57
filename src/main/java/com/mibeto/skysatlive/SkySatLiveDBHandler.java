/*
 * Keeps a set of display settings as text in a single-table SQLite database, with one column per
 * setting. addProps inserts a full row, each set* method overwrites one column, getProps reads the
 * first row back into a map, and getRowCount reports how many rows exist. The setters run UPDATE
 * with no WHERE clause. They therefore change nothing until addProps has inserted a row, and they
 * change every row if there is more than one. Every method closes the database handle it opened
 * before it returns.
 */
package com.mibeto.skysatlive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class SkySatLiveDBHandler extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this number;
     * onUpgrade has an empty body, so raising the number alters no schema.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "skysat";

    /**
     * getProps reads columns by position, so it depends on the order these names take in
     * onCreate's CREATE TABLE, not on the order they are declared here.
     */
    public final String TABLE_SETTINGS = "setts";
    public final String KEY_CURRENT_VIEW = "current";
    public final String KEY_SPEED = "speed";
    public final String KEY_ZOOM = "zoom";
    public final String KEY_IR_TIME = "irtime";
    public final String KEY_KM_TIME = "kmtime";
    public final String KEY_RAIN_TIME = "raintime";
    public final String KEY_CLOUD_TIME = "cldtime";
    public final String KEY_VIS_TIME = "vistime";
    public final String KEY_IR15_TIME = "irtime15";
    public final String KEY_VIS15_TIME = "vistime15";
    public final String KEY_LI_TIME = "litime";
    public final String KEY_LIB_TIME = "libtime";

    public SkySatLiveDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order is current, speed, zoom, irtime, raintime, kmtime, cldtime, vistime,
        // vistime15, irtime15, litime, libtime, and getProps maps indexes 0 to 11 onto exactly
        // this order, so reordering or adding a column shifts every value it returns. IF NOT
        // EXISTS makes a repeat run leave an existing table untouched.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + "(" + " " + KEY_CURRENT_VIEW + " " + "TEXT," + KEY_SPEED + " TEXT, " + KEY_ZOOM + " TEXT, " + KEY_IR_TIME + " TEXT, " + KEY_RAIN_TIME + " TEXT, " + KEY_KM_TIME + " TEXT, " + KEY_CLOUD_TIME + " TEXT, " + KEY_VIS_TIME  + " TEXT, " + KEY_VIS15_TIME + " TEXT, " + KEY_IR15_TIME + " TEXT, " + KEY_LI_TIME + " TEXT, " + KEY_LIB_TIME + " TEXT )";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Always inserts a new row rather than replacing one, so calling it twice leaves two rows;
     * getProps then reports whichever row the cursor returns first, while the setters update both.
     */
    public void addProps(String current, String speed, String zoom, String irtime, String raintime, String kmtime, String cldtime, String vistime, String vistime15, String irtime15, String litime, String libtime) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CURRENT_VIEW, current);
        values.put(KEY_SPEED, speed);
        values.put(KEY_ZOOM, zoom);
        values.put(KEY_IR_TIME, irtime);
        values.put(KEY_RAIN_TIME, raintime);
        values.put(KEY_KM_TIME, kmtime);
        values.put(KEY_CLOUD_TIME, cldtime);
        values.put(KEY_VIS_TIME, vistime);
        values.put(KEY_VIS15_TIME, vistime15);
        values.put(KEY_IR15_TIME, irtime15);
        values.put(KEY_LI_TIME, litime);
        values.put(KEY_LIB_TIME, libtime);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert
        // raises nothing here.
        db.insert(TABLE_SETTINGS, null, values);
        db.close();
    }

    /**
     * Returns an empty map when the table has no rows, so callers must expect missing keys.
     * Otherwise the keys match addProps' parameter names; for example, after addProps("a", "b",
     * ...) the map holds current=a and speed=b.
     */
    public HashMap<String, String> getProps() {
        HashMap<String, String> props = new HashMap<>();
        String selectQuery = "SELECT  * FROM " + TABLE_SETTINGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The getCount check below, not this call's boolean result, is what keeps getString from
        // running on an empty cursor.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            // Index 4 is raintime and index 5 is kmtime because that is the column order in
            // onCreate, which differs from the order of the KEY_ fields.
            props.put("current", cursor.getString(0));
            props.put("speed", cursor.getString(1));
            props.put("zoom", cursor.getString(2));
            props.put("irtime", cursor.getString(3));
            props.put("raintime", cursor.getString(4));
            props.put("kmtime", cursor.getString(5));
            props.put("cldtime", cursor.getString(6));
            props.put("vistime", cursor.getString(7));
            props.put("vistime15", cursor.getString(8));
            props.put("irtime15", cursor.getString(9));
            props.put("litime", cursor.getString(10));
            props.put("libtime", cursor.getString(11));
        }
        cursor.close();
        db.close();
        return props;
    }

    /**
     * Fetches every row just to count them. A result of 0 means the setters would update nothing
     * and getProps would return an empty map.
     */
    public int getRowCount() {
        String countQuery = "SELECT  * FROM " + TABLE_SETTINGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();
        return rowCount;
    }

    /**
     * Sets this column in every row and returns "OK" whatever the update did, including when an
     * empty table makes it change zero rows. String.valueOf turns a null argument into the text
     * "null" rather than SQL NULL. Every set* method below follows this pattern for its own
     * column.
     */
    public String setCurrentView(String currentView) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_CURRENT_VIEW + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(currentView)});
        db.close();
        return "OK";
    }

    public String setSpeed(String speed) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_SPEED + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(speed)});
        db.close();
        return "OK";
    }

    public String setZoom(String zoom) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_ZOOM + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(zoom)});
        db.close();
        return "OK";
    }

    public String setIrTime(String irTime) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_IR_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(irTime)});
        db.close();
        return "OK";
    }

    public String setRainTime(String rainTime) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_RAIN_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(rainTime)});
        db.close();
        return "OK";
    }

    public String setKmTime(String kmTime) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_KM_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(kmTime)});
        db.close();
        return "OK";
    }

    public String setCldTime(String cldTime) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_CLOUD_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(cldTime)});
        db.close();
        return "OK";
    }

    public String setVisTime(String visTime) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_VIS_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(visTime)});
        db.close();
        return "OK";
    }

    public String setIr15Time(String irtime15) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_IR15_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(irtime15)});
        db.close();
        return "OK";
    }

    public String setVis15Time(String visTime15) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_VIS15_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(visTime15)});
        db.close();
        return "OK";
    }

    public String setLiTime(String liTime) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_LI_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(liTime)});
        db.close();
        return "OK";
    }

    /**
     * As in each setter, the value is bound through the ? placeholder, so quotes or other SQL
     * characters in it are stored as plain text.
     */
    public String setLibTime(String libTime) {
        String Query = "UPDATE " + TABLE_SETTINGS + " SET " + KEY_LIB_TIME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{String.valueOf(libTime)});
        db.close();
        return "OK";
    }

}
