/*
 * Reads trips left in an earlier database file and table, so TimerSendTrip can send them along
 * with current trips and then clear them. The helper never creates or changes a schema, because
 * onCreate and onUpgrade do nothing. The table therefore exists only in a database file that
 * already held it. Each row becomes a TripInfo, and the fields this schema lacks get fixed values.
 */
package rhen.taxiandroid.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Vector;

import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.TripInfo;

public class TripDbOpenHelperOLD extends SQLiteOpenHelper {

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


    private static final String TABLE_NAME = "trips";

    private static final String DB_NAME = "taxiandroidtripdb";
    private static final int DB_VERSION = 1;


    public TripDbOpenHelperOLD(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * When the database file does not exist, a new empty database is created without the trips
     * table. selectTrip then returns an empty Vector, and deleteAllTrips fails silently.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void deleteAllTrips (){
        try {
            SQLiteDatabase db=this.getWritableDatabase();
            db.delete(TABLE_NAME,null,null);
        } catch (Throwable e) {

        }
    }

    /**
     * Returns one TripInfo per stored row. If the table is missing or the query fails, the error
     * leaves the cursor null and an empty Vector is returned.
     */
    public Vector selectTrip(){
        Vector trips = new Vector();
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=null;
        try {
            cursor=db.query(TABLE_NAME, new String[]{
                    ORDERID,
                    COST,
                    DISTANCE,
                    ALLDISTANCE,
                    IDLEPERIOD,
                    TIMETRIP,
                    IDTARIFF,
                    STARTTIME ,
                    ENDTIME   ,
                    FREESTAND
            }, null, null, null, null, null);
        } catch (Exception e) {

        }
        TripInfo ti;
        Tariff tariff;
        trips.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // A Tariff is built only to carry the stored tariff id with a fixed name. Trip
                    // segment info, fixed and tax costs and move time get empty or zero values
                    // because this table has no such columns.
                    tariff = new Tariff(cursor.getInt(6),"НЕ УКАЗАН",null,false,false, "RUB", BigDecimal.ONE, BigDecimal.ONE);
                    // Positions follow the query list: 7 and 8 are the start and end times, 0 is
                    // the order id, and 9 is the free-standing time, read here as an int.
                    ti = new TripInfo(BigDecimal.valueOf(cursor.getDouble(1)),
                                    cursor.getDouble(2),
                                    cursor.getDouble(3),
                                    cursor.getLong(4),
                                    cursor.getLong(5),
                                    new Date(cursor.getLong(7)),
                                    new Date(cursor.getLong(8)),
                                    cursor.getInt(0),
                                    cursor.getInt(9),
                            "",
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            tariff.name,
                            tariff.idx,
                            0L);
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
