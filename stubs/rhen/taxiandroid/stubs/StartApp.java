// The README's start command: Robolectric plays the device. It starts the dispatch and update
// server stand-ins, TaxiApplication and the launcher activity frmWelcome, then saves a picture of the
// screen under target/ and prints the texts on it. Lines on standard input drive it (see README).
package rhen.taxiandroid.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rhen.taxiandroid.ngui.R;
import rhen.taxiandroid.ngui.frmWelcome;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final String EOF = "\u0000eof";

	/** Argument: the dispatch stand-in's data file. */
	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("dispatch.data", args[0]);
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		String data = System.getProperty("dispatch.data", "stubs/dispatch-sample.txt");
		int port = Integer.parseInt(host.app().getString(R.string.port1));
		DispatchServer dispatch = new DispatchServer(new File(data), port, System.out);
		dispatch.start();
		UpdateServer update = new UpdateServer(new File("stubs/update"), Integer.parseInt(host.app().getString(R.string.portupd)), System.out);
		update.start();
		host.gpsEnabled(true);
		host.launch(frmWelcome.class);
		host.pump(1000);
		show(host);

		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
					lines.add(line);
			} catch (Exception e) {
				// stdin closed
			}
			lines.add(EOF);
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			if (line == null) {
				host.pump(0);
				continue;
			}
			if (line.equals(EOF) || line.trim().equals("quit"))
				break;
			String[] w = line.trim().split("\\s+", 2);
			try {
				switch (w[0]) {
				case "click":
					host.click(w[1]);
					break;
				case "type":
					host.type(w.length > 1 ? w[1] : "");
					break;
				case "back":
					host.back();
					break;
				case "wait":
					host.pump((long) (Double.parseDouble(w[1]) * 1000));
					break;
				case "gps": {
					if (w[1].equals("on") || w[1].equals("off")) {
						host.gpsEnabled(w[1].equals("on"));
						break;
					}
					String[] g = w[1].split("\\s+");
					host.gpsFix(Double.parseDouble(g[0]), Double.parseDouble(g[1]), g.length > 2 ? Float.parseFloat(g[2]) : 0f, 5f, 8);
					break;
				}
				case "show":
					break;
				default:
					System.out.println(dispatch.command(line));
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			host.pump(700);
			show(host);
		}
		host.shutdown();
		dispatch.stop();
		update.stop();
	}

	/** Prints the front screen's texts, its dialog's and the new toasts, and saves its picture as target/screen.png. */
	static void show(AndroidHost host) throws Exception {
		if (host.top() == null) {
			System.out.println("=== no screen");
			return;
		}
		System.out.println("=== " + host.top().getClass().getSimpleName() + " (" + host.stackNames() + ")");
		System.out.print(host.screenText());
		if (host.dialog() != null)
			System.out.print("--- dialog\n" + AndroidHost.texts(host.dialog().getWindow().getDecorView()));
		for (String toast : host.newToasts())
			System.out.println("--- toast: " + toast);
		View root = host.top().getWindow().getDecorView();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			new File("target").mkdirs();
			try (FileOutputStream f = new FileOutputStream("target/screen.png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, f);
			}
		}
		System.out.println("=== picture: target/screen.png");
	}
}
