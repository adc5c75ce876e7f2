/*
 * Saves the client's current state and its active order as one row in an SQLite table, and reads
 * that row back later. setStateClient empties the table and inserts one row built from a
 * PacketClientStateChangedRequest and its OrderRecord. getStateClient reads the rows back into a
 * new packet, and deleteState empties the table. The table is created and its columns are added
 * step by step through the SQLiteOpenHelper callbacks, and getStateClient also rebuilds the table
 * itself when a test query fails. Amounts are stored as doubles, times as epoch milliseconds, and
 * the tariff and address list as encoded strings.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.sql.Date;

import rhen.taxiandroid.protocol.AddressRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.protocol.Tariff;

public class StateDbOpenHelper extends SQLiteOpenHelper {

    Context context;

    private static final String TABLE_NAME = "tblstateclient";
    public static final String DB_NAME = "taxiandroidstatedb";
    /**
     * Raising this number makes the platform call onUpgrade on devices that hold an older file, so
     * each new version needs a matching step in the onUpgrade loop.
     */
    public static final int DB_VERSION = 6;

    private static final String STATECLIENT = "stateclient";
    private static final String ORDERID = "orderid";
    private static final String COMMENT = "commenttxt";
    private static final String FROM = "fromtxt";
    private static final String TO = "totxt";
    private static final String TARIFF = "tariff";
    private static final String TARIFF_ENCRYPTED = "tariff_encrypted";
    private static final String FIO = "fio";
    private static final String PHONECAT = "phonecat";
    private static final String NAMELOGO = "namelogo";
    private static final String SUMMATARIFGRID = "summatarifgrid";
    private static final String SUMMATARIFGRID2 = "summatarifgrid2";
    private static final String WAITING = "waiting";
    private static final String DISTANCE = "distance";
    private static final String ENDTIME = "endtime";
    private static final String FINISHORDERTIME = "finishordertime";
    private static final String STATUSCOMPLETE = "statuscomplete";
    private static final String SUBSTATECLIENT = "substateclient";
    private static final String NOTSENDEVENT = "notsendevent";
    private static final String MAXCREDIT = "maxcredit";
    private static final String MAXCREDIT_PERCENT = "maxcredit_percent";
    private static final String PHONE = "phone";
    private static final String ADDRESSLIST = "addresslist";
    private static final String ISBONUSTRIP = "isbonustrip";
    private static final String PAYMENTTYPE = "paymenttype";

    /**
     * The schema for new installs already holds every column that onUpgrade adds one version at a
     * time. It must stay in step with the column lists in getStateClient, because a missing column
     * makes its test query fail and the table gets dropped.
     */
    private static final String CREATE_TABLE = "create table "+TABLE_NAME+" (idx integer primary key autoincrement, " +
            STATECLIENT+" integer, " +
            ORDERID+" integer, " +
            COMMENT+" TEXT, " +
            FROM+" TEXT, " +
            TO+" TEXT, " +
            TARIFF+" TEXT, " +
            TARIFF_ENCRYPTED+" TEXT, " +
            FIO+" TEXT, " +
            PHONECAT+" TEXT, " +
            NAMELOGO+" TEXT, " +
            SUMMATARIFGRID2+" double, " +
            WAITING+" integer, " +
            DISTANCE+" integer, " +
            ENDTIME+" TEXT, " +
            FINISHORDERTIME+" long, " +
            STATUSCOMPLETE+" TEXT, " +
            SUBSTATECLIENT+" integer, " +
            NOTSENDEVENT+" TEXT," +
            MAXCREDIT+" double, " +
            MAXCREDIT_PERCENT+" double," +
            PHONE+" TEXT, " +
            ADDRESSLIST+" TEXT, "+
            ISBONUSTRIP+" integer, "+
            PAYMENTTYPE+" integer "+
            ");";

    /**
     * A null cursor factory selects the default cursors, and the database file is first opened by
     * getWritableDatabase.
     */
    public StateDbOpenHelper(Context cont) {
        super(cont, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist yet, so new installs never go
        // through onUpgrade.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass i moves the schema from version i to i+1. An upgrade from 3 to 6 runs passes
        // 3, 4 and 5, which add SUMMATARIFGRID2, then ADDRESSLIST, then ISBONUSTRIP and
        // PAYMENTTYPE. A failing ALTER, such as one for a column that already exists, is only
        // printed, so the later passes still run.
        for (int i = oldVersion; i < newVersion; ++i) {

            if (i == 1) {
                try {db.execSQL("alter table "+TABLE_NAME+" add "+TARIFF_ENCRYPTED+" TEXT;");} catch (Exception e){e.printStackTrace();}
            }
            if (i ==2){
                try {db.execSQL("alter table "+TABLE_NAME+" add "+PHONE+" TEXT;");} catch (Exception e){e.printStackTrace();}
            }
            if (i ==3){
                try {db.execSQL("alter table "+TABLE_NAME+" add "+SUMMATARIFGRID2+" double;");} catch (Exception e){e.printStackTrace();}
            }
            if (i == 4){
                try {db.execSQL("alter table "+TABLE_NAME+" add "+ADDRESSLIST+" TEXT;");} catch (Exception e){ e.printStackTrace();}
            }
            if (i == 5) {
                try {db.execSQL("alter table "+TABLE_NAME+" add "+ISBONUSTRIP+" integer;");} catch (Exception e){ e.printStackTrace();}
                // The separate try block lets PAYMENTTYPE be added even when adding ISBONUSTRIP
                // throws.
                try {db.execSQL("alter table "+TABLE_NAME+" add "+PAYMENTTYPE+" integer;");} catch (Exception e){ e.printStackTrace();}
            }
        }
    }

    /**
     * At most one state is kept: the table is emptied first, any delete error is ignored, and then
     * one row is inserted. A packet with no order gets an empty OrderRecord set on it, which also
     * changes the caller's object.
     */
    public void setStateClient(PacketClientStateChangedRequest st) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_NAME, null, null);
        }
        catch (Exception e){}

        if(st.getOrderRecord()==null) st.setOrderRecord(new OrderRecord());
        ContentValues cv = new ContentValues();
        cv.put(STATECLIENT, st.getState());
        cv.put(ORDERID, st.getOrderRecord().getIdx());

        cv.put(COMMENT, st.getOrderRecord().getComment());
        cv.put(FROM, st.getOrderRecord().getFrom());
        cv.put(TO, st.getOrderRecord().getTo());
        // Only the encoded column is written, so TARIFF stays null in rows written here, which
        // makes getStateClient decode TARIFF_ENCRYPTED.
        cv.put(TARIFF_ENCRYPTED, Tariff.encodeString(Tariff.packTariff(st.getOrderRecord().getTariff())));

        cv.put(FIO, st.getOrderRecord().getFio());
        cv.put(PHONECAT, st.getOrderRecord().getPhoneCat());

        cv.put(NAMELOGO, st.getOrderRecord().getNameLogo());
        // Amounts are stored as doubles, so a BigDecimal of 120.50 comes back from getStateClient
        // as 120.5 through BigDecimal.valueOf.
        cv.put(SUMMATARIFGRID2, st.getOrderRecord().getSummaTarifGrid().doubleValue());
        cv.put(WAITING,st.getOrderRecord().getWaiting());

        cv.put(DISTANCE, st.getOrderRecord().getDistance());
        // A missing time is stored as 0, and getStateClient turns that into new Date(0) rather
        // than null.
        if(st.getOrderRecord().getEndTime()==null) {
            cv.put(ENDTIME, 0);
        }
        else {
            cv.put(ENDTIME, st.getOrderRecord().getEndTime().getTime());
        }

        if(st.getOrderRecord().getFinishOrderTime()==null) {
            cv.put(FINISHORDERTIME, 0);
        }
        else {
            cv.put(FINISHORDERTIME, st.getOrderRecord().getFinishOrderTime().getTime());
        }
        cv.put(STATUSCOMPLETE, st.getOrderRecord().getStatusComplete());
        cv.put(SUBSTATECLIENT, st.getSubState());
        cv.put(NOTSENDEVENT, st.getNotSendEvent());
        cv.put(MAXCREDIT, st.getOrderRecord().getMaxcredit().doubleValue());
        cv.put(MAXCREDIT_PERCENT, st.getOrderRecord().getMaxcredit_percent().doubleValue());
        cv.put(PHONE, st.getOrderRecord().getPhone());

        // The address list is packed into one text value with the shared Base64Coder, and
        // getStateClient unpacks it with the same coder.
        cv.put(ADDRESSLIST, AddressRecord.packToStr(st.getOrderRecord().getAddressList(), Base64Coder.getInstance()));
        cv.put(ISBONUSTRIP, st.getOrderRecord().getIsbonustrip());
        cv.put(PAYMENTTYPE, st.getOrderRecord().getPaymenttype());
        
        db.insert(TABLE_NAME, null, cv);
        CustomExceptionHandler.getLog().Log(false,"\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 c\u0442\u0430\u0442\u0443\u0441\u0430 : "+st.toString());
    }

    /**
     * Any Throwable, including a failure to open the database, is swallowed here, so callers get
     * no sign that the delete failed.
     */
    public void deleteState() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
        }
        catch (Throwable th){}
    }

    /**
     * Returns a packet whose state is CLIENT_STATE_UNKNOWN when nothing is saved or the table
     * cannot be read. The database is opened for writing because the test below may drop the table
     * and create it again.
     */
    public PacketClientStateChangedRequest getStateClient() {
            PacketClientStateChangedRequest state = new PacketClientStateChangedRequest();
            state.setState(PacketClientStateChangedRequest.CLIENT_STATE_UNKNOWN);
            SQLiteDatabase db = this.getWritableDatabase();

            // Проверим наличие таблицы, и создадим ее если необходимо
            try {
                // The test query selects every column read below. If one is missing, for example
                // after a failed ALTER in onUpgrade, the query throws and the table is rebuilt
                // empty, so the saved state is lost.
                db.query(TABLE_NAME, new String[]{STATECLIENT,
                        ORDERID, COMMENT, FROM, TO, TARIFF, TARIFF_ENCRYPTED, FIO, PHONECAT, NAMELOGO,
                        SUMMATARIFGRID2, WAITING, DISTANCE, ENDTIME, FINISHORDERTIME, STATUSCOMPLETE, SUBSTATECLIENT, NOTSENDEVENT, MAXCREDIT,
                        MAXCREDIT_PERCENT, PHONE, ADDRESSLIST, ISBONUSTRIP, PAYMENTTYPE
                },  null, null, null, null, null).close();
            }
            catch (Exception e) {
                db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
                db.execSQL(CREATE_TABLE);
            }

            Cursor cursor = null;
            // If this query throws, cursor stays null and the method returns the unknown state.
            try{cursor = db.query(TABLE_NAME, new String[]{STATECLIENT,
                    ORDERID, COMMENT, FROM, TO, TARIFF, TARIFF_ENCRYPTED, FIO, PHONECAT, NAMELOGO,
                    SUMMATARIFGRID2, WAITING, DISTANCE, ENDTIME, FINISHORDERTIME, STATUSCOMPLETE, SUBSTATECLIENT, NOTSENDEVENT, MAXCREDIT,
                    MAXCREDIT_PERCENT, PHONE,ADDRESSLIST, ISBONUSTRIP, PAYMENTTYPE},  null, null, null, null, null);}catch (Exception e){}

            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    // Each row overwrites the state fields and the order on the same packet, so
                    // when there are several rows the last one wins.
                    do {
                        OrderRecord rec = new OrderRecord();
                        state.setState(cursor.getInt(cursor.getColumnIndex(STATECLIENT)));
                        rec.setIdx(cursor.getInt(cursor.getColumnIndex(ORDERID)));
                        rec.setComment(cursor.getString(cursor.getColumnIndex(COMMENT)));
                        rec.setFrom(cursor.getString(cursor.getColumnIndex(FROM)));
                        rec.setTo(cursor.getString(cursor.getColumnIndex(TO)));

                        // A non-empty plain TARIFF value takes priority; otherwise the decoded
                        // TARIFF_ENCRYPTED value is wrapped in a new String.
                        String oldTariff = cursor.getString(cursor.getColumnIndex(TARIFF));
                        if ((oldTariff == null) || ("".equals(oldTariff)))
                            rec.setTariff(new String(Tariff.decodeString(cursor.getString(cursor.getColumnIndex(TARIFF_ENCRYPTED)))));
                        else
                            rec.setTariff(oldTariff);

                        rec.setFio(cursor.getString(cursor.getColumnIndex(FIO)));
                        rec.setPhoneCat(cursor.getString(cursor.getColumnIndex(PHONECAT)));
                        rec.setNameLogo(cursor.getString(cursor.getColumnIndex(NAMELOGO)));
                        rec.setSummaTarifGrid(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(SUMMATARIFGRID2))));
                        rec.setWaiting(cursor.getInt(cursor.getColumnIndex(WAITING)));

                        rec.setDistance(cursor.getInt(cursor.getColumnIndex(DISTANCE)));
                        long tm = cursor.getLong(cursor.getColumnIndex(ENDTIME));
                        rec.setEndTime(new Date(tm));

                        tm = cursor.getLong(cursor.getColumnIndex(FINISHORDERTIME));
                        rec.setFinishOrderTime(new Date(tm));

                        rec.setStatusComplete(cursor.getString(cursor.getColumnIndex(STATUSCOMPLETE)));
                        state.setSubState(cursor.getInt(cursor.getColumnIndex(SUBSTATECLIENT)));
                        state.setNotSendEvent(cursor.getString(cursor.getColumnIndex(NOTSENDEVENT)));
                        rec.setMaxcredit(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(MAXCREDIT))));
                        rec.setMaxcredit_percent(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(MAXCREDIT_PERCENT))));
                        rec.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
                        rec.setAddressList(AddressRecord.parseFromStr(cursor.getString(cursor.getColumnIndex(ADDRESSLIST)), Base64Coder.getInstance()));
                        // Only a stored 1 reads as true, and any other value reads as false.
                        rec.setIsbonustrip(cursor.getInt(cursor.getColumnIndex(ISBONUSTRIP))==1);
                        rec.setPaymenttype(cursor.getInt(cursor.getColumnIndex(PAYMENTTYPE)));

                        state.setOrderRecord(rec);
                        CustomExceptionHandler.getLog().Log(false,"\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 c\u0442\u0430\u0442\u0443\u0441\u0430 : "+state.toString());
                    } while (cursor.moveToNext());
                }
            }

            // This closes the cursor when the query succeeded; the test cursor was closed right
            // after it ran.
            if(cursor!=null && ! cursor.isClosed())cursor.close();
        return state;
    }
}
