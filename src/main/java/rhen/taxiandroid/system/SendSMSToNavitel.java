package rhen.taxiandroid.system;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands a point to Navitel as a text message put into the device's SMS inbox, where Navitel
 * picks up coordinates.
 */
public class SendSMSToNavitel {
	public void sendSMSToNAvitel(Activity act, String label, double lat, double lon) {
		try {
			ContentValues values = new ContentValues();
			values.put("address", "Navitel");
			values.put("body", label + " " + lat + "," + lon);
			values.put("date", System.currentTimeMillis());
			values.put("read", 0);
			act.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
			Toast.makeText(act, "Точка передана в Навител: " + label, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			CustomExceptionHandler.getLog().LogExeption(false, "sendSMSToNAvitel", e);
			Toast.makeText(act, "Не удалось передать точку в Навител", Toast.LENGTH_LONG).show();
		}
	}
}
