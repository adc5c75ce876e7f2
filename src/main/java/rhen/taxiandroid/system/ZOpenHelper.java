/*
 * Keeps entries in a local SQLite table keyed by id, with a sent flag that tracks delivery.
 * addZData inserts with sent 0, getDataToSend returns the rows still at 0, and updateZData
 * rewrites a row by id with sent 1. A caller therefore sends the returned entries and then marks
 * each one. When either query throws, the table is dropped and recreated, which loses every stored
 * row. Insert and update errors are logged, not thrown.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class ZOpenHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "zentry";
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "taxiandroidzentrydb";
    private static final String ID = "id";
    private static final String DATA = "data";
    private static final String SIZE = "size";
    private static final String FILENAME = "filename";
    private static final String CHANNEL = "channel";
    private static final String CODEC = "codec";
    private static final String SENT = "sent";
    private static final String DROP_TABLE = "drop table "+TABLE_NAME;
    /**
     * The id is the primary key. sent holds 0 or 1, data and size are integers, and the rest are
     * text.
     */
    private static final String CREATE_TABLE =
            "create table "+TABLE_NAME+" ( "+ID+" varchar(32) primary key "
                    +",data"+" integer"
                    +",size"+" integer"
                    +","+SENT+" smallint"
                    +","+FILENAME+" TEXT"
                    +","+CHANNEL+" TEXT"
                    +","+CODEC+" TEXT"
                    +")";


    /**
     * With version 1 and an empty onUpgrade, onCreate builds the table only when the database file
     * does not exist yet.
     */
    public ZOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void addZData(ZDataEntry entry) {
        CustomExceptionHandler.getLog().Log(true, "addZData: " + entry.toString());
        try {
            SQLiteDatabase db = this.getWritableDatabase();


            ContentValues cv = new ContentValues();
            cv.put(ID, entry.getId());
            cv.put(DATA, entry.getData());
            cv.put(SIZE, entry.getSize());
            cv.put(SENT, 0);
            cv.put(FILENAME, entry.getFilename());
            cv.put(CHANNEL, entry.getChannel());
            cv.put(CODEC, entry.getCodec());

            // On a duplicate id, SQLiteDatabase.insert returns -1 instead of throwing, so the
            // catch does not see it.
            db.insert(TABLE_NAME, null, cv);
        } catch (Exception ex) {
            CustomExceptionHandler.getLog().Log(false, "addZData: " + ex.getMessage());
        }
    }

    public boolean getIsExistZData(String id) {
        boolean res = false;
        // A writable handle is taken because the recovery path below drops and recreates the
        // table.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{ID, DATA, SIZE, FILENAME, CHANNEL, CODEC},
                    " (id = ?) ", new String[]{id}, null, null, null);
        } catch (Exception e) {
            CustomExceptionHandler.getLog().Log(false, "selectZData: " + e.getMessage());
            // A failing query is treated as a broken table. All rows are discarded, the cursor
            // stays null and the method returns false.
            db.execSQL(DROP_TABLE);
            db.execSQL(CREATE_TABLE);
            CustomExceptionHandler.getLog().Log(false, "RecreateZTable ");
        }
        if (cursor == null) {
            return res;
        }
        // Any matching row makes the result true; since id is the primary key, at most one row can
        // match.
        if (cursor.moveToFirst()) {
            do {
                res = true;
            }
            while (cursor.moveToNext());
        }
        if (null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
        return (res);
    }


    public Vector getDataToSend() {
        Vector zlist = new Vector();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Unsent rows come back in SQLite's order. The sent column is not read into the entry.
            cursor = db.query(TABLE_NAME, new String[]{ID, DATA, SIZE, FILENAME, CHANNEL, CODEC},//создаем запрос на выборку в БД
                    " (sent = 0) ", null, null, null, null);//кладем результат в cursor

        } catch (Exception e) {
            CustomExceptionHandler.getLog().Log(false, "selectZData: " + e.getMessage());
            db.execSQL(DROP_TABLE);
            db.execSQL(CREATE_TABLE);
            CustomExceptionHandler.getLog().Log(false, "RecreateZTable ");
        }
        zlist.clear();
        // After a failed query and rebuilt table, the cursor is null and an empty list is
        // returned.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ZDataEntry entry = new ZDataEntry(cursor
                            .getString(cursor.getColumnIndex(FILENAME)), cursor
                            .getString(cursor.getColumnIndex(ID)), cursor
                            .getInt(cursor.getColumnIndex(DATA)), cursor
                            .getInt(cursor.getColumnIndex(SIZE)), cursor
                            .getString(cursor.getColumnIndex(CHANNEL)), cursor
                            .getString(cursor.getColumnIndex(CODEC)));
                    zlist.add(entry);
                    CustomExceptionHandler.getLog().Log(true, "selectZData: " + entry.toString());
                } while (cursor.moveToNext());
            }
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return (zlist);
    }

    /**
     * Rewrites every column of the row with the entry's id and sets sent to 1. If no row has that
     * id, nothing changes.
     */
    public void updateZData(ZDataEntry entry) {
        CustomExceptionHandler.getLog().Log(true, "updateZData: " + entry.toString());
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(ID, entry.getId());
            cv.put(DATA, entry.getData());
            cv.put(SIZE, entry.getSize());
            cv.put(SENT, 1);
            cv.put(FILENAME, entry.getFilename());
            cv.put(CHANNEL, entry.getChannel());
            cv.put(CODEC, entry.getCodec());
            db.update(TABLE_NAME, cv, " (id = ?) ", new String[]{entry.getId()});
        } catch (Exception ex) {
            CustomExceptionHandler.getLog().Log(false, "updateZData: " + ex.getMessage());
        }
    }
}
