/*
 * Keeps finished trips in a local SQLite table until they are delivered. addTrip writes one
 * TripInfo per row, selectTrip turns every row back into a TripInfo, and deleteAllTrips empties
 * the table. TimerSendTrip calls selectTrip and tries to send each trip. It then calls
 * deleteAllTrips, and calls addTrip again for each trip that was not sent, so each cycle rewrites
 * the table as a whole. Schema changes go through DB_VERSION, CREATE_TABLE and a matching numbered
 * step in onUpgrade.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Vector;

import rhen.taxiandroid.protocol.TripInfo;

public class TripDbOpenHelper extends SQLiteOpenHelper {
    private static final String ORDERID     = "orderId";
    private static final String COST        = "cost";
    private static final String DISTANCE    = "distance";
    private static final String ALLDISTANCE = "alldistance";
    private static final String IDLEPERIOD  = "idleperiod";
    private static final String IDTARIFF    = "idtariff";
    private static final String STARTTIME   = "starttime";
    private static final String ENDTIME     = "endtime";
    private static final String TIMETRIP    = "timetrip";
    private static final String FREESTAND   = "freestand";
    private static final String TRIPMINFO   = "tripminfo";
    private static final String FIXSUM      = "fixsum";
    private static final String STARTSUM    = "startsum";
    private static final String COSTFIX      = "costfix";
    private static final String COSTTAX     = "costtax";
    private static final String TARIFFNAME  = "tariffname";
    private static final String TIMEMOVE    = "timemove";

    private static final String TABLE_NAME  = "trips2";
    private static final String DB_NAME     = "taxiandroidtripdb2";
    /**
     * Version 4 matches the numbered steps 2 to 4 in onUpgrade. A new column needs both a higher
     * number here and a new step there.
     */
    private static final int DB_VERSION     = 4;
    /**
     * Used only by selectTrip when it rebuilds a table that does not match the expected column
     * list.
     */
    private static final String DROP_TABLE  =  "drop table if exists trips2";
    /**
     * Schema for new databases and for the rebuild in selectTrip. It already holds every column
     * that onUpgrade adds.
     */
    private static final String CREATE_TABLE =
            "create table " + TABLE_NAME + " ("
            + "idx integer primary key autoincrement, "
            + ORDERID + " integer, "
            + COST + " double, "
            + DISTANCE + " double, "
            + ALLDISTANCE + " double, "
            + IDLEPERIOD + " long, "
            + TIMETRIP + " long, "
            + IDTARIFF + " integer, "
            + TARIFFNAME + " text, "
            + STARTTIME + " long, "
            + ENDTIME + " long, "
            + FREESTAND + " long,"
            + TRIPMINFO + " text,"
            + FIXSUM + " integer,"
            + STARTSUM + " integer,"
            + COSTFIX + " double, "
            + COSTTAX + " double,"
            + TIMEMOVE + " long"
            + " )";

    public TripDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Walks through each version above oldVersion. A version 1 database opened at version 4
        // runs steps 2, 3 and 4 in order and gains fixsum, startsum, costfix, costtax and
        // timemove.
        int numVer = oldVersion;
        while (numVer < newVersion) {
            numVer++;
            if (numVer == 2){
                // Each alter has its own try. A column that already exists makes SQLite reject its
                // alter, but this does not stop the remaining columns from being added.
                try{
                    db.execSQL("alter table trips2 add column fixsum integer;");
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    db.execSQL("alter table trips2 add column startsum integer;");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (numVer == 3) {
                try {
                    db.execSQL("alter table trips2 add column costfix double;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    db.execSQL("alter table trips2 add column costtax double;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (numVer == 4) {
                try {
                    db.execSQL("alter table trips2 add column timemove long;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one row per call, so adding the same trip twice stores two rows and selectTrip
     * returns it twice.
     */
    public void addTrip(TripInfo ti){
        CustomExceptionHandler.getLog().Log(true,"addTrip: "+ti.toString());
        try{
            SQLiteDatabase db=this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(ORDERID,ti.getOrderId());
            cv.put(COST,ti.getCost().doubleValue());
            cv.put(DISTANCE,ti.getDistance());
            cv.put(ALLDISTANCE,ti.getAllDistance());
            cv.put(IDLEPERIOD,ti.getIdlePeriod());
            cv.put(TIMETRIP,ti.getTimeTrip());
            cv.put(IDTARIFF,ti.getTariffIdx());
            cv.put(TARIFFNAME,ti.getTariffName());
            // Start and end times are stored as epoch milliseconds. A null date or cost throws and
            // is caught below, so no row is written.
            cv.put(STARTTIME,ti.getStartTime().getTime());
            cv.put(ENDTIME,ti.getEndTime().getTime());
            cv.put(FREESTAND,ti.getFreeStand());
            cv.put(TRIPMINFO,ti.getTripMListS());
            cv.put(COSTFIX,ti.getCost_fix().doubleValue());
            cv.put(COSTTAX,ti.getCost_tax().doubleValue());
            cv.put(TIMEMOVE,ti.getTimeMove());
            db.insert(TABLE_NAME,null,cv);
        } catch (Exception e){
            CustomExceptionHandler.getLog().Log(false,"addTrip: "+e.getMessage());
        }
    }

    /**
     * Empties the table and ignores any error. TimerSendTrip re-adds the unsent trips right after
     * this call.
     */
    public void deleteAllTrips (){
        try {
            SQLiteDatabase db=this.getWritableDatabase();
            db.delete(TABLE_NAME,null,null);
        } catch (Throwable e) {

        }
    }

    /**
     * Returns a raw Vector of TripInfo with one entry per row, or an empty Vector when the table
     * is empty or cannot be read.
     */
    public Vector selectTrip(){
        Vector trips = new Vector();
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=null;
        try {
            // The trailing numbers are each column's index in the cursor. The positional getters
            // in the loop depend on this exact order.
            cursor=db.query(TABLE_NAME, new String[]{
                    ORDERID,    // 0
                    COST,       // 1
                    DISTANCE,   // 2
                    ALLDISTANCE,// 3
                    IDLEPERIOD, // 4
                    TIMETRIP,   // 5
                    IDTARIFF,   // 6
                    TARIFFNAME, // 7
                    STARTTIME , // 8
                    ENDTIME   , // 9
                    FREESTAND ,  // 10
                    TRIPMINFO   ,//11
                    FIXSUM,//12
                    STARTSUM,//13
                    COSTFIX,//14
                    COSTTAX,//15
                    TIMEMOVE//16
            }, null, null, null, null, null);
        } catch (Exception e) {
            // A failed query means the table does not fit this column list. Dropping and
            // recreating it discards every stored trip and leaves the cursor null, so an empty
            // Vector is returned.
            CustomExceptionHandler.getLog().Log(false,"selectTrip: "+e.getMessage());
            // значит пересоздадим базу т.к. старая более не подходит.
            db.execSQL(DROP_TABLE);
            db.execSQL(CREATE_TABLE);
            CustomExceptionHandler.getLog().Log(false,"RecreateTable ");
        }
        TripInfo ti;
        trips.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Columns 0 to 11 are read by position and the newer ones by name, so moving a
                    // column in the query list breaks only the positional reads. Dates are rebuilt
                    // as java.sql.Date from the stored milliseconds.
                    ti = new TripInfo(BigDecimal.valueOf(cursor.getDouble(1)),
                            cursor.getDouble(2),
                            cursor.getDouble(3),
                            cursor.getLong(4),
                            cursor.getLong(5),
                            new Date(cursor.getLong(8)),
                            new Date(cursor.getLong(9)),
                            cursor.getInt(0),
                            cursor.getLong(10),
                            cursor.getString(11),
                            BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COSTFIX))),
                            BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COSTTAX))),
                            cursor.getString(cursor.getColumnIndex(TARIFFNAME)),
                            cursor.getInt(cursor.getColumnIndex(IDTARIFF)),
                            cursor.getLong(cursor.getColumnIndex(TIMEMOVE))
                            );
                    trips.add(ti);
                    CustomExceptionHandler.getLog().Log(true,"selectTrip: "+ti.toString());
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return trips;
    }

}
