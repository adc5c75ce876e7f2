// Stand-in for the taxi company's update server, which can't be had here: it serves a folder over
// HTTP on loopback with the JDK's own HTTP server. The app reads <folder>/taxiandroid/taxiandroid.ver
// and downloads the files it lists.
package rhen.taxiandroid.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateServer {
	private final File root;
	private final HttpServer server;
	/** The paths asked for, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public UpdateServer(File root, int port, PrintStream out) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			File file = new File(this.root, path).getCanonicalFile();
			boolean found = file.isFile() && file.getPath().startsWith(this.root.getPath() + File.separator);
			out.println("update server: GET " + path + (found ? "" : " (not found)"));
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream o = exchange.getResponseBody()) {
				o.write(body);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Arguments: folder [port]. */
	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(new File(args.length > 0 ? args[0] : "stubs/update"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8080, System.out);
		s.start();
		System.out.println("Update stand-in on 127.0.0.1:" + s.getPort());
	}
}
