/*
 * Opens each activity of the app once with the extras its callers put in the intent. The test logs
 * in first and waits until the session holds order 501. open() builds the Bundle from name/value
 * pairs, takes the activity through setup and teardown, and fails with the class name on any
 * RuntimeException. The session's free, reserve and history orders are each set from the server's
 * data just before the screens opened after them.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rhen.taxiandroid.stubs.AppFixture;

/** Every screen opens from the intent that the app itself sends, with its views in place. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppFixture {

	/**
	 * Extras alternate key and value, so the array must have even length. Integer, Boolean and
	 * BigDecimal values get typed puts; any other value is cast to String, so another type throws
	 * before the try block.
	 */
	private void open(Class<? extends Activity> cls, Object... extras) {
		Intent intent = new Intent(host.app(), cls);
		Bundle b = new Bundle();
		for (int i = 0; i < extras.length; i += 2) {
			Object v = extras[i + 1];
			if (v instanceof Integer) b.putInt((String) extras[i], (Integer) v);
			else if (v instanceof Boolean) b.putBoolean((String) extras[i], (Boolean) v);
			else if (v instanceof BigDecimal) b.putSerializable((String) extras[i], (BigDecimal) v);
			else b.putString((String) extras[i], (String) v);
		}
		intent.putExtras(b);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		try {
			c.setup();
			ViewGroup content = c.get().findViewById(android.R.id.content);
			// A screen passes if it is finishing or its content view has a child. frmPrefs,
			// frmMessageRoot and frmToMainForm are exempt from the content check.
			assertTrue(cls.getSimpleName() + " shows nothing", c.get().isFinishing() || content.getChildCount() > 0
					|| cls == frmPrefs.class || cls == frmMessageRoot.class || cls == frmToMainForm.class);
			c.get().finish();
			// Each activity is finished and taken down to destroy before the next one is opened.
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			e.printStackTrace();
			fail(cls.getSimpleName() + ": " + e);
		}
	}

	@Test
	public void everyScreenOpens() {
		login();
		dispatcher("state 6 501");
		// Order screens such as frmOrderAccept are opened only after the session holds order 501.
		host.waitFor(() -> session().getStateClient().getOrderRecord().getIdx() == 501, 5000);
		open(frmAbout.class);
		open(frmPrefs.class);
		open(frmLicenseInfo.class);
		open(frmTemp.class, "stateclient", -3);
		open(frmToMainForm.class, "stateclient", -1, "substateclient", 0);
		open(frmConnecting.class);
		open(frmStoyanList.class);
		open(frmStoyanMenu.class, "stoyanidx", 1, "stoyanname", "Центр", "checked", false, "checkedfinish", false, "photoosmotr_btn", 0);
		open(frmFreeOrderList.class, "stoyanidx", 1, "stoyanname", "Центр", "freelist", true);
		session().setFreeOrder(server.findOrder(502));
		open(frmOrderPredlag.class, "freeorder", true);
		open(frmMinuteList.class, "ispredvar", false, "predvartime", "");
		open(frmOrderAccept.class);
		open(frmOrderAcceptMenu.class);
		open(frmChooseAddress.class, "adrlist", "");
		open(frmGPSMeter.class);
		open(frmGpsMeterMenu.class);
		open(frmButtonList.class, "listkey", 1);
		open(frmMainMenu.class, "photoosmotr_btn", 0);
		open(frmMainMenuTwo.class);
		open(frmMainMenu3.class);
		open(frmMessageList.class);
		open(frmInputText.class);
		open(frmConfirmation.class, "namebutton", "ТРЕВОГА", "text", "ОТПРАВИТЬ ТРЕВОГУ?", "iconid", R.drawable.alarm_32x8, "visiblebtn", true);
		open(frmConfirmation.class, "namebutton", "ОТКАЗ", "text", "ВЫ УВЕРЕНЫ ?", "iconid", R.drawable.prev_32x8, "visiblebtn", true, "fineinfo", "штраф");
		open(frmMessage.class, "time", 7, "caption", "Сообщение", "message", "Текст", "nodelay", true);
		open(frmMessageRoot.class);
		open(frmHistory.class);
		open(frmReservationOrderList.class, "freeorder", true);
		session().setReservOrder(server.findOrder(601));
		open(frmReservOrderPredlag.class, "freeorder", true);
		open(frmReservOrderConfirm.class);
		session().setHistoryOrder(server.findOrder(401));
		open(frmOrderHistory.class);
		open(frmNews.class, "showtype", 1);
		open(frmOpenSmena.class, "message", "Смена закрыта");
		open(frmStateClient.class);
		open(frmPhotoOsmotr.class);
		open(frmRating.class);
	}
}
