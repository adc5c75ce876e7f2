/*
 * Tests the update check that the welcome screen runs on launch, against a local update server.
 * serve builds a temporary folder holding a taxiandroid subfolder with the files and a
 * taxiandroid.ver list, starts UpdateServer on a free port and points the app's update-port
 * preference at it. Each test then launches frmWelcome through AndroidHost and waits for the
 * update state to settle. It then inspects the paths the server was asked for, the intents handed
 * to other apps in host.external, and the files under the data path. After each test, stop ends
 * the host and then the server.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rhen.taxiandroid.system.UpdateInfo;
import rhen.taxiandroid.stubs.AndroidHost;
import rhen.taxiandroid.stubs.UpdateServer;

/** The update check and download on start, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	final AndroidHost host = new AndroidHost();
	UpdateServer server;
	File folder;
	/**
	 * Downloaded files land under this path, and the tests join it directly to file names such as
	 * "accept.wav".
	 */
	final String data = TaxiApplication.getInstance().getPrefs().getPathToData();

	static String md5(byte[] b) throws Exception {
		// Signum 1 keeps the digest positive, and %032x restores the leading zeros that BigInteger
		// drops, so a digest starting with byte 0x0a prints as "0a…" and not "a…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
	}

	/** A server folder with these files (name, content) under a version line; md5 "bad" lies. */
	private void serve(String version, Object... files) throws Exception {
		folder = Files.createTempDirectory("update").toFile();
		File dir = new File(folder, "taxiandroid");
		StringBuilder ver = new StringBuilder(version + "\n");
		for (int i = 0; i < files.length; i += 2) {
			byte[] content = (byte[]) files[i + 1];
			File f = new File(dir, (String) files[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), content);
			// Each entry reads "name md5 size". A version ending in "bad" writes "0" as every
			// checksum, so no download can match it.
			ver.append(files[i]).append(' ').append(version.endsWith("bad") ? "0" : md5(content)).append(' ').append(content.length).append('\n');
		}
		Files.write(new File(dir, "taxiandroid.ver").toPath(), ver.toString().replace("bad", "").getBytes());
		// Port 0 lets the server pick a free port, which getPort then reports.
		server = new UpdateServer(folder, 0, System.out);
		server.start();
		port(server.getPort());
	}

	private void port(int port) {
		// commit writes synchronously, and readAll reloads the app's preferences so the next check
		// uses this port.
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString("pref_portupd", String.valueOf(port)).commit();
		TaxiApplication.getInstance().getPrefs().readAll();
	}

	private void waitForCheck() {
		// A download's progress dialog is the latest dialog while it shows, so this waits until
		// the state is FINISH and no dialog remains, up to 15 s.
		assertTrue(host.waitFor(() -> TaxiApplication.getInstance().getPrefs().getUpdateInfo().getUpdateState() == UpdateInfo.UPDATE_STATE_FINISH
				&& !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()), 15000));
	}

	@After
	public void stop() {
		host.shutdown();
		// A test that stops the server itself sets the field to null.
		if (server != null)
			server.stop();
	}

	@Test
	public void nothingChangedDownloadsNothing() throws Exception {
		byte[] sound = new byte[] { 1, 2, 3 };
		Files.write(new File(data + "accept.wav").toPath(), sound);
		// The local sound matches the served one, and the served version equals the one the
		// welcome screen shows.
		serve("4.0.104.0", "accept.wav", sound);
		host.launch(frmWelcome.class);
		waitForCheck();
		// Only the version list is fetched, and no file is fetched.
		assertEquals("[/taxiandroid/taxiandroid.ver]", server.requests.toString());
	}

	@Test
	public void changedFilesAreDownloadedAndTheNewAppHandedToTheInstaller() throws Exception {
		byte[] apk = new byte[3000];
		byte[] sound = "RIFF-new-sound".getBytes();
		// A higher version, with a new app archive, a changed sound and a file in a subfolder.
		serve("4.0.105.0", "TaxiAndroid.apk", apk, "accept.wav", sound, "logo/logo.png", new byte[] { 7 });
		host.launch(frmWelcome.class);
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax() == 2, 10000));
		// AndroidHost puts intents it cannot resolve to an app class in external; the installer's
		// intent lands there.
		assertTrue(host.waitFor(() -> !host.external.isEmpty(), 15000));
		Intent install = host.external.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(data + "TaxiAndroid.apk").toURI().getPath(), install.getData().getPath());
		assertArrayEquals(sound, Files.readAllBytes(new File(data + "accept.wav").toPath()));
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(new File(data + "logo/logo.png").toPath()));

		// The sounds come from the downloaded files.
		final List<DataSource> played = new ArrayList<DataSource>();
		// Records every source the media player opens, with a 100 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(s -> {
			played.add(s);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		TaxiApplication.getInstance().getSoundPlayer().playAccept();
		assertEquals(DataSource.toDataSource(data + "accept.wav"), played.get(0));
	}

	@Test
	public void newVersionWithoutItsArchiveSaysSo() throws Exception {
		// A newer version whose list has no TaxiAndroid.apk entry ends in the toast "application
		// archive not found".
		serve("4.0.105.0", "accept.wav", new byte[] { 5 });
		host.launch(frmWelcome.class);
		assertTrue(host.waitFor(() -> "Архив приложения не найден".equals(ShadowToast.getTextOfLatestToast()), 15000));
	}

	@Test
	public void wrongMd5AndServerDownLeaveTheWelcomeScreenUsable() throws Exception {
		serve("4.0.105.0bad", "TaxiAndroid.apk", new byte[] { 1 });
		host.launch(frmWelcome.class);
		waitForCheck();
		// The archive is requested, fails its checksum, and the check still reaches FINISH.
		assertTrue(server.requests.toString(), host.waitFor(() -> server.requests.contains("/taxiandroid/TaxiAndroid.apk")
				&& TaxiApplication.getInstance().getPrefs().getUpdateInfo().getUpdateState() == UpdateInfo.UPDATE_STATE_FINISH, 15000));
		// Gives any late install intent half a second to appear.
		host.pump(500);
		assertTrue(host.external.isEmpty());
		host.shutdown();
		server.stop();
		server = null;

		// Without this reset the state would already be FINISH, and waitForCheck would pass before
		// the second check ran.
		TaxiApplication.getInstance().getPrefs().getUpdateInfo().setUpdateState(UpdateInfo.UPDATE_STATE_UNKNOWN);
		// The port still points at the stopped server.
		host.launch(frmWelcome.class);
		waitForCheck();
		assertFalse(TaxiApplication.getInstance().getPrefs().getUpdateInfo().ListFileWithHash().size() > 0 && !host.external.isEmpty());
		// The welcome screen still responds: its About button opens frmAbout.
		host.click("О программе");
		assertTrue(host.top() instanceof frmAbout);
	}
}
