/*
 * Stand-in for a SHOUTcast v1 (DNAS 1.x) server, which cannot be had here. It serves the status page
 * /7.html, "<html><body>current,status,peak,max,unique,bitrate,song title</body></html>", computed
 * from its own state, and on any other path a stream: an ICY 200 response followed by silence (zero
 * bytes at the bitrate), until the listener hangs up. Current, peak and unique listeners are counted
 * from the open stream connections; the status is 1 (a source is connected) unless setOnline(false).
 *
 * Start: java stubs/shoutcast/ShoutcastServer.java PORT MAX_LISTENERS BITRATE "SONG TITLE"
 * (port 0 takes a free port; the port is printed).
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ShoutcastServer implements Runnable {
	private final ServerSocket server;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;
	private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
	private volatile int peakListeners;
	private volatile boolean online = true;
	private Thread acceptor;

	public ShoutcastServer(int port, int maxListeners, int bitrate, String songTitle) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static void main(String[] args) throws IOException {
		ShoutcastServer server = new ShoutcastServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]), args[3]);
		System.out.println("SHOUTcast stand-in on http://localhost:" + server.getPort() + "/");
		server.run();
	}

	/** Serves on a background thread; returns this. */
	public ShoutcastServer start() {
		acceptor = new Thread(this);
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Offline reports status 0, as a server whose source has gone. */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/** Closes the port and every stream connection. */
	public void stop() throws IOException {
		server.close();
		for (Socket listener : listeners) {
			listener.close();
		}
		// The port is closed only once the accepting thread has left accept().
		try {
			if (acceptor != null) acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				if (server.isClosed()) {
					client.close();
					break;
				}
				Thread thread = new Thread(() -> serve(client));
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String request = in.readLine();
			// Request headers are ignored, so an Icy-MetaData request gets no in-stream titles,
			// unlike SHOUTcast.
			for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
				// the request headers are not used
			}
			OutputStream out = socket.getOutputStream();
			if (request != null && request.startsWith("GET /7.html")) {
				byte[] body = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				out.write(body);
			} else {
				stream(socket, out);
			}
		} catch (IOException | InterruptedException e) {
			// the client hung up or the server stopped
		}
	}

	private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
		// Listeners beyond maxListeners are still served here; SHOUTcast refuses them once the
		// server is full.
		listeners.add(socket);
		synchronized (this) {
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			out.write(("ICY 200 OK\r\nicy-name:SHOUTcast stand-in\r\nicy-br:" + bitrate
					+ "\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			byte[] second = new byte[bitrate * 1000 / 8];
			while (true) {
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		} finally {
			listeners.remove(socket);
		}
	}

	private String status() {
		long unique = listeners.stream().map(Socket::getInetAddress).distinct().count();
		return listeners.size() + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + "," + unique + ","
				+ bitrate + "," + songTitle;
	}
}
