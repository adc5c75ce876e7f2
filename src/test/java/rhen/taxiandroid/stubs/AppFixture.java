package rhen.taxiandroid.stubs;

import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.R;
import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.frmGPSMeter;
import rhen.taxiandroid.ngui.frmLicenseInfo;
import rhen.taxiandroid.ngui.frmMessage;
import rhen.taxiandroid.ngui.frmStoyanList;
import rhen.taxiandroid.ngui.frmWelcome;

/** The app on the Robolectric host, the dispatch stand-in on a free loopback port. */
public abstract class AppFixture {
	protected final AndroidHost host = new AndroidHost();
	protected DispatchServer server;

	/** The stand-in's data: the sample unless a test names its own. */
	protected File data() {
		return new File("stubs/dispatch-sample.txt");
	}

	/** A data file in the stubs folder (so tariff files resolve) made of these lines. */
	protected static File dataWith(String... lines) throws IOException {
		File f = File.createTempFile("dispatch", ".txt", new File("stubs"));
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Before
	public void startServer() throws Exception {
		// A new process: what earlier tests left in the app's statics is gone.
		frmMessage.countActiveMessages = 0;
		frmGPSMeter.active = false;
		server = new DispatchServer(data(), 0, System.out);
		server.start();
		setPref("pref_port1", String.valueOf(server.getPort()));
		host.gpsEnabled(true);
	}

	@After
	public void stopAll() throws Exception {
		host.shutdown();
		server.stop();
	}

	protected void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString(key, value).commit();
		TaxiApplication.getInstance().getPrefs().readAll();
	}

	protected Session session() {
		return Session.getInstance();
	}

	/** Welcome -> licence accepted -> logged in: the rank grid is there (news may stand on it). */
	protected frmStoyanList login() {
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		if (host.top() instanceof frmLicenseInfo)
			host.click("Принимаю");
		host.waitFor(() -> host.find(frmStoyanList.class) != null, 20000);
		frmStoyanList grid = host.find(frmStoyanList.class);
		assertNotNull("rank grid after login: " + host.stackNames(), grid);
		return grid;
	}

	/** Waits for a message window, closes it and returns "caption: text". */
	protected String closeMessage() {
		frmMessage m = host.waitForTop(frmMessage.class, 10000);
		assertNotNull("a message window: " + host.stackNames(), m);
		// Some messages keep their close button disabled for their first seconds.
		host.waitFor(() -> m.findViewById(R.id.btnExit).isEnabled(), 5000);
		String text = ((TextView) m.findViewById(R.id.tvCaption)).getText() + ": "
				+ ((TextView) m.findViewById(R.id.tvMessage)).getText();
		host.click("Закрыть");
		return text;
	}

	/** A line typed on the dispatch stand-in's console. */
	protected void dispatcher(String line) {
		server.command(line);
	}

	/** Every packet the stand-in received so far, one a line. */
	protected String received() {
		return String.join("\n", server.received);
	}
}
