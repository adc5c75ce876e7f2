/*
 * Keeps at most one saved PacketClientEventRequest in tblevent of the taxiandroidstatedb database.
 * saveEvent clears the table before inserting, getEvent creates the table when it can't be
 * queried, and deleteEvent empties it. Each method logs through CustomExceptionHandler.getLog(),
 * so init must already have run.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rhen.taxiandroid.protocol.PacketClientEventRequest;

// Stores the single pending client event in a local database
public class EventDbHelper extends SQLiteOpenHelper {
    private static final String CREATE_TABLE = "create table tblevent ( " + "event text, orderid integer" + " );";
	private static final String TABLE_NAME = "tblevent";
	private static final String EVENT = "event";
	private static final String ORDERID = "orderid";
	Context context;

	public EventDbHelper(Context context) {
		super(context, "taxiandroidstatedb", null, 6);
	}
	
	/**
	 * Creates nothing here, because getEvent builds tblevent when needed.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}
	
	public void saveEvent(PacketClientEventRequest req){
		deleteEvent();//удалим старый
		if (req!=null){
			SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues cv = new ContentValues();
	        cv.put(EVENT, req.getEvent());
	        cv.put(ORDERID, req.getOrderid());
	        db.insert(TABLE_NAME, null, cv);
	        CustomExceptionHandler.getLog().Log(false, "Сохранение события : "+req);
		}
	}
	
	public void deleteEvent(){
		try
	    {
			SQLiteDatabase db = this.getWritableDatabase();
            // Errors such as a missing table are ignored, and the removal is logged either way.
            db.delete(TABLE_NAME, null, null);
	    } catch (Throwable exc)
	    {
	    }
    	CustomExceptionHandler.getLog().Log(false, "Удаление сохраненного события  ");
	}
	
	public PacketClientEventRequest getEvent(){
        PacketClientEventRequest event = new PacketClientEventRequest();
        
        SQLiteDatabase db = this.getWritableDatabase();
        // Recreate the table if it cannot be queried
        try {
            // A probe query whose cursor is closed at once. A failure here means the table is
            // rebuilt empty.
            db.query(TABLE_NAME, new String[] {EVENT, ORDERID}, null, null, null, null, null).close();
        } catch (Exception exc)
        {
        	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        	db.execSQL(CREATE_TABLE);
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[] {EVENT, ORDERID}, null, null, null, null, null);
        } catch (Exception exc) { }
        // With several rows, each one overwrites the same object, so the last row's values are
        // returned. No rows, or a failed query, gives null.
        if (cursor != null && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
			    do {
			    	event.setEvent(cursor.getString(cursor.getColumnIndex(EVENT)));
			    	event.setOrderid(cursor.getInt(cursor.getColumnIndex(ORDERID)));
			    	CustomExceptionHandler.getLog().Log(false, "Восстановление event : "+event);
				} while (cursor.moveToNext()); 
			}
		}
		else
			event = null;
		if (cursor != null && !cursor.isClosed()) 
		    cursor.close(); 
        return event;
	}

}
