/*
 * Robolectric tests that drive the app from the welcome screen through connecting. They cover the
 * licence prompt, the GPS and build-tag gates, an unknown or closed-shift callsign, an unreachable
 * server, reconnecting by itself, admin-only connection settings, a second welcome screen and
 * exit. Each test works through the fixture's host, which clicks by visible text and waits for an
 * activity on top, and through its server, whose received list holds what the app sent. With the
 * fixture's data, callsign 123 logs in, 999 is unknown and 124 has a closed shift.
 */
package rhen.taxiandroid.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.preference.EditTextPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import rhen.taxiandroid.ngui.R;
import rhen.taxiandroid.ngui.frmAbout;
import rhen.taxiandroid.ngui.frmConnecting;
import rhen.taxiandroid.ngui.frmLicenseInfo;
import rhen.taxiandroid.ngui.frmMessage;
import rhen.taxiandroid.ngui.frmOpenSmena;
import rhen.taxiandroid.ngui.frmPrefs;
import rhen.taxiandroid.ngui.frmStoyanList;
import rhen.taxiandroid.ngui.frmTemp;
import rhen.taxiandroid.ngui.frmWelcome;
import rhen.taxiandroid.stubs.AppFixture;

/** Connecting from the welcome screen: gates, licence, login and its failures, settings. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppFixture {

	@Test
	public void logsInWithLicenceAndShowsRanksWithStatusBar() {
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		// With no acceptance stored, connecting first opens the licence screen.
		assertNotNull(host.waitForTop(frmLicenseInfo.class, 2000));
		host.click("Принимаю");
		assertNotNull(host.waitForTop(frmStoyanList.class, 20000));
		host.pump(300);
		String text = host.screenText();
		// Each rank name is followed by its count pair on the next line, in this order; any change
		// in that text or order fails the test.
		assertTrue(text, text.contains("Центр\n2-2\nВокзал\n1-1\nАэропорт\n0-0"));
		// The first thing the server got is the login, which carries the callsign from prefs.
		assertTrue(server.received.get(0).contains("pozivnoy=123"));
		assertEquals(Session.STATE_CONNECTED, session().getState());
		assertNotNull(host.top().findViewById(R.id.imgConnect));
	}

	@Test
	public void rejectedLicenceStaysOnWelcomeAndAcceptedIsNotAskedAgain() {
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		// Rejecting leaves welcome on top and starts no service.
		host.click("Отказываюсь");
		assertTrue(host.top() instanceof frmWelcome);
		assertNull(host.service());
		host.click("Подключиться");
		host.click("Принимаю");
		assertNotNull(host.waitForTop(frmStoyanList.class, 20000));
		host.shutdown();
		// After a full shutdown the stored acceptance remains, so Connect skips the licence.
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		assertFalse(host.top() instanceof frmLicenseInfo);
	}

	@Test
	public void gatesStopWithTheirDialog() {
		host.launch(frmWelcome.class);
		// Gates are checked before the licence: with GPS off, its dialog shows and welcome stays
		// on top.
		host.gpsEnabled(false);
		host.click("Подключиться");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Включите GPS", shadowOf(d).getTitle().toString());
		assertTrue(host.top() instanceof frmWelcome);
		host.click("OK");
		host.gpsEnabled(true);
		// Build.TAGS is static, so the finally puts release-keys back; otherwise the test-keys
		// refusal would leak into later tests.
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
		try {
			host.click("Подключиться");
			assertEquals("Запуск запрещен", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertTrue(host.top() instanceof frmWelcome);
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
		}
	}

	@Test
	public void unknownCallsignShowsLoginErrorAndDisconnects() {
		setPref("pref_pozyvnoi", "999");
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		host.click("Принимаю");
		assertEquals("Ошибка входа: Ошибка! Позывной 999 не зарегистрирован", closeMessage());
		// The disconnect comes after the message closes, so it is waited for; stackNames shows the
		// screen stack if the check fails.
		host.waitFor(() -> session().getState() == Session.STATE_DISCONNECTED, 5000);
		assertEquals(host.stackNames(), Session.STATE_DISCONNECTED, session().getState());
	}

	@Test
	public void closedShiftIsOpenedFromItsScreen() {
		setPref("pref_pozyvnoi", "124");
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		host.click("Принимаю");
		// Callsign 124 reaches the open-shift screen instead of the grid. Opening the shift sends
		// needOpenSmena=true and goes on to the grid.
		frmOpenSmena open = host.waitForTop(frmOpenSmena.class, 20000);
		assertNotNull(host.stackNames(), open);
		assertTrue(host.screenText().contains("Смена позывного 124 закрыта"));
		host.click("Открыть смену");
		assertNotNull(host.waitForTop(frmStoyanList.class, 20000));
		assertTrue(server.received.toString(), server.received.toString().contains("needOpenSmena=true"));
	}

	@Test
	public void serverDownShowsAttemptsAndExit() throws Exception {
		server.stop();
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		host.click("Принимаю");
		// With the server stopped, the connecting screen keeps retrying and shows an attempt
		// counter; the long wait lets the first attempts fail.
		boolean shown = host.waitFor(() -> host.top() instanceof frmConnecting && host.screenText().contains("попытка #"), 40000);
		assertTrue(host.stackNames() + " " + host.screenText(), shown);
		host.click("Выход");
		assertTrue(host.waitFor(() -> session().getState() == Session.STATE_DISCONNECTED, 5000));
	}

	@Test
	public void reconnectsByItselfWhenTheServerIsBack() throws Exception {
		login();
		server.dropConnection();
		// Two 0x03 packets, one from login() and one after the drop, together with a connected
		// state, show the reconnect needed no click.
		assertTrue(host.waitFor(() -> server.received.stream().filter(s -> s.startsWith("0x03")).count() == 2
				&& session().getState() == Session.STATE_CONNECTED, 30000));
	}

	@Test
	public void settingsHideConnectionUntilAdminPasswordAndNextConnectUsesThem() {
		ActivityController<frmPrefs> c = Robolectric.buildActivity(frmPrefs.class).setup();
		frmPrefs prefs = c.get();
		EditTextPreference port = (EditTextPreference) prefs.findPreference("pref_port1");
		// The port field stays disabled until the admin password is given; a wrong password leaves
		// it disabled.
		assertFalse(port.isEnabled());
		EditTextPreference password = (EditTextPreference) prefs.findPreference("pref_password_connect");
		password.getOnPreferenceChangeListener().onPreferenceChange(password, "12345");
		assertFalse(port.isEnabled());
		password.getOnPreferenceChangeListener().onPreferenceChange(password, "00100");
		assertTrue(port.isEnabled());
		// The summary is the fixture server's port, so the stored prefs already point at it.
		assertEquals(String.valueOf(server.getPort()), port.getSummary());
		((EditTextPreference) prefs.findPreference("pref_pozyvnoi")).setText("124");
		// The settings screen is closed before launching, so the next connect uses callsign 124
		// and gets the open-shift screen.
		c.pause().stop().destroy();
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		host.click("Принимаю");
		assertNotNull(host.waitForTop(frmOpenSmena.class, 20000));
		assertTrue(server.received.get(0).contains("pozivnoy=124"));
	}

	@Test
	public void secondWelcomeOnTopLeavesTheSessionRunning() {
		login();
		ActivityController<frmWelcome> second = Robolectric.buildActivity(frmWelcome.class);
		// A welcome that is not task root finishes during create; destroying it must leave the
		// service and the session connected.
		shadowOf(second.get()).setIsTaskRoot(false);
		second.create();
		assertTrue(second.get().isFinishing());
		second.destroy();
		host.pump(500);
		assertNotNull(host.service());
		assertEquals(Session.STATE_CONNECTED, session().getState());
	}

	@Test
	public void exitStopsTheServiceAndAboutOpens() {
		login();
		host.back();
		// Back is swallowed on the rank grid, so exit goes through the menu and its confirmation.
		assertTrue("back is swallowed on the rank grid", host.top() instanceof frmStoyanList);
		host.click("Меню");
		host.click("Выход");
		host.click("ВЫХОД");
		assertNull(host.service());
		assertTrue(host.waitFor(() -> !server.isConnected(), 5000));
		assertEquals("Отключено: Отключено", closeMessage());
		// After exit either welcome or frmTemp may be on top; back from frmTemp reaches welcome.
		assertTrue(host.waitFor(() -> host.top() instanceof frmWelcome || host.top() instanceof frmTemp, 5000));
		if (host.top() instanceof frmTemp)
			host.back();
		assertTrue(host.stackNames(), host.top() instanceof frmWelcome);
		host.click("О программе");
		assertTrue(host.top() instanceof frmAbout);
		host.back();
		host.click("Выход");
		// Exit on welcome closes the last activity.
		assertNull(host.top());
	}
}
