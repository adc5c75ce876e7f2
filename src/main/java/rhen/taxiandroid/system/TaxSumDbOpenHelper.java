/*
 * Saves the running taximeter state of a GPSMeter in one SQLite table and restores it, so that a
 * trip in progress can be recovered. setTaxometrSum first trims the table down to its newest row.
 * It then inserts a new snapshot of the meter's cost, distances, times, free-standing sums, packed
 * tariff and packed per-segment trip info. getTaxometrSum probes the table with the full column
 * list and rebuilds the table if that probe fails. It then reads the row with the highest idx back
 * into the same GPSMeter through its setters. CREATE_TABLE, both column lists and onUpgrade must
 * name the same columns.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import rhen.taxiandroid.gpsAndroid.GPSMeter;
import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.TripMInfo;

public class TaxSumDbOpenHelper extends SQLiteOpenHelper {
    private static final String ORDERID = "orderid";
    private static final String COST = "cost";
    private static final String DISTANCE = "distance";
    private static final String ALLDISTANCE = "alldistance";
    private static final String IDLEPERIOD = "idleperiod";
    private static final String NAMELOGO = "namelogo";
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String TIMETRIP = "timetrip";
    private static final String ALLSTANDFREESUM = "allfreestandtime";
    private static final String STANDFREESUM = "freestandtime";
    private static final String TRIPMINFO = "tripminfo";
    private static final String DIFFERENSTIME = "differencetime";
    private static final String TARIFF = "tariff";
    private static final String TIMEMOVEPERIOD = "timemoveinfo";

    private static final String TABLE_NAME = "tbltaxsum";
    private static final String DB_NAME = "taxiandroidtaxsumdb2";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on databases created at a lower
     * version, so each column added to CREATE_TABLE needs a matching step there.
     */
    private static final int DB_VERSION = 2;

    /**
     * Full current schema, used by onCreate for new databases and by getTaxometrSum when it
     * rebuilds the table. The autoincrement idx orders the snapshots, so the newest one has the
     * largest idx.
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
                    +NAMELOGO + " TEXT, "
                    + STARTTIME + " long, "
                    + ENDTIME + " long, "
                    + DIFFERENSTIME + " long, "
                    + ALLSTANDFREESUM + " long, "
                    + STANDFREESUM + " long, "
                    + TARIFF + " TEXT, "
                    + TRIPMINFO + " TEXT, "
                    + TIMEMOVEPERIOD + " long"
                    + " );";

    Context context;

    public TaxSumDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies upgrade steps one version at a time. A database at version 1 opened with
        // DB_VERSION 2 runs the numVer == 2 step once and gains the timemoveinfo column.
        int numVer = oldVersion;
        while (numVer < newVersion) {
            numVer++;
            if (numVer == 2) {
                // If the column already exists, SQLite rejects the alter. The error is only
                // printed, so the version change still completes.
                try {
                    db.execSQL("alter table "+TABLE_NAME+" add column "+ TIMEMOVEPERIOD + " long;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setTaxometrSum(GPSMeter gpsMeter) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            // Keeps only the newest row before inserting, so after a save the table holds the
            // previous snapshot and the new one. On an empty table the subquery yields null, the
            // comparison is never true and nothing is deleted.
            db.delete(TABLE_NAME,"idx != (select max(idx) from "+TABLE_NAME+")",null);
        }catch (Exception e){};
        try {
            ContentValues cv = new ContentValues();
            cv.put(ORDERID, gpsMeter.getOrderidx());
            cv.put(COST, gpsMeter.getSummatariffgrid().doubleValue());
            cv.put(DISTANCE, gpsMeter.getDist());
            cv.put(ALLDISTANCE, gpsMeter.getAllDist());
            cv.put(IDLEPERIOD, gpsMeter.getIdlePeriod()+gpsMeter.getAllStandFreeSum()); // запишем суммарное время ожидания
            cv.put(TIMETRIP, gpsMeter.AllTimeTrip());
            cv.put(NAMELOGO, gpsMeter.getNamelogo());
            // Stores the offset between device and server time that DateTimeServ reports when the
            // snapshot is saved.
            cv.put(DIFFERENSTIME, DateTimeServ.getDifferenceWhithServer());
            // A null start time throws here and is stored as 0, so the rest of the snapshot is
            // still saved.
            try {
                cv.put(STARTTIME, gpsMeter.getTimeStart().getTime());
            } catch (Exception e) {
                cv.put(STARTTIME, 0);
            }
            // A trip that has not finished is saved with ENDTIME 0. On restore, that value becomes
            // a Date at epoch 0, not null.
            if (gpsMeter.getTimeFinish() == null) {
                cv.put(ENDTIME, 0);
            } else {
                cv.put(ENDTIME, gpsMeter.getTimeFinish().getTime());
            }
            cv.put(ALLSTANDFREESUM, gpsMeter.getAllStandFreeSum());
            cv.put(STANDFREESUM, gpsMeter.getStandFreeSum());

            cv.put(TARIFF, gpsMeter.getPackedTariff());
            // The per-segment trip list is packed into one text value, and getTaxometrSum unpacks
            // it with TripMInfo.parseTripMInfo, so the two formats must match.
            cv.put(TRIPMINFO, TripMInfo.packTripMInfo(gpsMeter.getCalcTripObj().getTripMInfo()));
            cv.put(TIMEMOVEPERIOD, gpsMeter.getTimeMovePeriod());

            db.insert(TABLE_NAME, null, cv);
            CustomExceptionHandler.getLog().Log(true, "Сохранение таксометра : OrderIdx=" + gpsMeter.getOrderidx());
        } catch (Throwable e) {
            CustomExceptionHandler.getLog().LogExeption(false, "setTaxometrSum: ", e);
        }
    }

    /**
     * Removes every snapshot, so a later getTaxometrSum finds no row and leaves the GPSMeter
     * unchanged. Errors are ignored.
     */
    public void deleteTaxSum() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
        }
    }

    public void getTaxometrSum(GPSMeter gpsMeter) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Probe query with the full column list. If it throws, for example because the table lacks
        // a listed column, the table is dropped and recreated empty, and the saved snapshot is
        // lost.
        try{db.query(TABLE_NAME, new String[]{
                    ORDERID, COST, DISTANCE, ALLDISTANCE, IDLEPERIOD, TIMETRIP, NAMELOGO,
                    STARTTIME, ENDTIME, DIFFERENSTIME, ALLSTANDFREESUM, STANDFREESUM,
                    TARIFF, TRIPMINFO, TIMEMOVEPERIOD
            }, null, null, null, null, ""+"idx"+" desc" +" limit 1").close();
        }catch (Exception e){
            CustomExceptionHandler.getLog().LogExeption(false, "Ошибка чтения состояния таксометра ", e);
            // значит пересоздадим базу т.к. старая более не подходит.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(CREATE_TABLE);
        }

        Cursor cursor = null;
        try {
            // Reads the newest snapshot. Ordering by idx descending with limit 1 returns at most
            // one row, so the do-while below runs once at most. If this query fails, the cursor
            // stays null and the meter is left untouched.
            cursor = db.query(TABLE_NAME, new String[]{
                    ORDERID, COST, DISTANCE, ALLDISTANCE, IDLEPERIOD, TIMETRIP, NAMELOGO,
                    STARTTIME, ENDTIME, DIFFERENSTIME, ALLSTANDFREESUM, STANDFREESUM,
                    TARIFF, TRIPMINFO, TIMEMOVEPERIOD
            }, null, null, null, null, ""+"idx"+" desc" +" limit 1");
        } catch (Exception e) {
            CustomExceptionHandler.getLog().LogExeption(false, "Ошибка чтения состояния таксометра2 ", e);
        }
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // The trip info is restored first because the minimum-speed step below
                        // reads the tariff of its last element.
                        Vector<TripMInfo> tripminfo = TripMInfo.parseTripMInfo(cursor.getString(cursor.getColumnIndex(TRIPMINFO)));                        gpsMeter.getCalcTripObj().setTripMInfo(tripminfo);
                        gpsMeter.setTariffNoCalc(Tariff.parseTariff(cursor.getString(cursor.getColumnIndex(TARIFF))));
                        // COST was stored as a double, so the restored BigDecimal comes from
                        // BigDecimal.valueOf on that double. For example, 123.45 comes back as
                        // 123.45.
                        gpsMeter.setSummatariffgrid(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COST))));
                        gpsMeter.setOrderidx(cursor.getInt(cursor.getColumnIndex(ORDERID)));
                        gpsMeter.setDist(cursor.getDouble(cursor.getColumnIndex(DISTANCE)));
                        gpsMeter.setAllDist(cursor.getDouble(cursor.getColumnIndex(ALLDISTANCE)));
                        // IDLEPERIOD holds the idle time plus all free-standing time as saved, and
                        // this sum becomes the meter's idle period.
                        gpsMeter.setIdlePeriod(cursor.getLong(cursor.getColumnIndex(IDLEPERIOD)));
                        gpsMeter.setAllTimeTrip(cursor.getLong(cursor.getColumnIndex(TIMETRIP)));
                        gpsMeter.setNamelogo(cursor.getString(cursor.getColumnIndex(NAMELOGO)));
                        gpsMeter.setTimeStart(new Date(cursor.getLong(cursor.getColumnIndex(STARTTIME))));
                        gpsMeter.setTimeFinish(new Date(cursor.getLong(cursor.getColumnIndex(ENDTIME))));
                        gpsMeter.setAllStandFreeSum(cursor.getLong(cursor.getColumnIndex(ALLSTANDFREESUM)));
                        gpsMeter.setStandFreeSum(cursor.getLong(cursor.getColumnIndex(STANDFREESUM)));
                        // Minimum speed comes from the tariff attached to the last trip segment.
                        // With a null or empty list, the meter's minimum speed is not changed.
                        if (tripminfo != null && tripminfo.size() > 0)
                            gpsMeter.setMinSpeed(tripminfo.elementAt(tripminfo.size() - 1).getTarificator().Min_speed.doubleValue()); // установим минимальную скорость из тарифа
                        gpsMeter.setTimeMovePeriod(cursor.getLong(cursor.getColumnIndex(TIMEMOVEPERIOD)));
                        CustomExceptionHandler.getLog().Log(false, "Восстановление таксометра при загрузке: OrderIdx=" + gpsMeter.getOrderidx());
                    } while (cursor.moveToNext());
                }
            }
            // Closes the cursor whenever one was obtained, including when the result is empty.
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

}
