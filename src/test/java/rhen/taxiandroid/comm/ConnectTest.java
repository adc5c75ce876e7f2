package rhen.taxiandroid.comm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.frmLicenseInfo;
import rhen.taxiandroid.ngui.frmStoyanList;
import rhen.taxiandroid.ngui.frmWelcome;
import rhen.taxiandroid.stubs.AndroidHost;
import rhen.taxiandroid.stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	AndroidHost host = new AndroidHost();
	DispatchServer server;

	@Before
	public void setUp() throws Exception {
		server = new DispatchServer(new File("stubs/dispatch-sample.txt"), 0, System.out);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
				.putString("pref_port1", String.valueOf(server.getPort())).commit();
		TaxiApplication.getInstance().getPrefs().readAll();
		LocationManager lm = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
		server.stop();
	}

	@Test
	public void logsInAndShowsRanks() {
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		assertNotNull(host.waitForTop(frmLicenseInfo.class, 2000));
		host.click("Принимаю");
		host.waitForTop(frmStoyanList.class, 20000);
		System.out.println("STACK " + host.stackNames());
		assertNotNull(host.waitForTop(frmStoyanList.class, 1));
		host.pump(500);
		String text = host.screenText();
		System.out.println(text);
		assertTrue(text, text.contains("Центр"));
	}
}
